// Stand-in for Tencent's IM SDK (com.tencent.imsdk: served, but its engine is a native library built
// for Android devices only): a small IM. login keeps the user; a message sent in a conversation is
// stamped with its sender and time, kept in the conversation and handed back. Where the IM service
// can be reached (its stand-in is part of the app's server stand-in, stubs/server ImRoutes, whose
// base the system property "coterie.server" gives), a group's texts go through it, and the logged-in
// user's new messages are fetched from it while logged in and handed to the message listeners.
package com.tencent.imsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    private static final TIMManager instance = new TIMManager();
    private final Map<String, TIMConversation> conversations = new HashMap<>();
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String loginUser = "";
    private volatile Thread receiver;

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
        if (service() != null && receiver == null) {
            receiver = new Thread(this::receive, "TIMManager-receive");
            receiver.setDaemon(true);
            receiver.start();
        }
        if (callback != null) callback.onSuccess();
    }

    public String getLoginUser() {
        return loginUser;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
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

    /** Fetches the user's new messages a few times a second and hands them to the listeners. */
    private void receive() {
        while (true) {
            try {
                JsonObject answer = request("GET", "im/messages", null);
                List<TIMMessage> messages = new ArrayList<>();
                for (JsonElement m : answer.getAsJsonArray("messages")) messages.add(TIMMessage.received(m.getAsJsonObject()));
                if (!messages.isEmpty()) {
                    for (TIMMessageListener listener : listeners) if (listener.onNewMessages(messages)) break;
                }
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** The IM service's base URL, or null where there is none. */
    static String service() {
        String base = System.getProperty("coterie.server");
        return base == null || base.trim().isEmpty() ? null : base.endsWith("/") ? base : base + "/";
    }

    /** Calls the IM service as the logged-in user; an error answer throws its code (TIMException). */
    JsonObject request(String method, String path, JsonObject body) throws Exception {
        URL url = new URL(service() + path + "?identifier=" + URLEncoder.encode(loginUser, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (status >= 400) {
                JsonObject error = answer.getAsJsonObject("error");
                throw new TIMException(error.get("code").getAsString(), error.get("message").getAsString());
            }
            return answer;
        }
    }

    /** An error the IM service answered: its code (a number, as the SDK's codes are) and text. */
    static class TIMException extends Exception {
        final int code;

        TIMException(String code, String desc) {
            super(desc);
            int parsed;
            try {
                parsed = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                parsed = 6013;
            }
            this.code = parsed;
        }
    }
}
