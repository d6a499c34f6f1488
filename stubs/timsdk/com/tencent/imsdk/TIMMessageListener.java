// Stand-in for Tencent's IM SDK (see TIMManager): told of the messages that came in for the user.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    /** True stops the listeners added after this one from being told. */
    boolean onNewMessages(List<TIMMessage> msgs);
}
