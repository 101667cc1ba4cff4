// Stand-in for MobSDK (com.mob): keeps the application context and the user's privacy grant.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;
    private static volatile boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted, OperationCallback<Void> callback) {
        policyGranted = granted;
        if (callback != null) {
            // The callback completes at once on the calling thread, whereas MobSDK first submits
            // the grant result to its service.
            callback.onComplete(null);
        }
    }

    public static boolean isPolicyGranted() {
        return policyGranted;
    }

    public static Context getContext() {
        return context;
    }
}
