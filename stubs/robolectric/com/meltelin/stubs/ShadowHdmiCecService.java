/*
 * Plain stand-in for the box's HDMI-CEC control service, a device service that is not here. It is
 * published under Context.HDMI_CONTROL_SERVICE, so the real HdmiControlManager is made over it:
 * one HDMI input port with ARC, CEC enabled, and the hotplug listeners that hotplug() tells of a
 * cable plugged in or out.
 */
package com.meltelin.stubs;

import android.content.Context;
import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.hardware.hdmi.HdmiHotplugEvent;
import android.hardware.hdmi.HdmiPortInfo;
import android.hardware.hdmi.IHdmiControlService;
import android.hardware.hdmi.IHdmiHotplugEventListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowHdmiCecService extends ShadowServiceManager {
    public static final int ARC_PORT_ID = 1;
    private static final List<IHdmiHotplugEventListener> sListeners = new CopyOnWriteArrayList<>();
    private static Binder sBinder;

    @Implementation
    protected static synchronized IBinder getService(String name) {
        if (!Context.HDMI_CONTROL_SERVICE.equals(name)) {
            return ShadowServiceManager.getService(name);
        }
        if (sBinder == null) {
            sBinder = new Binder();
            sBinder.attachInterface(ReflectionHelpers.createDelegatingProxy(
                    IHdmiControlService.class, new HdmiCecService()), IHdmiControlService.class.getName());
        }
        return sBinder;
    }

    /** Tells the listeners that a cable was plugged into or out of the port. */
    public static void hotplug(int port, boolean connected) throws RemoteException {
        for (IHdmiHotplugEventListener listener : sListeners) {
            listener.onReceived(new HdmiHotplugEvent(port, connected));
        }
    }

    /** Forgets the listeners of an earlier run. */
    public static void reset() {
        sListeners.clear();
    }

    /** The calls of IHdmiControlService that the service answers; the others answer nothing. */
    public static final class HdmiCecService {
        public int[] getSupportedTypes() {
            return new int[] {HdmiDeviceInfo.DEVICE_TV};
        }

        public List<HdmiPortInfo> getPortInfo() {
            return List.of(new HdmiPortInfo.Builder(ARC_PORT_ID, HdmiPortInfo.PORT_INPUT, 0x1000)
                    .setCecSupported(true).setArcSupported(true).build());
        }

        /**
         * Every setting except the CEC enable switch reads as 0 here, while the real service gives
         * each setting its own stored or default value.
         */
        public int getCecSettingIntValue(String name) {
            return HdmiControlManager.CEC_SETTING_NAME_HDMI_CEC_ENABLED.equals(name)
                    ? HdmiControlManager.HDMI_CEC_CONTROL_ENABLED : 0;
        }

        public void addHotplugEventListener(IHdmiHotplugEventListener listener) {
            sListeners.add(listener);
        }

        public void removeHotplugEventListener(IHdmiHotplugEventListener listener) {
            sListeners.remove(listener);
        }
    }
}
