/*
 * Stand-in for the vendor's HIDL interface of the TV server daemon
 * (vendor.aw.homlet.tvsystem.tvserver@1.0::ITvServer), with only the members this project calls.
 * On the device this comes from the vendor's HIDL jar.
 */
package vendor.aw.homlet.tvsystem.tvserver.V1_0;

import android.os.RemoteException;

import java.util.List;

public interface ITvServer {
    /**
     * Hands out the TV server, as the HIDL service manager does on the device, and throws
     * NoSuchElementException while the server is not running.
     */
    static ITvServer getService() throws RemoteException {
        return TvServer.getInstance();
    }

    int factoryImportConfig(int configType, String path) throws RemoteException;

    int factoryExportConfig(int configType, String path) throws RemoteException;

    int factorySetPowerMode(int mode) throws RemoteException;

    int factoryGetPowerMode() throws RemoteException;

    String SubDeviceGetHdcpSum(int port) throws RemoteException;

    String factoryGetPanelModel() throws RemoteException;

    int factoryGetTimerMode(int config, boolean present) throws RemoteException;

    int factorySetTimerMode(int config, int mode) throws RemoteException;

    List<Integer> factoryGetTimerList(int config) throws RemoteException;
}
