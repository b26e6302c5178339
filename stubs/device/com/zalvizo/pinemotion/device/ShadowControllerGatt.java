/*
 * Departs from BluetoothGatt in its reach and threads: it adds services only to a gatt for
 * Controller.ADDRESS, and every callback arrives from a post to the main looper, whereas Android
 * delivers gatt callbacks on a binder thread unless connectGatt was given a Handler.
 */
package com.zalvizo.pinemotion.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for a GATT connection to the controller under Robolectric: it connects, offers the
 * controller module's serial data service (Microchip MLDP) with its data characteristic, hands
 * every value written to it to Controller, and notifies the controller's replies on the main
 * looper, in chunks of 20 bytes as the module sends them.
 */
@Implements(BluetoothGatt.class)
public class ShadowControllerGatt extends ShadowBluetoothGatt {

    static final UUID MLDP_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
    static final UUID MLDP_DATA = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @RealObject
    private BluetoothGatt realGatt;
    private BluetoothGattCharacteristic data;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (data != null || !Controller.ADDRESS.equals(realGatt.getDevice().getAddress())) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(MLDP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(MLDP_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        addDiscoverableService(service);
        allowCharacteristicNotification(data);
        Controller.get().link = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connect();
            }
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        if (written && characteristic == data && value != null && !isClosed()) {
            Controller.get().write(new String(value, StandardCharsets.UTF_8));
        }
        return written;
    }

    void notifyFrame(String frame) {
        final byte[] bytes = (frame + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            final byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (!isClosed() && getGattCallback() != null) {
                        getGattCallback().onCharacteristicChanged(realGatt, data, chunk);
                    }
                }
            });
        }
    }
}
