/*
 * Plain stand-in for the device's audio policy product strategies: the policy lists one strategy,
 * for media, which STREAM_MUSIC belongs to.
 */
package com.meltelin.stubs;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.audiopolicy.AudioProductStrategy;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioProductStrategy;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = AudioProductStrategy.class, isInAndroidSdk = false)
public class ShadowMediaStrategy extends ShadowAudioProductStrategy {
    private static final int STRATEGY_MEDIA_ID = 5;

    /**
     * Lists a single media strategy, whereas the framework's native call lists each strategy that
     * the device's audio policy engine defines.
     */
    @Implementation
    protected static int native_list_audio_product_strategies(
            ArrayList<AudioProductStrategy> strategies) {
        Class<?> groupClass = ReflectionHelpers.loadClass(AudioProductStrategy.class.getClassLoader(),
                AudioProductStrategy.class.getName() + "$AudioAttributesGroup");
        AudioAttributes media = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).build();
        Object groups = Array.newInstance(groupClass, 1);
        Array.set(groups, 0, ReflectionHelpers.callConstructor(groupClass,
                ClassParameter.from(int.class, AudioManager.STREAM_MUSIC),
                ClassParameter.from(int.class, AudioManager.STREAM_MUSIC),
                ClassParameter.from(AudioAttributes[].class, new AudioAttributes[] {media})));
        strategies.add(ReflectionHelpers.callConstructor(AudioProductStrategy.class,
                ClassParameter.from(String.class, "STRATEGY_MEDIA"),
                ClassParameter.from(int.class, STRATEGY_MEDIA_ID),
                ClassParameter.from(groups.getClass(), groups)));
        return AudioSystem.SUCCESS;
    }
}
