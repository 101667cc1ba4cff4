// Stand-in for the Tencent chat kit core (TUICore): click on a pop-up menu entry.
package com.tencent.qcloud.tuicore.component.action;

public interface PopActionClickListener {
    void onActionClick(int position, Object data);
}
