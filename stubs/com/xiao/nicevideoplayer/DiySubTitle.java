// Stand-in for the NiceVideoPlayer fork's DiySubTitle: one subtitle cue, shown from b to e (milliseconds into the video) with the text c.
package com.xiao.nicevideoplayer;

public class DiySubTitle {

    // Field names are the keys of the cues in the server's reply, which Gson maps onto them.
    private int b;
    private int e;
    private String c;

    public DiySubTitle() {
    }

    public DiySubTitle(int b, int e, String c) {
        this.b = b;
        this.e = e;
        this.c = c;
    }

    void set(int b, int e, String c) {
        this.b = b;
        this.e = e;
        this.c = c;
    }

    public int getB() {
        return b;
    }

    public int getE() {
        return e;
    }

    public String getC() {
        return c;
    }
}
