/*
 * Plain stand-in for the device's audio HAL and audio policy, as AudioManager reaches them: the
 * HAL's parameters (a key=value store, with the sound-effect blocks kept per device and effect),
 * and the policy's device ports and audio patches. The ports follow the connection states kept by
 * ShadowAudioPolicy.
 */
package com.meltelin.stubs;

import android.media.AudioDeviceAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPortConfig;
import android.media.AudioSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioManager.class)
public class ShadowAudioHal extends ShadowAudioManager {
    private static final String KEY_SFX = "audio_sound_effects";
    private static final int[] SOURCE_TYPES = {AudioSystem.DEVICE_IN_HDMI, AudioSystem.DEVICE_IN_LINE /* CVBS */,
            AudioSystem.DEVICE_IN_TV_TUNER, AudioSystem.DEVICE_IN_BUILTIN_MIC,
            AudioSystem.DEVICE_IN_USB_DEVICE};

    private static final Map<String, String> sParameters = new HashMap<>();
    private static final Map<String, JSONObject> sEffects = new HashMap<>();
    private static final List<AudioPatch> sPatches = new ArrayList<>();
    private static int sNextPatchHandle = 1;

    @RealObject
    private AudioManager mRealAudioManager;

    static {
        reset();
    }

    /** Puts the HAL back as the box starts: its device lists, no effects and no patches. */
    public static synchronized void reset() {
        sParameters.clear();
        sParameters.put("audio_devices_out", "OUT_SPK,OUT_HP,OUT_USB,OUT_A2DP,OUT_ARC,OUT_OWA");
        sParameters.put("audio_devices_in", "IN_HDMIRX,IN_CVBS,IN_ATV,IN_DTV,IN_MIC,IN_USB");
        sEffects.clear();
        sPatches.clear();
    }

    /**
     * Stores each pair in memory instead of handing the string to the audio HAL as the framework
     * does; a later pair replaces an earlier one with the same key.
     */
    @Implementation
    protected void setParameters(String keyValuePairs) {
        synchronized (ShadowAudioHal.class) {
            for (String pair : keyValuePairs.split(";")) {
                int separator = pair.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                String key = pair.substring(0, separator);
                String value = pair.substring(separator + 1);
                if (KEY_SFX.equals(key)) {
                    applySoundEffect(value);
                } else {
                    sParameters.put(key, value);
                }
            }
        }
    }

    @Implementation
    protected String getParameters(String keys) {
        synchronized (ShadowAudioHal.class) {
            if (keys.startsWith("{")) {
                try {
                    return effectBlock(new JSONObject(keys)).toString();
                } catch (JSONException e) {
                    return "";
                }
            }
            return sParameters.getOrDefault(keys, "");
        }
    }

    /** Merges the fields of the command's param into the block of its device and effect. */
    private static void applySoundEffect(String command) {
        try {
            JSONObject json = new JSONObject(command);
            JSONObject block = effectBlock(json);
            JSONObject param = json.getJSONObject("param");
            for (Iterator<String> names = param.keys(); names.hasNext(); ) {
                String name = names.next();
                block.put(name, param.get(name));
            }
        } catch (JSONException e) {
            // the HAL ignores a command it can't read
        }
    }

    private static JSONObject effectBlock(JSONObject command) throws JSONException {
        String apName = command.getString("ap_name");
        String key = command.optString("dev_name") + "/" + apName;
        JSONObject block = sEffects.get(key);
        if (block == null) {
            block = new JSONObject();
            if ("VOLUME".equals(apName)) {
                block.put("ch_cnt", 2);
            }
            sEffects.put(key, block);
        }
        return block;
    }

    /** The speaker and each connected output as sinks, the box's inputs as sources. */
    @Implementation
    protected static int listAudioDevicePorts(ArrayList<AudioDevicePort> devices) {
        // The ports come from ShadowAudioPolicy's connected devices plus a fixed speaker and fixed
        // input ports, not from the native audio policy that the framework asks.
        devices.clear();
        devices.add(AudioDevicePort.createForTesting(AudioSystem.DEVICE_OUT_SPEAKER, "", ""));
        for (AudioDeviceAttributes device : ShadowAudioPolicy.availableDevices()) {
            int type = device.getInternalType();
            if (type != AudioSystem.DEVICE_OUT_SPEAKER && !AudioSystem.isInputDevice(type)) {
                devices.add(AudioDevicePort.createForTesting(type, device.getName(),
                        device.getAddress()));
            }
        }
        for (int type : SOURCE_TYPES) {
            devices.add(AudioDevicePort.createForTesting(type, "", ""));
        }
        return AudioManager.SUCCESS;
    }

    /** As the framework does: the devices of the ports that the policy lists. */
    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int flags) {
        return AudioManager.getDevicesStatic(flags);
    }

    /** The framework's own: a wired headset, a wired headphone or a USB headset is connected. */
    @Implementation
    @Override
    protected boolean isWiredHeadsetOn() {
        return Shadow.directlyOn(mRealAudioManager, AudioManager.class, "isWiredHeadsetOn");
    }

    /**
     * Lists only the patches created through this stub, whereas the native audio policy also
     * reports patches it made for its own routing.
     */
    @Implementation
    protected static synchronized int listAudioPatches(ArrayList<AudioPatch> patches) {
        patches.clear();
        patches.addAll(sPatches);
        return AudioManager.SUCCESS;
    }

    /**
     * Accepts any sources and sinks and always succeeds, whereas the framework passes them to the
     * native audio policy, which can refuse them.
     */
    @Implementation
    protected static synchronized int createAudioPatch(AudioPatch[] patch, AudioPortConfig[] sources,
            AudioPortConfig[] sinks) {
        Class<?> handleClass = ReflectionHelpers.loadClass(AudioPatch.class.getClassLoader(),
                "android.media.AudioHandle");
        Object handle = ReflectionHelpers.callConstructor(handleClass,
                ClassParameter.from(int.class, sNextPatchHandle++));
        patch[0] = ReflectionHelpers.callConstructor(AudioPatch.class,
                ClassParameter.from(handleClass, handle),
                ClassParameter.from(AudioPortConfig[].class, sources),
                ClassParameter.from(AudioPortConfig[].class, sinks));
        sPatches.add(patch[0]);
        return AudioManager.SUCCESS;
    }

    @Implementation
    protected static synchronized int releaseAudioPatch(AudioPatch patch) {
        return sPatches.remove(patch) ? AudioManager.SUCCESS : AudioManager.ERROR_BAD_VALUE;
    }
}
