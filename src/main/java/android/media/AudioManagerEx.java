/*
 * Extends the platform audio manager with string-keyed controls for output and input selection,
 * software parametric EQ presets and bins, per-source volume prescale, DRC and passthrough mode.
 * Most getters and setters turn a friendly key into a JSON request built by
 * createSfxCommonWrapper, send it through getParameters or setParameter, then trim and parse the
 * reply. An output switch releases the previous device and points the media product strategy,
 * found at construction, at the new one. The switch then stores the result in a system property
 * and in mCurrentOutputDevice, which the next switch compares against. EQ presets are read from an
 * XML template file, and the USER preset can be written back to it. The A2DP proxy arrives
 * asynchronously through mServiceListener, so mA2dp can still be null right after construction.
 */
package android.media;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.hdmi.HdmiControlManager;
import android.media.audiopolicy.AudioProductStrategy;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Only setAudioParameters and the three-argument setAudioDeviceActive are synchronized, so each of
 * them locks this instance while the other public methods run without that lock.
 */
public class AudioManagerEx extends AudioManager {
    private final static String TAG = "AwAudioManagerEx";
    /**
     * Action of the ordered broadcast sent by setAudioDeviceActiveBroadcast, which carries the
     * device name in the extra AudioOut or AudioIn.
     */
    public final static String ACTION_AUDIO_SETTING_CHANGE = "android.media.AUDIO_SETTING_CHANGE";
    /**
     * Application context, used for Settings reads and writes, for the broadcast and for the HDMI
     * control service lookup.
     */
    private final Context mContextEx;

    // Add for HDMI audio ARC command
    public static final String ACTION_HDMI_AUDIO_INITIATE_ARC =
            "android.media.action.HDMI_AUDIO_INITIATE_ARC";
    /**
     * Looked up the first time setAudioDeviceActive releases or connects ARC, then reused by later
     * calls.
     */
    private HdmiControlManager mHdmiControlManager = null;

    /**
     * Set and cleared only by mServiceListener; it stays null until the Bluetooth stack delivers
     * the proxy, and for good if the adapter was off when initA2dpProxy ran.
     */
    public BluetoothA2dp mA2dp = null;
    static String macAddress;
    /**
     * MAC of the A2DP sink whose name matched the active A2DP output; later A2DP switches reuse it
     * while that sink is still in the proxy's connected list.
     */
    private String mActiveA2dpDeviceMac = null;
    /**
     * First product strategy that maps STREAM_MUSIC. Every preferred-device call in
     * setAudioDeviceActive goes through it, so if none was found the null is passed to those calls
     * as it is.
     */
    AudioProductStrategy mMediaStrategy = null;
    /**
     * Target of reconnectA2dp; only setA2dpDevice assigns it.
     */
    private BluetoothDevice mDevice = null;

    /**
     * Last output recorded by this instance. It starts at OUT_NULL, so the first switch is never
     * skipped as a repeat and it takes the name stored in the system property as the device to
     * release.
     */
    private String mCurrentOutputDevice = AUDIO_OUT_NULL;

    /**
     * The persist. prefix keeps this value across reboots; getAudioOutputDevice reads it back, and
     * it also fills dev_name in every EQ and VOLUME request.
     */
    public static final String PROP_AUDIO_OUTPUT_ACTIVE = "persist.system.audio.output.active";
    // OUTPUT
    public static final String AUDIO_OUT_NULL = "OUT_NULL";
    /**
     * Output names: these strings are stored in the property, sent to setParameter and used as the
     * case labels of both switches in setAudioDeviceActive.
     */
    public static final String AUDIO_OUT_SPK = "OUT_SPK";
    public static final String AUDIO_OUT_HP = "OUT_HP";
    public static final String AUDIO_OUT_OWA = "OUT_OWA";
    public static final String AUDIO_OUT_ARC = "OUT_ARC";
    public static final String AUDIO_OUT_A2DP = "OUT_A2DP";
    public static final String AUDIO_OUT_USB = "OUT_USB";
    // INPUT
    public static final String AUDIO_IN_NULL = "IN_NULL";
    /**
     * Input names; setAudioDeviceActive forwards them to setParameter and saves them in Settings
     * without checking them against this list.
     */
    public static final String AUDIO_IN_ATV = "IN_ATV";
    public static final String AUDIO_IN_DTV = "IN_DTV";
    public static final String AUDIO_IN_HDMIRX = "IN_HDMIRX";
    public static final String AUDIO_IN_CVBS = "IN_CVBS";
    public static final String AUDIO_IN_MIC = "IN_MIC";
    public static final String AUDIO_IN_USB = "IN_USB";
    // AUDIO SETTING
    public static final String AUDIO_INPUT_TYPE = "audio_devices_in";
    /**
     * getAudioDevices accepts only this key and AUDIO_INPUT_TYPE; getAudioDeviceActive and
     * setAudioDeviceActive accept only the two ACTIVE keys below, which also serve as the
     * setParameter key for the chosen device.
     */
    public static final String AUDIO_OUTPUT_TYPE = "audio_devices_out";
    public static final String AUDIO_INPUT_ACTIVE = "audio_devices_in_active";
    public static final String AUDIO_OUTPUT_ACTIVE = "audio_devices_out_active";

    /**
     * Key written both as a system property and as a setParameter key by
     * setAudioDevicePassthroughMode, with one of the three modes below as its value.
     */
    private static final String PROP_RAWDATA_KEY = "mediasw.sft.rawdata";
    private static final String PROP_RAWDATA_MODE_PCM = "PCM";
    private static final String PROP_RAWDATA_MODE_HDMI_RAW = "HDMI_RAW";
    private static final String PROP_RAWDATA_MODE_OWA_RAW = "OWA_RAW";

    /**
     * Preset numbers matching the PeqMode values "0" to "4".
     */
    public static final int MODE_STANDARD = 0;
    public static final int MODE_MUSIC = 1;
    public static final int MODE_MOVIE = 2;
    public static final int MODE_NEWS = 3;
    public static final int MODE_USER = 4;

    /**
     * audio_mode is kept in Settings through getTvAudioMode and setTvAudioMode and is never passed
     * to getParameters.
     */
    private static final String KEY_TV_AUDIO_MODE   = "audio_mode";
    /**
     * Key under which every EQ and prescale JSON request is sent to setParameter.
     */
    private static final String KEY_SFX             = "audio_sound_effects";
    /**
     * Read directly for the On or Off state, and used as the setParameter key for both DRC enable
     * keys.
     */
    private static final String KEY_DRC             = "audio_drc_mode";
    /**
     * Never sent as a query; setAudioParameters treats it as a command to copy the live USER EQ
     * into the XML template.
     */
    private static final String KEY_SFX_SYNC_FILE   = "audio_sound_effects_sync_file";

    // get A2dp proxy for connection management
    public void initA2dpProxy(Context context) {
        // The proxy is requested only when an adapter exists and is enabled; otherwise mA2dp stays
        // null until initA2dpProxy is called again.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if ((adapter != null) && adapter.isEnabled()) {
            // The proxy is not returned here; it is delivered later through mServiceListener.
            adapter.getProfileProxy(context, mServiceListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * Keeps mA2dp in step with the A2DP profile service; callbacks for other profiles change
     * nothing.
     */
    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mA2dp = (BluetoothA2dp) proxy;
                Log.d(TAG, "A2DP service connected");
            }
        }
        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                Log.d(TAG, "A2DP service disconnected");
                mA2dp = null;
            }
        }
    };

    /**
     * Walks the strategies in the order the platform lists them and keeps the first that has
     * attributes for STREAM_MUSIC; if none does, mMediaStrategy stays null and an error is logged.
     */
    private void initMediaStrategy() {
        List<AudioProductStrategy> strategies = AudioProductStrategy.getAudioProductStrategies();
        //get the strategy we need
        for (AudioProductStrategy strategy : strategies) {
            AudioAttributes attrs = strategy
                    .getAudioAttributesForLegacyStreamType(AudioManager.STREAM_MUSIC);
            if (attrs != null) {
                mMediaStrategy = strategy;
                break;
            }
        }

        if (mMediaStrategy == null) {
            Log.e(TAG, "failed to get mMediaStrategy!");
        }
    }

    public void setA2dpDevice(BluetoothDevice device) {
        mDevice = device;
    }

    /**
     * Disconnects and then reconnects mDevice through disconnect and connect methods looked up by
     * reflection on the proxy's class. Each step has its own try block, so an exception in the
     * first, such as one caused by a null mA2dp, is printed and the connect is still attempted.
     */
    public void reconnectA2dp() {
        try {
            Log.i(TAG, "disconnect device: " + mDevice);
            Method disconnect = mA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
            disconnect.invoke(mA2dp, mDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Log.i(TAG, "connect device: " + mDevice);
            Method connect = mA2dp.getClass().getMethod("connect", BluetoothDevice.class);
            connect.invoke(mA2dp, mDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the application context rather than the one passed in, then finds the media strategy
     * before requesting the A2DP proxy; output switching needs both.
     */
    public AudioManagerEx(Context context) {
        super(context);
        mContextEx = context.getApplicationContext();
        Log.d(TAG, "AudioManagerEx");
        initMediaStrategy();
        initA2dpProxy(context);
    }

    /**
     * Returns the integer mean of ch_volume_0 to ch_volume_(n-1), where n is ch_cnt. Example:
     * ch_cnt 2 with "10" and "-3" totals 7, and 7 / 2 truncates to 3.
     */
    public int getAverageVolume(JSONObject params) {
        int channels = params.optInt("ch_cnt", 0);
        // A missing or non-positive ch_cnt returns 0 before any division takes place.
        if (channels <= 0)
            return 0;

        int total = 0;
        for (int i = 0; i < channels; i++) {
            String volStr = params.optString("ch_volume_" + i, "0");
            int vol = 0;
            try {
                // A string that is not an integer, such as "3.5", counts as 0 but still adds to
                // the divisor, which pulls the mean down.
                vol = Integer.parseInt(volStr);
            } catch (NumberFormatException e) {
                vol = 0; // 默认处理
            }
            total += vol;
        }

        return total / channels;
    }

    /**
     * Maps a friendly key to a value string. audio_mode comes from Settings, the sw_peq keys and
     * the prescale keys query an effect as JSON and pull out one field, the DRC keys read the DRC
     * mode, and any other key goes straight to getParameters. A null reply returns null, while a
     * reply that fails to parse returns an empty string.
     */
    public String getAudioParameters(String keys) {
        String params = "";

        if (KEY_TV_AUDIO_MODE.equals(keys)) {
            return getTvAudioMode();
        }

        // Returns the preset number for the stored mode name, so MOVIE gives "2". A name that was
        // never set counts as STANDARD, and a name outside PeqMode gives null.
        if ("sw_peq_pre_mode".equals(keys)) {
            String tvAudioMode = getTvAudioMode();
            if (tvAudioMode == null || tvAudioMode.isEmpty()) {
                tvAudioMode = "STANDARD"; // 默认值
            }
            return PeqMode.getValueByName(tvAudioMode);
        } else if ("sw_peq_enable".equals(keys)) {
            // This is the same query the overall gain, freq, q and gain branches send: an EQ
            // wrapper with param_type all and no param.
            JSONObject jsonobj = buildEQGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            int length = params.length();
            // When the reply contains any '=', its last character is dropped whatever it is, so a
            // reply ending in '=' loses that '='. The same trim follows every getParameters call
            // in this class.
            if (params.contains("=")) {
                params = params.substring(0, length - 1);
            }
            Log.d(TAG, "eq params = " + params);
            try {
                JSONObject jsonObject = new JSONObject(params);
                // A reply without an enable field reads as 0.
                int enable = jsonObject.optInt("enable", 0);
                Log.d(TAG, "eq enable = " + enable);
                return String.valueOf(enable);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("sw_peq_overall_gain".equals(keys)) {
            JSONObject jsonobj = buildEQGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            int length = params.length();
            if (params.contains("=")) {
                params = params.substring(0, length - 1);
            }
            Log.d(TAG, "eq params = " + params);
            try {
                JSONObject jsonObject = new JSONObject(params);
                // A reply without overall_gain reads as 0, and a fractional value is truncated by
                // optInt.
                int overall_gain = jsonObject.optInt("overall_gain", 0);
                Log.d(TAG, "eq overall_gain = " + overall_gain);
                return String.valueOf(overall_gain);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("sw_peq_freq".equals(keys)) {
            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                // A missing or non-numeric bin_num throws inside this try, so the whole call
                // returns an empty string.
                JSONObject root = new JSONObject(params);

                // Parse number of bins
                int binNum = root.getInt("bin_num");
                List<String> freqList = new ArrayList<>();

                // Iterate over each BQn key
                for (int i = 1; i <= binNum; i++) {
                    // Bins are named BQ1 to BQn with n = bin_num. Missing bins are skipped, so the
                    // list can be shorter than bin_num. With BQ1 "a,100,b,c" and BQ2 "a,1000,b,c"
                    // the result is "100,1000".
                    String bqKey = "BQ" + i;
                    if (root.has(bqKey)) {
                        String bqValue = root.getString(bqKey);
                        String[] bqParams = bqValue.split(",");
                        // BQ value format: type, freq, gain, Q, ...
                        if (bqParams.length >= 2) {
                            String freq = bqParams[1]; // Extract frequency
                            freqList.add(freq);
                        }
                    }
                }

                // Join all frequencies into a comma-separated string
                return String.join(",", freqList);

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("sw_peq_q".equals(keys)) {
            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                JSONObject root = new JSONObject(params);

                // Parse number of bins
                int binNum = root.getInt("bin_num");
                List<String> qList = new ArrayList<>();

                // Iterate over all BQn
                for (int i = 1; i <= binNum; i++) {
                    String bqKey = "BQ" + i;
                    if (root.has(bqKey)) {
                        String bqValue = root.getString(bqKey);
                        String[] bqParams = bqValue.split(",");
                        // BQ value format: type, freq, gain, Q, ...
                        if (bqParams.length >= 4) {
                            // Q is truncated to an integer, so "0.7" becomes "0" and "1.5" becomes
                            // "1"; a non-numeric Q throws, and the whole call then returns an
                            // empty string.
                            int qValue = (int) Float.parseFloat(bqParams[3]); // Extract Q value
                            qList.add(String.valueOf(qValue));
                        }
                    }
                }

                // Join all Q values into a comma-separated string
                return String.join(",", qList);

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("sw_peq_gain".equals(keys)) {
            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                JSONObject root = new JSONObject(params);

                // Parse number of bins
                int binNum = root.getInt("bin_num");
                List<String> gainList = new ArrayList<>();

                // Iterate over all BQn
                for (int i = 1; i <= binNum; i++) {
                    String bqKey = "BQ" + i;
                    if (root.has(bqKey)) {
                        String bqValue = root.getString(bqKey);
                        String[] bqParams = bqValue.split(",");
                        // BQ value format: type, freq, gain, Q, ...
                        if (bqParams.length >= 3) {
                            // Gain is truncated toward zero, so "-3.5" becomes "-3" and "2.9"
                            // becomes "2".
                            int gainValue = (int) Float.parseFloat(bqParams[2]); // Extract Gain
                            // value
                            gainList.add(String.valueOf(gainValue));
                        }
                    }
                }

                // Join all gain values into a comma-separated string
                return String.join(",", gainList);

            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("atv_prescale".equals(keys) || "hdmi_prescale".equals(keys)
                || "av_prescale".equals(keys) || "usb_prescale".equals(keys)) {
            // All four prescale keys read the same VOLUME effect. The source named in the key does
            // not change the request, which is tagged only with the current output device.
            JSONObject jsonobj = buildVolumePrescaleGetJson();
            params = getParameters(jsonobj.toString());
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            int length = params.length();
            if (params.contains("=")) {
                params = params.substring(0, length - 1);
            }
            try {
                JSONObject jsonObject = new JSONObject(params);
                // Reports the mean of the per-channel volumes rather than a single channel, which
                // matches the setter writing the same level to channels 0 and 1.
                int prescale_level = getAverageVolume(jsonObject);
                Log.d(TAG, "prescale_level = " + prescale_level);
                return String.valueOf(prescale_level);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else if ("headphone_drc_enable".equals(keys) || "speaker_drc_enable".equals(keys)) {
            // Both DRC keys read the same KEY_DRC value, so headphone and speaker always report
            // the same state.
            params = getParameters(KEY_DRC);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            int length = params.length();
            if (params.contains("=")) {
                params = params.substring(0, length - 1);
            }
            Log.d(TAG, "drc mode = " + params);
            // Only the exact strings Off and On map to "0" and "1"; any other reply gives an empty
            // string.
            if (params.equals("Off")) {
                return "0";
            } else if (params.equals("On")) {
                return "1";
            } else {
                return "";
            }
        } else {
            // Any other key is passed through unchanged, and only the '=' trim below is applied to
            // the reply.
            params = getParameters(keys);
            Log.d(TAG, "getAudioParameters keys = " + keys + "params = " + params);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return null;
            }
            int length = params.length();
            if (params.contains("=")) {
                params = params.substring(0, length - 1);
            }
        }
        return params;
    }

    /**
     * Builds an EQ set request from the param_unit whose param_name equals the given preset name,
     * using the /oem copy of the template when it exists. Each nested param becomes a
     * name-to-value string pair, enable is set to 1, and buildEQSetJson wraps the result. Returns
     * null when the file cannot be read, the unit is absent, or the unit has no params.
     */
    private JSONObject loadEqParamsFromTemplate(String params_name) {
        String xmlFilePath = "/Reserve0/audio_sw_eq_param.xml";

        /* 读取 /oem 目录下的 audio_sw_eq_param.xml 文件，如果不存在就读取默认路径的 */
        String oemXmlFilePath = "/oem/audio_sw_eq_param.xml";

        File file = new File(oemXmlFilePath);
        if (file.exists()) {
            xmlFilePath = oemXmlFilePath;
            Log.d(TAG, "load oemfile.exits");
        }

        try (FileInputStream is = new FileInputStream(xmlFilePath)) {
            boolean inTargetParamUnit = false;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            int eventType = parser.getEventType();

            JSONObject jsonObject = new JSONObject();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("param_unit".equals(tagName)) {
                            String paramName = parser.getAttributeValue(null, "param_name");
                            // params_name must be non-null; a null would throw here and be caught,
                            // which gives a null result.
                            if (params_name.equals(paramName)) {
                                inTargetParamUnit = true;
                            }
                        } else if (inTargetParamUnit && "param".equals(tagName)) {
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "value");
                            // Values are stored exactly as the file spells them, as strings, with
                            // no formatValue step.
                            jsonObject.put(name, value);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Stops at the end of the first matching unit, so a later unit with the
                        // same name is never read.
                        if ("param_unit".equals(tagName) && inTargetParamUnit) {
                            // 找到目标param_unit节点，立即返回
                            if (jsonObject.length() > 0) {
                                // enable is added after the emptiness check, so an enable param
                                // read from the file is replaced by 1.
                                jsonObject.put("enable", 1);
                                return buildEQSetJson(jsonObject); // 提前返回
                            }
                            // 目标节点没有参数，返回null
                            return null;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Normalises number strings for the XML: whole numbers lose their fraction, others are rounded
     * to two decimals, and comma lists are handled part by part. For example "3.0" gives "3",
     * "0.707" gives "0.71", "100,2.5" gives "100,2.50", and "abc" comes back unchanged.
     */
    private String formatValue(String value) {
        if (value == null) {
            return null;
        }
        // Handle comma-separated numeric lists
        if (value.contains(",")) {
            String[] parts = value.split(",");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = formatValue(parts[i]); // Recursively format each element
            }
            return String.join(",", parts);
        }
        try {
            double number = Double.parseDouble(value);
            if (number == Math.rint(number)) {
                // The long cast drops the ".0" that String.valueOf(double) would append.
                return String.valueOf((long) number);
            } else {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                return String.format(Locale.US, "%.2f", number);
            }
        } catch (NumberFormatException e) {
            // not a number,return directly
            return value;
        }
    }

    /**
     * Rewrites the template so the params of the unit named params_name take their values from the
     * JSON, formatted by formatValue, while every other element, attribute and text node is
     * copied. Output goes to a .tmp file beside the template, which then replaces the original.
     * Returns true on success, or deletes the temp file and returns false on any exception. The
     * /oem-first choice matches loadEqParamsFromTemplate, so both use the same file.
     */
    private boolean saveUserEqParams(String params_name, JSONObject params) {
        /* 读取 /oem 目录下的 audio_sw_eq_param.xml 文件，如果不存在就读取默认路径的 */
        String xmlFilePath = "/Reserve0/audio_sw_eq_param.xml";
        String oemXmlFilePath = "/oem/audio_sw_eq_param.xml";

        Log.d(TAG, "saveUserEqParams modeName = " + params_name);


        File file = new File(oemXmlFilePath);
        if (file.exists()) {
            xmlFilePath = oemXmlFilePath;
            Log.d(TAG, "save oemfile.exits");
        }

        File xmlFile = new File(xmlFilePath);
        File tempFile = new File(xmlFilePath + ".tmp");

        try (FileInputStream is = new FileInputStream(xmlFile);
             FileOutputStream fos = new FileOutputStream(tempFile)) {

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "utf-8");
            serializer.startDocument("utf-8", true);

            boolean inTargetParamUnit = false;
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The tag is opened before any of its attributes are written, as the
                        // serializer requires; each branch below only adds attributes.
                        serializer.startTag(null, tagName);

                        // 复制属性
                        if ("param_unit".equals(tagName)) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                serializer.attribute(null, attrName, attrValue);

                                // The match is found while attributes are copied, so the unit's
                                // own attributes are written unchanged.
                                if ("param_name".equals(attrName) && params_name.equals(attrValue)) {
                                    inTargetParamUnit = true;
                                    Log.d(TAG, "Found target param_unit: " + params_name);
                                }
                            }
                        } else if ("param".equals(tagName) && inTargetParamUnit) {
                            // 获取param_name属性
                            String paramName = parser.getAttributeValue(null, "name");

                            // 如果JSON中有对应参数，使用新值
                            if (params.has(paramName)) {
                                // A param found in the JSON is written with only name and value,
                                // so any other attributes it had are dropped; JSON keys with no
                                // matching param are never added to the file.
                                serializer.attribute(null, "name", paramName);
                                serializer.attribute(null, "value", formatValue(params.optString(paramName)));
                            } else {
                                // 没有则使用原属性
                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
                                }
                            }
                        } else {
                            // 复制所有属性
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                serializer.attribute(null, parser.getAttributeName(i), parser.getAttributeValue(i));
                            }
                        }
                        break;

                    // Text, including whitespace between elements, is copied so the layout
                    // survives; parser.next() does not report comments, so those are not copied.
                    case XmlPullParser.TEXT:
                        serializer.text(parser.getText());
                        break;

                    case XmlPullParser.END_TAG:
                        serializer.endTag(null, tagName);

                        // 检查是否结束了目标param_unit
                        if (inTargetParamUnit && "param_unit".equals(tagName)) {
                            inTargetParamUnit = false;
                        }
                        break;
                }
                eventType = parser.next();
            }

            serializer.endDocument();
            fos.flush();

            // 替换原文件
            if (!xmlFile.delete() || !tempFile.renameTo(xmlFile)) {
                throw new IOException("Failed to replace XML file");
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            tempFile.delete();
            return false;
        }
    }

    /**
     * Uses param_type all, the value both whole-preset requests and reads use.
     */
    private JSONObject createSfxCommonWrapper(String apName) {
        return createSfxCommonWrapper(apName, "all");
    }

    /**
     * Common envelope for effect requests. dev_name is read from the output property at call time,
     * so every request is tied to whichever output is stored at that moment. Returns null only if
     * a put throws.
     */
    private JSONObject createSfxCommonWrapper(String apName, String paramType) {
        try {
            JSONObject jsonWrapper = new JSONObject();
            jsonWrapper.put("dev_name", getAudioOutputDevice());
            jsonWrapper.put("ap_name", apName);
            jsonWrapper.put("ap_sub_id", "0");
            jsonWrapper.put("param_type", paramType);
            return jsonWrapper;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the same prescale to channels 0 and 1 with enable 1 and setup_mode "0";
     * getAverageVolume averages these per-channel values when they are read back.
     */
    private JSONObject buildVolumePrescaleSetJson(int prescale) {
        try {
            JSONObject jsonWrapper = createSfxCommonWrapper("VOLUME");
            jsonWrapper.put("setup_mode", "0");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enable", 1);
            jsonObject.put("ch_volume_0", prescale); // to do: 需要测试通道映射关系
            jsonObject.put("ch_volume_1", prescale);
            jsonWrapper.put("param", jsonObject);
            return jsonWrapper;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A read request is the common wrapper alone, with no setup_mode or param.
     */
    private JSONObject buildVolumePrescaleGetJson() {
        return createSfxCommonWrapper("VOLUME");
    }

    private JSONObject buildEQSetJson(JSONObject params) {
       return buildEQSetJson(params, "all");
    }

    /**
     * paramType is "all" for whole presets and "eq" for single-bin edits, and params goes in as
     * the param object with setup_mode "0".
     */
    private JSONObject buildEQSetJson(JSONObject params, String paramType) {
        try {
            JSONObject jsonWrapper = createSfxCommonWrapper("EQ", paramType);
            jsonWrapper.put("setup_mode", "0");
            jsonWrapper.put("param", params);
            return jsonWrapper;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private JSONObject buildEQGetJson() {
       return createSfxCommonWrapper("EQ");
    }

    /**
     * Pairs each preset number with its name; the lookup maps are filled in the static block
     * below, because enum constants are built before the enum's static fields.
     */
    public enum PeqMode {
        STANDARD("0", "STANDARD"),
        MUSIC("1", "MUSIC"),
        MOVIE("2", "MOVIE"),
        NEWS("3", "NEWS"),
        USER("4", "USER");

        private final String value;
        private final String name;

        PeqMode(String value, String name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
        private static final Map<String, PeqMode> VALUE_MAP = new HashMap<>();
        private static final Map<String, PeqMode> NAME_MAP = new HashMap<>();
        static {
            for (PeqMode mode : values()) {
                VALUE_MAP.put(mode.value, mode);
                NAME_MAP.put(mode.name.toUpperCase(), mode);
            }
        }
        /**
         * Returns null for any value other than "0" to "4", including forms such as "01" or " 1".
         */
        public static String getNameByValue(String value) {
            PeqMode mode = VALUE_MAP.get(value);
            return mode != null ? mode.name : null;
        }
        /**
         * name must be non-null because it is upper-cased before the lookup; an unknown name
         * returns null.
         */
        public static String getValueByName(String name) {
            PeqMode mode = NAME_MAP.get(name.toUpperCase());
            return mode != null ? mode.value : null;
        }
    }

    /**
     * Most branches turn the friendly key and value into KEY_SFX with a JSON request, or into
     * KEY_DRC, and then reach the single setParameter call at the end. Branches that return early
     * send nothing. When a JSON step throws, keys holds either the original key or the EQ query
     * string, and val is unchanged, and setParameter is still called with them.
     */
    public synchronized void setAudioParameters(String keys, String val) {
        if (KEY_TV_AUDIO_MODE.equals(keys)) {
            // The value is the preset digit, "0" to "4". Any other value, or a preset that the
            // template cannot give, returns without changing anything.
            String modeName = PeqMode.getNameByValue(val);
            if (modeName == null) {
                return;
            }

            JSONObject sfx = loadEqParamsFromTemplate(modeName);
            if (sfx == null) {
                return;
            }
            keys = KEY_SFX;
            val = sfx.toString();
            // The mode name is stored only after the template load succeeds, so a preset that
            // fails to load leaves the stored mode as it was.
            setTvAudioMode(modeName);
        } else if ("sw_peq_pre_mode".equals(keys)) {
            // Same handling as audio_mode, so both keys select a preset by its number.
            String modeName = PeqMode.getNameByValue(val);
            if (modeName == null) {
                return;
            }
            JSONObject sfx = loadEqParamsFromTemplate(modeName);
            if (sfx == null) {
                return;
            }
            keys = KEY_SFX;
            val = sfx.toString();
            setTvAudioMode(modeName);
        } else if ("sw_peq_enable".equals(keys)) {
            try {
                JSONObject jsonObject = new JSONObject();
                // 0 disable, 1 enable
                jsonObject.put("enable", val);
                // Only enable is sent, as the string given by the caller; the request carries no
                // other EQ fields.
                JSONObject sfx = buildEQSetJson(jsonObject);
                keys = KEY_SFX;
                val = sfx.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("sw_peq_overall_gain".equals(keys)) {
            // Reads the live EQ, replaces overall_gain with val as a string, and sends the whole
            // set back, so every other field keeps its current value.
            JSONObject jsonobj = buildEQGetJson();
            keys = jsonobj.toString();

             String params = getParameters(keys);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);
            try {
                JSONObject jsonObject = new JSONObject(params);
                jsonObject.put("overall_gain", val);
                JSONObject sfx = buildEQSetJson(jsonObject);
                keys = KEY_SFX;
                val = sfx.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("sw_peq_freq".equals(keys)) {
            // val has the form bin:freq, so "3:1000" edits BQ3. A value without ':' throws
            // ArrayIndexOutOfBoundsException here, outside any try.
            String[] parts = val.split(":");
            String binIndex = parts[0];
            String freq = parts[1];

            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            keys = jsonobj.toString();

            String params = getParameters(keys);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                JSONObject root = new JSONObject(params);

                // Get enable and channels values
                int enabled = root.optInt("enable", 0);
                // channels falls back to 2 when the reply lacks it, and enable falls back to 0.
                int channels = root.optInt("channels", 2);

                String bqKey = "BQ" + binIndex;

                // 1. Get the original freq string
                String bqValue = root.optString(bqKey);
                // This only logs; an empty entry splits into one part, and the length check below
                // then returns without sending anything.
                if (bqValue == null || bqValue.isEmpty()) {
                    Log.d(TAG, "No such BQ key found: " + bqKey);
                }

                // The entry needs at least five comma fields. Only field 1 is replaced, so
                // "a,100,b,c,d" with freq 200 becomes "a,200,b,c,d".
                String[] parts1 = bqValue.split(",");
                // 2. Check for valid format
                if (parts1.length < 5) {
                    Log.d(TAG, "Invalid BQ format for key: " + bqKey);
                    return;
                }

                // 3. Create new JSON for settings
                JSONObject newJson = new JSONObject();
                newJson.put("enable", enabled);
                newJson.put("channels", channels);

                parts1[1] = freq; // Update the freq part
                // 4. Update the BQn entry
                newJson.put(bqKey, String.join(",", parts1));

                // 5. Build and set the new JSON
                JSONObject sfx = buildEQSetJson(newJson, "eq");
                // The request has param_type eq and holds only enable, channels and the one edited
                // bin.
                keys = KEY_SFX;
                val = sfx.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ("sw_peq_q".equals(keys)) {
            // Same flow as sw_peq_freq with val as bin:Q and field 3 replaced; the Q string is
            // stored as given, not truncated as the getter reports it.
            String[] parts = val.split(":");
            String binIndex = parts[0];
            String qValue = parts[1];

            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            keys = jsonobj.toString();

            String params = getParameters(keys);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                JSONObject root = new JSONObject(params);

                // Get enable and channels values
                int enabled = root.optInt("enable", 0);
                int channels = root.optInt("channels", 2);

                String bqKey = "BQ" + binIndex;

                // 1. Get the original Q string
                String bqValue = root.optString(bqKey);
                if (bqValue == null || bqValue.isEmpty()) {
                    Log.d(TAG, "No such BQ key found: " + bqKey);
                }

                String[] parts1 = bqValue.split(",");
                // 2. Check for valid format
                if (parts1.length < 5) {
                    Log.d(TAG, "Invalid BQ format for key: " + bqKey);
                    return;
                }

                // 3. Create new JSON for settings
                JSONObject newJson = new JSONObject();
                newJson.put("enable", enabled);
                newJson.put("channels", channels);

                parts1[3] = qValue; // Update the Q part
                // 4. Update the BQn entry
                newJson.put(bqKey, String.join(",", parts1));

                // 5. Build and set the new JSON
                JSONObject sfx = buildEQSetJson(newJson, "eq");
                keys = KEY_SFX;
                val = sfx.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ("sw_peq_gain".equals(keys)) {
            // Same flow with val as bin:gain and field 2 replaced by the gain string as given.
            String[] parts = val.split(":");
            String binIndex = parts[0];
            String gainValue = parts[1];

            // Get current EQ params JSON
            JSONObject jsonobj = buildEQGetJson();
            keys = jsonobj.toString();

            String params = getParameters(keys);
            if (params == null) {
                Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                return;
            }
            if (params.contains("=")) {
                params = params.substring(0, params.length() - 1);
            }
            Log.d(TAG, "eq params = " + params);

            try {
                JSONObject root = new JSONObject(params);

                // Get enable and channels values
                int enabled = root.optInt("enable", 0);
                int channels = root.optInt("channels", 2);

                String bqKey = "BQ" + binIndex;

                // 1. Get the original gain string
                String bqValue = root.optString(bqKey);
                if (bqValue == null || bqValue.isEmpty()) {
                    Log.d(TAG, "No such BQ key found: " + bqKey);
                }

                String[] parts1 = bqValue.split(",");
                // 2. Check for valid format
                if (parts1.length < 5) {
                    Log.d(TAG, "Invalid BQ format for key: " + bqKey);
                    return;
                }

                // 3. Create new JSON for settings
                JSONObject newJson = new JSONObject();
                newJson.put("enable", enabled);
                newJson.put("channels", channels);

                // 4. Update the BQn entry
                parts1[2] = gainValue; // Update the gain part
                // 5. Update the JSON with the new BQn value
                newJson.put(bqKey, String.join(",", parts1));
                // 6. Build and set the new JSON
                JSONObject sfx = buildEQSetJson(newJson, "eq");
                keys = KEY_SFX;
                val = sfx.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (keys.equals(KEY_SFX_SYNC_FILE)) {
            // The copy happens only while the stored mode is USER; in any other mode nothing is
            // written, but the final setParameter below still runs with this key and value.
            if (PeqMode.USER.getName().equals(getTvAudioMode())) {
                Log.d(TAG, "get KEY_SFX_SYNC_FILE!");
                JSONObject jsonobj = buildEQGetJson();

                String params = getParameters(jsonobj.toString());
                if (params == null) {
                    Log.d(TAG, "getAudioParameters -> Bad Input Param! get params null");
                    return;
                }
                int length = params.length();
                if (params.contains("=")) {
                    params = params.substring(0, length - 1);
                }
                Log.d(TAG, "eq params = " + params);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The boolean result is not checked, and the method goes on to the final
                // setParameter either way.
                saveUserEqParams(PeqMode.USER.getName(), jsonObject);
            }
        } else if ("atv_prescale".equals(keys) || "hdmi_prescale".equals(keys)
                || "av_prescale".equals(keys) || "usb_prescale".equals(keys)) {
            keys = "audio_sound_effects";
            // val must parse as an int or NumberFormatException propagates to the caller; the same
            // level goes to channels 0 and 1.
            val = buildVolumePrescaleSetJson(Integer.valueOf(val)).toString();
        } else if ("headphone_drc_enable".equals(keys) || "speaker_drc_enable".equals(keys)) {
            // The value is passed on unchanged, unlike the getter, which maps On and Off to 1 and
            // 0.
            keys = KEY_DRC;
        }
        Log.d(TAG, "setAudioParameters keys = " + keys + " val = " + val);
        setParameter(keys, val);
    }

    /**
     * Splits the comma list returned for the key and drops empty parts. Any part containing '='
     * loses its last character, so a reply "OUT_SPK,OUT_HP=" gives OUT_SPK and OUT_HP. A wrong key
     * or a null reply returns null rather than an empty list.
     */
    public ArrayList<String> getAudioDevices(String type) {
        // type must be non-null, since equals is called on it.
        if ((!type.equals(AUDIO_INPUT_TYPE)) && (!type.equals(AUDIO_OUTPUT_TYPE))) {
            Log.d(TAG, "getAudioDevices -> Bad Input Param! Just return null!");
            return null;
        }
        ArrayList<String> Devices = new ArrayList<String>();
        String list = getParameters(type);
        if (list == null) {
            Log.d(TAG, "getAudioDevices -> Bad Input Param! get list null!");
            return null;
        }

        String[] strArr = list.split(",");
        for (String str : strArr) {
            int length = str.length();
            if (str.contains("=")) {
                str = str.substring(0, length - 1);
            }

            if (!"".equals(str))
                Devices.add(str);
        }

        return Devices;
    }

    /**
     * Parses the reply exactly as getAudioDevices does, but accepts only the two ACTIVE keys.
     */
    public ArrayList<String> getAudioDeviceActive(String type) {
        if ((!type.equals(AUDIO_INPUT_ACTIVE)) && (!type.equals(AUDIO_OUTPUT_ACTIVE))) {
            Log.d(TAG, "getAudioDeviceActive -> Bad Input Param! Just return null!");
            return null;
        }
        ArrayList<String> Devices = new ArrayList<String>();
        String list = getParameters(type);
        if (list == null) {
            Log.d(TAG, "getAudioDeviceActive -> Bad Input Param! get list null!");
            return null;
        }

        Log.v(TAG, "getAudioDeviceActive -> type " + type + "  list " + list);
        String[] strArr = list.split(",");
        for (String str : strArr) {
            int length = str.length();
            if (str.contains("=")) {
                str = str.substring(0, length - 1);
            }

            if (!"".equals(str))
                Devices.add(str);
        }
        Log.v(TAG, "getAudioDeviceActive -> " + Devices);
        return Devices;
    }

    /**
     * Sends ACTION_AUDIO_SETTING_CHANGE as an ordered broadcast to the system user with no
     * permission, result receiver or initial data. The state key decides whether the name goes in
     * AudioOut or AudioIn.
     */
    public void setAudioDeviceActiveBroadcast(String audio, String state) {
        if (((!state.equals(AudioManagerEx.AUDIO_INPUT_ACTIVE))
                && (!state.equals(AudioManagerEx.AUDIO_OUTPUT_ACTIVE))) || (audio == null)) {
            Log.d(TAG, "setAudioDeviceActiveBroadcast ERROR! -> audio:"
                    + audio + ", state:" + state);
            return;
        }

        final UserHandle user = new UserHandle(UserHandle.USER_SYSTEM);

        Intent intent = new Intent(ACTION_AUDIO_SETTING_CHANGE);
        if (state.equals(AUDIO_OUTPUT_ACTIVE)) {
            intent.putExtra("AudioOut", audio);
        } else {
            intent.putExtra("AudioIn", audio);
        }
        mContextEx.sendOrderedBroadcastAsUser(intent, user, null, null,
                null, 0, null, null);
    }

    /**
     * Chooses the raw-data mode from the enable_pass_through setting and the target output: OWA
     * and ARC get their raw modes only when the setting is 1, and every other case, passthrough
     * off included, gets PCM. Each mode is written both to the system property and to
     * setParameter. audio must be non-null.
     */
    public void setAudioDevicePassthroughMode(String audio) {
        boolean passThrough = Settings.System.getInt(mContextEx.getContentResolver(),
                "enable_pass_through", 0) == 1;
        Log.d(TAG, "UI setAudioDevicePassThrough = "
                + passThrough + ", audio: " + audio);

        if (passThrough && audio.equals(AUDIO_OUT_OWA)) {
            SystemProperties.set(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_OWA_RAW);
            Log.d(TAG, "Actually setAudioDevicePassThrough Prop: " + PROP_RAWDATA_MODE_OWA_RAW);
            setParameter(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_OWA_RAW);
        } else if (passThrough && audio.equals(AUDIO_OUT_ARC)) {
            SystemProperties.set(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_HDMI_RAW);
            Log.d(TAG, "Actually setAudioDevicePassThrough Prop: " + PROP_RAWDATA_MODE_HDMI_RAW);
            setParameter(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_HDMI_RAW);
        } else{
            SystemProperties.set(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_PCM);
            Log.d(TAG, "Actually setAudioDevicePassThrough Prop: " + PROP_RAWDATA_MODE_PCM);
            setParameter(PROP_RAWDATA_KEY, PROP_RAWDATA_MODE_PCM);
        }
    }

    public void setAudioDeviceActive(ArrayList<String> dev, String state) {
        // Delegates with isColdBoot false, so a repeated output is skipped and a broadcast is
        // sent.
        setAudioDeviceActive( dev, state, false);
    }

    /**
     * Only the first list entry is used. For outputs it releases the previous device and sets the
     * media strategy's preferred device for the new one; on failure it records headphone or
     * speaker instead. The result goes to setParameter, the property and mCurrentOutputDevice. For
     * inputs the name is forwarded only if it differs from the saved one. A broadcast follows
     * unless isColdBoot, which also bypasses the repeated-output skip.
     */
    public synchronized void setAudioDeviceActive(ArrayList<String> dev, String state, boolean isColdBoot) {
        if (((!state.equals(AudioManagerEx.AUDIO_INPUT_ACTIVE))
                && (!state.equals(AudioManagerEx.AUDIO_OUTPUT_ACTIVE))) || (dev == null)) {
            Log.d(TAG, "setAudioDeviceActive ERROR! -> dev:"
                    + dev + ", state:" + state);
            return;
        }

        boolean ret = false;
        // The list is cloned before it is read, and only element 0 of the clone is used.
        ArrayList<String> devices = (ArrayList<String> ) dev.clone();
        if (devices.size() > 0) {
            String audio = devices.get(0);
            // A null or empty first entry becomes OUT_SPK, even when state is the input key.
            if ((audio == null) || audio.equals("")) {
                Log.d(TAG, "setAudioDeviceActive -> audio: "
                        + audio + " ERROR! and set default OUT_SPK!!!");
                audio = AudioManagerEx.AUDIO_OUT_SPK;
            }
            Log.d(TAG, "setAudioDeviceActive audio: " + audio + "  Start......");

            if (state.equals(AUDIO_OUTPUT_ACTIVE)) {
                // Repeating the current output skips all routing but still broadcasts; A2DP always
                // takes the full path, because its branch re-checks which sink is connected.
                if ((!isColdBoot) && audio.equals(mCurrentOutputDevice) && !audio.equals(AUDIO_OUT_A2DP)) {
                    Log.d(TAG, "setAudioDeviceActive -> Skip setting the same audio output device: " + audio);
                    setAudioDeviceActiveBroadcast(audio, state);
                    mCurrentOutputDevice = audio;
                    Log.d(TAG, "setAudioDeviceActive skip mCurrentOutputDevice = " + mCurrentOutputDevice);
                    return;
                }

                String preAudio = mCurrentOutputDevice;
                String preAudioInPsys = getAudioOutputDevice();

                // When the field is still OUT_NULL, the name in the property becomes the device to
                // release. For example, with the property at OUT_ARC after a restart, the first
                // switch to OUT_SPK releases ARC.
                if (preAudioInPsys != null && !preAudioInPsys.isEmpty() && !preAudioInPsys.equals(preAudio)) {
                    Log.w(TAG, "mCurrentOutputDevice not in sync with system property! mCurrent = " +
                            preAudio + ", system = " + preAudioInPsys);
                    if (preAudio.equals(AUDIO_OUT_NULL)) {
                        preAudio = preAudioInPsys;
                    }
                }

                // Passthrough mode is set for the new output before any release or routing change.
                setAudioDevicePassthroughMode(audio);
                Log.d(TAG, "setAudioDeviceActive -> audioOut:"
                        + audio + ", audioOutPre:" + preAudio);

                // Result code shared by both switches: 0 means success
                int ret2 = -1;
                // Only OWA and ARC are marked unavailable when left; the other known outputs
                // report success with nothing to release. An unknown name leaves ret2 at -1 for
                // the log below; the next switch overwrites ret2 for every known new output, but
                // an unknown new output keeps this value.
                switch (preAudio) {
                    case AUDIO_OUT_OWA:
                        ret2 = AudioSystem.setDeviceConnectionState(
                                new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_SPDIF, "", "AUDIO_OWA"),
                                AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
                        Log.d(TAG, "setAudioDeviceActive -> UnAvaliable pre audio device:" + preAudio);
                        break;
                    case AUDIO_OUT_ARC:
                        int arcenable = 0;

                        if (mHdmiControlManager == null) {
                            mHdmiControlManager = (HdmiControlManager) mContextEx
                                    .getSystemService(Context.HDMI_CONTROL_SERVICE);
                        }
                        // ARC is released only when CEC is enabled; with CEC off the release
                        // counts as success without any call.
                        arcenable = mHdmiControlManager.getHdmiCecEnabled();
                        Log.d(TAG, "isArcEnabled state = " + arcenable +
                                " for pre");

                        if (arcenable == HdmiControlManager.HDMI_CEC_CONTROL_ENABLED) {
                            ret2 = AudioSystem.setDeviceConnectionState(
                                    new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_HDMI_ARC, "", "AUDIO_HDMI_ARC"),
                                    AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
                            Log.d(TAG, "setAudioDeviceActive -> UnAvaliable pre audio device:" + preAudio);
                        } else {
                            ret2 = 0;
                        }
                        break;

                    case AUDIO_OUT_USB:
                    case AUDIO_OUT_SPK:
                    case AUDIO_OUT_HP:
                    case AUDIO_OUT_A2DP:
                    case AUDIO_OUT_NULL:
                        ret2 = 0;
                        // Nothing to disconnect for these devices.
                        break;
                    default:
                        break;
                }
                // The preferred device is cleared before the new one is set, so a new output that
                // fails is left on default routing. The devices mask is read only for logging, and
                // 0 means no device.
                removePreferredDeviceForStrategy(mMediaStrategy);
                int devices_type = getDevicesForStream(AudioManager.STREAM_MUSIC);
                Log.d(TAG, "setAudioDeviceActive: after setting device: 0x" + Integer.toHexString(devices_type));
                if (devices_type == 0) {
                    Log.d(TAG, "******ERROR******: setAudioDeviceActive after setting device none!!! " +
                            "audio: " + audio + ", audioPre: " + preAudio);
                }
                if (ret2 == 0) {
                    Log.d(TAG, "setAudioDeviceActive -> UnAvaliable succeed pre audio device:" + preAudio);
                } else {
                    Log.e(TAG, "setDeviceConnectionState UnAvaliable failed with audioPre: " + preAudio);
                }

                // Each known output sets ret2 to 0 on success or 1 on failure, using the boolean
                // result of its preferred-device call.
                switch (audio) {
                    case AUDIO_OUT_SPK:
                        boolean ret1 =
                            setPreferredDeviceForStrategy(
                                mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_SPEAKER, "", ""));
                        ret2 = ret1 ? 0 : 1;
                        Log.d(TAG, "setAudioDeviceActive -> Avaliable audio device:" + audio + " ret = " + ret2);
                        break;
                    case AUDIO_OUT_HP:
                        ret1 =
                            setPreferredDeviceForStrategy(
                                mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "", ""));
                        ret2 = ret1 ? 0 : 1;
                        Log.d(TAG, "setAudioDeviceActive -> Avaliable audio device:" + audio + " ret = " + ret2);
                        break;
                    case AUDIO_OUT_USB:
                        // USB tries headset, then device, then accessory, and prefers the first
                        // one that is available; if none is, ret stays false and the switch fails.
                        ret1 = AudioSystem.getDeviceConnectionState(
                            AudioSystem.DEVICE_OUT_USB_HEADSET, "") == AudioSystem.DEVICE_STATE_AVAILABLE;
                        if (ret1) {
                            ret = 
                                setPreferredDeviceForStrategy(
                                    mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_USB_HEADSET, "", ""));
                        } else {
                            // Fall back to USB device.
                            ret1 = AudioSystem.getDeviceConnectionState(
                                AudioSystem.DEVICE_OUT_USB_DEVICE, "") == AudioSystem.DEVICE_STATE_AVAILABLE;      
                            if (ret1) {
                                ret = 
                                setPreferredDeviceForStrategy(
                                    mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_USB_DEVICE, "", ""));
                            } else {
                                // Fall back to USB accessory.
                                ret1 = AudioSystem.getDeviceConnectionState(
                                        AudioSystem.DEVICE_OUT_USB_ACCESSORY, "") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                if (ret1) {
                                    ret =
                                    setPreferredDeviceForStrategy(
                                        mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_USB_ACCESSORY, "", ""));
                                }
                            }
                        }
                        ret2 = ret ? 0 : 1;
                        break;
                    case AUDIO_OUT_OWA:
                        // OWA is marked available before it is preferred, the reverse order of its
                        // release; only the preferred-device result decides ret2.
                        AudioSystem.setDeviceConnectionState(
                                new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_SPDIF, "", "AUDIO_OWA"),
                                AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
                        ret1 = 
                            setPreferredDeviceForStrategy(
                                mMediaStrategy, new AudioDeviceAttributes( AudioSystem.DEVICE_OUT_SPDIF, "", ""));
                        ret2 = ret1 ? 0 : 1;

                        Log.d(TAG, "setAudioDeviceActive -> Avaliable audio device:" + audio + " ret = " + ret2);
                        break;
                    case AUDIO_OUT_ARC:
                        // ARC is connected only when it is not already available and CEC is
                        // enabled. The preferred device is set in every case, and that call alone
                        // decides ret2.
                        if (AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_HDMI_ARC, "")
                                == AudioSystem.DEVICE_STATE_AVAILABLE) {
                            Log.d(TAG, "HDMI ARC is already connected, skipping reconfiguration.");
                        } else {
                            Log.d(TAG, "HDMI ARC is not connected, setting device connection state.");

                            int isArcEnabled = 0;
                            if (mHdmiControlManager == null) {
                                mHdmiControlManager = (HdmiControlManager) mContextEx
                                        .getSystemService(Context.HDMI_CONTROL_SERVICE);
                            }
                            isArcEnabled = mHdmiControlManager.getHdmiCecEnabled();
                            Log.d(TAG, "isArcEnabled state = " + isArcEnabled +
                                    " mHdmiControlManager null ? " + (mHdmiControlManager == null));
                            if (isArcEnabled == HdmiControlManager.HDMI_CEC_CONTROL_ENABLED) {
                                Log.d(TAG, "HDMI ARC Enabled: " + isArcEnabled);
                                int connectRet = AudioSystem.setDeviceConnectionState(
                                        new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_HDMI_ARC, "", "AUDIO_HDMI_ARC"),
                                        AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
                                Log.d(TAG, "setAudioDeviceActive -> Avaliable audio device:" + audio + " ret = " + connectRet);
                            }
                        }
                        ret1 = setPreferredDeviceForStrategy(mMediaStrategy,
                                new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_HDMI_ARC, "", "AUDIO_HDMI_ARC"));
                        ret2 = ret1 ? 0 : 1;
                        break;
                    case AUDIO_OUT_A2DP:
                        // The active sink's MAC is cached in the field and in Settings once found.
                        // Later calls reuse it while that sink is still connected, and match
                        // again once it is not.
                        if (mActiveA2dpDeviceMac == null || mA2dp == null || mA2dp.getConnectedDevices()
                                .stream().noneMatch(d -> mActiveA2dpDeviceMac.equals(d.getAddress()))) {
                            // Reached when no MAC is cached, the proxy is missing, or the cached
                            // MAC is no longer connected. Each A2DP output's product name is
                            // compared with the Bluetooth name of each connected sink, and the
                            // first pair that matches wins.
                            List<BluetoothDevice> connectedDevices = (mA2dp != null)
                                    ? mA2dp.getConnectedDevices()
                                    : null;

                            // With no proxy or no connected sink the case breaks out at once with
                            // ret2 = 1, skipping the isBluetoothA2dpOn check below.
                            if ((connectedDevices == null) || connectedDevices.isEmpty()) {
                                Log.w(TAG, "No connected A2DP devices.");
                                mActiveA2dpDeviceMac = null;
                                ret2 = 1;
                                break;
                            }

                            AudioDeviceInfo[] deviceArr = getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                            boolean found = false;

                            for (AudioDeviceInfo audiodevice : deviceArr) {
                                if (audiodevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                                    // 明确将 device 的名字赋值给 CharSequence
                                    CharSequence deviceName = audiodevice.getProductName();
                                    String nameStr = deviceName != null ? deviceName.toString() : null;

                                    Log.d(TAG, "Active A2DP Device: " + nameStr);

                                    for (BluetoothDevice d : connectedDevices) {
                                        String btDeviceName = d.getName();
                                        Log.d(TAG, "Comparing active name: " + nameStr
                                                + " with BT device: " + btDeviceName);

                                        if ((nameStr != null) && nameStr.equals(btDeviceName)) {
                                            mActiveA2dpDeviceMac = d.getAddress(); // get mac
                                            saveAudioA2dpMacAddress(mActiveA2dpDeviceMac);
                                            Log.d(TAG, "Matched active A2DP MAC address: " + mActiveA2dpDeviceMac);
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found) break;
                                }
                            }

                            if (!found) {
                                Log.w(TAG, "No active A2DP device matched among connected devices.");
                                mActiveA2dpDeviceMac = null;
                            } else {
                                Log.d(TAG, "mActiveA2dpDeviceMac = " + mActiveA2dpDeviceMac);
                                // Tries the A2DP, A2DP headphone and A2DP speaker types in that
                                // order, and prefers the first available one, addressed by the
                                // matched MAC.
                                if (mActiveA2dpDeviceMac != null) {
                                    ret1 = 	AudioSystem.getDeviceConnectionState(
                                        AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                    if (ret1) {
                                        ret =
                                            setPreferredDeviceForStrategy(
                                                mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "", mActiveA2dpDeviceMac));
                                    } else {
                                        ret1 = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES,"") == AudioSystem.DEVICE_STATE_AVAILABLE;

                                        if (ret1) {
                                            ret = 
                                            setPreferredDeviceForStrategy(
                                                mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES, "", mActiveA2dpDeviceMac));
                                            } else {
                                            ret1 = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER,"") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                            if (ret1) {
                                                ret =
                                                setPreferredDeviceForStrategy(
                                                    mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER, "", mActiveA2dpDeviceMac));
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // The cached MAC is still connected, so matching is skipped and the
                            // same three device types are tried in the same order.
                            Log.d(TAG, "mActiveA2dpDeviceMac = " + mActiveA2dpDeviceMac);
                            ret1 = 	AudioSystem.getDeviceConnectionState(
                                AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                if (ret1) {
                                ret =
                                    setPreferredDeviceForStrategy(
                                        mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP, "", mActiveA2dpDeviceMac));
                            } else {
                                ret1 = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES,"") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                if (ret1) {
                                    ret =
                                    setPreferredDeviceForStrategy(
                                        mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES, "", mActiveA2dpDeviceMac));
                                } else {
                                    ret1 = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER,"") == AudioSystem.DEVICE_STATE_AVAILABLE;
                                    if (ret1) {
                                        ret =
                                        setPreferredDeviceForStrategy(
                                            mMediaStrategy, new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER, "", mActiveA2dpDeviceMac));
                                    }
                                }
                            }
                        }
                        // Success for A2DP is judged by isBluetoothA2dpOn, not by the return value
                        // of setPreferredDeviceForStrategy. A failed name match above can still
                        // count as success if A2DP is otherwise on.
                        boolean isA2dpConnected = isBluetoothA2dpOn();
                        Log.d(TAG, "isA2dpConnected " + isA2dpConnected);
                        ret2 = isA2dpConnected ? 0 : 1;
                        Log.d(TAG, "setAudioDeviceActive -> Avaliable audio device:" + audio);
                        break;
                    default:
                        break;
                }

                // Fill result code and log it
                if (ret2 == 0) {
                    // On success the requested name is sent to setParameter under the state key
                    // and stored in the property.
                    Log.d(TAG, "setAudioDeviceActive -> Avaliable audio succeed with device:" + audio);
                    setParameter(state, audio);
                    saveAudioOutputDevice(audio);
                } else {
                    // if failed,set Speak as default
                    Log.d(TAG, "setAudioDeviceActive -> Avaliable audio failed with device:" + audio + " set to default OUT_SPK");
                    // The fallback is headphone when a wired headset is on and speaker otherwise.
                    // It is only recorded, not routed, so the preferred device stays cleared from
                    // the step above.
                    if (isWiredHeadsetOn()) {
                        audio = AudioManagerEx.AUDIO_OUT_HP;
                    } else {
                        audio = AudioManagerEx.AUDIO_OUT_SPK;
                    }
                    setParameter(state, audio);
                    saveAudioOutputDevice(audio);
                }
                // Records the name actually stored, so after a failure the next call compares
                // against the fallback instead of the request.
                mCurrentOutputDevice = audio;
                Log.d(TAG, "setAudioDeviceActive mCurrentOutputDevice = " + mCurrentOutputDevice);
            }
            // Input handling runs only for the input key; the previous input comes from Settings,
            // with null or empty read as IN_NULL.
            if (state.equals(AudioManagerEx.AUDIO_INPUT_ACTIVE)) {
                String preAudioIn = getAudioInputDevice();
                if (preAudioIn == null || preAudioIn.equals("")) {
                    preAudioIn = AudioManagerEx.AUDIO_IN_NULL;
                }

                Log.d(TAG, "setAudioDeviceActive -> audioIn:"
                        + audio + ", audioInPre:" + preAudioIn);

                // A repeated input returns before the broadcast and the volume read.
                if (audio.equals(preAudioIn)) {
                    Log.d(TAG, "setAudioDeviceActive -> setting the same audio so just return for input!");
                    return;
                } else {
                    setParameter(state, audio);
                    saveAudioInputDevice(audio);
                }
            }
            // The broadcast carries the final name, which for an output may be the fallback rather
            // than the request.
            if (!isColdBoot) {
                setAudioDeviceActiveBroadcast(audio, state);
            }

            // The music volume is read only for the log.
            int index = getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.d(TAG, "AwAudio: getStreamVolume: " + index);
            Log.d(TAG, "setAudioDeviceActive audio: " + audio + "  Finished......");
        } else {
            Log.d(TAG, "setAudioDeviceActive -> get devices(0) failed and just return!");
        }
    }

    /**
     * Stores the value setAudioDevicePassthroughMode reads; only 1 turns on a raw mode, and the
     * change takes effect the next time that method runs.
     */
    public void setAudioPassThroughMode(int mode) {
        Settings.System.putInt(mContextEx.getContentResolver(),"enable_pass_through",mode);
        Log.d(TAG, "Update Settings.System.ENABLE_PASS_THROUGH: " + mode);
    }

    public int getAudioPassThroughMode() {
        return Settings.System.getInt(mContextEx.getContentResolver(), "enable_pass_through", 0);
    }

    /**
     * Written after every routed output switch; read back as the previous device and as dev_name
     * in effect requests.
     */
    public void saveAudioOutputDevice(String device ) {
        SystemProperties.set(PROP_AUDIO_OUTPUT_ACTIVE, device);
    }

    /**
     * An unset property reads as an empty string, which setAudioDeviceActive treats as no stored
     * device.
     */
    public String  getAudioOutputDevice() {
        return SystemProperties.get(PROP_AUDIO_OUTPUT_ACTIVE);
    }

    /**
     * The input choice is kept in Settings, while the output choice is kept in a system property.
     */
    public void saveAudioInputDevice(String device ) {
        Settings.System.putString(mContextEx.getContentResolver(),"audio_input_save",device);
        Log.d(TAG, "Update Settings.System.AUDIO_INPUT_SAVE: " + device);
    }

    public String getAudioInputDevice() {
        return Settings.System.getString(mContextEx.getContentResolver(), "audio_input_save");
    }

    public void savePreAudioOutputDevice(String device ) {
        Settings.System.putString(mContextEx.getContentResolver(),"audio_output_pre_save",device);
        Log.d(TAG, "Update Settings.System.AUDIO_OUTPUT_PRE_SAVE: " + device);
    }

    public String getPreAudioOutputDevice() {
        return Settings.System.getString(mContextEx.getContentResolver(), "audio_output_pre_save");
    }

    public void savePreAudioInputDevice(String device ) {
        Settings.System.putString(mContextEx.getContentResolver(),"audio_input_pre_save",device);
        Log.d(TAG, "Update Settings.System.AUDIO_INPUT_PRE_SAVE: " + device );
    }

    public String getPreAudioInputDevice() {
        return Settings.System.getString(mContextEx.getContentResolver(), "audio_input_pre_save");
    }

    /**
     * Written when a connected sink matches the active A2DP output by name; later switches read
     * the cached field, not this setting.
     */
    public void saveAudioA2dpMacAddress(String address ) {
        Settings.System.putString(mContextEx.getContentResolver(),"audio_a2dp_mac",address);
        Log.d(TAG, "Update audio_a2dp_mac: " + address );
    }
    public String getAudioA2dpMacAddress() {
        return Settings.System.getString(mContextEx.getContentResolver(), "audio_a2dp_mac");
    }

    /**
     * Stores the preset name, such as USER; getAudioParameters returns it for audio_mode, and the
     * sync-file branch compares it with USER.
     */
    public void setTvAudioMode( String mode ) {
        Settings.System.putString(mContextEx.getContentResolver(),"audio_mode",mode);
    }

    /**
     * Null when never set, in which case the sw_peq_pre_mode getter falls back to STANDARD.
     */
    public String getTvAudioMode() {
        return Settings.System.getString(mContextEx.getContentResolver(), "audio_mode");
    }
}
