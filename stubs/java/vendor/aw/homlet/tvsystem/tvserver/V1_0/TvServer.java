/*
 * Plain stand-in for the TV server daemon, a device service that is not here. It keeps the
 * factory settings in memory: the power mode, the timer dividers (value, power-on mode and list
 * of values per config id), the panel model, the HDCP sums and the imported config files.
 */
package vendor.aw.homlet.tvsystem.tvserver.V1_0;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class TvServer implements ITvServer {
    private static final int FAIL = -1;
    private static final int SUCCESS = 0;
    private static final TvServer sInstance = new TvServer();
    private static volatile boolean sRunning = true;

    /** The timer divider of one config id: value, power-on mode and the values it offers. */
    private static final class Timer {
        final int value;
        int mode;
        final List<Integer> list;

        Timer(int value, List<Integer> list) {
            this.value = value;
            this.list = list;
        }
    }

    private final Map<Integer, byte[]> mConfigs = new HashMap<>();
    private final Map<Integer, Timer> mTimers = new HashMap<>();
    private final Map<Integer, String> mHdcpSums = new HashMap<>();
    private int mPowerMode = 0;

    private TvServer() {
        mTimers.put(33, new Timer(5, List.of(5, 10, 15, 30)));
        mTimers.put(34, new Timer(0, List.of(0, 10, 20, 30, 60, 90, 120)));
        mTimers.put(35, new Timer(240, List.of(0, 240)));
        mHdcpSums.put(0, "hdcp14-sum-0000");
        mHdcpSums.put(1, "hdcp22-sum-0000");
    }

    /** Starts or stops the daemon; while it is stopped, the service manager does not find it. */
    public static void setRunning(boolean running) {
        sRunning = running;
    }

    static TvServer getInstance() {
        if (!sRunning) {
            throw new NoSuchElementException("tv server is not running");
        }
        return sInstance;
    }

    @Override
    public synchronized int factoryImportConfig(int configType, String path) {
        try {
            mConfigs.put(configType, Files.readAllBytes(Paths.get(path)));
            return SUCCESS;
        } catch (IOException | RuntimeException e) {
            return FAIL;
        }
    }

    @Override
    public synchronized int factoryExportConfig(int configType, String path) {
        byte[] config = mConfigs.get(configType);
        if (config == null) {
            return FAIL;
        }
        try {
            Files.write(Paths.get(path), config);
            return SUCCESS;
        } catch (IOException | RuntimeException e) {
            return FAIL;
        }
    }

    @Override
    public synchronized int factorySetPowerMode(int mode) {
        mPowerMode = mode;
        return SUCCESS;
    }

    @Override
    public synchronized int factoryGetPowerMode() {
        return mPowerMode;
    }

    @Override
    public synchronized String SubDeviceGetHdcpSum(int port) {
        return mHdcpSums.getOrDefault(port, "");
    }

    @Override
    public String factoryGetPanelModel() {
        return "PANEL_1920x1080_60HZ";
    }

    @Override
    public synchronized int factoryGetTimerMode(int config, boolean present) {
        Timer timer = mTimers.get(config);
        if (timer == null) {
            return FAIL;
        }
        return present ? timer.value : timer.mode;
    }

    @Override
    public synchronized int factorySetTimerMode(int config, int mode) {
        Timer timer = mTimers.get(config);
        if (timer == null) {
            return FAIL;
        }
        timer.mode = mode;
        return SUCCESS;
    }

    @Override
    public synchronized List<Integer> factoryGetTimerList(int config) {
        Timer timer = mTimers.get(config);
        return timer == null ? List.of() : timer.list;
    }
}
