package com.meltelin;

import android.os.RemoteException;
import android.util.Log;

import com.meltelin.tv.client.AwTvServerManagerProxy;

import java.util.List;

import vendor.aw.homlet.tvsystem.tvserver.V1_0.ITvServer;

/**
 * Provide APIs to control tv system setting and the power of tv box
 */

public class TvSystemCtrl {
    public static final String TAG = "TvSystemCtrl";
    public static final int RET_FAIL = -1;
    public static final int RET_SUCCESS = 0;

    public static final int CONFIG_BOOTLOGO = 1;
    public static final int CONFIG_PANEL = 2;
    public static final int CONFIG_CHANNEL = 3;
    public static final int CONFIG_PQ_DEFAULT_XML = 4;
    public static final int CONFIG_PQ_DB = 5;
    public static final int CONFIG_PQ_FACTORY_DB = 6;
    public static final int CONFIG_PQ_CUSTOM_XML = 7;
    public static final int CONFIG_PQ_FACTORY_EXTERN_INI = 8;
    public static final int CONFIG_PQ_COLOR_TEMP_INI = 9;
    public static final int CONFIG_PQ_OVERSCAN_INI = 10;

    public static final int HDCP14 = 0;
    public static final int HDCP22 = 1;

    public static final int POWER_MODE_STANDY = 0;
    public static final int POWER_MODE_LAUNCHER = 1;

    /**
     * Config ids passed to the timer get and set calls on the service. They stay private so
     * callers go through the named wrappers.
     */
    private static final int CONFIG_TIMER_DIVIDER_NOSIGNAL = 33;
    private static final int CONFIG_TIMER_DIVIDER_SLEEP = 34;
    private static final int CONFIG_TIMER_DIVIDER_AUTOSTANDBY = 35;

    private static TvSystemCtrl sTvSystemCtrl;
    private ITvServer mService = null;

    /**
     * @return TvSystemCtrl the instance, singleton
     */
    public static synchronized TvSystemCtrl getTvSystemCtrl() {
        if (sTvSystemCtrl == null || sTvSystemCtrl.mService == null) {
            sTvSystemCtrl = new TvSystemCtrl();
        }
        return sTvSystemCtrl;
    }

    /**
     * Fetches the remote service. If it is null here, for example because the server has not
     * started yet, the next getTvSystemCtrl() makes a new instance that fetches it again.
     */
    private TvSystemCtrl() {
        Log.d(TAG, "TvSystemCtrl init");

        mService = AwTvServerManagerProxy.getInstance().getAwTvServerManager();
        if (mService == null) {
            Log.e(TAG, "fail to get service");
        }else{
            Log.d(TAG, "success to get service");
        }
    }

    /**
     * @param configType configType from {@link #CONFIG_BOOTLOGO} to {@link #CONFIG_PQ_OVERSCAN_INI}
     * @param path path of file
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factoryImportConfig(int configType, String path) {
        // If the remote call throws, RET_FAIL is returned. Otherwise the service's own result is
        // passed through unchanged.
        int ret = RET_FAIL;
        try {
            ret = mService.factoryImportConfig(configType, path);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    /**
     * @param configType configType from {@link #CONFIG_BOOTLOGO} to {@link #CONFIG_CHANNEL}
     * @param path path of file
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factoryExportConfig(int configType, String path) {
        int ret = RET_FAIL;
        try {
            ret = mService.factoryExportConfig(configType, path);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    /**
     * set power mode, standy or launcher
     * @param mode mode of power
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factorySetPowerMode(int mode) {
        int ret = RET_FAIL;
        try {
            ret = mService.factorySetPowerMode(mode);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    /**
     * get power mode
     * @return power mode
     */
    public int factoryGetPowerMode() {
        // Defaults to POWER_MODE_STANDY, so a failed remote call reads as standby rather than as
        // RET_FAIL.
        int ret = POWER_MODE_STANDY;
        try {
            ret = mService.factoryGetPowerMode();
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    /**
     * get hdcp value
     * @param port port id
     * @return hdcp value
     */
    public String getHdcpSum(int port) {
        // The string "invalid" is returned when the remote call throws, so callers must compare
        // against it instead of checking for null.
        String hdcp = "invalid";
        try {
            hdcp = mService.SubDeviceGetHdcpSum(port);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return hdcp;
    }

    /**
     * get panel model of current lcd panel
     * @return panel name
     */
    public String getPanelModel() {
        // The string "invalid" is returned when the remote call throws.
        String panelModel = "invalid";
        try {
            panelModel = mService.factoryGetPanelModel();
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return panelModel;
    }

    /**
     * get current nosignal timer divider value
     * @return current nosignal value
     */
    public int getNosignalTimerDividerValue() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_NOSIGNAL, true);
    }

    /**
     * get current sleep timer divider value
     * @return currnet sleep timer divider value
     */
    public int getSleepTimerDividerValue() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_SLEEP, true);
    }

    /**
     * get current autostandby timer divider value
     * @return current autostandby timer divder value
     */
    public int getAutoStandbyTimerDividerValue() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_AUTOSTANDBY, true);
    }

    /**
     * get power on mode of nosignal timer divider
     * @return mode of nosignal timer divider
     */
    public int factoryGetNosignalTimerDividerMode() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_NOSIGNAL, false);
    }

    /**
     * get power on mode of sleep timer divider
     * @return power on mode of sleep timer divder
     */
    public int factoryGetSleepTimerDividerMode() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_SLEEP, false);
    }

    /**
     * get power on mode of autostandby timer divider
     * @return mode of autostandby timer divder
     */
    public int factoryGetAutoStandbyTimerDividerMode() {
        return factoryGetTimerDivider(CONFIG_TIMER_DIVIDER_AUTOSTANDBY, false);
    }

    /**
     * set nosiganl timer divder mode, power on mode
     * @param mode mode of nosiganl timer divder
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factorySetNosignalTimerDividerMode(int mode) {
        return factorySetTimerDivider(CONFIG_TIMER_DIVIDER_NOSIGNAL, mode);
    }

    /**
     * set sleep timer divder mode, power on mode
     * @param mode mode of sleep timer divder
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factorySetSleepTimerDividerMode(int mode) {
        return factorySetTimerDivider(CONFIG_TIMER_DIVIDER_SLEEP, mode);
    }

    /**
     * sets autostandby timer divder mode, power on mode
     * @param mode mode of autostandby timer divder
     * @return {@link #RET_SUCCESS} on success, {@link #RET_FAIL} on failure
     */
    public int factorySetAutoStandbyTimerDividerMode(int mode) {
        return factorySetTimerDivider(CONFIG_TIMER_DIVIDER_AUTOSTANDBY, mode);
    }

    /**
     * get the list of nosiganl timer divider
     * @return the list of nosiganl timer divider
     */
    public Integer[] factoryGetNosignalTimerDividerList() {
        return factoryGetTimerDividerList(CONFIG_TIMER_DIVIDER_NOSIGNAL);
    }

    /**
     * A present value of true asks for the current divider value, and false asks for the power-on
     * mode. On RemoteException it returns 1 for a value query and 0 for a mode query, so callers
     * always get a number and never an error code.
     */
    private int factoryGetTimerDivider(int config, boolean present) {
        int ret = 0;
        try {
            ret = mService.factoryGetTimerMode(config, present);
        } catch (RemoteException ex) {
            // The fallback depends on the query kind. A read of the current value gets 1, and a
            // read of the mode gets 0.
            ret = present?1:0;
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    private int factorySetTimerDivider(int config, int mode) {
        // If the remote call throws, RET_FAIL is returned. Otherwise the service's result is
        // passed through as is.
        int ret = RET_FAIL;
        try {
            ret = mService.factorySetTimerMode(config, mode);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return ret;
    }

    /**
     * Returns a one-element list holding 1 when the remote call throws. Callers never get null
     * from a RemoteException. A null list from the service would still throw at toArray.
     */
    private Integer[] factoryGetTimerDividerList(int config) {
        Integer[] list = {1};
        try {
            // The server's list is copied into a new Integer array, so later changes to the array
            // do not affect iList.
            List<Integer> iList = mService.factoryGetTimerList(config);
            list = iList.toArray(new Integer[0]);
        } catch (RemoteException ex) {
            Log.e(TAG, "exception, fail to get service");
        }
        return list;
    }
}
