// Stand-in for the NiceVideoPlayer fork's DiySubTitleEntry: a subtitle cue together with its index in the cue list, reloaded in place as playback moves on.
package com.xiao.nicevideoplayer;

public class DiySubTitleEntry extends DiySubTitle {

    private int position;

    public DiySubTitleEntry(int b, int e, String c, int position) {
        super(b, e, c);
        this.position = position;
    }

    public void setAllData(int b, int e, String c, int position) {
        set(b, e, c);
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
