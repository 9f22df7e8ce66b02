/*
 * Calls TvSystemCtrl's factory methods through the TV server and checks the return codes and
 * values. Config files live in a TemporaryFolder that JUnit removes after each test. One test
 * clears the control and proxy singletons and starts the server late, to show that a failed first
 * fetch does not stick.
 */
package com.meltelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.meltelin.tv.client.AwTvServerManagerProxy;

import vendor.aw.homlet.tvsystem.tvserver.V1_0.TvServer;

@RunWith(RobolectricTestRunner.class)
public class TvSystemCtrlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken from getTvSystemCtrl, so every test in this class uses the shared instance.
     */
    private final TvSystemCtrl ctrl = TvSystemCtrl.getTvSystemCtrl();

    @Test
    public void importedConfigIsExportedAgain() throws Exception {
        File config = folder.newFile("channel.db");
        Files.writeString(config.toPath(), "channel 1");
        File exported = new File(folder.getRoot(), "export.db");

        // An imported channel config is exported byte for byte, so the export reads "channel 1".
        assertEquals(TvSystemCtrl.RET_SUCCESS,
                ctrl.factoryImportConfig(TvSystemCtrl.CONFIG_CHANNEL, config.getPath()));
        assertEquals(TvSystemCtrl.RET_SUCCESS,
                ctrl.factoryExportConfig(TvSystemCtrl.CONFIG_CHANNEL, exported.getPath()));
        assertEquals("channel 1", Files.readString(exported.toPath()));
    }

    @Test
    public void configThatCannotBeReadOrWasNeverImportedFails() {
        String missing = new File(folder.getRoot(), "missing.ini").getPath();
        // Importing a missing file fails, and exporting a type never imported fails too, without
        // creating the target file.
        assertEquals(TvSystemCtrl.RET_FAIL,
                ctrl.factoryImportConfig(TvSystemCtrl.CONFIG_PQ_OVERSCAN_INI, missing));
        assertEquals(TvSystemCtrl.RET_FAIL,
                ctrl.factoryExportConfig(TvSystemCtrl.CONFIG_PQ_OVERSCAN_INI, missing));
        assertFalse(new File(missing).exists());
    }

    @Test
    public void serverThatStartsAfterTheFirstCallIsFetchedAgain() {
        // Clears both singletons so the next call builds a new control and proxy while the server
        // is down; the later call succeeds because the proxy fetches the server again.
        ReflectionHelpers.setStaticField(TvSystemCtrl.class, "sTvSystemCtrl", null);
        ReflectionHelpers.setStaticField(AwTvServerManagerProxy.class, "sInstance", null);
        TvServer.setRunning(false);
        TvSystemCtrl.getTvSystemCtrl();
        TvServer.setRunning(true);
        assertEquals(TvSystemCtrl.RET_SUCCESS,
                TvSystemCtrl.getTvSystemCtrl().factorySetPowerMode(TvSystemCtrl.POWER_MODE_STANDY));
    }

    @Test
    public void powerModeIsSetAndRead() {
        assertEquals(TvSystemCtrl.RET_SUCCESS, ctrl.factorySetPowerMode(TvSystemCtrl.POWER_MODE_LAUNCHER));
        assertEquals(TvSystemCtrl.POWER_MODE_LAUNCHER, ctrl.factoryGetPowerMode());
        ctrl.factorySetPowerMode(TvSystemCtrl.POWER_MODE_STANDY);
        assertEquals(TvSystemCtrl.POWER_MODE_STANDY, ctrl.factoryGetPowerMode());
    }

    @Test
    public void hdcpSumAndPanelModelComeFromTheServer() {
        // The panel model is not "invalid", and the HDCP 1.4 and 2.2 sums differ, so the port
        // argument reaches the server.
        assertNotEquals("invalid", ctrl.getPanelModel());
        assertNotEquals(ctrl.getHdcpSum(TvSystemCtrl.HDCP14), ctrl.getHdcpSum(TvSystemCtrl.HDCP22));
    }

    @Test
    public void timerDividersKeepTheirOwnModes() {
        // Each timer kind keeps its own mode (no-signal 1, sleep 2, auto standby 3), and the
        // current no-signal value is one of the entries in its list.
        assertEquals(TvSystemCtrl.RET_SUCCESS, ctrl.factorySetNosignalTimerDividerMode(1));
        assertEquals(TvSystemCtrl.RET_SUCCESS, ctrl.factorySetSleepTimerDividerMode(2));
        assertEquals(TvSystemCtrl.RET_SUCCESS, ctrl.factorySetAutoStandbyTimerDividerMode(3));

        assertEquals(1, ctrl.factoryGetNosignalTimerDividerMode());
        assertEquals(2, ctrl.factoryGetSleepTimerDividerMode());
        assertEquals(3, ctrl.factoryGetAutoStandbyTimerDividerMode());
        List<Integer> list = Arrays.asList(ctrl.factoryGetNosignalTimerDividerList());
        assertTrue(list.contains(ctrl.getNosignalTimerDividerValue()));
    }
}
