/*
 * Marks an optional loading view as failed and shows a toast chosen by code: 0 means no
 * connection, 404 means the request failed, 500 means a timeout. Any other code shows no toast.
 */
package com.melnelix.peiyinkuang.utils;

import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.view.customView.PageLoadingView;

public class NetRequestFailManager {

    public NetRequestFailManager(PageLoadingView pageLoadingView, int code) {
        if (pageLoadingView != null) {
            pageLoadingView.setNetLoadError();
        }
        if (code == 0){
            ToastUtil.show(MyApplication.getAppContext(),"网络连接不可用");
        }else if (code == 404){
            ToastUtil.show(MyApplication.getAppContext(),"请求失败");
        }else if (code == 500){
            ToastUtil.show(MyApplication.getAppContext(),"请求超时，请重新请求！");
        }
    }
}
