/*
 * Acts as a video player controller with no visible controls. Every display hook for volume,
 * brightness, position, progress, title and image does nothing, and imageView returns null. Its
 * only behavior is to report the prepared state to a PlayListener registered through
 * setPlayListener.
 */
package com.melnelix.peiyinkuang.show.controller;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.NiceVideoPlayerController;

public class MyController extends NiceVideoPlayerController {

    /**
     * Null until setPlayListener is called. It can be replaced or cleared at any time, and it is
     * read again on each state change.
     */
    private PlayListener playListener;

    public MyController(Context context) {
        super(context);
    }


    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    @Override
    protected void onPlayStateChanged(int playState) {
        // Only STATE_PREPARED is forwarded; every other state is dropped, and with no listener set
        // the event is lost.
        if (playState == NiceVideoPlayer.STATE_PREPARED) {
            //准备就绪
            if (playListener != null) {
                playListener.statePrepared();
            }
        }
    }

    @Override
    protected void onPlayModeChanged(int playMode) {
    }


    @Override
    protected void reset() {
    }

    @Override
    public void setLenght(long length) {
    }

    @Override
    protected void showChangeVolume(int newVolume) {
    }

    @Override
    protected void hideChangeVolume() {
    }

    @Override
    protected void showChangeBrightness(int newBrightness) {

    }

    @Override

    protected void hideChangeBrightness() {
    }

    @Override
    protected void showChangePosition(long newPositionProgress, int newPosition) {
    }

    @Override
    protected void hideChangePosition() {
    }

    @Override
    protected void updateProgress() {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setImage(@DrawableRes int resId){

    }

    @Override
    public ImageView imageView(){
        // No image view is supplied; callers get null.
        return null;
    }

    @Override
    protected void onShowBgImageView() {
    }

    @Override
    protected void onShowControllerView() {

    }

    /**
     * Called from onPlayStateChanged each time the player reports STATE_PREPARED.
     */
    public interface PlayListener {
        /**
         * 播放状态改变，完成
         */
        void statePrepared();
    }

}
