/*
 * Builds share and login requests on the ShareSDK OnekeyShare panel and the ShareSDK platform API.
 * The three text-and-link showShare overloads and shareLocalImage each make a fresh OnekeyShare,
 * set only the fields they were given, add a classic-theme dialog with the app's site name and
 * URL, then show it. The video showShare instead builds a ShareInfo and hands it to
 * ShareShowDialog. thirdPartyLogin starts a platform login that reports through the caller's
 * listener, and shareApp picks the platform and copy text from an OperateItem share type before
 * calling the first showShare.
 */
package com.melnelix.peiyinkuang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.mob.MobSDK;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.model.OperateItem;
import com.melnelix.peiyinkuang.base.model.ShareInfo;
import com.melnelix.peiyinkuang.show.model.DubShareModel;
import com.melnelix.peiyinkuang.view.dialog.ShareShowDialog;

import java.io.File;

public class ShareSdkUtil {
	/**
	 * Platform codes accepted by thirdPartyLogin; any other value leaves the platform null.
	 */
	public static final int WECHAT = 1;
	public static final int WEIBO = 2;

	/**
	 * 三方分享
	 * 
	 * @param platform
	 *            平台名
	 * @param silent
	 *            传给 setSilent 的值取反
	 * @param text
	 *            分享文字
	 * @param title
	 *            标题
	 * @param url
	 *            图文分享超链接、或者视频超链接
	 * @param imageUrl
	 *            图片网络链接
	 * @param imagePath
	 *            图片本地路径
	 * @param musicUrl
	 *            音乐/视频链接
	 */
	public static void showShare(Context context, String platform, boolean silent, String text, String title, String url,
			String imageUrl, String imagePath, String musicUrl) {
		OnekeyShare oks = new OnekeyShare();
		// The flag is inverted, so passing silent=false sets the panel to silent mode, as shareApp
		// does.
		oks.setSilent(!silent);
		// A null platform leaves the choice to the panel, while a non-null name sends the share
		// straight to that platform.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);// 经典主题样式
		oks.setDialogMode(true); // 让分享面板变成对话框

		// 标题
		if (title != null && !"".equals(title)) {
			oks.setTitle(title);
		}
		// 图文分享超链接、或者视频超链接
		if (url != null && !"".equals(url)) {
			// The same link goes to both the content URL and the title link.
			oks.setUrl(url);
			oks.setTitleUrl(url);
		}
		// 分享文字
		if (text != null && !"".equals(text)) {
			oks.setText(text);
		}
		// 音乐/视频链接
		if (musicUrl != null && !musicUrl.equals("")) {
			oks.setMusicUrl(musicUrl);
		}

		// Local path and network image are set independently, so both may be present at once.
		if (!TextUtils.isEmpty(imagePath)) {
			// 图片路径
			oks.setImagePath(imagePath);
		}
        if (!TextUtils.isEmpty(imageUrl)){
            // 图片链接
            oks.setImageUrl(imageUrl);
        }

		oks.setSite(GeneralUtils.getString(R.string.app_name));
		oks.setSiteUrl("https://share-site.example");

		// 启动分享GUI
		oks.show(context);

	}

	public static void showShare(Context context, String platform, boolean silent, String text, String title,
								 String url, String imageUrl, String musicUrl, PlatformActionListener listener) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);// 经典主题样式
		oks.setDialogMode(true); // 让分享面板变成对话框

		// 标题
		if (title != null && !"".equals(title)) {
			oks.setTitle(title);
		}
		// 图文分享超链接、或者视频超链接
		if (url != null && !"".equals(url)) {
			oks.setUrl(url);
			oks.setTitleUrl(url);
		}
		// 分享文字
		if (text != null && !"".equals(text)) {
			oks.setText(TextUtils.isEmpty(url) ? text : text + " " + url);
		}
		// 音乐/视频链接
		if (musicUrl != null && !musicUrl.equals("")) {
			oks.setMusicUrl(musicUrl);
		}
		// 图片链接
		oks.setImageUrl(imageUrl);

		oks.setSite(GeneralUtils.getString(R.string.app_name));
		oks.setSiteUrl("https://share-site.example");

		// Without a listener, share results are not reported back to the caller.
		if (listener != null) {
			oks.setCallback(listener);
		}

		// 启动分享GUI
		oks.show(context);
	}

	//视频分享
	public static void showShare(Context context, DubShareModel shareModel, View iv_share_group) {
		// The viewer's own name wins whenever it is non-empty; otherwise the work's user name is
		// used.
		String userName = TextUtils.isEmpty(shareModel.getMyName())?shareModel.getUserName():shareModel.getMyName();
		String title = userName+"的配音作品:《"+shareModel.getVideoName()+"》，你也试试吧~😃";
		String shareContent = context.getResources().getString(R.string.share_content);
		// The share link is the dub page keyed by the dub id, and the same link is appended to the
		// content text.
		String url = "https://share-site.example/vshow/dub/englishDub/wap/" + shareModel.getDubId();
		String content = shareContent +" "+url;
		// The cover path is concatenated directly onto the media host, so it must already begin
		// with the separator the host expects.
		ShareInfo shareInfo = new ShareInfo(title,url,content, "https://media.share-site.example" +shareModel.getCoverPath());
		ShareShowDialog.newInstance(context,shareInfo,shareModel).setNeedGroup(true).show();
	}

	//分享本地图片
	public static void shareLocalImage(Context context, String platform, boolean silent, String imagePath) {
		OnekeyShare oks = new OnekeyShare();
		oks.setSilent(!silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setTheme(OnekeyShareTheme.CLASSIC);// 经典主题样式
		oks.setDialogMode(true); // 让分享面板变成对话框

		// 图片
		oks.setImagePath(imagePath);
		// No title, text or link is set here, so only the image and site information are shared.
		oks.setSite(GeneralUtils.getString(R.string.app_name));
		oks.setSiteUrl("https://share-site.example");

		// 启动分享GUI
		oks.show(context);
	}

	/**
	 * 第三方登录
	 * 
	 * @param sharePlatform
	 *            平台（WECHAT 或 WEIBO）
	 * @param platformActionListener
	 *            监听
	 */
	public static void thirdPartyLogin(Context context, int sharePlatform, PlatformActionListener platformActionListener) {
		// The Mob SDK is initialised before any platform lookup on each call.
		MobSDK.init(context);
		Platform platform = null;
		if (sharePlatform == WECHAT) {
			platform = ShareSDK.getPlatform(Wechat.NAME);
		} else if (sharePlatform == WEIBO) {
			platform = ShareSDK.getPlatform(SinaWeibo.NAME);
			platform.SSOSetting(false);
		}

		if (platform == null) {
			ToastUtil.show(context, "没有相应的平台");
			return;
		}

		// Clears any stored authorization first, so every call asks the user to log in again
		// instead of reusing an earlier account.
		platform.removeAccount(true);
		platform.setPlatformActionListener(platformActionListener);
		// Requests the logged-in user's own profile, and the result or error arrives through the
		// listener set just above.
		platform.showUser(null);
	}

	/**
	 * 分享app
	 * @param shareType OperateItem.SHARE_WECHAT 微信，SHARE_WECHAT_MOMENT 朋友圈，SHARE_QQ QQ，SHARE_COPY_URL 复制地址
	 */
	public static void shareApp(Context context,int shareType){
		if(context ==null){
			return;
		}
		// The app logo is written to the temp directory only on the first call and is reused
		// afterwards as the shared image.
		File file = new File(FileUtil.getTempPath() + "peiyinkuangjapanese_logo.png");
		if (!file.exists()) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo);
			BitmapUtil.savePictureByBitmap(bitmap, file);
		}
		if(shareType == OperateItem.SHARE_COPY_URL){ //复制分享地址
			String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.melnelix.peiyinkuang";
			GeneralUtils.copyContent(context,url);
		}else { //三方
			// An unrecognised share type keeps the platform empty; it then gets the non-Moments
			// texts and is passed to setPlatform as an empty name.
			String platform = "";
			if(shareType == OperateItem.SHARE_WECHAT){
				platform = Wechat.NAME;
			}else if(shareType == OperateItem.SHARE_WECHAT_MOMENT){
				platform = WechatMoments.NAME;
			}else if(shareType == OperateItem.SHARE_QQ){
				platform = QQ.NAME;
			}

			String text = "",title = "";
			// Moments gets the text and title the other way round from the other platforms.
			if(platform.equals(WechatMoments.NAME)){
				text = "邀您一起玩电影配音！";
				title = "这个APP太赞了，海量日剧动漫，配音学日语！";
			}else{
				text = "这个APP太赞了，海量日剧动漫，配音学日语！";
				title = "邀您一起玩电影配音！";
			}

			// This goes to the first overload with no network image, the cached logo file as the
			// local image, and an empty music link, which is skipped.
			showShare(context,platform,false,text,title,"http://a.app.qq.com/o/simple.jsp?pkgname=com.melnelix.peiyinkuang",null,file.getAbsolutePath(),"");
		}
	}

}
