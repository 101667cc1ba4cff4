/*
 * Base for custom IM messages whose payload is JSON stored in the message's custom element.
 * onProcessMessage decodes the bytes into a map and fills the shared fields: display content,
 * sysMsgTypeIden and businessID. It then hands the map to the subclass's onParseDataMap for its
 * own fields. A JSON syntax error stops parsing silently, and the subclass hook then does not run.
 */
package com.melnelix.peiyinkuang.txIM.message;

import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.melnelix.peiyinkuang.api.JsonUtil;
import com.melnelix.peiyinkuang.utils.GeneralUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息基类
 */
public abstract class BaseTIMMessageBean extends TUIMessageBean {
    /**
     * Display text; onGetDisplayString falls back to a fixed placeholder while this is null.
     */
    protected String content;
    protected String sysMsgTypeIden;
    protected String businessID;
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSysMsgTypeIden() {
        return sysMsgTypeIden;
    }

    public void setSysMsgTypeIden(String sysMsgTypeIden) {
        this.sysMsgTypeIden = sysMsgTypeIden;
    }

    public String getBusinessID() {
        return businessID;
    }

    public void setBusinessID(String businessID) {
        this.businessID = businessID;
    }

    @Override
    public String onGetDisplayString() {
        if (this.content == null)
            return "[自定义消息]";
        else
            return this.content;
    }

    /**
     * 解析自定义消息中的JSON数据
     */
    @Override
    public void onProcessMessage(V2TIMMessage v2TIMMessage) {
        if(v2TIMMessage == null){
            return;
        }
        // Assumes the message carries a custom element. The bytes are decoded with the platform
        // default charset.
        byte[] data = v2TIMMessage.getCustomElem().getData();
        String dataStr = new String(data);
        try {
            Map<String, Object> objectMap = JsonUtil.jsonToMap(dataStr);
            if(objectMap == null){
                return;
            }
            HashMap<String, Object> dataMap = new HashMap<>(objectMap);
            // Preference order is "content", then "title", then a placeholder. For example,
            // {"title":"Hi"} sets content to "Hi".
            if(dataMap.containsKey("content")){
                this.content = GeneralUtils.getV(dataMap, "content", "[未知的消息类型]");
            }else if(dataMap.containsKey("title")){
                this.content = GeneralUtils.getV(dataMap, "title", "[未知的消息类型]");
            }else{
                this.content = "[未知的消息类型]";
            }
            // businessId is used only when it is a string. Any other type is treated as absent.
            Object rawBusinessId = dataMap.get("businessId");
            businessID = rawBusinessId instanceof String ? (String) rawBusinessId : null;
            // Defaults to the empty string when the key is absent.
            sysMsgTypeIden = GeneralUtils.getV(dataMap,"sysMsgTypeIden", "");
            // The empty or missing businessId falls back to sysMsgTypeIden. For example,
            // {"businessId":5,"sysMsgTypeIden":"X"} gives businessID "X", because the non-string 5
            // is treated as absent.
            if(TextUtils.isEmpty(businessID)){
                businessID = sysMsgTypeIden;
            }
            // Called only after the shared fields are set, so subclasses can rely on them.
            onParseDataMap(dataMap);
        } catch (JsonSyntaxException ignored) {

        }
    }

    /**
     * 解析成功后调用，子类重写此抽象方法，将dataMap组装数据
     * @param dataMap dataMap
     */
    public abstract void onParseDataMap(HashMap dataMap);
}
