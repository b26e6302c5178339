/*
 * Results carry a fixed RSSI of -50 and no ScanRecord, unlike Android's measured RSSI and
 * advertised record.
 */
package com.zalvizo.pinemotion.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

/**
 * STAND-IN for the LE scan under Robolectric: every scan finds the controller stand-in.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowControllerScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        ShadowControllerAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        addScanResult(new ScanResult(adapter.controllerDevice(), null, -50, SystemClock.elapsedRealtimeNanos()));
        super.startScan(filters, settings, callback);
    }
}
