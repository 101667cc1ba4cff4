// Stand-in for the Tencent chat kit (TUIChat): which message bean and row holder show a custom message, by the business id in its payload.
package com.tencent.qcloud.tuikit.tuichat;

import com.tencent.qcloud.tuikit.tuichat.bean.message.TUIMessageBean;
import com.tencent.qcloud.tuikit.tuichat.ui.view.message.viewholder.MessageContentHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TUIChatService {
    private static final Map<String, Class<? extends TUIMessageBean>> BEANS = new HashMap<>();
    private static final Map<Class<? extends TUIMessageBean>, Class<? extends MessageContentHolder>> HOLDERS = new HashMap<>();
    private static final List<Class<? extends MessageContentHolder>> HOLDER_TYPES = new ArrayList<>();

    /**
     * A custom message whose payload has this business id (JSON key "businessID", "businessId"
     * or "sysMsgTypeIden") becomes beanClass (which needs a no-argument constructor) and is shown
     * by holderClass (which needs a constructor taking the row View). holderClass may be null:
     * the row then shows the bean's display string.
     */
    public static synchronized void addCustomMessageType(String businessID, Class<? extends TUIMessageBean> beanClass,
                                                         Class<? extends MessageContentHolder> holderClass) {
        BEANS.put(businessID, beanClass);
        if (holderClass != null) {
            HOLDERS.put(beanClass, holderClass);
            if (!HOLDER_TYPES.contains(holderClass)) {
                HOLDER_TYPES.add(holderClass);
            }
        }
    }

    public static synchronized Class<? extends TUIMessageBean> getMessageBeanClass(String businessID) {
        return businessID == null ? null : BEANS.get(businessID);
    }

    public static synchronized Class<? extends MessageContentHolder> getHolderClass(Class<?> beanClass) {
        return HOLDERS.get(beanClass);
    }

    /** A view type (1, 2, ...) for a registered holder class, 0 if it is not registered. */
    public static synchronized int getViewType(Class<? extends MessageContentHolder> holderClass) {
        return HOLDER_TYPES.indexOf(holderClass) + 1;
    }

    public static synchronized Class<? extends MessageContentHolder> getHolderClassByViewType(int viewType) {
        return viewType >= 1 && viewType <= HOLDER_TYPES.size() ? HOLDER_TYPES.get(viewType - 1) : null;
    }
}
