// Stand-in for ShareSDK (cn.sharesdk): keeps what is to be shared; show() reports the share as completed to the callback, or, with no platform set, first lets the user choose among the platforms and the custom entries (a plain list).
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {
    /**
     * The content and look settings stored from here through siteUrl are never read in this stub,
     * so nothing is sent or styled. The library instead passes the title, text, url and images to
     * the chosen platform.
     */
    private boolean silent;
    private String platform;
    private OnekeyShareTheme theme;
    private boolean dialogMode;
    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String imagePath;
    private String url;
    private String musicUrl;
    private String site;
    private String siteUrl;
    private PlatformActionListener callback;
    private final List<String> hiddenPlatforms = new ArrayList<>();
    private final List<String> customLabels = new ArrayList<>();
    private final List<View.OnClickListener> customListeners = new ArrayList<>();

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTheme(OnekeyShareTheme theme) {
        this.theme = theme;
    }

    public void setDialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void addHiddenPlatform(String name) {
        hiddenPlatforms.add(name);
    }

    /** An entry of the share panel of the app's own, after the platforms; the logo is not drawn here. */
    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        customLabels.add(label);
        customListeners.add(listener);
    }

    public void show(Context context) {
        if (platform != null) {
            // No platform client is used; onComplete is posted at once. The library shares through
            // the platform and reports its real outcome.
            ShareSDK.shareDone(platform, callback);
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        String[][] all = {{Wechat.NAME, "微信"}, {WechatMoments.NAME, "朋友圈"}, {SinaWeibo.NAME, "新浪微博"},
                {QQ.NAME, "QQ"}, {QZone.NAME, "QQ空间"}};
        for (String[] p : all) {
            if (!hiddenPlatforms.contains(p[0])) {
                names.add(p[0]);
                labels.add(p[1]);
            }
        }
        labels.addAll(customLabels);
        AlertDialog[] panel = new AlertDialog[1];
        panel[0] = new AlertDialog.Builder(context)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which < names.size()) {
                        ShareSDK.shareDone(names.get(which), callback);
                    } else {
                        customListeners.get(which - names.size()).onClick(panel[0].getListView());
                    }
                })
                .show();
    }
}
