/*
 * Shows one row per dubbing line (numbered subtitle, duration, rule label, progress bar, play and
 * record buttons) and runs recording and playback for each line through AudioManager, while
 * DubbingPlayerUtil2 plays the video from the line's begin time. Tapping record checks the
 * permission and bgm_copy.pcm, plays a countdown animation, then records into <index>.pcm.
 * AudioManager calls back into this adapter; progress and button animations reach the visible row
 * through handler messages 4 and 5 or posted runnables. When recording finishes, the line is
 * marked recorded and its pcm is mixed into bgm_copy.pcm on a pool thread. The volatile
 * isClickable flag is shared between these callbacks and getView, and locks the other rows while a
 * recording runs.
 */
package com.melnelix.peiyinkuang.show.adapter;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.example.bluesky.ffmpegapi.FFmpegApiUtil;
import com.melnelix.peiyinkuang.R;
import com.melnelix.peiyinkuang.base.MyApplication;
import com.melnelix.peiyinkuang.show.model.DubEntity;
import com.melnelix.peiyinkuang.utils.AudioManager;
import com.melnelix.peiyinkuang.utils.DensityUtil;
import com.melnelix.peiyinkuang.utils.DubMixTimeUtil;
import com.melnelix.peiyinkuang.utils.DubbingPlayerUtil2;
import com.melnelix.peiyinkuang.utils.GeneralUtils;
import com.melnelix.peiyinkuang.utils.GlobalUtil;
import com.melnelix.peiyinkuang.utils.LogUtil;
import com.melnelix.peiyinkuang.utils.PermissionUtils;
import com.melnelix.peiyinkuang.utils.SelectableTextHelper;
import com.melnelix.peiyinkuang.utils.SettingUtil;
import com.melnelix.peiyinkuang.utils.ThreadManager;
import com.melnelix.peiyinkuang.utils.ToastUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself as AudioManager's play listener in play() and as its record listener just
 * before each recording, so the callbacks below follow those two calls.
 */
public class DubListAdapter extends BaseAdapter implements AudioManager.OnAudioManagerPlayFinishListener, AudioManager.OnAudioManagerRecordListener {

	private Context context;
	private List<DubEntity> binList;
	private String videoId;
	private DubbingPlayerUtil2 player;
	private AudioManager audioManager;
	private int bgmDuration;
	/**
	 * Both values go to DubMixTimeUtil.getDataCount in mixTrack; bgmLength is refreshed from the
	 * byte size of bgm_copy.pcm every time a recording is started.
	 */
	private long bgmLength;
	private RecordStateListener recordStateListener;
	private ListView lv;
	/**
	 * Only the "ruleId" entry of either map is read; if both maps are null, rule labels stay
	 * invisible.
	 */
	private Map extraRuleMap;
	private Map recordRuleMap;
	/**
	 * Set false when a recording is requested or in progress and true on finish or resetIdle;
	 * getView reads it to enable controls and to decide whether a finished line shows its play
	 * button.
	 */
	private volatile boolean isClickable = true;
	private DubActionListener dubListener;
	private int userLevel;
	/**
	 * Taken from displayMode: 1 makes words tappable, 3 makes single-part text selectable for
	 * translation, and any other value shows plain text, or selectable text when the subtitle has
	 * a "<br>".
	 */
	private int textSplitRule;
	/**
	 * Message 4 carries the percent as an Integer in obj and the row position in arg1; message 5
	 * uses only arg1 to animate that row's buttons.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				Integer progress = (Integer) msg.obj;
				updateProgress(msg.arg1, progress);
				break;
			case 5:
				showButtonAnim(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Only a row currently on screen is touched; the same value is also stored on the DubEntity,
	 * so getView restores it when the row scrolls back.
	 */
	private void updateProgress(int index, int progress) {
		View view = getViewAt(index);
		if (view != null) {
			ProgressBar pb = view.findViewById(R.id.pb);
			pb.setProgress(progress);
		}
	}

	private void showButtonAnim(int index) {
		View view = getViewAt(index);
		if (view != null) {
			ImageView playButton = view.findViewById(R.id.iv_play);
			ImageView talkButton = view.findViewById(R.id.iv_talk);
			LinearLayout buttonLayout = view.findViewById(R.id.ll_button);
			animateButtons(playButton, talkButton, buttonLayout);
		}
	}

	private void postMessage(int what, Object object, int index) {
		Message msg = Message.obtain();
		msg.obj = object;
		msg.what = what;
		msg.arg1 = index;
		handler.sendMessage(msg);
	}

	/**
	 * Converts an adapter position into a child index of the ListView, e.g. position 7 with first
	 * visible 5 gives child 2; for rows off screen ListView returns null and callers skip the
	 * update.
	 */
	private View getViewAt(int index) {
		if (lv == null)
			return null;
		int first = lv.getFirstVisiblePosition();
		return lv.getChildAt(index - first);
	}


	public DubListAdapter(Context context, List<DubEntity> binList, String videoId,
						  DubbingPlayerUtil2 player, AudioManager audioManager,
						  int bgmDuration, long bgmLength, ListView lv, int displayMode) {
		this.context = context;
		this.binList = binList;
		this.videoId = videoId;
		this.player = player;
		this.audioManager = audioManager;
		this.bgmDuration = bgmDuration;
		this.bgmLength = bgmLength;
		this.lv = lv;
		this.textSplitRule = displayMode;
		// Read once here, so a level stored later only affects a newly built adapter; it gates the
		// more button in getView.
		userLevel = (int) SettingUtil.getInfo(context, "level", 0);
	}

	public void setRecordStateListener(RecordStateListener recordStateListener) {
		this.recordStateListener = recordStateListener;
	}

	public void setDubActionListener(DubActionListener dubActionListener) {
		this.dubListener = dubActionListener;
	}

	public void setPlayer(DubbingPlayerUtil2 player) {
		this.player = player;
	}

	/**
	 * Rebinds only when the flag actually changes, so repeated calls while idle cost nothing.
	 */
	public void resetIdle() {
		if (!isClickable) {
			isClickable = true;
			notifyDataSetChanged();
		}
	}

	public List<DubEntity> getBinList() {
		return binList;
	}

	public void setRecordRuleMap(Map recordRuleMap) {
		this.recordRuleMap = recordRuleMap;
	}

	public void setExtraRuleMap(Map extraRuleMap) {
		this.extraRuleMap = extraRuleMap;
	}

	@Override
	public int getCount() {
		return binList == null ? 0 : binList.size();
	}

	@Override
	public Object getItem(int position) {
		return binList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Splits on quote, comma, + - ? ! * / ( ) . = and space, then compiles each accepted token as
	 * a regex and spans every match in the whole text. A word that appears twice therefore gets
	 * spans once per occurrence, and a short token also matches inside longer words, e.g. "a"
	 * marks the a in "cat".
	 */
	private SpannableString buildClickableText(String content) {
		SpannableString span = new SpannableString(content);
		StringTokenizer tokenizer = new StringTokenizer(content, "\",+-?!*/().= ", false);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (GeneralUtils.isChar(token)) {
				Pattern pattern = Pattern.compile(token);
				Matcher matcher = pattern.matcher(span);
				while (matcher.find()) {
					int start = matcher.start();
					int end = matcher.end();
					span.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							LogUtil.i("点击:" + token);
							if (dubListener != null) {
								dubListener.onNotesAction(token);
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setColor(GeneralUtils.getColors(R.color.black_000832));
							ds.setUnderlineText(false);
						}
					}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return span;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout, caches its views in a ViewHolder stored as the tag, and
		// sizes the progress bar to a third of the display width once; recycled rows reuse the
		// holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_ctr_listview, null);
			holder.index = (TextView) convertView.findViewById(R.id.tv_count);
			holder.subtitle_1 = (TextView) convertView.findViewById(R.id.tv_content_1);
			holder.subtitle_2 = (TextView) convertView.findViewById(R.id.tv_content_2);
			holder.duration = (TextView) convertView.findViewById(R.id.tv_time);
			holder.pb = (ProgressBar) convertView.findViewById(R.id.pb);
			holder.iv_play = (LottieAnimationView) convertView.findViewById(R.id.iv_play);
			holder.iv_talk = (LottieAnimationView) convertView.findViewById(R.id.iv_talk);
			holder.ll_button = (LinearLayout) convertView.findViewById(R.id.ll_button);
			holder.rule_name = (TextView) convertView.findViewById(R.id.tv_rule_name);
			holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);

			ViewGroup.LayoutParams params = holder.pb.getLayoutParams();
			params.width = DensityUtil.getDisplayWidth(context) / 3;
			holder.pb.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DubEntity info = binList.get(position);

		String subtitleContent = info.getSubTitleContent();
		// Only one leading and one trailing "<br>" are stripped, so repeated ones can still leave
		// an empty first or last part after the split below.
		if (subtitleContent.startsWith("<br>")) {
			subtitleContent = subtitleContent.replaceFirst("<br>", "");
		}
		if (subtitleContent.endsWith("<br>")) {
			subtitleContent = subtitleContent.substring(0, subtitleContent.length() - 4);
		}
		if (subtitleContent.contains("<br>")) {
			// With limit -1 trailing empty parts are kept: "A<br>B" gives ["A","B"], while
			// "A<br><br>" after the single trailing strip becomes "A<br>" and gives ["A",""],
			// which hides subtitle_2.
			String[] contentArray = subtitleContent.split("<br>", -1);
			// In rule 1 only the first two parts are shown: the first with tappable words, the
			// second as plain text.
			if (textSplitRule == 1) {		// 规则一：中英左右分屏
				if (!TextUtils.isEmpty(contentArray[0])) {
					holder.subtitle_1.setVisibility(View.VISIBLE);
					holder.subtitle_1.setText(buildClickableText(contentArray[0]));
					holder.subtitle_1.setMovementMethod(LinkMovementMethod.getInstance());
					holder.subtitle_1.setHighlightColor(Color.TRANSPARENT);
				} else {
					holder.subtitle_1.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(contentArray[1])) {
					holder.subtitle_2.setVisibility(View.VISIBLE);
					holder.subtitle_2.setText(contentArray[1]);
					holder.subtitle_2.setMovementMethod(LinkMovementMethod.getInstance());
					holder.subtitle_2.setHighlightColor(Color.TRANSPARENT);
				} else {
					holder.subtitle_2.setVisibility(View.GONE);
				}
			} else {
				// Parts are joined by blank lines and made selectable; a new SelectableTextHelper
				// is built for the TextView on every bind, and a non-empty selection is forwarded
				// to onNotesAction.
				subtitleContent = subtitleContent.replaceAll("<br>", "\n\n");
				holder.subtitle_1.setText(subtitleContent);
				holder.subtitle_1.setVisibility(View.VISIBLE);
				SelectableTextHelper mTextHelper = new SelectableTextHelper.Builder(holder.subtitle_1)
						.setSelectedColor(GeneralUtils.getColors(R.color.mainPink))
						.setCursorHandleSizeInDp(20)
						.setCursorHandleColor(GeneralUtils.getColors(R.color.mainPink))
						.build();
				mTextHelper.setOnNotesClickListener((text) -> {
					if (TextUtils.isEmpty(text)) return;
					if (dubListener != null) {
						dubListener.onNotesAction(text.toString());
					}
				});
				holder.subtitle_2.setVisibility(View.GONE);
			}
		} else {
			subtitleContent = subtitleContent.replaceAll("<br>", "\n\n");
			holder.subtitle_1.setText(subtitleContent);
			holder.subtitle_1.setVisibility(View.VISIBLE);
			holder.subtitle_2.setVisibility(View.GONE);

			// Rule 3 forwards the selection through requestTranslation; rule 1 replaces the text
			// set just above with the tappable-word version.
			if (textSplitRule == 3) {	// 规则三，点击可翻译
				SelectableTextHelper mTextHelper = new SelectableTextHelper.Builder(holder.subtitle_1)
						.setSelectedColor(GeneralUtils.getColors(R.color.mainPink))
						.setCursorHandleSizeInDp(20)
						.setCursorHandleColor(GeneralUtils.getColors(R.color.mainPink))
						.build();
				mTextHelper.setOnNotesClickListener((text) -> {
					requestTranslation(text);
				});
			} else if (textSplitRule == 1) {		// 规则一：单词可点击
				holder.subtitle_1.setText(buildClickableText(subtitleContent));
				holder.subtitle_1.setMovementMethod(LinkMovementMethod.getInstance());
				holder.subtitle_1.setHighlightColor(Color.TRANSPARENT);
			}
		}

		String ruleName = info.getRuleName();
		String ruleId = info.getRuleId();
		double duration = info.getEndTime() - info.getBeginTime();
		// Times are in milliseconds, e.g. begin 1200 and end 3650 give 2450 and the label "2.45
		// s"; the fixed locale keeps a dot as the decimal separator.
		holder.duration.setText(String.format(Locale.CHINESE, "%.2f", duration / 1000) + " s");
		// Shows the 1-based position over the total, e.g. "3/12".
		holder.index.setText((position + 1) + "/" + binList.size());
		if (recordRuleMap == null && extraRuleMap == null) {
			holder.rule_name.setVisibility(View.INVISIBLE);
		} else {
			holder.rule_name.setText(String.format("(%s)", ruleName));
			holder.rule_name.setVisibility(View.VISIBLE);
		}
		// recordRuleMap is checked before extraRuleMap; a line matching either one has its record
		// button hidden, its label grayed, and is marked recorded on every bind.
		if (recordRuleMap != null && ruleId.equals(recordRuleMap.get("ruleId").toString())) {
			holder.iv_talk.setVisibility(View.INVISIBLE);
			holder.rule_name.setTextColor(context.getResources().getColor(R.color.gray_9a9a9a));
			// 属于该规则的台词直接标记为已录制
			binList.get(position).setRecord(true);
		} else if (extraRuleMap != null && ruleId.equals(extraRuleMap.get("ruleId").toString())) {
			holder.iv_talk.setVisibility(View.INVISIBLE);
			holder.rule_name.setTextColor(context.getResources().getColor(R.color.gray_9a9a9a));
			binList.get(position).setRecord(true);
		} else {
			holder.iv_talk.setVisibility(View.VISIBLE);
			holder.rule_name.setTextColor(context.getResources().getColor(R.color.mainPink));
		}

		if (info.isRecord()) {
			// Anim state: ANIM_NO_DUB hides play, ANIM_NEED_START animates once and moves to
			// ANIM_START_FINISH so a rebind does not replay it, and ANIM_START_FINISH shows play only
			// while the list is clickable.
			if (info.getAnim() == DubEntity.ANIM_NO_DUB) {
				holder.iv_play.setVisibility(View.GONE);
			} else if (info.getAnim() == DubEntity.ANIM_NEED_START) {
				info.setAnim(DubEntity.ANIM_START_FINISH);
				animateButtons(holder.iv_play, holder.iv_talk, holder.ll_button);
			} else if (info.getAnim() == DubEntity.ANIM_START_FINISH) {
				if (isClickable) {
					holder.iv_play.setVisibility(View.VISIBLE);
				} else {
					holder.iv_play.setVisibility(View.GONE);
				}
			}
		} else {
			holder.iv_play.setVisibility(View.GONE);
		}
		// The icon follows the line's play flag only when the play button is visible.
		if (holder.iv_play.getVisibility() == View.VISIBLE) {
			if (!info.isPlay()) {
				holder.iv_play.setImageResource(R.drawable.selector_play_btn);
			} else {
				holder.iv_play.setImageResource(R.drawable.selector_pause_btn);
			}
		}
		holder.pb.setProgress(info.getProgress());
		// Listeners are set on every bind because recycled rows change position; the record lambda
		// captures this row's holder and duration.
		holder.iv_play.setOnClickListener((v) -> {
			onPlayClicked(position, v);
		});
		holder.iv_talk.setOnClickListener((v) -> {
			onRecordClicked(holder, position, duration, v);
		});
		if (isClickable) {
			holder.iv_talk.setEnabled(true);
			holder.iv_more.setEnabled(true);
			holder.subtitle_1.setEnabled(true);
			holder.subtitle_2.setEnabled(true);
		} else {
			// While a recording runs, the recording row keeps its record button enabled so a
			// second tap can stop it in onRecordClicked; every other row is disabled.
			if (audioManager.getIndex() == position) {    // 实时录音期间,其他都不可点,除正在录制那个
				holder.iv_talk.setEnabled(true);
			} else {
				holder.iv_talk.setEnabled(false);
				holder.iv_more.setEnabled(false);
				holder.subtitle_1.setEnabled(false);
				holder.subtitle_2.setEnabled(false);
			}
		}

		// 更多按钮只对等级 >= 9 的用户显示
		if (userLevel >= 9) {
			holder.iv_more.setVisibility(View.VISIBLE);
			if (dubListener != null) {
				holder.iv_more.setOnClickListener((v) -> {
					onSubtitleClicked(info, v);
				});
			}
		} else {
			holder.iv_more.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Empty selections are dropped; otherwise the selected text goes to onNotesAction, the same
	 * callback used for tapped words.
	 */
	private void requestTranslation(CharSequence text) {
		if (TextUtils.isEmpty(text)) return;
		LogUtil.i("翻译:" + text);
		if (dubListener != null) {
			dubListener.onNotesAction(text.toString());
		}
	}

	private static class ViewHolder {
		TextView index;
		TextView subtitle_1;
		TextView subtitle_2;
		TextView duration;
		ProgressBar pb;
		LottieAnimationView iv_play;
		LottieAnimationView iv_talk;
		LinearLayout ll_button;
		TextView rule_name;
		ImageView iv_more;
	}

	private void onPlayClicked(int position, View v) {
		play(position);
	}

	/**
	 * Request code 333 is passed to the permission check. A tap during a recording only stops it;
	 * otherwise the list is locked before bgm_copy.pcm is checked. If the file exists, the video
	 * is muted and the countdown starts; if it does not, a wait message is shown and the lock is
	 * undone.
	 */
	private void onRecordClicked(ViewHolder holder, int position, double duration, View v) {
		if (PermissionUtils.getRecordAudioPermission(context, 333)) {
			if (audioManager != null) {
				if (audioManager.isRecord()) {
					audioManager.stopRecord(true);
					return;
				}
			}
			isClickable = false;
			holder.iv_more.setEnabled(false);
			String copyPcm = GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm";
			File copyFile = new File(copyPcm);
			if (copyFile.exists()) {
				bgmLength = copyFile.length();
				player.setVolume(0);
				startRecordAnim(holder.iv_talk, position, duration);
			} else {
				ToastUtil.show(context, "数据处理中，请稍候~");
				isClickable = true;
				holder.iv_talk.setClickable(true);
				holder.iv_more.setEnabled(true);
			}
		}
	}

	private void onSubtitleClicked(DubEntity dubEntity, View v) {
		dubListener.onSubtitleAction(v, dubEntity.getSubTitleId());
	}

	/**
	 * 开始录制回调
	 */
	@Override
	public void onRecordingStart(int index) {
		LogUtil.i("录音开始");
		if (recordStateListener != null) {
			recordStateListener.onRecordStart();
		}
		player.startToDub(binList.get(index).getBeginTime());
	}

	/**
	 * 正在录制时回调
	 */
	@Override
	public void onRecording(int length, int duration, int index) {
		LogUtil.i("录音中");
		DubEntity item = binList.get(index);
		isClickable = false;
		if (duration <= 0) return;
		int progress = (length * 100) / duration;
		item.setProgress(progress);
		postMessage(4, progress, index);
	}

	@Override
	public void onRecordingFinish(int index, boolean isRecording) {
		LogUtil.i("录音结束");
		handler.post(()->{
			isClickable = true;
			DubEntity item = binList.get(index);
			if (isRecording) {
				if (player != null) {
					player.pause();
				}
				String pcmPath = GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm";
				File pcm = new File(pcmPath);
				if (pcm.exists()) {
					beginDubbing(item, index, isRecording);
				} else {
					item.setRecord(false);
					item.setAnim(DubEntity.ANIM_NO_DUB);
					notifyDataSetChanged();
				}
			} else {
				beginDubbing(item, index, isRecording);
			}
			if (recordStateListener != null) {
				recordStateListener.onRecordFinish();
			}
		});
	}

	/**
	 * Starts the mix without waiting for it; when isRecording is true, the full rebind is delayed
	 * 500 ms, the same length as the slide in animateButtons.
	 */
	private void beginDubbing(DubEntity item, int index, boolean isRecording) {
		item.setRecord(true);
		// Jumps straight to ANIM_START_FINISH and animates through the live row via message 5, so
		// getView does not run the button animation a second time.
		item.setAnim(DubEntity.ANIM_START_FINISH);
		postMessage(5, null, index);
		ThreadManager.normalPool.execute(()->{
			mixTrack(item, index);
		});
		if (!isRecording) {
			play(index);
		} else {
			handler.postDelayed(()->{
				notifyDataSetChanged();
			}, 500);
		}
	}

	private void mixTrack(DubEntity info, int index) {
		// The offset is derived from the line's begin time, bgmDuration and bgmLength. The line's pcm
		// is mixed over bgm_mute.pcm, and the result is written to bgm_copy.pcm, the file
		// onRecordClicked requires.
		long dataCount = DubMixTimeUtil.getDataCount(info.getBeginTime(), bgmDuration, bgmLength);
		String bgmPcm = GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_mute.pcm";
		String dubPcm = GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm";
		String outPcm = GlobalUtil.DUB_FILE_PATH + videoId + "/bgm_copy.pcm";
		// Runs on ThreadManager.normalPool; dataCount is the offset into bgm_mute.pcm where the
		// line's pcm is mixed in.
		FFmpegApiUtil.pcmixFromJNI(bgmPcm, dubPcm, outPcm, dataCount);
	}

	/**
	 * Old listeners are removed first so a listener from an earlier tap cannot start a second
	 * recording. The countdown animation loads synchronously from assets; recording starts only in
	 * onAnimationEnd, and a cancel drops the listener without recording. If the asset does not
	 * load, recording starts at once; the duration is cast to whole milliseconds.
	 */
	private void startRecordAnim(LottieAnimationView ivTalk, int index, double duration) {
		try {
			String recordPath = GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm";
			ivTalk.removeAllAnimatorListeners();
			LottieComposition composition = LottieCompositionFactory.fromAssetSync(MyApplication.getAppContext(),
					"anim_dub_record.json").getValue();
			if (composition != null) {
				ivTalk.cancelAnimation();
				ivTalk.setComposition(composition);
				ivTalk.playAnimation();
				ivTalk.addAnimatorListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						ivTalk.removeAllAnimatorListeners();
						ivTalk.setEnabled(true);
						audioManager.setOnAudioManagerRecordListener(DubListAdapter.this);
						audioManager.startRecording(recordPath, (int) duration, index);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						ivTalk.removeAllAnimatorListeners();
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
			} else {
				audioManager.setOnAudioManagerRecordListener(DubListAdapter.this);
				audioManager.startRecording(recordPath, (int) duration, index);
			}
			// The rebind applies isClickable, now false, so every row except this one is disabled.
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Playback needs <index>.pcm; if it is missing, the line is reset to unrecorded with no play
	 * button, and a toast asks the user to record again.
	 */
	private void play(int index) {
		String audioPath = GlobalUtil.DUB_FILE_PATH + videoId + "/" + index + ".pcm";
		if (new File(audioPath).exists()) {
			audioManager.setOnAudioManagerPlayListener(this);
			audioManager.playPCM(audioPath, index);
		} else {
			DubEntity subInfo = binList.get(index);
			subInfo.setRecord(false);
			subInfo.setAnim(DubEntity.ANIM_NO_DUB);
			notifyDataSetChanged();
			ToastUtil.showToast("录音数据没找到，播放失败，请重新录音!");
		}
	}

	/**
	 * Runs only when the play button is hidden. E.g. a group width of 300 and a record button
	 * width of 60 give 120: play starts 120 px right and record 120 px left, and both slide to
	 * their places in 500 ms. Before layout both widths are 0 and nothing moves.
	 */
	private void animateButtons(ImageView btnPlay, ImageView btnRecord, LinearLayout button_group) {
		if (btnPlay.getVisibility() == View.GONE) {
			btnPlay.setVisibility(View.VISIBLE);
			int distance = button_group.getWidth();
			int width = btnRecord.getWidth();
			TranslateAnimation playSlide = new TranslateAnimation(distance / 2 - width / 2, 0, 0, 0);
			playSlide.setDuration(500);
			btnPlay.startAnimation(playSlide);

			TranslateAnimation recordSlide = new TranslateAnimation(-(distance / 2f - width / 2f), 0, 0, 0);
			recordSlide.setDuration(500);
			btnRecord.startAnimation(recordSlide);
		}
	}

	@Override
	public void onPlayStart(int index) {
		LogUtil.i("播放开始");
		player.setVolume(0);
		player.startToPlay(binList.get(index).getBeginTime());
		binList.get(index).setPlay(true);
		handler.post(()->{
			notifyDataSetChanged();
			View view = getViewAt(index);
			if (view != null) {
				LottieAnimationView ivPlay = view.findViewById(R.id.iv_play);
				playLottie(ivPlay, "anim_dub_play.json");
			}
		});
	}

	@Override
	public void onPlaying(int index, long length, long duration) {
		LogUtil.i("播放中");
	}

	@Override
	public synchronized void onPlayFinish(int index) {
		LogUtil.i("播放结束");
		if (audioManager.isRecord()) {
			player.setVolume(0);
		} else {
			player.pause();
			player.setVolume(1);
		}
		binList.get(index).setPlay(false);
		handler.post(()->{
			notifyDataSetChanged();
			View view = getViewAt(index);
			if (view != null) {
				LottieAnimationView ivPlay = view.findViewById(R.id.iv_play);
				playLottie(ivPlay, "anim_dub_pause.json");
			}
		});
	}

	/**
	 * The composition loads asynchronously from assets and is applied in the listener; the row
	 * view may have been rebound by then.
	 */
	private void playLottie(LottieAnimationView ivPlay, String jsonName) {
		try {
			ivPlay.removeAllAnimatorListeners();
			LottieCompositionFactory.fromAsset(MyApplication.getAppContext(), jsonName).addListener((composition) -> {
				applyComposition(ivPlay, composition);
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null result is ignored; otherwise the animation starts from frame 1.
	 */
	private static void applyComposition(LottieAnimationView ivPlay, LottieComposition result) {
		if (result == null) {
			return;
		}
		ivPlay.cancelAnimation();
		ivPlay.setComposition(result);
		ivPlay.setFrame(1);
		ivPlay.playAnimation();
	}

	/**
	 * Stops playback before releasing the AudioManager this adapter was given.
	 */
	public void releaseAudio() {
		if (audioManager != null) {
			audioManager.stopPlay();
			audioManager.release();
		}
	}

	/**
	 * onSubtitleAction receives the more button as anchor with the line's subtitle id;
	 * onNotesAction receives a tapped word or a selected text.
	 */
	public interface DubActionListener {
		void onSubtitleAction(View anchor, String subId);
		void onNotesAction(String word);
	}

	/**
	 * onRecordStart fires when AudioManager reports the start; onRecordFinish fires after the
	 * finish handling, inside the posted runnable.
	 */
	public interface RecordStateListener {
		void onRecordStart();
		void onRecordFinish();
	}

}
