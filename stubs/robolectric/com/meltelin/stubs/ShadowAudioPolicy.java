/*
 * Plain stand-in for the device's audio policy, as AudioSystem reaches it: the connection state of
 * each device type. A run plugs a device in with AudioSystem.setDeviceConnectionState, as the
 * device's drivers do.
 */
package com.meltelin.stubs;

import android.media.AudioDeviceAttributes;
import android.media.AudioSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioPolicy extends ShadowAudioSystem {
    private static final Map<Integer, Integer> sStates = new ConcurrentHashMap<>();

    /** Unplugs every device, as the box starts. */
    public static void reset() {
        sStates.clear();
    }

    @Implementation
    protected static int getDeviceConnectionState(int device, String address) {
        return sStates.getOrDefault(device, AudioSystem.DEVICE_STATE_UNAVAILABLE);
    }

    @Implementation
    protected static int setDeviceConnectionState(AudioDeviceAttributes attributes, int state,
            int codecFormat) {
        sStates.put(attributes.getInternalType(), state);
        return AudioSystem.AUDIO_STATUS_OK;
    }

    static List<Integer> availableDevices() {
        List<Integer> devices = new ArrayList<>();
        sStates.forEach((device, state) -> {
            if (state == AudioSystem.DEVICE_STATE_AVAILABLE) {
                devices.add(device);
            }
        });
        return devices;
    }
}
