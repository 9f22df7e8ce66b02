/*
 * Plain stand-in for Bluetooth's A2DP profile, a device service that is not here: the adapter hands
 * out one BluetoothA2dp proxy, whose sinks ShadowA2dpProfile keeps.
 */
package com.meltelin.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Android's adapter tells the listener of the proxy later and asynchronously, but this stub tells
 * it before returning.
 */
@Implements(BluetoothAdapter.class)
public class ShadowA2dpAdapter extends ShadowBluetoothAdapter {
    private BluetoothA2dp mA2dp;

    @Implementation
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
            int profile) {
        if (profile != BluetoothProfile.A2DP) {
            return super.getProfileProxy(context, listener, profile);
        }
        if (mA2dp == null) {
            mA2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        }
        listener.onServiceConnected(profile, mA2dp);
        return true;
    }
}
