// Stand-in for the Tencent IM SDK (in-process IM on this device): offline push settings (no push service on a device alone).
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushInfo {
}
