package com.zalvizo.pinemotion.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * STAND-IN for the phone's Bluetooth radio under Robolectric: switched on, with the controller
 * stand-in (Controller) in reach. A legacy LE scan finds it; BluetoothLeScanner's scan is
 * ShadowControllerScanner's. A new adapter, and with it a controller in its default state, is made
 * for every test.
 */
@Implements(BluetoothAdapter.class)
public class ShadowControllerAdapter extends ShadowBluetoothAdapter {

    public final Controller controller = new Controller();

    @RealObject
    private BluetoothAdapter realAdapter;

    public ShadowControllerAdapter() {
        setState(BluetoothAdapter.STATE_ON);
    }

    /** The stand-in's device, with its advertised name. */
    BluetoothDevice controllerDevice() {
        BluetoothDevice device = realAdapter.getRemoteDevice(Controller.ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(Controller.NAME);
        return device;
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started) {
            final BluetoothDevice device = controllerDevice();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.onLeScan(device, -50, new byte[0]);
                }
            });
        }
        return started;
    }
}
