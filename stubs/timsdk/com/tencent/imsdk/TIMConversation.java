// Stand-in for Tencent's IM SDK (see TIMManager): a conversation keeps the messages sent in it; a
// group's texts go through the IM service where there is one.
package com.tencent.imsdk;

import com.google.gson.JsonObject;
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

    /** Sends as the logged-in user; fails (6014) when no one is logged in or the peer is empty, and
     * with the IM service's code when it refuses a group's text (10017 muted, 10007 not a member). */
    public void sendMessage(TIMMessage message, TIMValueCallBack<TIMMessage> callback) {
        String user = TIMManager.getInstance().getLoginUser();
        if (user.isEmpty() || peer == null || peer.isEmpty()) {
            callback.onError(user.isEmpty() ? 6014 : 6017, user.isEmpty() ? "not logged in" : "invalid peer");
            return;
        }
        if (type == TIMConversationType.Group && TIMManager.service() != null) {
            new Thread(() -> sendToGroup(message, callback), "TIMConversation-send").start();
            return;
        }
        synchronized (messages) {
            message.sent(this, user, messages.size());
            messages.add(message);
        }
        callback.onSuccess(message);
    }

    private void sendToGroup(TIMMessage message, TIMValueCallBack<TIMMessage> callback) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.getElementCount(); i++) {
            if (message.getElement(i) instanceof TIMTextElem) text.append(((TIMTextElem) message.getElement(i)).getText());
        }
        JsonObject body = new JsonObject();
        body.addProperty("text", text.toString());
        try {
            JsonObject answer = TIMManager.getInstance().request("POST", "im/groups/" + peer + "/messages", body);
            synchronized (messages) {
                message.sent(this, TIMManager.getInstance().getLoginUser(), messages.size());
                message.stamp(answer);
                messages.add(message);
            }
        } catch (TIMManager.TIMException e) {
            callback.onError(e.code, e.getMessage());
            return;
        } catch (Exception e) {
            callback.onError(6012, e.toString());
            return;
        }
        callback.onSuccess(message);
    }
}
