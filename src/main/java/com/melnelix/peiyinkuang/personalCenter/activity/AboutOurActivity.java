/*
 * About screen. onCreate fills in the title, the app name, a fixed introduction text and the
 * installed version name, then wires the clicks. Tapping the URL or email text copies that view's
 * current text to the clipboard and shows a toast. The header's rl_btn container gets a "privacy
 * policy" label added in code and opens the privacy protocol screen.
 */
package com.melnelix.peiyinkuang.personalCenter.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.ToastUtil;

/**
 * 关于我们
 *
 */
public class AboutOurActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_our_layout);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        TextView tvIntroduction = (TextView) findViewById(R.id.tv1);
        TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
        TextView titletv = (TextView) findViewById(R.id.titleTt);
        tvIntroduction.setText("英语配音狂-配音学英语！是由示例软件公司推出的一款以欧美电影、英语动画片、英文短视频等配音为特色的英语学习软件，真正的趣味+实用相结合，快速提升英语表达能力！你可以通过模仿欧美大片的演员和动画片的趣味对白来进行配音练习，自己的声音一键替代视频里演员声音，生成一个新的表演视频，并可转发分享到微信微博等渠道，展示自己、结识更多学友！\n" +
                "更为重要的是！用户还可以制作上传自己喜欢的配音素材视频！（详情请点击APP的“素材制作”按钮）\n" +
                "  除英语配音功能外，我们还为用户提供了系统的英语学习课程，从零基础音标发音、英语初级中级课程、实用英语口语、英语考级、旅游英语、生意英语等课程均有开设，另有英语生活口语练习、英语电台节目、英语兴趣群组等实用功能，全方位提升你的英语实用能力！\n" +
                "主要功能如下：\n" +
                "1、英文电影配音\n" +
                "2、英语教材配音 \n" +
                "3、动画片配音\n" +
                "4、在线合作配音\n" +
                "5、在线举办配音大赛\n" +
                "6、英语零基础课程\n" +
                "7、商务英语课程\n" +
                "8、生活口语句句练\n" +
                "9、英语电台节目\n" +
                "10、英语兴趣群聊\n" +
                "11、心情动态发布（图文+语音）");
        titletv.setText("关于我们");
        // Appends the literal suffix APP to the app_name string resource, so a name X is shown as
        // XAPP.
        tvAppName.setText(String.format("%sAPP", GeneralUtils.getString(R.string.app_name)));
        // getVersionName returns null when the package lookup fails, and TextView.setText treats
        // null as empty text.
        tvVersion.setText(getVersionName());

        findViewById(R.id.tv_url).setOnClickListener(this);
        findViewById(R.id.tv_email).setOnClickListener(this);

        // The label is created in code and added to the existing header container. The click
        // listener sits on the container, so a tap anywhere in it reaches the rl_btn case of
        // onClick.
        RelativeLayout btn = (RelativeLayout) findViewById(R.id.rl_btn);
        TextView tvRight = new TextView(this);
        tvRight.setText("隐私政策");
        tvRight.setTextSize(15f);
        tvRight.setTextColor(getResources().getColor(R.color.black_818597));
        btn.addView(tvRight);
        btn.setOnClickListener(this);
    }

    /**
     * 获取版本名
     *
     * @return 返回版本名称，获取失败时为null
     */
    private String getVersionName() {
        // Reads versionName from this app's own PackageInfo. Any exception, including
        // NameNotFoundException, is swallowed and null is returned.
        String result = null;
        try {
            final String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            result = packageInfo.versionName;
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Static factory for the launch intent; it adds no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AboutOurActivity.class);
    }

    @Override
    public void onClick(View view) {

        // Each copy case reads the text from the layout at click time, so whatever the view shows
        // at that moment is what gets copied.
        switch (view.getId()) {
            case R.id.tv_url:
                String urlLink = ((TextView) findViewById(R.id.tv_url)).getText().toString();
                copyToClipboard(urlLink);
                break;

            case R.id.tv_email:
                String emailLink = ((TextView) findViewById(R.id.tv_email)).getText().toString();
                copyToClipboard(emailLink);
                break;

            case R.id.rl_btn:
                GeneralUtils.gotoPrivacyProtocolActivity(this);
                break;
        }
    }

    private void copyToClipboard(String content) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboardManager != null) {
            ClipData clipData = ClipData.newPlainText("Label", content);
            clipboardManager.setPrimaryClip(clipData);
            ToastUtil.show(this, "☺ 内容已复制到剪贴板~");
        }
    }

}
