/*
 * Shows language cards as images and marks each with a lock unless its openIden is "0"; taps on
 * open cards go to a LanguageSelectListener. Map values are read with fallbacks, so a missing key
 * does not break a bind. Taps on locked cards show a coming-soon toast with the language name
 * instead. The listener must be set before rows are bound, because a click handler is attached
 * only when one is present.
 */
package com.melnelix.peiyinkuang.speak.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.joooonho.SelectableRoundedImageView;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseViewHolder;
import com.melnelix.peiyinkuang.base.adapter.RcvBaseAdapter;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.Map;

public class SpeakListAdapter extends RcvBaseAdapter<Map<String, Object>> {


    @Override
    public BaseViewHolder onCreateBaseViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, R.layout.item_speak_type_list);
    }

    @Override
    public void onBindBaseViewHolder(BaseViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Map<String, Object> map = mData.get(position);
        // Each missing key gets a default: empty strings for the image and name, "1" for
        // languageId and "1" for openIden, so an entry without openIden counts as locked.
        String bgImageUrl = map.get("bgImage") == null ? "" : map.get("bgImage").toString();
        String languageId = map.get("languageId") == null ? "1" : map.get("languageId").toString();
        String languageName = map.get("languageName") == null ? "" : map.get("languageName").toString();
        String openIden = map.get("openIden") == null ? "1" : map.get("openIden").toString();

        GlobalUtil.imageLoad(viewHolder.englishImage, "https://cdn.example" + bgImageUrl);
        // Only the exact string "0" unlocks; "1", any other value or a missing key shows the lock
        // image.
        if ("0".equals(openIden)){
            viewHolder.lockImage.setVisibility(View.GONE);
        }else{
            viewHolder.lockImage.setVisibility(View.VISIBLE);
        }

        // Rows bound while listener is null get no click handler from this bind, so call
        // setListener before the data is shown.
        if (listener != null) {
            viewHolder.itemLayout.setOnClickListener(v -> onItemClick(openIden, languageId, languageName, v));
        }
    }

    private LanguageSelectListener listener;

    public void setListener(LanguageSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Repeats the openIden test at tap time: open entries forward languageId, and locked ones show
     * languageName followed by the coming-soon text, so an empty name yields just that text.
     */
    private void onItemClick(String openIden, String languageId, String languageName, View view) {
        if ("0".equals(openIden)){
            listener.onLanguageSelected(languageId);
        }else{
            ToastUtil.show(languageName + "即将上线");
        }
    }

    /**
     * Protected, so instances are created only by subclasses or by code in this package.
     */
    protected SpeakListAdapter() {
        super(null);
    }

    public static class ViewHolder extends BaseViewHolder {
        public View itemLayout;//整个item布局
        public SelectableRoundedImageView englishImage;//图片
        public SelectableRoundedImageView lockImage;

        public ViewHolder(ViewGroup parent, int itemLayoutId) {
            super(parent, itemLayoutId);
        }

        @Override
        public void onInitializeView(View convertView) {
            itemLayout = convertView;
            englishImage = itemLayout.findViewById(R.id.iv_speak_english);
            lockImage = itemLayout.findViewById(R.id.iv_speak_lock);
            //计算图片大小，并设置
            int screenWidth = DensityUtil.getDisplayWidth(itemLayout.getContext());
            int padd = DensityUtil.dip2px(itemLayout.getContext(), 87);
            // The image height is half of the display width minus 87 dp, using integer division:
            // 1080 px with 87 dp as 261 px gives 819 / 2 = 409 px. Only the height of englishImage
            // is set; the card width is left to the layout.
            int width = (screenWidth - padd) / 2;
            ViewGroup.LayoutParams params = englishImage.getLayoutParams();
            params.height = width;
            englishImage.setLayoutParams(params);
        }
    }

    /**
     * Receives the languageId of an unlocked card, which is already defaulted to "1" when the map
     * lacked it.
     */
    public interface LanguageSelectListener {
        void onLanguageSelected(String languageId);
    }
}
