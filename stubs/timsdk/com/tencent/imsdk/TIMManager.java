// Stand-in for Tencent's IM SDK (com.tencent.imsdk: served, but its engine is a native library built
// for Android devices only): a small in-process IM. login keeps the user; a message sent in a
// conversation is stamped with its sender and time, kept in the conversation and handed back.
package com.tencent.imsdk;

import java.util.HashMap;
import java.util.Map;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private String loginUser = "";

    public static TIMManager getInstance() {
        return instance;
    }

    /** Any user id is taken (the signature can't be checked here); an empty one fails. */
    public void login(String identifier, String userSig, TIMCallBack callback) {
        if (identifier == null || identifier.isEmpty()) {
            if (callback != null) callback.onError(6017, "invalid identifier");
            return;
        }
        loginUser = identifier;
        if (callback != null) callback.onSuccess();
    }

    public String getLoginUser() {
        return loginUser;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        TIMConversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            conversations.put(key, conversation);
        }
        return conversation;
    }
}
