/*
 * Pops up a sheet for spending integral points on a portrait pendant, either for the current user
 * or as a gift. loadData requests the user's point balance and fills a two-column price grid from
 * dataList, showing the first entry's price until another is picked. The exchange button or
 * givePendant sends a purchase request with the selected priceId. The type field set before that
 * request decides whether handler treats the reply as a purchase or a gift. A loading dialog
 * covers each purchase request and is hidden by any handler message or by dismissal.
 */
package com.melnelix.peiyinkuang.view.popupWind;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.personalCenter.activity.MyIntegralActivity;
import com.melnelix.peiyinkuang.personalCenter.activity.MyPortraitPendantActivity;
import com.melnelix.peiyinkuang.personalCenter.adapter.PendantPriceListAdapter;
import com.melnelix.peiyinkuang.show.activity.FansSelectActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.PopUpWindowUtil;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.view.GridItemDecoration;
import com.melnelix.peiyinkuang.view.dialog.LoadingMoreDialog2;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PortraitPendantExchangePopupWind extends BasePopupWind implements View.OnClickListener {

    private List<Map<String, Object>> dataList;
    private String decorateId;
    private String decoratePropName;
    private LoadingMoreDialog2 dialog2;
    private String faceSurround;
    private PendantPriceListAdapter adapter;
    private ViewHolder holder;
    private int integralCount;
    private static final int INTEGRAL_INDEX = 1;
    private static final int INTEGRAL_BUY_FACE_SURROUND = 2;
    /**
     * Set just before each purchase request and read again when its reply arrives, so it must
     * still describe that request at that point.
     */
    private int type;//0 购买挂件 1赠送
    private OnIntClickListener listener;
    /**
     * "0" is treated as already owning the pendant. Exchange then asks to extend validity first,
     * and a successful purchase sets it to "0".
     */
    private String own;

    public PortraitPendantExchangePopupWind(Context context, List<Map<String, Object>> dataList, String decorateId, String decoratePropName, String faceSurround, String own) {
        super(context);
        // With no decorateId or an empty price list, the constructor returns before init and
        // leaves the window without its views.
        if (TextUtils.isEmpty(decorateId) || dataList.isEmpty()) {
            ToastUtil.showToast("加载失败!");
            return;
        }
        this.dataList = dataList;
        this.decorateId = decorateId;
        this.decoratePropName = decoratePropName;
        this.faceSurround = faceSurround;
        this.own = own;
        init();
    }

    public void setListener(OnIntClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void initView(View contentView) {
        holder = new ViewHolder(contentView);
    }

    @Override
    public void setListener() {
        holder.tv_exchange.setOnClickListener(this);
        holder.tv_give.setOnClickListener(this);
        // Restores the host alpha and hides any loading dialog still showing, so closing during a
        // request leaves no spinner behind.
        setOnDismissListener(() -> {
            PopUpWindowUtil.setBackgroundAlpha(context, 1f);
            showLoadingDialog(false, "");
        });
    }

    @Override
    public void loadData() {
        // The balance arrives later through handler as INTEGRAL_INDEX, and the price grid below
        // does not wait for it.
        sendRequest();
        holder.tv_pendant_name.setText("兑换挂件：" + decoratePropName);
        // The adapter and grid are set up once. A later loadData only hands the adapter the
        // current dataList.
        if (adapter == null) {
            adapter = new PendantPriceListAdapter(context, dataList);
            adapter.setItemClickListener((integralPrice, position) -> {
                // For example, picking an entry priced 300 shows "300积分".
                holder.tv_integral_need.setText(integralPrice + "积分");
            });
            holder.rcv_praise.setHasFixedSize(true);
            holder.rcv_praise.setLayoutManager(new GridLayoutManager(context, 2));
            holder.rcv_praise.addItemDecoration(new GridItemDecoration(DensityUtil.dip2px(context, 19f)));
            holder.rcv_praise.setAdapter(adapter);
        } else
            adapter.setmData(dataList);

        if (dataList != null && !dataList.isEmpty()) {
            Map<String, Object> map = dataList.get(0);
            // A missing integralPrice gives an empty prefix, so the label reads just "积分".
            String integralPrice = map.get("integralPrice") == null ? "" : map.get("integralPrice").toString();
            holder.tv_integral_need.setText(integralPrice + "积分");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_exchange:
                if ("0".equals(own))
                    GeneralUtils.showToastDialog(context, "",
                            "此挂件已存在，是否继续兑换延长有效期？",
                            "取消", "确定", (dialog, which) -> {
                                dialog.dismiss();
                                type = 0;
                                sendBuyFaceSurroundRequest(null, null);
                            });
                else {
                    type = 0;
                    sendBuyFaceSurroundRequest(null, null);
                }
                break;
            case R.id.tv_give:
                // The context must be an Activity, and request code 200 tags the fan-selection
                // result. givePendant is the method that sends a gift to a given user with a
                // remark.
                FansSelectActivity.startForResult((Activity) context, "赠送挂件", 200, false);
                break;
        }
    }

    public void givePendant(String userId, String remark) {
        type = 1;
        sendBuyFaceSurroundRequest(userId, remark);
    }

    private void sendRequest() {
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            HttpUtil.sendPostEncodeAndResultDecode(
                    params.getParams(), "https://api.app.example/api/app/v1/integral/index", handler,
                    INTEGRAL_INDEX, GeneralUtils.getTagByContext(context)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendBuyFaceSurroundRequest(String giveUserId, String giveRemark) {
        // Shown before the request is built. handler hides it on any reply, and the catch hides it
        // when the request cannot be sent.
        showLoadingDialog(true, "");
        try {
            ApiParams params = new ApiParams();
            params.put("token", SettingUtil.getUserToken());
            params.put("currentTime", GlobalUtil.getCurrentTime());
            params.put("decorateId", decorateId);
            // The price comes from the adapter's current selection, and a missing priceId is sent
            // as an empty string.
            Map<String, Object> selectedItem = adapter.getSelectedItem();
            String priceId = selectedItem.get("priceId") == null ? "" : selectedItem.get("priceId").toString();
            params.put("priceId", priceId);
            // Only gifts carry the recipient and the remark.
            if (type == 1) {
                params.put("giveUserId", giveUserId);
                params.put("giveRemark", giveRemark);
            }
            HttpUtil.sendPostEncode(
                    params.getParams(), "https://api.app.example/api/app/v1/prop/decorate/integralBuyFaceSurround", handler,
                    INTEGRAL_BUY_FACE_SURROUND, GeneralUtils.getTagByContext(context)
            );
        } catch (Exception e) {
            e.printStackTrace();
            showLoadingDialog(false, "");
        }
    }

    private void setData(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // Kept for the low-balance message and stays 0 until this reply succeeds. For example,
            // 120 shows "120积分" and reveals the balance row.
            integralCount = params.getValue("integralCount", 0);
            holder.tv_integral_all.setText(String.format(Locale.CHINESE, "%d积分", integralCount));
            holder.ll_integral_all.setVisibility(View.VISIBLE);
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void setBuyResultData(String data) {
        ApiParams params = new ApiParams(data);
        if (ApiParams.SUCCESS_STATUS.equals(params.getStatus())) {
            // A reply without a code defaults to "0000" and is handled as a completed purchase,
            // while "-1" means the balance is too low.
            String code = params.getValue("code", "0000");
            if ("-1".equals(code))
                GeneralUtils.showToastDialog(context, "",
                        "您当前的积分余额：" + integralCount + "，无法购买。如需购买请获取更多积分。",
                        "取消", "积分购买", (dialog, which) -> {
                            dialog.dismiss();
                            MyIntegralActivity.start(context);
                        });
            else {
                if (type == 0) {//购买
                    // Marks the pendant as owned so a second exchange asks to extend validity.
                    own = "0";
                    if (listener != null)
                        listener.onClick(-1);
                    if (adapter != null && adapter.getSelectedItem() != null) {
                        // Writes faceSurround into the "userInfo" preferences and posts update
                        // event 4 after a purchase with a selected price.
                        SPUtils instance = SPUtils.getInstance("userInfo");//更新本地保存的头像挂件
                        instance.put("faceSurround", faceSurround);
                        SettingUtil.postUpdateInfoEvent(4, false);
                    }
                    GeneralUtils.showToastDialog(context, "",
                            "恭喜您，头像挂件兑换成功!",
                            "继续挑选", "去使用挂件", (dialog, which) -> {
                                dialog.dismiss();
                                MyPortraitPendantActivity.start(context);
                            });
                } else {//赠送
                    ToastUtil.showToast(TextUtils.isEmpty(params.getMessage()) ? "头像挂件已成功赠送给好友!" : params.getMessage());
                }
                // Closes only after a completed purchase or gift. Both low-balance paths keep the
                // window open.
                dismiss();
            }
        } else if ("-1".equals(params.getStatus())) {
            GeneralUtils.showToastDialog(context, "",
                    "您当前的积分余额：" + integralCount + "，无法购买。如需购买请获取更多积分。",
                    "取消", "积分购买", (dialog, which) -> {
                        dialog.dismiss();
                        MyIntegralActivity.start(context);
                    });
        } else {
            ToastUtil.showLongToast(params.getMessage());
        }
    }

    private void showLoadingDialog(boolean isShow, String msg) {
        // A request to hide a dialog that was never created does nothing.
        if (!isShow && dialog2 == null)
            return;
        if (dialog2 == null) {
            dialog2 = new LoadingMoreDialog2(context, R.style.dialog);
            dialog2.setTitle("  处理中~  ");
        }
        if (isShow) {
            // An empty msg keeps the current title, which starts as "  处理中~  ".
            if (!TextUtils.isEmpty(msg))
                dialog2.setTitle(msg);
            if (!dialog2.isShowing())
                dialog2.show();
        } else
            dialog2.dismiss();
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the popup and handles replies there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message, including unhandled what values, hides the loading dialog first.
            showLoadingDialog(false, "");
            switch (msg.what) {
                case INTEGRAL_BUY_FACE_SURROUND://购买挂件
                    setBuyResultData(msg.obj.toString());
                    break;
                case INTEGRAL_INDEX://当前用户积分数量
                    setData(msg.obj.toString());
                    break;
                // A what of 0 only shows the network-error toast.
                case 0:
                    ToastUtil.showToast(R.string.network_error);
                    break;
            }
        }
    };


    @Override
    public int inflateView() {
        return R.layout.popupwind_exchange_portrait_pendant;
    }

    /**
     * Looks up each view of the inflated layout once, so later code reads fields instead of
     * calling findViewById.
     */
    public static class ViewHolder {
        public View rootView;
        public TextView tv_pendant_name;
        public RecyclerView rcv_praise;
        public TextView tv_integral_need;
        public TextView tv_integral_all;
        public LinearLayout ll_integral_all;
        public TextView tv_exchange;
        public TextView tv_give;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.tv_pendant_name = (TextView) rootView.findViewById(R.id.tv_pendant_name);
            this.rcv_praise = (RecyclerView) rootView.findViewById(R.id.rcv_praise);
            this.tv_integral_need = (TextView) rootView.findViewById(R.id.tv_integral_need);
            this.tv_integral_all = (TextView) rootView.findViewById(R.id.tv_integral_all);
            this.ll_integral_all = (LinearLayout) rootView.findViewById(R.id.ll_integral_all);
            this.tv_exchange = (TextView) rootView.findViewById(R.id.tv_exchange);
            this.tv_give = (TextView) rootView.findViewById(R.id.tv_give);
        }

    }
}
