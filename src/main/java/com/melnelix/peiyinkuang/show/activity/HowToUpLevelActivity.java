/*
 * Shows the level promotion rules as one image. The image is downloaded to a local file, decoded,
 * and shown at the full display width with its own aspect ratio. A download error shows the
 * generic load-error toast, and a file that fails to decode shows a retry toast.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;

import java.io.File;

import okhttp3.Call;

public class HowToUpLevelActivity extends BaseWhiteStatusActivity {

    private ImageView levelImage;

    /**
     * Local target of the download. Each onCreate requests the file again into this path.
     */
    private String levelRulePath = GlobalUtil.MY_PICTURE_PATH + "level_rule";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_up_level);

        initViews();
        loadLevelRule();
    }

    //加载等级制度图片
    private void loadLevelRule() {
        // onResponse receives the saved file and hands it to showRuleImage; onError only shows a
        // toast.
        HttpUtil.downLoadFile("https://media.example/images/levelIcon/level_rule.png", levelRulePath, new MyFileCallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                ToastUtil.show(HowToUpLevelActivity.this, R.string.data_load_error);
            }

            @Override
            public void onResponse(File file, int id) {
                showRuleImage(file);
            }
        });
    }

    //显示等级制度图片
    private void showRuleImage(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // decodeFile returns null when the file is not a decodable image.
        if (bitmap == null) {
            ToastUtil.showToast("加载失败，请稍后重试!");
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: a 750x1500 image has ratio 0.5, so a 1080 px wide display gives a 1080x2160
        // view.
        double ratio = (double) w / (double) h;
        int width = DensityUtil.getDisplayWidth(this);
        int height = (int) (width / ratio);

        // The size comes from the computed width and height. The params are LinearLayout's type.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, height);
        levelImage.setLayoutParams(imageParams);

        // extractThumbnail scales and centre-crops to the exact target size. Because the target
        // keeps the image's ratio, at most a rounding pixel is cropped.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        levelImage.setImageBitmap(thumb);

        // The original is recycled only when a separate bitmap was returned; recycling the bitmap
        // being displayed would break drawing.
        if (thumb != bitmap) {
            bitmap.recycle();
        }
    }

    private void initViews() {
        TextView tv = findViewById(R.id.titleTt);
        RelativeLayout backRl = findViewById(R.id.backRl);
        tv.setText("晋升规则");

        levelImage = findViewById(R.id.iv);

        backRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Plain factory; this screen needs no extras.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, HowToUpLevelActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
