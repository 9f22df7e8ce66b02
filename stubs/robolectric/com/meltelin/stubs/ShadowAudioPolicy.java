/*
 * Plain stand-in for the device's audio policy, as AudioSystem reaches it: the connected device of
 * each type, with the name and address it was plugged in with. A run plugs a device in with
 * AudioSystem.setDeviceConnectionState, as the device's drivers do.
 */
package com.meltelin.stubs;

import android.media.AudioDeviceAttributes;
import android.media.AudioSystem;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowAudioPolicy extends ShadowAudioSystem {
    private static final Map<Integer, AudioDeviceAttributes> sConnected = new ConcurrentHashMap<>();

    /** Unplugs every device, as the box starts. */
    public static void reset() {
        sConnected.clear();
    }

    /**
     * The address is ignored, so one device per type is kept. Android's policy tells devices apart
     * by type and address.
     */
    @Implementation
    protected static int getDeviceConnectionState(int device, String address) {
        return sConnected.containsKey(device) ? AudioSystem.DEVICE_STATE_AVAILABLE
                : AudioSystem.DEVICE_STATE_UNAVAILABLE;
    }

    @Implementation
    protected static int setDeviceConnectionState(AudioDeviceAttributes attributes, int state,
            int codecFormat) {
        if (state == AudioSystem.DEVICE_STATE_AVAILABLE) {
            // Plugging in a second device of the same type replaces the first one here.
            sConnected.put(attributes.getInternalType(), attributes);
        } else {
            sConnected.remove(attributes.getInternalType());
        }
        return AudioSystem.AUDIO_STATUS_OK;
    }

    static Collection<AudioDeviceAttributes> availableDevices() {
        return sConnected.values();
    }
}
