/*
 * Drives AudioManagerPolicy the way the system does, through broadcasts and AudioSystem connection
 * changes. After each step the test idles the main looper so the policy's posted work runs before
 * the output, input, mute and patch state is checked. setUp resets the HAL, policy and CEC shadows
 * and grants MODIFY_AUDIO_ROUTING. Some tests deny it later to show that the policy then makes no
 * route or patch. Routing is read back through an AudioManagerEx on the same context.
 */
package com.meltelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceAttributes;
import android.media.AudioDevicePort;
import android.media.AudioManagerEx;
import android.media.AudioManagerPolicy;
import android.media.AudioPatch;
import android.media.AudioSystem;
import android.os.Looper;

import com.meltelin.stubs.ShadowAudioHal;
import com.meltelin.stubs.ShadowAudioPolicy;
import com.meltelin.stubs.ShadowHdmiCecService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerPolicyTest {
    private Application mContext;
    private AudioManagerEx mAudio;

    @Before
    public void setUp() {
        ShadowAudioHal.reset();
        ShadowAudioPolicy.reset();
        ShadowHdmiCecService.reset();
        mContext = RuntimeEnvironment.getApplication();
        // The system, and the apps that route audio, hold the permission to route audio.
        shadowOf(mContext).grantPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        mAudio = new AudioManagerEx(mContext);
    }

    /** Starts the policy as the system does, as on a new boot. */
    private void start() {
        // Clears the singleton, so getInstance builds a new policy and runs its start-up choice
        // again; this lets one test start the policy twice.
        ReflectionHelpers.setStaticField(AudioManagerPolicy.class, "mAudioManagerPolicy", null);
        AudioManagerPolicy.getInstance(mContext);
        idle();
    }

    private void idle() {
        // Advances the main looper clock by one second and runs everything due by then, including
        // messages posted with a delay of up to a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void send(Intent intent) {
        mContext.sendBroadcast(intent);
        idle();
    }

    private static void plug(int device, boolean connected) {
        AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(device, "", ""),
                connected ? AudioSystem.DEVICE_STATE_AVAILABLE : AudioSystem.DEVICE_STATE_UNAVAILABLE,
                AudioSystem.AUDIO_FORMAT_DEFAULT);
    }

    private String output() {
        return mAudio.getAudioOutputDevice();
    }

    /**
     * Collects the current audio patches into a fresh list.
     */
    private static List<AudioPatch> patches() {
        ArrayList<AudioPatch> patches = new ArrayList<>();
        AudioManagerEx.listAudioPatches(patches);
        return patches;
    }

    /**
     * Reads the device type of the first source or sink port; the patch must have one, and it must
     * be an AudioDevicePort, or the cast throws.
     */
    private static int type(AudioPatch patch, boolean source) {
        return ((AudioDevicePort) (source ? patch.sources() : patch.sinks())[0].port()).type();
    }

    @Test
    public void startKeepsTheSavedOutputWhenItsSinkIsThereElseTakesTheBest() {
        // The saved speaker is kept at start even though a headphone is connected, because the
        // speaker is present.
        plug(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, true);
        mAudio.saveAudioOutputDevice(AudioManagerEx.AUDIO_OUT_SPK);
        start();
        assertEquals("OUT_SPK", output());

        // The saved USB output has no sink, so start-up picks the headphone instead and sets the
        // input to IN_NULL.
        mAudio.saveAudioOutputDevice(AudioManagerEx.AUDIO_OUT_USB);
        start();
        assertEquals("OUT_HP", output());
        assertEquals("IN_NULL", mAudio.getAudioInputDevice());
    }

    @Test
    public void settingChangePatchesTheInputToTheOutputAndReleasesForNullOrDtv() {
        start();
        // An input change gives one patch from the HDMI input to the current output, the speaker.
        mAudio.setAudioDeviceActive(new ArrayList<>(List.of("IN_HDMIRX")), AudioManagerEx.AUDIO_INPUT_ACTIVE);
        idle();
        assertEquals(1, patches().size());
        assertEquals(AudioSystem.DEVICE_IN_HDMI, type(patches().get(0), true));
        assertEquals(AudioSystem.DEVICE_OUT_SPEAKER, type(patches().get(0), false));

        plug(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, true);
        // Switching the output moves the patch to the headphone, and the count stays one, so the
        // old patch was released.
        mAudio.setAudioDeviceActive(new ArrayList<>(List.of("OUT_HP")), AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        idle();
        assertEquals(1, patches().size());
        assertEquals(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, type(patches().get(0), false));

        // Choosing DTV as input releases the patch.
        mAudio.setAudioDeviceActive(new ArrayList<>(List.of("IN_DTV")), AudioManagerEx.AUDIO_INPUT_ACTIVE);
        idle();
        assertTrue(patches().isEmpty());

        // Without the routing permission, a setting-change broadcast makes no patch.
        shadowOf(mContext).denyPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        send(new Intent(AudioManagerEx.ACTION_AUDIO_SETTING_CHANGE).putExtra("AudioIn", "IN_HDMIRX"));
        assertTrue(patches().isEmpty());
    }

    @Test
    public void tvSourceChangeSetsTheInputMutesAndPatches() {
        start();
        // A TV source change to CVBS2 sets and saves IN_CVBS, mutes the audio, passes cvbs2 as
        // in_address and patches from the line input.
        send(new Intent(AudioManagerPolicy.ACTION_AUDIO_SOURCE_CHANGE_FIRST)
                .putExtra("device_id", AudioManagerPolicy.TV_INPUT_SOURCE_CVBS2));
        assertEquals(List.of("IN_CVBS"), mAudio.getAudioDeviceActive(AudioManagerEx.AUDIO_INPUT_ACTIVE));
        assertEquals("IN_CVBS", mAudio.getAudioInputDevice());
        assertEquals("true", mAudio.getParameters("audio_mute"));
        assertEquals("cvbs2", mAudio.getParameters("in_address"));
        assertEquals(AudioSystem.DEVICE_IN_LINE, type(patches().get(0), true));

        // The null source unmutes the audio and releases the patch.
        send(new Intent(AudioManagerPolicy.ACTION_AUDIO_SOURCE_CHANGE_FIRST)
                .putExtra("device_id", AudioManagerPolicy.TV_INPUT_SOURCE_NULL));
        assertEquals("IN_NULL", mAudio.getAudioInputDevice());
        assertEquals("false", mAudio.getParameters("audio_mute"));
        assertTrue(patches().isEmpty());

        // Without the permission the source change is ignored, and the input stays IN_NULL.
        shadowOf(mContext).denyPermissions(Manifest.permission.MODIFY_AUDIO_ROUTING);
        send(new Intent(AudioManagerPolicy.ACTION_AUDIO_SOURCE_CHANGE_FIRST)
                .putExtra("device_id", AudioManagerPolicy.TV_INPUT_SOURCE_CVBS2));
        assertEquals("IN_NULL", mAudio.getAudioInputDevice());
    }

    @Test
    public void headsetPlugRoutesToHeadphoneAndUnplugBackToTheBest() {
        start();
        plug(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, true);
        // The plug intent with state 1 routes to the headphone; after unplugging, state 0 picks
        // the best remaining output, the speaker.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("OUT_HP", output());

        plug(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, false);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("OUT_SPK", output());
    }

    @Test
    public void usbDetachReroutesOnlyWhenTheOutputIsUsb() {
        start();
        // A detach while the output is not USB changes nothing, even though a USB headset is
        // listed.
        plug(AudioSystem.DEVICE_OUT_USB_HEADSET, true);
        send(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        assertEquals("OUT_SPK", output());

        // The plug intent makes the policy pick again, and it takes the USB headset over the
        // speaker.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals("OUT_USB", output());

        plug(AudioSystem.DEVICE_OUT_USB_HEADSET, false);
        // Once the USB headset is gone and the output is USB, a detach reroutes to the speaker.
        send(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        assertEquals("OUT_SPK", output());
    }

    @Test
    public void a2dpConnectionRoutesToA2dpOnceOnAndBluetoothOffReroutes() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        // The sink is connected through another manager's A2DP proxy; the connected event alone
        // keeps the speaker while A2DP is off.
        new AudioManagerEx(mContext).mA2dp.connect(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        send(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        assertEquals("OUT_SPK", output());

        // Turning A2DP on is enough for the policy to route there once the looper runs.
        mAudio.setBluetoothA2dpOn(true);
        idle();
        assertEquals("OUT_A2DP", output());

        mAudio.setBluetoothA2dpOn(false);
        // Bluetooth turning off sends the output back to the speaker.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals("OUT_SPK", output());
    }

    @Test
    public void arcInitiateRoutesToArcAndArcPortUnplugReroutes() throws Exception {
        start();
        // Starting ARC routes to OUT_ARC and marks the HDMI ARC output available in AudioSystem.
        send(new Intent(AudioManagerEx.ACTION_HDMI_AUDIO_INITIATE_ARC).putExtra("state", 1));
        assertEquals("OUT_ARC", output());
        assertEquals(AudioSystem.DEVICE_STATE_AVAILABLE,
                AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_HDMI_ARC, ""));

        // A hotplug on any other port leaves ARC in place; only the ARC port's unplug reroutes to
        // the speaker and marks ARC unavailable.
        ShadowHdmiCecService.hotplug(ShadowHdmiCecService.ARC_PORT_ID + 1, false);
        idle();
        assertEquals("OUT_ARC", output());

        ShadowHdmiCecService.hotplug(ShadowHdmiCecService.ARC_PORT_ID, false);
        idle();
        assertEquals("OUT_SPK", output());
        assertEquals(AudioSystem.DEVICE_STATE_UNAVAILABLE,
                AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_HDMI_ARC, ""));
    }
}
