// Stand-in for the Tencent IM SDK (in-process IM on this device): offline push; no push service exists on a device alone, so these only report success.
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushManager {
    V2TIMOfflinePushManager() {
    }

    public void doForeground(V2TIMCallback callback) {
        V2TIMManager.succeed(callback);
    }

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        V2TIMManager.succeed(callback);
    }
}
