/*
 * Plain stand-in for Bluetooth's A2DP profile, a device service that is not here: the sinks it
 * holds are connected and disconnected on request.
 */
package com.meltelin.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

@Implements(BluetoothA2dp.class)
public class ShadowA2dpProfile extends ShadowBluetoothA2dp {
    /**
     * Android's profile passes through STATE_CONNECTING first, but here the sink is connected at
     * once.
     */
    @Implementation
    protected boolean connect(BluetoothDevice device) {
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }
}
