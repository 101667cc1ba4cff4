/*
 * Wraps the Alipay SDK's PayTask: callers give an Activity and Handler once, then call pay with an
 * order string, and the result map is sent to that Handler.
 */
package com.melnelix.peiyinkuang.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.melnelix.peiyinkuang.base.VarargsRunnable;
import com.melnelix.peiyinkuang.utils.ThreadManager;

import java.util.Map;

public class AlipayPayer {
    private Activity activity;
    private Handler handler;

    public AlipayPayer(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    // Runs the Alipay payment off the main thread and posts the result map with what = 1
    public void pay(String orderInfo) {
        ThreadManager.normalPool.execute(new VarargsRunnable(orderInfo){

            @Override
            public void run(String... strings) {
                // The order string is the first value handed to VarargsRunnable's constructor.
                String orderInfo = strings[0];
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment flow ends, so it runs on the pool; true is the
                // SDK's show-loading flag.
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);

            }
        });
    }

}
