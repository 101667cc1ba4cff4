// Stand-in for the NiceVideoPlayer fork's DiyVideoPlayerController: TxVideoPlayerController's controls plus the user's own subtitles, shown over the video as it plays.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one centred white subtitle line near the bottom. While setDiyPlay has turned it on, each
 * progress update shows the text of the first cue whose b..e range holds the playback position, or
 * clears the line.
 */
public class DiyVideoPlayerController extends TxVideoPlayerController {

    private final TextView mSubTitle;
    private final List<DiySubTitle> mSubTitles = new ArrayList<>();
    private boolean mDiyPlay;

    public DiyVideoPlayerController(Context context) {
        this(context, 0);
    }

    public DiyVideoPlayerController(Context context, int statusBarHeight) {
        super(context, statusBarHeight);
        mSubTitle = new TextView(context);
        mSubTitle.setTextColor(Color.WHITE);
        mSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mSubTitle.setShadowLayer(3, 0, 1, Color.BLACK);
        mSubTitle.setGravity(Gravity.CENTER);
        mSubTitle.setVisibility(View.GONE);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(dp(16), 0, dp(16), dp(48));
        addView(mSubTitle, params);
    }

    /** Shows the given cues (times in milliseconds) over the video when diyPlay is set. */
    public void setDiyPlay(boolean diyPlay, List<DiySubTitle> subTitles) {
        mDiyPlay = diyPlay;
        mSubTitles.clear();
        if (subTitles != null) {
            mSubTitles.addAll(subTitles);
        }
        mSubTitle.setText("");
        mSubTitle.setVisibility(diyPlay ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateProgress() {
        super.updateProgress();
        if (!mDiyPlay || mNiceVideoPlayer == null) {
            return;
        }
        long position = mNiceVideoPlayer.getCurrentPosition();
        String text = "";
        for (DiySubTitle subTitle : mSubTitles) {
            if (subTitle.getB() <= position && position <= subTitle.getE()) {
                // Cue text marks line breaks with "<br>".
                text = subTitle.getC() == null ? "" : subTitle.getC().replace("<br>", "\n");
                break;
            }
        }
        mSubTitle.setText(text);
    }

    @Override
    protected void reset() {
        super.reset();
        if (mSubTitle != null) {
            mSubTitle.setText("");
        }
    }
}
