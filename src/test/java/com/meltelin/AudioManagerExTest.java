/*
 * Runs AudioManagerEx against the audio HAL and policy shadows, resetting both before each test
 * and building a fresh manager on the application context. Before the manager exists, each test
 * copies the shipped EQ template to its device path, and tearDown restores that file. The tests
 * set keys through setAudioParameters and read them back to check preset loading, EQ band edits,
 * key aliases and syncing the EQ to the file. Other tests switch inputs and outputs through
 * setAudioDeviceActive and check the fallbacks, the saved values, the broadcasts, passthrough and
 * A2DP sink tracking.
 */
package com.meltelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioDeviceAttributes;
import android.media.AudioManagerEx;
import android.media.AudioSystem;
import android.os.SystemProperties;
import android.provider.Settings;

import com.meltelin.stubs.ShadowAudioHal;
import com.meltelin.stubs.ShadowAudioPolicy;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerExTest {
    private Application mContext;
    private AudioManagerEx mAudio;
    /**
     * Built in setUp before the manager, so a preset load already finds the template file;
     * tearDown puts the machine's earlier file back.
     */
    private EqTemplateFile mTemplate;

    @Before
    public void setUp() throws Exception {
        // Clears the HAL and policy shadow state first, so parameters and routes from an earlier
        // test do not show up in this one.
        ShadowAudioHal.reset();
        ShadowAudioPolicy.reset();
        mTemplate = new EqTemplateFile();
        mContext = RuntimeEnvironment.getApplication();
        mAudio = new AudioManagerEx(mContext);
    }

    @After
    public void tearDown() throws Exception {
        mTemplate.restore();
    }

    /**
     * Wraps the single device name in a mutable ArrayList for setAudioDeviceActive; the state
     * argument picks whether the input or the output is switched.
     */
    private void switchTo(String device, String state) {
        mAudio.setAudioDeviceActive(new ArrayList<>(List.of(device)), state);
    }

    /**
     * Marks the device as connected in AudioSystem with the given address and name, which is what
     * the manager checks before it routes to a device.
     */
    private static void plug(int device, String address, String name) {
        AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(device, address, name),
                AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
    }

    /**
     * Returns the newest intent the application has sent; if nothing has been sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Intent lastBroadcast() {
        List<Intent> intents = shadowOf(mContext).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    @Test
    public void presetLoadsItsTemplateUnitIntoTheHal() throws Exception {
        // Choosing MOVIE loads its template unit into the HAL, and audio_mode reads back as the
        // preset name. Here the reads give pre mode 2, EQ enabled, overall gain 1 and band gains
        // 6,2,-1.
        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_MOVIE));
        assertEquals("MOVIE", mAudio.getAudioParameters("audio_mode"));
        assertEquals("2", mAudio.getAudioParameters("sw_peq_pre_mode"));
        assertEquals("1", mAudio.getAudioParameters("sw_peq_enable"));
        assertEquals("1", mAudio.getAudioParameters("sw_peq_overall_gain"));
        assertEquals("6,2,-1", mAudio.getAudioParameters("sw_peq_gain"));

        // Writing sw_peq_pre_mode selects a preset too: NEWS reads back as pre mode 3 and loads
        // the gains -4,5,-2.
        mAudio.setAudioParameters("sw_peq_pre_mode", String.valueOf(AudioManagerEx.MODE_NEWS));
        assertEquals("3", mAudio.getAudioParameters("sw_peq_pre_mode"));
        assertEquals("-4,5,-2", mAudio.getAudioParameters("sw_peq_gain"));

        mAudio.setAudioParameters("audio_mode", "9");
        assertEquals("NEWS", mAudio.getAudioParameters("audio_mode"));

        // With the template file gone, MUSIC cannot be loaded, and the preset is still NEWS, which
        // shows the preset only changes after its unit is read.
        Files.delete(EqTemplateFile.PATH);
        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_MUSIC));
        assertEquals("NEWS", mAudio.getAudioParameters("audio_mode"));
    }

    @Test
    public void eqBandsAreSetAndReadInTheHal() {
        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_STANDARD));
        mAudio.setAudioParameters("sw_peq_enable", "0");
        mAudio.setAudioParameters("sw_peq_overall_gain", "-3");
        // Indexed writes take the form "band:value" with 1-based bands. "1:250" sets the first
        // frequency, "2:3" the second Q and "3:-6" the third gain.
        mAudio.setAudioParameters("sw_peq_freq", "1:250");
        mAudio.setAudioParameters("sw_peq_q", "2:3");
        mAudio.setAudioParameters("sw_peq_gain", "3:-6");

        assertEquals("0", mAudio.getAudioParameters("sw_peq_enable"));
        assertEquals("-3", mAudio.getAudioParameters("sw_peq_overall_gain"));
        // Reads return every band, comma-separated, so the bands not written keep their STANDARD
        // values, for example 1000 and 10000 Hz.
        assertEquals("250,1000,10000", mAudio.getAudioParameters("sw_peq_freq"));
        assertEquals("0,3,0", mAudio.getAudioParameters("sw_peq_q"));
        assertEquals("0,0,-6", mAudio.getAudioParameters("sw_peq_gain"));
    }

    @Test
    public void prescaleDrcAndOtherKeysReachTheHal() {
        mAudio.setAudioParameters("atv_prescale", "30");
        // A value written under atv_prescale reads back under hdmi_prescale, so the two keys reach
        // the same HAL value here.
        assertEquals("30", mAudio.getAudioParameters("hdmi_prescale"));

        // The DRC switch takes On/Off text and reads back as 1/0, and headphone_drc_enable reports
        // the same value as the speaker key.
        mAudio.setAudioParameters("speaker_drc_enable", "On");
        assertEquals("1", mAudio.getAudioParameters("headphone_drc_enable"));
        mAudio.setAudioParameters("speaker_drc_enable", "Off");
        assertEquals("0", mAudio.getAudioParameters("speaker_drc_enable"));

        // audio_spdif_mode goes through as plain text, unchanged.
        mAudio.setAudioParameters("audio_spdif_mode", "auto");
        assertEquals("auto", mAudio.getAudioParameters("audio_spdif_mode"));
    }

    @Test
    public void syncFileWritesTheHalEqIntoTheUserUnitInUserModeOnly() throws Exception {
        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_MUSIC));
        mAudio.setAudioParameters("sw_peq_gain", "1:7");
        mAudio.setAudioParameters("audio_sound_effects_sync_file", "1");
        // In MUSIC mode the sync writes nothing, so the first band still holds its shipped
        // "1,100,4,0.7,1" even though its gain was set to 7.
        assertTrue(Files.readString(EqTemplateFile.PATH).contains("value=\"1,100,4,0.7,1\""));

        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_USER));
        // A fractional gain is accepted, and in USER mode the sync writes it into the file.
        mAudio.setAudioParameters("sw_peq_gain", "1:7.5");
        mAudio.setAudioParameters("audio_sound_effects_sync_file", "1");
        String template = Files.readString(EqTemplateFile.PATH);
        // Searches only from the USER unit onward, so a match in an earlier unit cannot make the
        // check pass.
        String user = template.substring(template.indexOf("\"USER\""));
        // The synced band is written with two decimals: gain 7.5 becomes "7.50" and Q 0.7 becomes
        // "0.70".
        assertTrue(user.contains("name=\"BQ1\" value=\"1,100,7.50,0.70,1\""));
        // The other units keep their shipped text, so only the USER unit was rewritten.
        assertTrue(template.contains("value=\"1,100,4,0.7,1\""));

        mAudio.setAudioParameters("audio_mode", String.valueOf(AudioManagerEx.MODE_USER));
        // Selecting USER again loads the synced unit; the first band's gain is read back as 7, not
        // 7.5.
        assertEquals("7", mAudio.getAudioParameters("sw_peq_gain").split(",")[0]);
    }

    @Test
    public void deviceListsComeFromTheHal() {
        // Output types come back in this fixed order.
        assertEquals(List.of("OUT_SPK", "OUT_HP", "OUT_USB", "OUT_A2DP", "OUT_ARC", "OUT_OWA"),
                mAudio.getAudioDevices(AudioManagerEx.AUDIO_OUTPUT_TYPE));
        assertTrue(mAudio.getAudioDevices(AudioManagerEx.AUDIO_INPUT_TYPE).contains("IN_HDMIRX"));
        // Each getter takes only its own kind of key: getAudioDevices gives null for an active
        // key, and getAudioDeviceActive gives null for a type key.
        assertNull(mAudio.getAudioDevices(AudioManagerEx.AUDIO_OUTPUT_ACTIVE));

        switchTo(AudioManagerEx.AUDIO_IN_CVBS, AudioManagerEx.AUDIO_INPUT_ACTIVE);
        assertEquals(List.of("IN_CVBS"), mAudio.getAudioDeviceActive(AudioManagerEx.AUDIO_INPUT_ACTIVE));
        assertNull(mAudio.getAudioDeviceActive(AudioManagerEx.AUDIO_INPUT_TYPE));
    }

    @Test
    public void outputSwitchIsAppliedSavedAndBroadcast() {
        // One switch routes the output, stores it in PROP_AUDIO_OUTPUT_ACTIVE and sends
        // ACTION_AUDIO_SETTING_CHANGE with the name in the AudioOut extra.
        switchTo(AudioManagerEx.AUDIO_OUT_HP, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);

        assertEquals(List.of("OUT_HP"), mAudio.getAudioDeviceActive(AudioManagerEx.AUDIO_OUTPUT_ACTIVE));
        assertEquals("OUT_HP", SystemProperties.get(AudioManagerEx.PROP_AUDIO_OUTPUT_ACTIVE));
        Intent change = lastBroadcast();
        assertEquals(AudioManagerEx.ACTION_AUDIO_SETTING_CHANGE, change.getAction());
        assertEquals("OUT_HP", change.getStringExtra("AudioOut"));
    }

    @Test
    public void unavailableOutputFallsBackToSpeakerOrHeadphone() {
        // USB is not connected, so the switch falls back to the speaker. Once a wired headset is
        // plugged, the same request falls back to the headphone instead, and so does an
        // unconnected A2DP.
        switchTo(AudioManagerEx.AUDIO_OUT_USB, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_SPK", mAudio.getAudioOutputDevice());

        plug(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "", "");
        switchTo(AudioManagerEx.AUDIO_OUT_USB, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_HP", mAudio.getAudioOutputDevice());

        switchTo(AudioManagerEx.AUDIO_OUT_A2DP, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_HP", mAudio.getAudioOutputDevice());
    }

    @Test
    public void sameOutputIsSkippedYetBroadcastAndEmptyNameIsSpeaker() {
        // An empty device name is taken as the speaker.
        switchTo("", AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_SPK", mAudio.getAudioOutputDevice());

        // The saved output is changed directly. Switching to the speaker, which is already the
        // route, then skips the apply-and-save step, so OUT_HP stays saved, but a broadcast naming
        // OUT_SPK is still sent.
        SystemProperties.set(AudioManagerEx.PROP_AUDIO_OUTPUT_ACTIVE, "OUT_HP");
        int broadcasts = shadowOf(mContext).getBroadcastIntents().size();
        switchTo(AudioManagerEx.AUDIO_OUT_SPK, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_HP", mAudio.getAudioOutputDevice());
        assertEquals(broadcasts + 1, shadowOf(mContext).getBroadcastIntents().size());
        assertEquals("OUT_SPK", lastBroadcast().getStringExtra("AudioOut"));
    }

    @Test
    public void inputSwitchIsSavedAndTheSameInputReturnsEarly() {
        switchTo(AudioManagerEx.AUDIO_IN_HDMIRX, AudioManagerEx.AUDIO_INPUT_ACTIVE);
        // The chosen input is stored in Settings.System under audio_input_save and broadcast in
        // the AudioIn extra.
        assertEquals("IN_HDMIRX", Settings.System.getString(mContext.getContentResolver(), "audio_input_save"));
        assertEquals("IN_HDMIRX", lastBroadcast().getStringExtra("AudioIn"));

        int broadcasts = shadowOf(mContext).getBroadcastIntents().size();
        // Asking for the input that is already active returns before the broadcast, so the count
        // does not change, unlike the output case above.
        switchTo(AudioManagerEx.AUDIO_IN_HDMIRX, AudioManagerEx.AUDIO_INPUT_ACTIVE);
        assertEquals(broadcasts, shadowOf(mContext).getBroadcastIntents().size());
    }

    @Test
    public void passthroughSendsRawDataOnlyToOwaAndArc() {
        // With passthrough on, OWA gets OWA_RAW and ARC gets HDMI_RAW in mediasw.sft.rawdata, and
        // any other output, here the headphone, gets PCM.
        mAudio.setAudioPassThroughMode(1);
        switchTo(AudioManagerEx.AUDIO_OUT_OWA, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OWA_RAW", SystemProperties.get("mediasw.sft.rawdata"));
        assertEquals("OWA_RAW", mAudio.getParameters("mediasw.sft.rawdata"));

        switchTo(AudioManagerEx.AUDIO_OUT_ARC, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("HDMI_RAW", SystemProperties.get("mediasw.sft.rawdata"));

        switchTo(AudioManagerEx.AUDIO_OUT_HP, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("PCM", SystemProperties.get("mediasw.sft.rawdata"));

        // With passthrough off, even OWA gets PCM.
        mAudio.setAudioPassThroughMode(0);
        switchTo(AudioManagerEx.AUDIO_OUT_OWA, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("PCM", mAudio.getParameters("mediasw.sft.rawdata"));
    }

    @Test
    public void settingsAreSavedAndReadBack() {
        mAudio.savePreAudioOutputDevice(AudioManagerEx.AUDIO_OUT_ARC);
        mAudio.savePreAudioInputDevice(AudioManagerEx.AUDIO_IN_ATV);
        mAudio.saveAudioA2dpMacAddress("00:11:22:33:44:55");
        mAudio.setTvAudioMode("NEWS");

        // A second manager on the same context reads every saved value back, so none is kept only
        // in the first instance. The NEWS TV audio mode shows up as pre mode 3.
        AudioManagerEx other = new AudioManagerEx(mContext);
        assertEquals("OUT_ARC", other.getPreAudioOutputDevice());
        assertEquals("IN_ATV", other.getPreAudioInputDevice());
        assertEquals("00:11:22:33:44:55", other.getAudioA2dpMacAddress());
        assertEquals("3", other.getAudioParameters("sw_peq_pre_mode"));
    }

    @Test
    public void a2dpSinkIsReconnectedAndFoundByNameForTheOutput() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth must be enabled and the A2DP proxy set up before reconnectA2dp can connect the
        // sink chosen with setA2dpDevice.
        shadowOf(adapter).setEnabled(true);
        mAudio.initA2dpProxy(mContext);
        BluetoothDevice sink = adapter.getRemoteDevice("AA:BB:CC:DD:EE:04");
        mAudio.setA2dpDevice(sink);
        mAudio.reconnectA2dp();
        assertEquals(List.of(sink), mAudio.mA2dp.getConnectedDevices());

        shadowOf(sink).setName("LivingRoom");
        // The A2DP switch holds only when AudioSystem lists the sink and A2DP is on. The routed
        // sink's MAC is then saved.
        plug(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "AA:BB:CC:DD:EE:04", "LivingRoom");
        mAudio.setBluetoothA2dpOn(true);
        switchTo(AudioManagerEx.AUDIO_OUT_A2DP, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("OUT_A2DP", mAudio.getAudioOutputDevice());
        assertEquals("AA:BB:CC:DD:EE:04", mAudio.getAudioA2dpMacAddress());

        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:05");
        shadowOf(other).setName("Kitchen");
        // The first sink is dropped and a second one named Kitchen is connected and listed, so a
        // new switch saves the address of the sink that is now there.
        mAudio.mA2dp.disconnect(sink);
        mAudio.mA2dp.connect(other);
        AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP,
                "AA:BB:CC:DD:EE:04", "LivingRoom"), AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        plug(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "AA:BB:CC:DD:EE:05", "Kitchen");
        switchTo(AudioManagerEx.AUDIO_OUT_A2DP, AudioManagerEx.AUDIO_OUTPUT_ACTIVE);
        assertEquals("AA:BB:CC:DD:EE:05", mAudio.getAudioA2dpMacAddress());
    }
}
