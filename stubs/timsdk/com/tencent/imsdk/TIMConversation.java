// Stand-in for Tencent's IM SDK (see TIMManager): a conversation keeps the messages sent in it.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    private final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public String getPeer() {
        return peer;
    }

    /** Sends as the logged-in user; fails (6014) when no one is logged in or the peer is empty. */
    public void sendMessage(TIMMessage message, TIMValueCallBack<TIMMessage> callback) {
        String user = TIMManager.getInstance().getLoginUser();
        if (user.isEmpty() || peer == null || peer.isEmpty()) {
            callback.onError(user.isEmpty() ? 6014 : 6017, user.isEmpty() ? "not logged in" : "invalid peer");
            return;
        }
        synchronized (messages) {
            message.sent(this, user, messages.size());
            messages.add(message);
        }
        callback.onSuccess(message);
    }
}
