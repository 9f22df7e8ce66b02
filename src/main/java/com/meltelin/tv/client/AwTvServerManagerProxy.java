/*
 * Shares one lazily built proxy per process, which fetches the TV server interface on first use
 * and caches it for later calls. A failed lookup is logged and leaves the cache null, so the next
 * call tries the lookup again, and callers must handle a null return until the server is
 * reachable.
 */
package com.meltelin.tv.client;

import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.aw.homlet.tvsystem.tvserver.V1_0.ITvServer;

/**
 * Hands out the TV server's HIDL interface, fetched once per process.
 */
public class AwTvServerManagerProxy {
    private static final String TAG = "AwTvServerManagerProxy";
    private static AwTvServerManagerProxy sInstance;
    private ITvServer mTvServer = null;

    public static synchronized AwTvServerManagerProxy getInstance() {
        if (sInstance == null) {
            sInstance = new AwTvServerManagerProxy();
        }
        return sInstance;
    }

    /**
     * Synchronized, so concurrent first callers cannot race on the cache and fetch the service
     * twice.
     */
    public synchronized ITvServer getAwTvServerManager() {
        if (mTvServer == null) {
            try {
                mTvServer = ITvServer.getService();
            } catch (RemoteException | NoSuchElementException e) {
                Log.e(TAG, "fail to get tv server: " + e);
            }
        }
        return mTvServer;
    }
}
