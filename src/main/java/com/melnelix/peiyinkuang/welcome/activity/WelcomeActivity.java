/*
 * Drives the launch screen. On first run it shows a user-agreement dialog; once that is accepted,
 * or if it was already accepted, it checks the installed version and deletes cached directories.
 * After a version change it moves straight on; otherwise it asks the server for an advert while a
 * 3-second wait runs. One Handler carries the advert response, every countdown and the delayed
 * finish, so clearing its queue cancels all pending timers at once. The resumed and adDone flags
 * hold back the launch of the next screen until the activity is in the foreground.
 */
package com.melnelix.peiyinkuang.welcome.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import cheung.signatrue.Check;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mob.MobSDK;
import com.melnelix.peiyinkuang.FM.download.DownloadDao;
import com.melnelix.peiyinkuang.IndexActivity;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.api.ApiParams;
import com.melnelix.peiyinkuang.base.ApiRequests;
import com.melnelix.peiyinkuang.base.Html5Activity2;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.base.listener.OnStringClickListener;
import com.melnelix.peiyinkuang.base.listener.OnIntClickListener;
import com.melnelix.peiyinkuang.mydownload.dao.LaunchImgDao;
import com.melnelix.peiyinkuang.mydownload.service.ApkDownloadService;
import com.melnelix.peiyinkuang.utils.DataCleanManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.FileUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.HttpUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.MD5Util;
import com.melnelix.peiyinkuang.utils.NetworkUtils;
import com.melnelix.peiyinkuang.utils.SPUtils;
import com.melnelix.peiyinkuang.utils.ScreenUtils;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.StartOtherAppUtils;
import com.melnelix.peiyinkuang.utils.okhttp.callback.MyFileCallBack;
import com.melnelix.peiyinkuang.view.TextCircularProgressBar;
import com.melnelix.peiyinkuang.view.dialog.UserAgreementTipsDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Besides view clicks, the agreement dialog reports acceptance through onClick(int) and refusal
 * through onClick(String).
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener , OnStringClickListener , OnIntClickListener {
	private AppCompatImageView welcomeImage;// 欢迎界面的图片
	private int versionCode;// 版本号
	private TextCircularProgressBar progressBar;
	private int progressValue;//进度条的当前值
	private int progressDuration;//进度条圆圈旋转时间
	private int elapsedTime;//动画补间过去的时间
	/**
	 * Set in onDestroy; the progress-ring runnable checks it so it stops reposting itself after
	 * the activity is gone.
	 */
	private boolean destroyed;

	/**
	 * resumed mirrors onResume/onPause. adDone records that a countdown finished, or a launch was
	 * deferred, while paused, so onResume launches the next screen.
	 */
	private boolean resumed , adDone;
	private View adLayout;
	private ImageView adImage;
	private View adDetailView;
	private TextView skipText;
	/**
	 * True only while the advert is still awaited. Every path that could show the ad checks it, so
	 * a response or download that arrives after the wait has ended is ignored.
	 */
	private boolean adPending;
	private ApiParams advertData;
	private int adCountdown; //广告倒计时
	private UserAgreementTipsDialog agreementDialog;

	/*-----------------------------------------Handler message what值-----------------------------------------*/
	private static final int SHOW_ADVERT = 1; // 显示广告
	private static final int WAIT_SHOW_ADVERT = -1; // 等待显示广告
	private static final int STOP_SHOW_ADVERT = 3; // 停止显示广告
	/*-----------------------------------------Handler message what值-----------------------------------------*/

	private int waitMillis = 3000; // 等待广告时间
	/**
	 * A Handler built without a Looper binds to the thread creating the activity, the main thread,
	 * so messages and posted runnables run there in posting order.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_ADVERT:
					// obj is the response body that ApiRequests.startShowAdvert delivers under the
					// SHOW_ADVERT code.
					handleAdvertJson(msg.obj.toString());
					break;
				case WAIT_SHOW_ADVERT:
					// 时间到后隐藏
					hideAdAndLaunch(true);
					break;
				case STOP_SHOW_ADVERT:
					// obj must be a Boolean. True launches the next screen directly. False clears
					// the queue and falls back to the cached launch image with the progress ring.
					if ((Boolean) msg.obj) {
						launchNextActivity();
					} else {
						handler.removeCallbacksAndMessages(null);
						showDefaultSplash();
					}
					break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intent only brought an existing task to the front, this instance finishes at
		// once so a second splash does not run on top of the existing screens.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().setNavigationBarColor(Color.WHITE);
		}
		MyApplication.getInstance().addActivity(this);
		setSystemUiFlags();
		getWindow().getDecorView().setBackground(null);
		setContentView(R.layout.welcome_layout);
		Check.CheckOut();
		initViews();
		setTranslucentStatus();
		setDefaultBackground();
		setClickListeners();

		// 加载是否需要显示用户协议
		if (!SPUtils.getInstance().getBoolean("userAgreementIsShow", false)) {
			// Acceptance arrives in onClick(int), which runs the same checkVersionAndLaunch as the
			// else branch.
			showUserAgreementDialog();
		} else {
			checkVersionAndLaunch();
		}
	}

	/**
	 * 提交隐私授权结果
	 * 开通对应隐私接口的授权权限
	 */
	private void submitPolicyGrant() {
		MobSDK.submitPolicyGrantResult(true, null);
	}

	/**
	 * 判断版本更新
	 */
	private void checkVersionAndLaunch() {
		// The grant is submitted before any other startup step of this path.
		submitPolicyGrant();
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package info cannot be read, versionCode stays 0 and the index screen opens
		// without any advert or version handling.
		if (packageInfo == null) {
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
			finishDelayed();
		} else {
			if (getApplication() instanceof MyApplication) {
				((MyApplication) getApplication()).checkAppUpdate();
			}
			clearExpiredCaches();
			// launchNextActivity compares against this value, so it must be set before any launch
			// path below runs.
			versionCode = packageInfo.versionCode;
			int intFirst = SettingUtil.getFirstOpen(this);
			// Example: stored 0 with versionCode 12 marks a new user; stored 11 wipes the cached
			// launch pictures and their records. In both cases no advert is shown, and
			// launchNextActivity sees 0 or 11 < 12 and opens the guide.
			if (intFirst < versionCode) { //更新版本了
				LogUtil.i("更新版本了");
				if (intFirst == 0) {//第一次使用
					SPUtils.getInstance().put("newUse", true);

				} else {
					FileUtil.deleteFilesInDir(GlobalUtil.LAUNCH_PICTURE_PATH);
					LaunchImgDao.getInstance(getApplicationContext()).clearAll();
				}
				adPending = false;
				MyApplication.getInstance().downloadAdvertImage();
				hideAdAndLaunch(false);
			} else { //不需要更新
				adPending = true; // 表示正在等待广告数据
				if (NetworkUtils.isNetworkAvailable(this)) {
					ApiRequests.startShowAdvert(handler, SHOW_ADVERT, 0L);

					// The advert request and this wait race. Whichever finishes first decides, and
					// hideAdAndLaunch clears the other's pending work from the queue.
					startWaitCountdown();
				} else {
					hideAdAndLaunch(true);
				}
			}
		}
	}

	private void startWaitCountdown() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Ticks every 500 ms. Starting from 3000, the sixth tick, at about 3 s, reaches 0
				// and gives up on the advert.
				waitMillis -= 500;
				if (waitMillis <= 0) {
					LogUtil.i("3秒等待时间到");
					adPending = false;
					hideAdAndLaunch(true);
				} else {
					handler.postDelayed(this, 500);
				}
			}
		}, 500);
	}

	/**
	 * The queue is cleared before launching, because launchNextActivity posts the delayed finish,
	 * which a later clear would drop.
	 */
	private void hideAdAndLaunch(boolean hideImg) {
		adLayout.setVisibility(View.GONE);
		adPending = false;
		handler.removeCallbacksAndMessages(null);
		launchNextActivity();
	}

	/**
	 * Runs only from the STOP_SHOW_ADVERT false branch of the handler.
	 */
	private void showDefaultSplash() {
		loadCachedLaunchImage();
		startProgressAnimation();
	}

	/**
	 * 处理 SHOW_ADVERT
	 */
	private void handleAdvertJson(String jsonString) {
		advertData = new ApiParams(jsonString);
		// A non-success status, null data, an empty image list or no usable URL each end here in
		// hideAdAndLaunch, but only while the advert is still pending.
		if (ApiParams.SUCCESS_STATUS.equals(advertData.getStatus())) {
			if (advertData.getData() == null) {
				if (adPending) {
					hideAdAndLaunch(true);
				}
				return;
			}
			List<Object> imgList = advertData.getList("images");//广告轮播地址
			if (imgList == null || imgList.isEmpty()) {
				if (adPending) {
					hideAdAndLaunch(true);
				}
				return;
			}
			// 图片地址中含 _big 的为全屏大图, 含 _small 的为小图
			String imgUrlBig = null, imgUrlSmall = null;
			// The last matching URL of each kind wins. A URL containing both markers counts as
			// small, and a URL with neither is ignored.
			for (int i = 0; i < imgList.size(); i++) {
				String imgUrl = imgList.get(i).toString();
				if (imgUrl.contains("_small")) {
					imgUrlSmall = imgUrl;
				} else if (imgUrl.contains("_big")) {
					imgUrlBig = imgUrl;
				}
			}
			//为空取其中一个
			if (TextUtils.isEmpty(imgUrlSmall)) {
				imgUrlSmall = imgUrlBig;
			}
			if (TextUtils.isEmpty(imgUrlBig)) {
				imgUrlBig = imgUrlSmall;
			}


			//全面屏使用大图
			String imgPath;
			if (ScreenUtils.isFullScreen() ) {
				imgPath = imgUrlBig;
			} else {
				imgPath = imgUrlSmall;
			}

			//此图片为空
			if (TextUtils.isEmpty(imgPath)) {
				if (adPending) {
					hideAdAndLaunch(true);
				}
				return;
			}

			// Naming the file by the MD5 of its URL maps the same URL to the same file, so a later
			// launch reuses the download.
			String imgFileName = MD5Util.MD5(imgPath);
			String imgFilePath = getFilesDir() + GlobalUtil.ADVERT_IMG_PATH + imgFileName + ".png";

			File imgFile = new File(imgFilePath);
			if (imgFile.exists()) { // 直接显示
				// If the wait already expired, an existing image is left unshown.
				if(adPending){
					showAdvertImage(imgFilePath);
				}

			} else { //不存在则下载
				// The download can finish after the 3 s wait. The adPending check then keeps the
				// ad hidden, and the saved file serves the next launch.
				HttpUtil.downLoadFile(imgPath, imgFilePath, new MyFileCallBack() {
					@Override
					public void onResponse(File response, int id) {
						super.onResponse(response, id);
						LogUtil.i(adPending +";广告图加载完成:"+response.getPath());
						if(adPending){
							showAdvertImage(response.getAbsolutePath());
						}
					}
				});
			}

		} else {
			if (adPending) {
				hideAdAndLaunch(true);
			}
		}
	}

	/**
	 * 显示广告图
	 */
	private void showAdvertImage(String imgFilePath) {
		LogUtil.i("显示广告图");
		// Cancels the 3 s wait countdown so the visible ad is not cut off by it.
		handler.removeCallbacksAndMessages(null);
		// Disk and memory caching are off because the image is already a local file.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true).cacheOnDisk(false)
				.cacheInMemory(false).build();
		String uri = "file://" + imgFilePath;
		ImageLoader.getInstance().displayImage(uri, adImage, options);

		adLayout.setVisibility(View.VISIBLE);
		// The detail click is wired only once the ad is visible, since handleAdvertClick reads
		// advertData.
		adDetailView.setOnClickListener(this);

		startSkipCountdown();
	}

	private void startSkipCountdown() {
		// Example: showTime 5 shows "5", then counts 4, 3, 2, 1, 0 once a second. At 0 it launches
		// if resumed, otherwise it sets adDone.
		adCountdown = advertData.getValue("showTime", 3);
		// 开始广告倒计时
		skipText.setText(String.format(Locale.CHINESE, "%d 跳过广告", adCountdown));
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adCountdown--;
				skipText.setText(String.format(Locale.CHINESE, "%d 跳过广告", adCountdown));
				if (adCountdown > 0) {
					handler.postDelayed(this, 1000);
				} else {
					LogUtil.i("广告倒计时结束");
					if (resumed) {
						launchNextActivity();
					} else {
						adDone = true;
					}
				}
			}
		}, 1000);
	}
	/**
	 * Example: stored 11 and current 12 back up drafts, store 12 and open the guide. Because the
	 * stored value is updated here, any later call sees 12 = 12 and opens the index screen.
	 */
	private void launchNextActivity(){
		//先判断是否是引导页
		if (SettingUtil.getFirstOpen(this) < versionCode) {
			// 检查旧草稿,记录当前版本号
			SettingUtil.getBackupDrafts(this);
			SettingUtil.setFirstOpen(this, versionCode);
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			finishDelayed();

		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			startActivity(intent);
			finishDelayed();
		}
	}
	private void finishDelayed() {
		// The finish is queued on the shared handler, so clearing that queue within these 800 ms
		// also drops the finish.
		handler.postDelayed(this::finish,800);
	}

	/**
	 * 加载缓存里面的启动图
	 */
	private void loadCachedLaunchImage() {
		//获取当前时间下有效的启动图路径
		String localPath = LaunchImgDao.getInstance(getApplicationContext()).getLocalPath(String.valueOf(System.currentTimeMillis()));
		// The DAO is queried with the current time in milliseconds as a string, and an empty
		// result falls back to the default background.
		if (!TextUtils.isEmpty(localPath)) {
			File imgFile = new File(localPath);
			if (imgFile.exists()) { //文件存在
				DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.mipmap.welcome)
						.bitmapConfig(Bitmap.Config.ARGB_8888)
						.considerExifParams(true).cacheOnDisk(false)
						.cacheInMemory(false).build();

				String uri = "file://" + localPath;
				ImageLoader.getInstance().displayImage(uri, welcomeImage, options);

			} else {  //文件不存在，清理对应的数据库记录
				// A missing parent directory clears every launch-image record; otherwise only this
				// path's record is deleted. Both cases show the default background.
				if (imgFile.getParentFile() != null && !imgFile.getParentFile().exists()) { //这里可能安装目录更换了，所以判断文件的父路径是否存在
					LaunchImgDao.getInstance(getApplicationContext()).clearAll();
				} else {
					LaunchImgDao.getInstance(getApplicationContext()).deleteByPath(localPath);
				}
				setDefaultBackground();
			}
		} else {
			setDefaultBackground();
		}
	}

	/**
	 * 设置默认背景
	 */
	private void setDefaultBackground() {
		welcomeImage.setBackgroundResource(R.mipmap.welcome);

	}

	/**
	 * 开始动画
	 */
	private void startProgressAnimation() {
		// When paused, no animation runs; adDone is set so that onResume launches instead.
		if (resumed) {
			// Example: 5000 ms gives a tick every 50 ms. Each tick adds 1 to the progress, so
			// after 100 ticks elapsedTime reaches 5000 and progress equals the bar's max of 100.
			progressDuration = 5000;
			progressValue = 0;
			elapsedTime = 0;
			progressBar.setVisibility(View.VISIBLE);
			// 运用计时器原理实现进度条动画效果
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						progressValue++;
						// The runnable already runs on the main thread, so runOnUiThread executes
						// the update immediately.
						runOnUiThread(this::updateProgressBar);
						// 补间时间动画
						elapsedTime += progressDuration / 100;
						handler.postDelayed(this, progressDuration / 100);
					}
				}

				private void updateProgressBar() {
					progressBar.setProgress(progressValue);
					if (elapsedTime >= progressDuration && !destroyed) {
						if (resumed) {
							launchNextActivity();
						} else {
							adDone = true;
						}
					}
				}
			}, progressDuration / 100);
		} else {
			adDone = true;
		}
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		welcomeImage = findViewById(R.id.iv);

		adLayout = findViewById(R.id.fl_adv);
		adImage = findViewById(R.id.iv_adv);
		adDetailView = findViewById(R.id.rtv_adv_detail);
		skipText = findViewById(R.id.tv_jump);

		progressBar = findViewById(R.id.pb);
		progressBar.setCircleWidth(DensityUtil.dip2px(this , 1));
		// The max of 100 matches the 100 one-step ticks of startProgressAnimation.
		progressBar.setMax(100);
		progressBar.setBackgroundAndProgressPadding(5);
		progressBar.setProgress(progressValue);
		progressBar.setTextSize(14);
		progressBar.setTextColor(Color.WHITE);
		progressBar.setText("跳过");
	}

	private void setClickListeners() {
		progressBar.setOnClickListener(this);
		skipText.setOnClickListener(this);
	}

	private void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 删除过期缓存
	 */
	private void clearExpiredCaches() {
		// These directories are deleted in full on every startup that reaches the version check.
		FileUtil.deleteDirs(new File(GlobalUtil.HEAD_PORTRAIT_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.DUB_FILE_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.USER_RECORD_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.SCREEN_SHOT_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.VOICE_CACHE_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.LOG_PATH));
		FileUtil.deleteDirs(new File(GlobalUtil.TEMP_PATH));
		DataCleanManager.clearOutDateTempDrafts();
		// 清除BBS播放视频缓存
		DataCleanManager.clearOutDateVideoCache();


		//如果目录中数据库已经没有数据了，删除目录
		if (DownloadDao.getInstance(getApplicationContext()).queryCompleted().size() == 0) {
			// The FM download directory is removed only when the DAO reports no completed
			// downloads.
			File dir = new File(GlobalUtil.FM_DOWNLOAD_PATH);
			if (dir.exists()) {
				FileUtil.deleteDirs(dir);
			}


		}
		//判断启动图UI是否需要删除
		LaunchImgDao launchImgDao = LaunchImgDao.getInstance(getApplicationContext());
		// Files are deleted before their records, since the records are what supply the expired
		// paths.
		List<String> paths = launchImgDao.getExpiredPaths(String.valueOf(System.currentTimeMillis()));
		if (paths.size() != 0) {
			for (int i = 0; i < paths.size(); i++) {
				File file = new File(paths.get(i));
				if (file.exists()) {
					file.delete();
				}
			}
			launchImgDao.deleteExpired(String.valueOf(System.currentTimeMillis()));
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
		GeneralUtils.fixLeak(this);
		// Setting this stops the progress runnable from reposting. The queue clear below cancels
		// anything already posted.
		destroyed = true;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Picks up a launch deferred while paused, for example a countdown that ended or a return
		// from an in-app advert page.
		if (adDone) {
			if (handler != null) {
				handler.postDelayed(this::launchNextActivity, 300);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * Back is ignored so the splash cannot be left mid-countdown.
	 */
	@Override
	public void onBackPressed() {
		// 不做处理
	}

	/**
	 * 设置用于全屏显示的系统UI标志
	 */
	protected void setSystemUiFlags() {
		// API 17–18 hides the navigation and status bars. KitKat and later add immersive-sticky,
		// so bars shown by a swipe hide again on their own.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  View.SYSTEM_UI_FLAG_FULLSCREEN| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pb:
			case R.id.tv_jump:
				// Clearing the queue stops the countdowns. Removing both listeners keeps a second
				// tap from launching again.
				handler.removeCallbacksAndMessages(null);
				progressBar.setOnClickListener(null);
				skipText.setOnClickListener(null);
				launchNextActivity();
				break;
			case R.id.rtv_adv_detail:
				// isFastClick filters rapid repeated taps on the advert.
				if (!GlobalUtil.isFastClick()) {
					handleAdvertClick();
				}
				break;
		}
	}

	/**
	 * 处理广告点击
	 */
	private void handleAdvertClick() {
		// Types 0, 1, 2 and 4 are handled; any other value does nothing.
		int clickType = advertData.getValue("clickType", -1); // clickType=0加载h5页面,clickType=1自带下载服务,clickType=2内部页面,clickType=4应用市场
		switch (clickType) {
			case 0: //h5
				String link = advertData.getValue("link", "");
				if (!TextUtils.isEmpty(link)) {
					// With adDone set, coming back to this screen launches the next one from
					// onResume.
					adDone = true;
					Html5Activity2.start(this, link, null);
					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
					}
					finishDelayed();
				}
				break;
			case 2:
				String pageName = advertData.getValue("pageName", "");
				String pageValue = advertData.getValue("pageValue", "");
				if (!TextUtils.isEmpty(pageName)) {
					adDone = true;
					// If the user returns, onResume launches the next screen because adDone is
					// set.
					GeneralUtils.startShowAdvJumpEvent(this, pageName, pageValue);
				}
				break;
			case 4: //应用市场
				String androidAppId = advertData.getValue("androidAppId", "");
				GeneralUtils.gotoAppMarket2(this, androidAppId);
				break;
			case 1: //自带下载服务
				String appId = advertData.getValue("androidAppId", "");
				if (!TextUtils.isEmpty(appId)) {
					//判断是否安装
					if (!StartOtherAppUtils.openPackage(this, appId)) {
						String appName = advertData.getValue("resourceName", "应用");
						File file = FileUtil.getApkDownloadPath(appName, appId);

						// 10*1024 = 10240 bytes. A smaller file is not installed and is downloaded
						// again.
						if (file.exists()&&file.length()>10*1024) { //已下载的apk安装包大于10KB
							LogUtil.i("直接安装");
							FileUtil.install(this, file);
						} else {
							LogUtil.i("启动服务");
							String apkUrl = advertData.getValue("link", "");
							String appIcon = advertData.getValue("resourceIcon", "");
							if (!TextUtils.isEmpty(apkUrl)) {
								Intent intent = new Intent(this, ApkDownloadService.class);
								intent.putExtra("Key_App_Name", appName);
								intent.putExtra("Key_Down_Url", apkUrl);
								intent.putExtra("Key_App_ICON", appIcon);
								intent.putExtra("key_app_package_name", appId);
								GeneralUtils.startService(this, intent);
								// Disabling the ad view keeps repeated taps from starting more
								// downloads.
								adDetailView.setEnabled(false);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * 显示用户协议弹窗
	 */
	private void showUserAgreementDialog() {
		// The dialog is created once. Later calls dismiss it and show it again under the same tag.
		if (agreementDialog == null) {
			agreementDialog = UserAgreementTipsDialog.getInstance(false, "温馨提示");
			agreementDialog.show(getSupportFragmentManager(), "UserAgreement");
		} else {
			agreementDialog.dismiss();
			agreementDialog.show(getSupportFragmentManager(), "UserAgreement");
		}
	}

	@Override
	public void onClick(int position) {
		// 初始化各个在使用协议之后的sdk
		MyApplication.getInstance().initAfterAgreement();

		// The position is ignored; any acceptance runs the post-agreement setup and then the
		// normal startup.
		checkVersionAndLaunch();
	}
	@Override
	public void onClick(String str) {
		// Refusing the agreement exits the whole app.
		com.blankj.utilcode.util.AppUtils.exitApp();
	}



}
