/*
 * Walks the whole host flow once and prints the results instead of asserting them. It first calls
 * the TV system control through the TV server on temporary panel files. It then installs the EQ
 * template, starts the audio policy, sets an EQ preset, plugs a headphone, switches the output and
 * changes the TV source, idling the main looper after each step. The EQ template is put back in a
 * finally block.
 */
package com.meltelin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioDeviceAttributes;
import android.media.AudioManagerEx;
import android.media.AudioManagerPolicy;
import android.media.AudioPatch;
import android.media.AudioSystem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, with Robolectric standing in for the Android system: the system starts the
 * audio policy, and apps call TvSystemCtrl and AudioManagerEx.
 */
@RunWith(RobolectricTestRunner.class)
public class TvBoxExample {
    @Test
    public void run() throws Exception {
        // TV system control, through the TV server
        TvSystemCtrl ctrl = TvSystemCtrl.getTvSystemCtrl();
        // One panel line is written, imported and exported to a second file, so the printed export
        // shows the round trip.
        File panel = File.createTempFile("panel", ".ini");
        File exported = File.createTempFile("panel-export", ".ini");
        Files.writeString(panel.toPath(), "panel_name=example\n");
        System.out.println("import panel config: " + ctrl.factoryImportConfig(TvSystemCtrl.CONFIG_PANEL, panel.getPath()));
        System.out.println("export panel config: " + ctrl.factoryExportConfig(TvSystemCtrl.CONFIG_PANEL, exported.getPath())
                + " -> " + Files.readString(exported.toPath()).trim());
        System.out.println("set power mode launcher: " + ctrl.factorySetPowerMode(TvSystemCtrl.POWER_MODE_LAUNCHER)
                + ", power mode: " + ctrl.factoryGetPowerMode());
        // Sets sleep timer divider mode 2, then prints the mode and the divider value it gives.
        System.out.println("set sleep timer mode 2: " + ctrl.factorySetSleepTimerDividerMode(2)
                + ", sleep timer mode: " + ctrl.factoryGetSleepTimerDividerMode()
                + ", value: " + ctrl.getSleepTimerDividerValue());
        System.out.println("panel model: " + ctrl.getPanelModel());
        System.out.println("HDCP 2.2 sum: " + ctrl.getHdcpSum(TvSystemCtrl.HDCP22));
        System.out.println("no-signal timer list: " + Arrays.toString(ctrl.factoryGetNosignalTimerDividerList()));
        panel.delete();
        exported.delete();

        Application context = RuntimeEnvironment.getApplication();
        // the system, and the TV apps that route audio, hold the permission to route audio
        shadowOf(context).grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        // The template must be in place before the policy and manager start, because presets are
        // loaded from it.
        EqTemplateFile template = new EqTemplateFile();
        try {
            // the system starts the audio policy
            AudioManagerPolicy.getInstance(context);
            // Lets the policy finish the work it posted while starting.
            ShadowLooper.idleMainLooper();

            // an app sets sound effects
            AudioManagerEx audio = new AudioManagerEx(context);
            // Loads the MUSIC preset and then raises band 2's gain to 5, so the printed gains
            // differ from the preset in the second place.
            audio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_MUSIC));
            audio.setAudioParameters("sw_peq_gain", "2:5");
            System.out.println("preset: " + audio.getAudioParameters("audio_mode")
                    + ", sw_peq_pre_mode: " + audio.getAudioParameters("sw_peq_pre_mode"));
            System.out.println("EQ frequencies: " + audio.getAudioParameters("sw_peq_freq")
                    + ", gains: " + audio.getAudioParameters("sw_peq_gain")
                    + ", Q: " + audio.getAudioParameters("sw_peq_q"));

            // a headphone is plugged in
            AudioSystem.setDeviceConnectionState(
                    new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "", ""),
                    AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
            context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            ShadowLooper.idleMainLooper();
            System.out.println("policy routed the output to: "
                    + audio.getAudioDeviceActive(AudioManagerEx.AUDIO_OUTPUT_ACTIVE));

            // the app switches the output itself
            ArrayList<String> headphone = new ArrayList<>(List.of(AudioManagerEx.AUDIO_OUT_HP));
            // The app's own switch goes through setAudioDeviceActive, after the policy's choice.
            audio.setAudioDeviceActive(headphone, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
            System.out.println("app switched the output to: "
                    + audio.getAudioDeviceActive(AudioManagerEx.AUDIO_OUTPUT_ACTIVE));

            // the TV source changes to HDMI1
            context.sendBroadcast(new Intent(AudioManagerPolicy.ACTION_AUDIO_SOURCE_CHANGE_FIRST)
                    .putExtra("device_id", AudioManagerPolicy.TV_INPUT_SOURCE_HDMI1));
            ShadowLooper.idleMainLooper();
            System.out.println("active input: " + audio.getAudioDeviceActive(AudioManagerEx.AUDIO_INPUT_ACTIVE)
                    + ", saved input: " + audio.getAudioInputDevice());
            ArrayList<AudioPatch> patches = new ArrayList<>();
            AudioManagerEx.listAudioPatches(patches);
            System.out.println("audio patches: " + patches);
        } finally {
            template.restore();
        }
    }
}
