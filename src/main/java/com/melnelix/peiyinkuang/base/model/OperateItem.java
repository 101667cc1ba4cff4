/*
 * Represents one entry of an operation or share menu: a label, an image resource id and an integer
 * action id, all changeable after construction. The static constants supply action ids, grouped as
 * list or detail types (0 to 3), share targets (1 to 6) and dynamic-item actions (10 to 13).
 */
package com.melnelix.peiyinkuang.base.model;

public class OperateItem {

    /**
     * These type values overlap the SHARE_ constants numerically; for example,
     * TYPE_SHARE_RECOMMEND and SHARE_GROUP are both 2, so a value alone does not tell which group
     * it came from.
     */
    public static final int TYPE_DYNAMIC_LIST = 0;
    public static final int TYPE_DYNAMIC_DETAIL = 1;
    public static final int TYPE_SHARE_RECOMMEND = 2;
    public static final int TYPE_SHARE_TIMBRE = 3;

    //分享的私聊
    public static final int SHARE_PRIVATE = 1;
    //分享的群聊
    public static final int SHARE_GROUP = 2;
    //微信好友
    public static final int SHARE_WECHAT = 3;
    //微信朋友圈
    public static final int SHARE_WECHAT_MOMENT = 4;
    public static final int SHARE_QQ = 5;
    public static final int SHARE_COPY_URL = 6;
    //动态删除
    public static final int DYNAMIC_DEL = 12;
    //音色录制
    public static final int DYNAMIC_RECORD = 10;

    public static final int DYNAMIC_REPORT = 11;
    public static final int SHARE_DYNAMIC = 13;

    /**
     * 显示文本
     */
    private String content;
    /**
     * 显示图片
     */
    private int imgRes;

    private int id;

    public OperateItem(String content, int imgRes, int id){
        this.content = content;
        this.imgRes = imgRes;
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getImgRes() {
        return imgRes;
    }

    public void setImgRes(int imgRes) {
        this.imgRes = imgRes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "OperateItem{" +
                "content='" + content + '\'' +
                ", imgPath=" + imgRes +
                ", id=" + id +
                '}';
    }
}
