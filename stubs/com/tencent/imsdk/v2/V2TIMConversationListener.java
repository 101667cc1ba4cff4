// Stand-in for the Tencent IM SDK (in-process IM on this device): told when the login user's conversations change.
package com.tencent.imsdk.v2;

public abstract class V2TIMConversationListener {
    public void onConversationChanged() {
    }
}
