/*
 * Loads an advertisement and shows its image: onCreate sends one POST with ad type and platform
 * parameters, and the handler displays the image at the first entry's AdPath under the media base
 * address. A failure to build the request only prints a stack trace, and an unsuccessful status,
 * an empty list or a blank AdPath leave the image untouched.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseActivity;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.List;
import java.util.Map;

public class WxActivity extends BaseActivity {

    private TextView mTitleTv;
    private ImageView introduceImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_layout);
        mTitleTv = (TextView) findViewById(R.id.titleTt);
        introduceImage = (ImageView) findViewById(R.id.wx_introduce);

        ApiParams params = new ApiParams();
        try {
            params.addParam("adType", "2");
            params.addParam("adPlatform", "1");
            params.addParam("currentTime", GlobalUtil.getCurrentTime());
            // The 1 here is the code matched by the handler's parsing branch.
            HttpUtil.sendPost(params.toJsonString(), "https://api.example/api/app/advertisement/getAdvertisement", handler, 1, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(WxActivity.this, "网络异常，请检查你的网络~");
                    break;
                case 1:
                    // The reply is parsed and logged in full before its status is checked.
                    ApiParams params = new ApiParams((String) msg.obj);
                    Log.i("tabtab", "dfu="+params.toJsonString());
                    if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())){ // 成功
                        List list = params.getList();
                        if (list != null && !list.isEmpty()) {
                            // Only the first advertisement is used; each entry is read as a map
                            // keyed by field name.
                            Map map = (Map) list.get(0);
                            String adPath = (String) map.get("AdPath");
                            if (adPath != null && !"".equals(adPath)){
                                GlobalUtil.imageLoad(introduceImage, "https://media.example" + adPath);
                            }
                        }
                    }

                    break;
            }
        }
    };
}
