// Stand-in for the Tencent chat kit's search module (TUISearch): a found message; only the type is used.
package com.tencent.qcloud.tuikit.tuisearch.bean;

public class MessageInfo {
}
