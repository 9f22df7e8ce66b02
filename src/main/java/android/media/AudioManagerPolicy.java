/*
 * Routes audio for a TV-style device: it picks an active output (ARC, wired headphones, USB,
 * Bluetooth A2DP or speaker) and, for analog and HDMI inputs, builds an audio patch that joins the
 * chosen input port to the chosen output port. A lazily created singleton sets everything up in
 * its constructor, registers broadcast receivers and an HDMI hotplug listener, and then reacts to
 * plug, Bluetooth, ARC and input-switch events. Output changes go through one debounced runnable
 * on a main-looper handler, while input changes rebuild the patch through updateAudioPatch. The
 * current input and output names live in static fields that the receivers, the runnable and the
 * patch logic all read and write.
 */
package android.media;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiHotplugEvent;
import android.hardware.hdmi.HdmiPortInfo;
import android.media.audiopolicy.AudioProductStrategy;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Instances exist only through getInstance, and the private constructor starts every listener, so
 * creating the object is what turns the policy on.
 */
public class AudioManagerPolicy{
    private static final String TAG = "AwAudioManagerPolicy";

   /**
    * Printed together by the constructor, giving v1.0.11 in the version log line.
    */
   private static final int AUDIO_MANAGER_VERSION_MAJOR = 1;
   private static final int AUDIO_MANAGER_VERSION_MINOR = 0;
   private static final int AUDIO_MANAGER_VERSION_PATCH = 11;
    private AudioManagerEx mAudioManagerEx = null;
    private Context mContext;
    /**
     * Intent actions for TV inputs: the first selects an input by its device_id extra, and the
     * second reports input hotplug, which is only logged.
     */
    public static final String ACTION_AUDIO_SOURCE_CHANGE_FIRST = "android.intent.action.TIF_SIGNAL_CHANGE_FIRST";
    public static final String TIF_HOTPLUG_CHANGE = "android.intent.action.TIF_HOTPLUG_CHANGE";
    /**
     * Values of the device_id extra in input-change intents; the source receiver maps them to
     * input names, and any other value means no input, including the -1 used when the extra is
     * absent.
     */
    public static final int TV_INPUT_SOURCE_NULL = 0;
    public static final int TV_INPUT_SOURCE_HDMI1 = 1;
    public static final int TV_INPUT_SOURCE_HDMI2 = 2;
    public static final int TV_INPUT_SOURCE_HDMI3 = 3;
    public static final int TV_INPUT_SOURCE_CVBS1 = 4;
    public static final int TV_INPUT_SOURCE_CVBS2 = 5;
    public static final int TV_INPUT_SOURCE_ATV = 6;
    public static final int TV_INPUT_SOURCE_DTV = 7;
    private BroadcastReceiver mAudioSettingChangeReceiver;
    private BroadcastReceiver mAudioSourceChangeReceiver;
    private BroadcastReceiver mAudioDevicePlugReceiver;
    /**
     * Output and input names such as OUT_SPK or IN_HDMIRX are static, so they are shared by every
     * instance and read by the receivers, the route runnable and updateAudioPatch.
     */
    private static String AwAudioOut = null;
    private static String AwAudioOutPre = null;
    private static String AwAudioSource = null;
    /**
     * Sent as in_address when a patch is built; only the two CVBS inputs set it, and every other
     * input clears it to null.
     */
    private static String AwAudioSourceAddress = null;
    /**
     * Ports from the latest updateAudioPatch run; the sink list holds at most one port because
     * findAudioSinkFromAudioPolicy adds only the first match.
     */
    private AudioDevicePort mAudioSource;
    private List<AudioDevicePort> mAudioSink;
    /**
     * Patch this policy created or adopted; it is released or replaced before a new one is made,
     * and cleared when the input becomes none or DTV.
     */
    private AudioPatch mAudioPatch = null;
    /**
     * volatile so the double-checked locking in getInstance does not publish a partly built object
     * to another thread.
     */
    private static volatile AudioManagerPolicy mAudioManagerPolicy = null;
    /**
     * Set by the INITIATE_ARC broadcast and cleared when an ARC-capable HDMI port unplugs; only
     * while it is true does OUT_ARC win the priority search.
     */
    private boolean ArcActive = false;
    /**
     * Bluetooth wait: poll every 300 ms for up to 30000 ms after A2DP connects; the 300 ms value
     * also delays rerouting after disconnects.
     */
    private static final int A2DP_WAIT_TIMEOUT_MS = 30000;
    private static final int A2DP_WAIT_INTERVAL_MS = 300;
    /**
     * State of one A2DP wait, the start time and whether the single reconnect attempt has been
     * made; both are reset by waitForA2dpConnectionAsync.
     */
    private boolean mA2dpReconnect = false;
    private long mA2dpStartTime;
    /**
     * Output requested by the latest scheduleDelayedRouteUpdate call; the route runnable consumes
     * and clears it, and null means the priority list decides.
     */
    private String mPreferredOutput = null;
    AudioProductStrategy mMediaStrategy = null;

    // Initialize mMediaStrategy
    private void initMediaStrategy() {
        List<AudioProductStrategy> strategies = AudioProductStrategy.getAudioProductStrategies();
        // The first strategy that maps the legacy music stream to attributes is taken; if none
        // does, the field stays null and only an error is logged.
        for (AudioProductStrategy strategy : strategies) {
            if (strategy.getAudioAttributesForLegacyStreamType(AudioManager.STREAM_MUSIC) != null) {
                mMediaStrategy = strategy;
                break;
            }
        }
        if (mMediaStrategy == null) {
            Log.e(TAG, "failed to get mMediaStrategy!");
        }
    }

    /**
     * Runs once from the constructor. mAudioManagerEx must exist before
     * getHighestPriorityAvailableOutput, which reads its A2DP proxy, and the initial output is
     * chosen before the receivers start, so the first events already see a set AwAudioOut.
     */
    private void initializePolicyLogic() {
        Log.d(TAG, "initializePolicyLogic begin");
        // Device callbacks get their own background thread, separate from the main looper that
        // runs route updates.
        if (mDeviceCallbackThread == null) {
            mDeviceCallbackThread = new HandlerThread("AudioDeviceCallbackThread");
            mDeviceCallbackThread.start();
            mDeviceCallbackHandler = new Handler(mDeviceCallbackThread.getLooper());
        }

        // Initialize mAudioManagerEx first
        if (mAudioManagerEx == null) {
            mAudioManagerEx = new AudioManagerEx(mContext);
            mAudioManagerEx.registerAudioDeviceCallback(mAudioDeviceCallback, mDeviceCallbackHandler);
        }
        // A saved output is kept only if a sink port of its mapped type is listed right now; for
        // example a saved OUT_HP with no wired headphone port falls back to the best available
        // output, which is at least OUT_SPK.
        String savedAudioOut = mAudioManagerEx.getAudioOutputDevice();
        String bestAudioOut = getHighestPriorityAvailableOutput();

        int savedAudioOutType = getDeviceTypeFromOutputString(savedAudioOut);
        if (isAudioSinkAvailable(savedAudioOutType) /* checks if audio output available */) {
            AwAudioOut = savedAudioOut;
            Log.d(TAG, "using recorded audio output: " + AwAudioOut);
        } else {
            AwAudioOut = bestAudioOut;
            Log.d(TAG, "recorded output not available, fallback to: " + AwAudioOut);
        }

        // The chosen output is activated once at start; the extra true argument appears only here,
        // while later route updates call the two-argument form.
        ArrayList<String> outputs = new ArrayList<String>();
        outputs.add(AwAudioOut);
        mAudioManagerEx.setAudioDeviceActive(
            outputs,
            "audio_devices_out_active",
            true
        );
        // Input starts as none and that value is saved; the first input-change intent sets a real
        // one.
        AwAudioSource = "IN_NULL";
        mAudioManagerEx.saveAudioInputDevice(AwAudioSource);

        initAudioSettingChangeReceiver();
        initAudioSourceChangeReceiver();
        initAudioDevicePlugReceiver();

        // The executor posts HDMI hotplug callbacks to the main looper, the same thread as the
        // route runnable, so ArcActive is changed from one thread. If the HDMI service is missing
        // the method returns below, after the receivers are registered but with no hotplug
        // listener.
        HdmiControlManager hdmiManager = (HdmiControlManager) mContext.getSystemService(Context.HDMI_CONTROL_SERVICE);
        Executor mainThreadExecutor = new Executor() {
            private final Handler mainHandler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };
        if (hdmiManager == null) {
           Log.e(TAG, "hdmiManager is null!");
           return;
        }

 // Only disconnects of an ARC-capable port are acted on: ArcActive is cleared and a route update
 // runs after 300 ms with no preference, so the priority list picks the next output. Connects are
 // left to the INITIATE_ARC broadcast.
 hdmiManager.addHotplugEventListener(mainThreadExecutor, new HdmiControlManager.HotplugEventListener() {
    @Override
    public void onReceived(HdmiHotplugEvent event) {
        int portId = event.getPort();
        boolean connected = event.isConnected();
        Log.d(TAG, "HDMI Hotplug (BOOT): portId=" + portId + ", connected=" + connected);

        // The event carries only a port id, so the port list is searched for the matching entry to
        // learn whether it supports ARC; an unknown id is treated as non-ARC.
        List<HdmiPortInfo> portInfoList = hdmiManager.getPortInfo();
        HdmiPortInfo currentPortInfo = null;
        for (HdmiPortInfo portInfo : portInfoList) {
            if (portInfo.getId() == portId) {
                currentPortInfo = portInfo;
                break;
            }
        }

        if (currentPortInfo != null && currentPortInfo.isArcSupported()) {
            Log.d(TAG, "This is ARC port.");
            if (connected) {
                Log.d(TAG, "ARC port connected, has already handled by INITIATE_ARC");
            } else {
                Log.d(TAG, "should disconnect to arc port");

                ArcActive = false;
                scheduleDelayedRouteUpdate(A2DP_WAIT_INTERVAL_MS);
            }
        } else {
            Log.d(TAG, "This port is not ARC.do nothing");
        }
    }
});
        Log.d(TAG, "initializePolicyLogic end");
    }

    /**
     * Callbacks run on the device callback thread; they only log added and removed devices and
     * take no routing action.
     */
    private class AudioDeviceCallbackImpl extends AudioDeviceCallback {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            for (AudioDeviceInfo device : addedDevices) {
                Log.d(TAG, "onAudioDevicesAdded " + Integer.toHexString(device.getInternalType()));
                if (device.isSink()) {
                    Log.d(TAG, "onAudioDevicesAdded remove " + Integer.toHexString(device.getInternalType()));
                }

            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo device : removedDevices) {
                Log.d(TAG, "onAudioDevicesRemoved " + device.getInternalType());
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this callback and the
     * main-looper handler already exist when initializePolicyLogic uses them.
     */
    private final AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallbackImpl();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mDeviceCallbackThread;
    private Handler mDeviceCallbackHandler;
    /**
     * Route update with no preferred output, so the priority list decides.
     */
    private void scheduleDelayedRouteUpdate(long delayMs) {
        scheduleDelayedRouteUpdate(delayMs, null);
    }
    /**
     * Debounces route changes: any pending update is removed before the new one is posted, so only
     * the last call in a burst runs, and its preferredOutput replaces any earlier one. For
     * example, a 300 ms update after an A2DP disconnect followed at once by a call with OUT_HP and
     * delay 0 leaves only the OUT_HP update.
     */
    private void scheduleDelayedRouteUpdate(long delayMs, String preferredOutput) {
        mPreferredOutput = preferredOutput;
        mHandler.removeCallbacks(mRouteUpdateRunnable);
        mHandler.postDelayed(mRouteUpdateRunnable, delayMs);
    }
    /**
     * Runs on the main looper; a preferred output is used once and cleared, so later runs fall
     * back to the priority list. The result is applied through audio_devices_out_active, and
     * AwAudioOut is not changed here.
     */
    private final Runnable mRouteUpdateRunnable = () -> {
        String newOutput;
        if (mPreferredOutput != null) {
            newOutput = mPreferredOutput;
            Log.d(TAG, "Using preferred output device: " + newOutput);
            mPreferredOutput = null; // Reset after use
        } else {
            newOutput = getHighestPriorityAvailableOutput();
            Log.d(TAG, "Using priority-based output device: " + newOutput);
        }
        Log.d(TAG, "Delayed route update, new output: " + newOutput);
        ArrayList<String> outputs = new ArrayList<>();
        outputs.add(newOutput);
        mAudioManagerEx.setAudioDeviceActive(outputs, "audio_devices_out_active");
    };
    /**
     * Order of preference, first available wins: ARC, wired headphones, USB, Bluetooth A2DP, then
     * the built-in speaker.
     */
    private static final List<String> AUDIO_OUTPUT_PRIORITY = Arrays.asList(
        "OUT_ARC",
        "OUT_HP",
        "OUT_USB",
        "OUT_A2DP",
        "OUT_SPK"

    );
    /**
     * Walks the priority list and returns the first entry whose device is present; OUT_SPK needs
     * no check, so the walk ends there at the latest. Example: with ArcActive false and both a
     * wired headphone and a USB headset available, OUT_HP is returned because it comes before
     * OUT_USB.
     */
    private String getHighestPriorityAvailableOutput() {
        for (String outputDevice : AUDIO_OUTPUT_PRIORITY) {
            switch (outputDevice) {
                case "OUT_A2DP":
                    // A2DP counts only when the proxy exists and the audio system reports a
                    // connected device's address as available; each device examined is passed to
                    // setA2dpDevice before its state is tested.
                    if (mAudioManagerEx.mA2dp != null) {
                        List<BluetoothDevice> devices = mAudioManagerEx.mA2dp.getConnectedDevices();
                        for (BluetoothDevice device : devices) {
                            String address = device.getAddress();
                            int connectionState = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, address);
                            Log.d(TAG, "3333 Checking A2DP device: " + address + ", state = " + connectionState);
                            mAudioManagerEx.setA2dpDevice(device);
                            if (connectionState == AudioSystem.DEVICE_STATE_AVAILABLE) {
                                Log.d(TAG, "getHighestPriorityAvailableOutput OUT_A2DP");
                                return outputDevice;
                            }
                        }
                    }
                    break;
                case "OUT_USB":
                    // Any of the three USB output kinds makes OUT_USB available; the address is
                    // left empty for these checks.
                    if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_USB");
                        return outputDevice;
                    } else if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_DEVICE, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_USB");
                        return outputDevice;
                    } else if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_ACCESSORY, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_USB");
                        return outputDevice;
                    }
                    break;
                case "OUT_HP":
                    // Either a wired headset or wired headphones count as OUT_HP.
                    if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "") == AudioSystem.DEVICE_STATE_AVAILABLE ||
                        AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_HP");
                        return outputDevice;
                    }
                    break;
                case "OUT_SPK":
                    Log.d(TAG, "getHighestPriorityAvailableOutput OUT_SPK");
                    return outputDevice;
                case "OUT_ARC":
                    // ARC is not probed from the audio system; it depends only on the flag set by
                    // the ARC broadcast and the hotplug listener.
                    if (ArcActive) {
                        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_ARC");
                        return outputDevice;
                        }
                    break;
            }
        }
        Log.d(TAG, "getHighestPriorityAvailableOutput OUT_SPK");
        return "OUT_SPK";
    }

    /**
     * The media strategy lookup runs before the policy logic, and both finish inside the
     * constructor, so getInstance returns a fully started policy.
     */
    private AudioManagerPolicy(Context aContext)
    {
       mContext = aContext;

       Log.i(TAG, String.format("AwAudioManagerPolicy Version: v%d.%d.%d",
                    AUDIO_MANAGER_VERSION_MAJOR,
                    AUDIO_MANAGER_VERSION_MINOR,
                    AUDIO_MANAGER_VERSION_PATCH));

       initMediaStrategy();
       initializePolicyLogic();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and only the first
     * successful call's context is used; later calls get the same object whatever context they
     * pass.
     */
    public static AudioManagerPolicy getInstance(Context aContext) {
		Log.d(TAG,"Ready to get AwAudioManagerPolicy now ");
        if (mAudioManagerPolicy == null) {
            synchronized (AudioManagerPolicy.class) {
                if (mAudioManagerPolicy == null) {
                    Log.d(TAG, "mAudioManagerPolicy is null now, ready to new it.");
                    mAudioManagerPolicy = new AudioManagerPolicy(aContext);
                } else {
                    Log.d(TAG, "mAudioManagerPolicy is not null!");
                }
            }
        }
        return mAudioManagerPolicy;
    }

    /**
     * Lets a sender holding MODIFY_AUDIO_ROUTING set the output and input names through the
     * AudioOut and AudioIn extras; a missing extra leaves that name unchanged, and the patch is
     * rebuilt either way. updateAudioPatch then chooses the output again from the saved and
     * available devices.
     */
    private void initAudioSettingChangeReceiver() {
        mAudioSettingChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                Log.d(TAG, "action = " +  action);

                if (action.equals("android.media.AUDIO_SETTING_CHANGE" )) {
                    synchronized(this)
                    {
                        String extraValue = intent.getStringExtra("AudioOut");
                        if (extraValue != null) {
                            AwAudioOut = extraValue;
                            Log.d(TAG, "Audio Setting Change: update the AudioOut: " + AwAudioOut);
                        }

                        extraValue = intent.getStringExtra("AudioIn");
                        if (extraValue != null) {
                            AwAudioSource = extraValue;
                            Log.d(TAG, "Audio Setting Change: update the AudioSource: " + AwAudioSource);
                        }

                        updateAudioPatch();
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.AUDIO_SETTING_CHANGE");
        // Exported so other apps may send the action, but the permission argument limits delivery
        // to senders holding MODIFY_AUDIO_ROUTING.
        mContext.registerReceiver(mAudioSettingChangeReceiver, intentFilter,
                Manifest.permission.MODIFY_AUDIO_ROUTING, null, Context.RECEIVER_EXPORTED);
    }

    /**
     * Handles input switching: device_id is mapped to an input name, and work is done only when
     * that name differs from the current one.
     */
    private void initAudioSourceChangeReceiver() {
        mAudioSourceChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d(TAG, "action = " +  action);

                if (action.equals(ACTION_AUDIO_SOURCE_CHANGE_FIRST))
                {
                    // A missing extra gives -1, which falls to the default case and means no
                    // input.
                    int device_id = intent.getIntExtra("device_id", -1);

                    String AudioSource = null;
                    switch (device_id) {

                        // All three HDMI inputs share IN_HDMIRX with no address, while the two
                        // CVBS inputs share IN_CVBS and differ only by address.
                        case TV_INPUT_SOURCE_HDMI1:
                            {
                                AudioSource = "IN_HDMIRX";
                                AwAudioSourceAddress = null;
                            }
                            break;
                        case TV_INPUT_SOURCE_HDMI2:
                            {
                                AudioSource = "IN_HDMIRX";
                                AwAudioSourceAddress = null;
                            }
                            break;
                        case TV_INPUT_SOURCE_HDMI3:
                            {
                                AudioSource = "IN_HDMIRX";
                                AwAudioSourceAddress = null;
                            } break;
                        case TV_INPUT_SOURCE_CVBS1:
                            {
                                AudioSource = "IN_CVBS";
                                AwAudioSourceAddress = "cvbs1";
                            } break;
                        case TV_INPUT_SOURCE_CVBS2:
                            {
                                AudioSource = "IN_CVBS";
                                AwAudioSourceAddress = "cvbs2";
                            } break;
                        case TV_INPUT_SOURCE_ATV:
                            {
                                AudioSource = "IN_ATV";
                                AwAudioSourceAddress = null;
                            } break;
                        case TV_INPUT_SOURCE_DTV:
                            {
                                AudioSource = "IN_DTV";
                                AwAudioSourceAddress = null;
                            } break;
                        default:
                            AwAudioSourceAddress = null;
                            AudioSource = "IN_NULL";
                            break;
                    }

                    // On a real change, audio is muted when entering any input and unmuted when
                    // returning to none; then the input is set active, the patch is rebuilt, and
                    // only after that is the new input saved.
                    if (AudioSource != null && !AudioSource.equals(AwAudioSource))
                    {
                        AwAudioSource = AudioSource;
                       if(AwAudioSource=="IN_NULL"){
                            Log.d(TAG, "TvInputSource UI Exit and setting audio_mute:false");
                           mAudioManagerEx.setParameters("audio_mute=false");
                       }else{
                           Log.d(TAG, "TvInputSource UI chane and setting audio_mute:true fisrt");
                           mAudioManagerEx.setParameters("audio_mute=true");
                       }
                        Log.d(TAG, "UI TvInputSource: update the AudioSource: " + AwAudioSource);
                       mAudioManagerEx.setParameter("audio_devices_in_active", AwAudioSource);
                        updateAudioPatch();
                        mAudioManagerEx.saveAudioInputDevice(AwAudioSource);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AUDIO_SOURCE_CHANGE_FIRST);
        // High priority places this receiver early when the action is sent as an ordered
        // broadcast.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mContext.registerReceiver(mAudioSourceChangeReceiver, intentFilter,
                Manifest.permission.MODIFY_AUDIO_ROUTING, null, Context.RECEIVER_EXPORTED);
    }
    /**
     * Polls until a newly connected A2DP device becomes usable. With a start at t=0, checks run
     * about every 300 ms, the first check past 5000 ms calls reconnectA2dp, and checks stop at
     * 30000 ms with a warning. As soon as A2DP reports on, OUT_A2DP is routed with no delay.
     */
    private final Runnable mA2dpConnectCheckRunnable = new Runnable() {
        @Override
        public void run() {


            if (mAudioManagerEx.isBluetoothA2dpOn()) {
                Log.d(TAG, "A2DP connected detected in async check");

                scheduleDelayedRouteUpdate(0,"OUT_A2DP");
            }
             else if (System.currentTimeMillis() - mA2dpStartTime < A2DP_WAIT_TIMEOUT_MS) {
                // mA2dpReconnect limits the reconnect to a single attempt per wait.
                if (System.currentTimeMillis() - mA2dpStartTime > 5000 && !mA2dpReconnect) {
                mA2dpReconnect = true;
                mAudioManagerEx.reconnectA2dp();
            }
                mHandler.postDelayed(this, A2DP_WAIT_INTERVAL_MS);
            } else {
                Log.w(TAG, "AwAudio: waiting for a2dp device connected timeout!!!");
            }
        }
    };

    /**
     * Resets the timer and the reconnect flag, then starts polling on the main-looper handler
     * right away.
     */
    private void waitForA2dpConnectionAsync() {
        mA2dpStartTime = System.currentTimeMillis();
        mA2dpReconnect = false;
        mHandler.post(mA2dpConnectCheckRunnable);
    }
    /**
     * Reacts to output hardware events. Most paths end in scheduleDelayedRouteUpdate, passing a
     * preferred output when the event names the new device and none when a device leaves.
     */
    private void initAudioDevicePlugReceiver() {

        mAudioDevicePlugReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                Log.d(TAG, "action = " +  action);

                if(action.equals("android.intent.action.HEADSET_PLUG"))
                {
                    String HeadsetName = intent.getStringExtra("name");
                    int State = intent.getIntExtra("state", 0);
                    int hasMic = intent.getIntExtra("microphone", 0);
                    Log.d(TAG,"Now Headset Plug name " + HeadsetName + " State?: " + State + " hasMic?: " + hasMic);

                    // A nonzero plug state means insertion. If any USB output is available at that
                    // moment USB is preferred, otherwise the plug is taken as wired headphones;
                    // removal lets the priority list choose.
                    if(State!=0) {
                            // Check if a USB device is connected before scheduling the update
                            if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "") == AudioSystem.DEVICE_STATE_AVAILABLE ||
                            AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_DEVICE, "") == AudioSystem.DEVICE_STATE_AVAILABLE ||
                                AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_ACCESSORY, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                            Log.d(TAG, "Detected USB headset plug in via HEADSET_PLUG: " + HeadsetName);

                            scheduleDelayedRouteUpdate(0, "OUT_USB");
                            } else {

                                scheduleDelayedRouteUpdate(0, "OUT_HP");

                            }
                        }else
                        {
                            scheduleDelayedRouteUpdate(0);
                        }
                }
                else if (action.equals("android.hardware.usb.action.USB_ACCESSORY_ATTACHED") || action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
                {
                    // nothing to do on attach
                }
                else if(action.equals("android.hardware.usb.action.USB_ACCESSORY_DETACHED") || action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED"))
                {
                    // A USB detach reroutes only when USB is the current output, so detaching an
                    // unrelated USB device leaves routing alone.
                    if(!AwAudioOut.equals("OUT_USB")){
                        Log.d(TAG,"Now the outdev is not OUT_USB, but action, so do nothing just return here.");
                        return;
                    }
                    Log.d(TAG,"Now OUT_USB device plug out");
                    scheduleDelayedRouteUpdate(0);
                }else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    Log.d(TAG, "2222 A2dpConnected " + state);

                    // Connected starts the polling wait, disconnected reroutes by priority after
                    // 300 ms, and connecting sets up the A2DP proxy so the later checks can query
                    // it.
                    if (state == BluetoothA2dp.STATE_CONNECTED) {
                        Log.d(TAG, "bluetooth a2dp status is connected");
                        waitForA2dpConnectionAsync();
                    } else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                        Log.d(TAG, "bluetooth a2dp status is disconnected");
                        scheduleDelayedRouteUpdate(A2DP_WAIT_INTERVAL_MS);
                    } else if (state == BluetoothA2dp.STATE_CONNECTING) {
                        Log.d(TAG, "bluetooth a2dp status is connecting");
                        mAudioManagerEx.initA2dpProxy(mContext);
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Turning Bluetooth off reroutes at once by priority.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d(TAG, "bluetooth has turn off");
                        scheduleDelayedRouteUpdate(0);
                    }
                } else if (action.equals(AudioManager.ACTION_HDMI_AUDIO_PLUG)) {
                    int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                    // Plain HDMI plug events are only logged; routing to ARC waits for the
                    // INITIATE_ARC action.
                    if(state == 1){
                        Log.d(TAG, "HDMI connected, only arc broadcast try to connect to arc");
                    }else{
                        Log.d(TAG, "HDMI disconnected");
                    }
                }else if (action.equals("android.media.action.HDMI_AUDIO_INITIATE_ARC")) {
                    int state = intent.getIntExtra("state", -1);
                    // Only state 1 acts: ArcActive is set before routing to OUT_ARC, so later
                    // priority checks also keep ARC first.
                    if (state == 1) {
                        Log.d(TAG, "HDMI arc initiate, try to connect hdmi arc");
                        ArcActive = true;
                        scheduleDelayedRouteUpdate(0, "OUT_ARC");
                    }
                }else if (action.equals(TIF_HOTPLUG_CHANGE)) {
                    int source = intent.getIntExtra("device_id", -1);
                    int state = intent.getIntExtra("state", 0);
                    Log.d(TAG, "onReceive source = " + source + " hotlpug state = " + state);
                    if (state == 0) {
                        Log.d(TAG, "HDMI for tif disconnected");
                    } else {
                        Log.d(TAG, "HDMI for tif connected");
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);
	    intentFilter.addAction(TIF_HOTPLUG_CHANGE);
        intentFilter.addAction("android.media.action.HDMI_AUDIO_INITIATE_ARC");
        // Registered without a permission, unlike the setting and input receivers.
        mContext.registerReceiver(mAudioDevicePlugReceiver, intentFilter);
    }

    /**
     * Returns the first listed port of the given type, whatever its role; type 0 and a failed port
     * listing both give null.
     */
    private AudioDevicePort findAudioDevicePort(int type)
    {
        if (type == 0)
        {
            Log.d(TAG,"updateAudioPatch -> findAudioDevicePort input type error: "+ type);
            return null;
        }

        ArrayList<AudioDevicePort> ports = new ArrayList<>();

        if (mAudioManagerEx.listAudioDevicePorts(ports) != 0)
        {
            Log.d(TAG,"updateAudioPatch -> findAudioDevicePort list type failed: "+ type);
            return null;
        }

        for (AudioDevicePort audioport : ports)
        {
            if (audioport.type() == type)
                return audioport;
        }

        Log.d(TAG,"cannot find the input source audioPort: " + Integer.toHexString(type));
        return null;
    }

    /* return true if output device is valid */
    private boolean isAudioSinkAvailable(int type) {
        // Only sink ports count, matched by type alone; a failed listing reports the sink as
        // unavailable, which makes callers fall back to the priority list.
        ArrayList<AudioDevicePort> ports = new ArrayList<>();
        if (mAudioManagerEx.listAudioDevicePorts(ports) != 0) {
            return false; // listAudioDevicePort failed
        }
        for (AudioDevicePort audioport : ports) {
            if (audioport.role() == AudioPort.ROLE_SINK && audioport.type() == type) { // find the type
                return true;
            }
        }
        return false; // cannot find the type available
    }

    /* return corresponding AUDIO_DEVICE number for known output devices */
    private int getDeviceTypeFromOutputString(String outputDevice) {
        // Maps output names to audio-system device types for the availability check; OUT_USB maps
        // to the USB headset type, and unknown names give 0.
        switch (outputDevice) {
            case "OUT_SPK": return AudioSystem.DEVICE_OUT_SPEAKER;
            case "OUT_HP": return AudioSystem.DEVICE_OUT_WIRED_HEADPHONE;
            case "OUT_USB": return AudioSystem.DEVICE_OUT_USB_HEADSET;
            case "OUT_A2DP": return AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP;
            case "OUT_OWA": return AudioSystem.DEVICE_OUT_SPDIF;
            case "OUT_ARC": return AudioSystem.DEVICE_OUT_HDMI_ARC;
            default: return 0;
        }
    }

    /**
     * Clears sinks, then adds the first listed port of the type and returns 0, or returns -1 if
     * listing fails or nothing matches; the music stream's devices are read only for the log.
     */
    private int findAudioSinkFromAudioPolicy(List<AudioDevicePort> sinks, int type)
    {
        sinks.clear();
        ArrayList<AudioDevicePort> ports = new ArrayList<>();

        if (mAudioManagerEx.listAudioDevicePorts(ports) != 0)
        {
            Log.d(TAG,"findAudioSinkFromAudioPolicy list audiosink port failed!: "+ type);
            return -1;
        }

        int sinkDevice = mAudioManagerEx.getDevicesForStream(AudioManager.STREAM_MUSIC);

        for (AudioDevicePort audioport : ports)
        {
            Log.d(TAG,"port.type(): " + Integer.toHexString(audioport.type()) + " sinkDevice: " + Integer.toHexString(sinkDevice) + " type: " + Integer.toHexString(type));
            if (audioport.type() == type)
            {
                sinks.add(audioport);
                return 0;
            }
        }

        Log.d(TAG,"cannot find the output AudioSink: " + Integer.toHexString(type));

        return -1;
    }

    /**
     * A patch matches only when every source config equals the expected source and every sink
     * config equals the expected sink, by type and address.
     */
    private boolean isSameAudioPatch(AudioPatch patch, AudioDevicePort expectedSource, AudioDevicePort expectedSink) {
    AudioPortConfig[] sourceConfigs = patch.sources();
    AudioPortConfig[] sinkConfigs = patch.sinks();

    if (!comparePortConfigs(sourceConfigs, expectedSource)) return false;
    if (!comparePortConfigs(sinkConfigs, expectedSink)) return false;

    return true;
}

private boolean comparePortConfigs(AudioPortConfig[] configs, AudioDevicePort expectedPort) {
    // Null arrays or ports never match, while an empty array matches any port because the loop is
    // skipped; a config whose port is not a device port fails at once.
    if (configs == null || expectedPort == null) return false;

    for (int i = 0; i < configs.length; i++) {
        AudioPort realPort = configs[i].port();
        if (!(realPort instanceof AudioDevicePort)) return false;

        AudioDevicePort actualPort = (AudioDevicePort) realPort;
        Log.d(TAG, "actual type = " + Integer.toHexString(actualPort.type())
            + " address = " + (actualPort.address() != null && !actualPort.address().isEmpty() ? actualPort.address() : "null"));

        Log.d(TAG, "expected type = " + Integer.toHexString(expectedPort.type())
            + " address = " + (expectedPort.address() != null && !expectedPort.address().isEmpty() ? expectedPort.address() : "null"));

        if (actualPort.type() != expectedPort.type()) return false;
        if (!Objects.equals(actualPort.address(), expectedPort.address())) return false;
    }
    return true;
}
/**
 * Checks that every port the patch uses is still listed, by type and address, before it is
 * released. The listing result is not checked, so if no ports come back, a patch using any port is
 * reported invalid.
 */
boolean isValidPatch(AudioPatch patch) {
    if (patch == null) return false;

    AudioPortConfig[] sinkConfigs = patch.sinks();
    AudioPortConfig[] sourceConfigs = patch.sources();
    ArrayList<AudioDevicePort> ports = new ArrayList<>();
    mAudioManagerEx.listAudioDevicePorts(ports);

    for (AudioPortConfig sinkConfig : sinkConfigs) {
        if (!(sinkConfig.port() instanceof AudioDevicePort)) return false;
        AudioDevicePort sinkPort = (AudioDevicePort) sinkConfig.port();
        boolean found = ports.stream().anyMatch(port ->
            port.type() == sinkPort.type() &&
            Objects.equals(port.address(), sinkPort.address())
        );
        if (!found) return false;
    }

    for (AudioPortConfig sourceConfig : sourceConfigs) {
        if (!(sourceConfig.port() instanceof AudioDevicePort)) return false;
        AudioDevicePort sourcePort = (AudioDevicePort) sourceConfig.port();
        boolean found = ports.stream().anyMatch(port ->
            port.type() == sourcePort.type() &&
            Objects.equals(port.address(), sourcePort.address())
        );
        if (!found) return false;
    }

    return true;
}
    /**
     * Central patch builder, called from the setting and input receivers. It maps the input name
     * to a source port, reselects the output as at start, maps it to a sink type, and then either
     * adopts an identical existing patch or releases the old one and creates a new 48 kHz stereo
     * 16-bit PCM patch.
     */
    private void updateAudioPatch() {
    // No input or DTV needs no patch: any still-valid patch is released, and the field is cleared
    // even if release fails.
    if (AwAudioSource == null || AwAudioSource.isEmpty() || AwAudioSource.equals("IN_NULL") || AwAudioSource.equals("IN_DTV")) {
        Log.d(TAG, "updateAudioPatch -> source null/dtv or null, should do nothing");
        if (mAudioPatch != null && isValidPatch(mAudioPatch)) {
            int ret = mAudioManagerEx.releaseAudioPatch(mAudioPatch);
            if (ret == 0) {
                Log.d(TAG, "AudioPatch released successfully on input null/dtv");
            } else {
                Log.d(TAG, "Failed to release AudioPatch on input null/dtv -> " + ret);
            }
            mAudioPatch = null;
        }
        return;
    }

    // IN_USB and IN_MIC are never produced by the input receiver, but they can arrive through the
    // AudioIn setting extra.
    switch (AwAudioSource)
    {
        case "IN_HDMIRX":
            mAudioSource = findAudioDevicePort(AudioSystem.DEVICE_IN_HDMI);
            break;
        case "IN_CVBS":
            mAudioSource = findAudioDevicePort(AudioSystem.DEVICE_IN_LINE /* CVBS input */);
            break;
        case "IN_ATV":
            mAudioSource = findAudioDevicePort(AudioSystem.DEVICE_IN_TV_TUNER);
            break;
        case "IN_USB":
            mAudioSource = findAudioDevicePort(AudioSystem.DEVICE_IN_USB_DEVICE);
            break;
        case "IN_MIC":
            mAudioSource = findAudioDevicePort(AudioSystem.DEVICE_IN_BUILTIN_MIC);
            break;
        default:
            mAudioSource = null;
            Log.d(TAG, "Now No Input Source or DTV Source And do nothing");
            return;
    }

    if (mAudioSource == null)
    {
        Log.d(TAG, "updateAudioPatch -> find AudioSource failed: "+AwAudioSource);
        return;
    }

    int type = 0;
    // Same choice as at start: the saved output if its sink port is listed, else the best
    // available one.
    String savedAudioOut = mAudioManagerEx.getAudioOutputDevice();
    String bestAudioOut = getHighestPriorityAvailableOutput();
    int savedAudioOutType = getDeviceTypeFromOutputString(savedAudioOut);
    if (isAudioSinkAvailable(savedAudioOutType)) {
        AwAudioOut = savedAudioOut;
        Log.d(TAG, "using recorded audio output: " + AwAudioOut);
    } else {
        AwAudioOut = bestAudioOut;
        Log.d(TAG, "recorded output not available, fallback to: " + AwAudioOut);
    }
    Log.d(TAG, "best output for AudioPatch is " + AwAudioOut);
    switch (AwAudioOut)
    {
        case "OUT_SPK":
            type = AudioSystem.DEVICE_OUT_SPEAKER;
            break;
        case "OUT_HP":
            type = AudioSystem.DEVICE_OUT_WIRED_HEADPHONE;
            break;
        case "OUT_ARC":
            type = AudioSystem.DEVICE_OUT_HDMI_ARC;
            break;
        // USB picks the first available of headset, device and accessory; if none is available,
        // type stays 0 and is passed on unchanged.
        case "OUT_USB":
            if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_HEADSET, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                type = AudioSystem.DEVICE_OUT_USB_HEADSET;
            } else if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_DEVICE, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                type = AudioSystem.DEVICE_OUT_USB_DEVICE;
            } else if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_USB_ACCESSORY, "") == AudioSystem.DEVICE_STATE_AVAILABLE) {
                type = AudioSystem.DEVICE_OUT_USB_ACCESSORY;
            }

            break;
        case "OUT_A2DP":
            type = AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP;
            break;
        case "OUT_OWA":
            type = AudioSystem.DEVICE_OUT_SPDIF;
            break;
        default:
            type = AudioSystem.DEVICE_OUT_SPEAKER;
            break;
    }

    mAudioSink = new ArrayList<AudioDevicePort>();
    if (findAudioSinkFromAudioPolicy(mAudioSink, type) != 0)
    {
        Log.d(TAG, "updateAudioPatch -> findAudioSinkFromAudioPolicy failed! AudioOut: "+AwAudioOut);
        return;
    }
    // If the system already has a patch from this source to this sink, it is adopted as
    // mAudioPatch and nothing is rebuilt; a failed listing just skips the search.
    ArrayList<AudioPatch> patches = new ArrayList<>();
     int result = mAudioManagerEx.listAudioPatches(patches);

    if (result == 0) {
        for (AudioPatch patch : patches) {
            Log.d(TAG, "patch is " + patch);
            Log.d(TAG, "sourceList is " + mAudioSource);
            Log.d(TAG, "mAudioSink is " + mAudioSink.get(0));
            if (isSameAudioPatch(patch, mAudioSource, mAudioSink.get(0))) {
                Log.d(TAG, "updateAudioPatch -> Found matching patch, skip update");
                mAudioPatch = patch;
                return;
            }
        }
    } else {
        Log.d(TAG, "updateAudioPatch -> listAudioPatches failed -> " + result);
    }

    // The old patch is released only when its ports still exist, and the field is cleared either
    // way, so it is null on every path below.
    if (mAudioPatch != null) {
        Log.d(TAG, "mAudioPatch is " + mAudioPatch);
        if (isValidPatch(mAudioPatch)) {
            int ret = mAudioManagerEx.releaseAudioPatch(mAudioPatch);
            if (ret == 0) {
            Log.d(TAG, "updataAudioPatch -> Audio Patch Exist And Release Success !");
        } else
            Log.d(TAG, "updateAudioPatch -> Audio Patch Exist And Release Failed !!! -> " + ret);
        } else {
            Log.d(TAG, "Skip releaseAudioPatch: patch invalid or port missing");
        }
        mAudioPatch = null;  // Force null to rebuild, even if release is skipped
    }

    // Both ends use 48000 Hz, stereo and 16-bit PCM.
    AudioDevicePortConfig sourceConfig = mAudioSource.buildConfig(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, null);
    Log.d(TAG, "\n sourceConfig:=" + sourceConfig);

    List<AudioDevicePortConfig> sinkConfigs = new ArrayList<AudioDevicePortConfig>();
    for (AudioDevicePort port : mAudioSink) {
        sinkConfigs.add(port.buildConfig(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, null));
    }

    // mAudioPatch is null here, so createAudioPatch is asked for a new patch and writes it into
    // slot 0, which is read back below.
    AudioPatch[] audioPatchArray = { mAudioPatch };
    // The input address is sent before the patch is created; for inputs without an address the
    // text becomes in_address=null.
    mAudioManagerEx.setParameters("in_address=" + AwAudioSourceAddress);
    result = mAudioManagerEx.createAudioPatch(
        audioPatchArray, // Output AudioPatch object
        new AudioPortConfig[] { sourceConfig }, // Source config
        sinkConfigs.toArray(new AudioPortConfig[sinkConfigs.size()]) // Sink configs
    );

    if (result == 0) {
        Log.d(TAG, "updateAudioPatch Success!-> AudioSource: " + AwAudioSource + ", AudioOut: " + AwAudioOut);
    } else {
        Log.d(TAG, "AudioPatch Create Failed !!! -> " + result);
    }
    // The slot is stored even if creation failed, so a later run sees whatever createAudioPatch
    // left there.
    mAudioPatch = audioPatchArray[0];
}


}
