/*
 * Shows one news article in a WebView and lets the user share it. The page is loaded straight from
 * a URL built from the news id in the launch intent, and the chrome client drives the progress
 * bar. Tapping the share button posts the id to a detail endpoint; the reply comes back through
 * messageHandler with what 2, and shareNews opens the share dialog from it. messageHandler also
 * accepts a detail reply (what 1), which sets the title and renders the returned HTML through
 * showContent. A long rightward swipe and the back key both go through finishPage, which returns
 * to IndexActivity when the page was opened from a push.
 */
package com.melnelix.peiyinkuang.show.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;

import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.BaseWhiteStatusActivity;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.util.Map;

public class InformationDetailsActivity extends BaseWhiteStatusActivity implements View.OnClickListener {

    private WebView webView;
    private TextView titleView;
    private ProgressBar progressBar;

    private RelativeLayout rightButtonLayout;

    /**
     * Read from the "isPush" extra, defaulting to false; finishPage uses it to decide whether
     * IndexActivity is opened before this screen closes.
     */
    private boolean fromPush;
    /**
     * Read from the "newsId" extra, defaulting to -1; it is used both in the page URL and as the
     * share request parameter.
     */
    private int newsId;

    /**
     * htmlHead and htmlTail are only assigned in showContent and are rebuilt on every call.
     */
    private String htmlHead;
    private String htmlTail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_details);
        // Must run before loadNewsDetail, which reads newsId from the intent; if the order were
        // swapped, the field default 0 would go into the URL.
        readIntent();
        // initListeners uses rightButtonLayout, which is assigned here, so this call must come
        // first.
        initViews();
        initListeners();
        loadNewsDetail(newsId);
    }

    private void initViews() {
        rightButtonLayout = findViewById(R.id.rl_btn);
        // The share icon is added in code into the rl_btn layout. Clicks are registered on the
        // layout, not the image, so onClick matches R.id.rl_btn.
        ImageView rightButton = new ImageView(this);
        rightButton.setImageResource(R.mipmap.icon_show_share_blue);
        rightButtonLayout.addView(rightButton);
        titleView = findViewById(R.id.titleTt);
        progressBar = findViewById(R.id.pb);
        titleView.setText("花边新闻");
        webView = findViewById(R.id.webview);
        // Detects a rightward swipe from the touch coordinate fields declared further down; these
        // persist between the DOWN, MOVE and UP callbacks.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        lastX = downX;
                        lastY = downY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    // lastX/lastY start at the down point and then follow ACTION_MOVE.
                    // Example: down at x=100, last move at x=400, vertical drift 30, so
                    // 300 > 250 and 30 < 50 and the page closes.
                    case MotionEvent.ACTION_UP:
                        // 向右滑动足够距离且垂直偏移较小时关闭页面
                        if ((lastX - downX > 250) && Math.abs(lastY - downY) < 50) {
                            finishPage();
                        }
                        break;
                }
                // Returning false leaves every event to the WebView, so scrolling and zooming keep
                // working while the swipe is watched.
                return false;
            }
        });

        WebSettings settings = webView.getSettings();
        // 设置启用javascript
        settings.setJavaScriptEnabled(true);
        // 让JavaScript自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true); // 设置WebView若要使页面适应屏幕，必须调用这两个方法
        // 把图片调整到适合webView的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);// 隐藏原生的缩放控件
        settings.setJavaScriptEnabled(true);// 设置是否允许执行javascript
        settings.setAllowFileAccess(true);// 设置是否允许访问文件数据
        // 设置是否出现缩放工具
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDefaultFixedFontSize(13); // 设置默认等宽字体大小
        settings.setDefaultTextEncodingName("UTF-8"); // 设置字体编码
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 设置缓存
        settings.setSaveFormData(false);// 设置不保存表单数据

        // setMixedContentMode only exists from API 21. ALWAYS_ALLOW lets http resources load
        // inside the https page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // With a plain WebViewClient set, links open inside this WebView instead of being handed
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows the bar again with that
                // progress, so a new load brings it back.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initListeners() {
        rightButtonLayout.setOnClickListener(this);
    }

    /**
     * Loads the server-rendered page for the id. A missing extra gives a URL ending in "-1.html".
     */
    private void loadNewsDetail(int newsId) {
        try {
            webView.loadUrl("https://api.studio-app.example/news/detail_wap/" + newsId + ".html");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Wraps an HTML fragment in a full page. The tail script resizes images whose inline style
     * width is wider than the screen: it strips the last two characters ("px"), then sets width to
     * screen width minus 20 and scales height by the original ratio. Example: on a 360 screen a
     * 720x480 image becomes 340px wide and 340/(720/480)=226.67px high. Images with no inline
     * style width give an empty string and are left unchanged.
     */
    private void showContent(String content) {
        htmlHead = "<!DOCTYPE html><html lang=\"zh-CN\"><head>" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\"/></head>" +
                "<body >";
        htmlTail = "<br/><br/></body><script>var img =" +
                " document.getElementsByTagName(\"img\");\n" +
                "                        var width = window.screen.width;\n" +
                "                        var height = window.screen.height;\n" +
                "                       for(var i=0,j=null==img?0:img.length;i<j;i++){\n" +
                "                            var clientWidth = img[i].style.width.substring(0,img[i].style.width.length-2);\n" +
                "\t\t\t\t\t\t\tif(clientWidth>width){\n" +
                "                            var clientHeight = img[i].style.height.substring(0,img[i].style.height.length-2);\n" +
                "                                img[i].style.width = width-20+\"px\";\n" +
                "\t\t\t\t\t\t\t\timg[i].style.height =(width-20)/(clientWidth/clientHeight)+\"px\";\n" +
                "\t\t\t\t\t\t\t}\n" +
                "                        } </script></html>";
        String newHtml = htmlHead + content + htmlTail;
        // The base URL makes relative links and image paths in the content resolve against the API
        // host.
        webView.loadDataWithBaseURL("https://api.studio-app.example/", newHtml, "text/html", "utf-8", null);
    }

    /**
     * Routes replies by what: 0 shows the network error toast, 1 is a detail reply, 2 is the share
     * reply requested by requestNewsDetail. msg.obj is cast to String before the switch runs.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final String result = (String) msg.obj;
            switch (msg.what) {
                case 0:
                    ToastUtil.show(InformationDetailsActivity.this, R.string.network_error);
                    break;
                case 1:
                    handleDetailResponse(result);
                    break;
                case 2:
                    shareNews(getApplicationContext(), null, false, result);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Touch positions shared between successive onTouch calls; ACTION_DOWN resets all four.
     */
    private float downX = 0;
    private float downY = 0;
    private float lastX = 0;
    private float lastY = 0;

    /**
     * Needs code SUCCESS_STATUS and a data list whose first entry has newsContent and newsTitle;
     * any other code shows the server message.
     */
    private void handleDetailResponse(String content) {
        ApiParams params = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(params.getCode())) {
            // Only the first list entry is used. An empty list makes get(0) throw
            // IndexOutOfBoundsException.
            Map<String, Object> newsInfo = (Map<String, Object>) params.getList().get(0);
            String newsContent = (String) newsInfo.get("newsContent");
            String newsTitle = (String) newsInfo.get("newsTitle");
            titleView.setText(newsTitle);
            showContent(newsContent);
        } else {
            Toast.makeText(this, params.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the share button is handled. Each tap fetches fresh share data, and the dialog
        // appears only once that reply arrives.
        switch (v.getId()) {
            case R.id.rl_btn:
                requestNewsDetail();
                break;
            default:
                break;
        }
    }

    /**
     * The extra keys here must match the ones readIntent reads back.
     */
    public static Intent getStartIntent(Context context, int newsId, boolean isFromPush) {
        Intent intent = new Intent(context, InformationDetailsActivity.class);
        intent.putExtra("newsId", newsId);
        intent.putExtra("isPush", isFromPush);
        return intent;
    }

    private void readIntent() {
        Intent intent = getIntent();
        newsId = intent.getIntExtra("newsId", -1);
        fromPush = intent.getBooleanExtra("isPush", false);
    }

    /**
     * The reply goes to messageHandler with what 2, which leads to shareNews. If building or
     * sending throws, the error is printed and no dialog appears.
     */
    public void requestNewsDetail() {
        try {
            ApiParams params = new ApiParams();
            params.put("newsId", newsId);
            HttpUtil.sendPost(params.toJsonString(), "https://api.studio-app.example/api/app/news/detail",
                    messageHandler, 2, getRequestTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller passes null and false, so the share runs with silent set to true and no fixed
     * platform. A "?" is appended to the returned link in the title URL, the text and the URL. For
     * example, content "Hi" with link L gives the text "Hi L?". The image path from the server is
     * prefixed with the media host. A non-success code shows the server message instead.
     */
    private void shareNews(final Context context, String platformToShare, boolean showContentEditPage,
                           String content) {
        ApiParams apiParams = new ApiParams(content);
        if (ApiParams.SUCCESS_STATUS.equals(apiParams.getCode())) {
            String shareContent = (String) apiParams.get("content");
            String shareTitle = (String) apiParams.get("title");
            String shareUrl = (String) apiParams.get("link");
            String shareImage = (String) apiParams.get("image");
            OnekeyShare oks = new OnekeyShare();
            oks.setSilent(!showContentEditPage);
            if (platformToShare != null) {
                oks.setPlatform(platformToShare);
            }
            oks.setTheme(OnekeyShareTheme.CLASSIC);
            oks.setDialogMode(true);
            oks.setTitle(shareTitle);
            oks.setTitleUrl(shareUrl + "?");
            oks.setText(String.format("%s %s", shareContent, shareUrl + "?"));
            oks.setImageUrl("https://media.studio-site.example" + shareImage);
            oks.setUrl(shareUrl + "?");
            oks.setSite(GeneralUtils.getString(R.string.app_name));
            oks.setSiteUrl("https://studio-site.example");

            oks.show(context);
        } else {
            ToastUtil.show(InformationDetailsActivity.this, apiParams.getMessage());
        }
    }

    /**
     * When opened from a push there may be no app screen underneath, so IndexActivity is started
     * before finishing; otherwise the activity only finishes.
     */
    private void finishPage() {
        if (fromPush) {
            Intent intent = new Intent(this, IndexActivity.class);
            startActivity(intent);
            finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishPage();
    }

    /**
     * Child views are removed before destroy(), and the field is then cleared so the destroyed
     * WebView is no longer referenced.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }
}
