// Stand-in for Tencent's IM SDK (see TIMManager): a message of elements, stamped when it is sent, or
// read from the IM service's JSON when it comes in.
package com.tencent.imsdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elements = new ArrayList<>();
    private final TIMGroupMemberInfo senderProfile = new TIMGroupMemberInfo();
    private TIMConversation conversation;
    private String msgId = "";
    private String sender = "";
    private long timestamp;
    private boolean self;

    public int addElement(TIMElem elem) {
        elements.add(elem);
        return 0;
    }

    public TIMElem getElement(int i) {
        return elements.get(i);
    }

    public long getElementCount() {
        return elements.size();
    }

    /** A message of a group as the IM service gives it: seq, group, from, nameCard, time, elems. */
    static TIMMessage received(JsonObject json) {
        TIMMessage message = new TIMMessage();
        for (JsonElement e : json.getAsJsonArray("elems")) {
            JsonObject elem = e.getAsJsonObject();
            if ("text".equals(elem.get("type").getAsString())) {
                TIMTextElem text = new TIMTextElem();
                text.setText(elem.get("text").getAsString());
                message.addElement(text);
            } else {
                TIMCustomElem custom = new TIMCustomElem();
                custom.setDesc(elem.get("desc").getAsString());
                custom.setExt(elem.get("ext").getAsString().getBytes(StandardCharsets.UTF_8));
                custom.setData(elem.get("data").getAsString().getBytes(StandardCharsets.UTF_8));
                message.addElement(custom);
            }
        }
        String group = json.get("group").getAsString();
        message.conversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, group);
        message.stamp(json);
        return message;
    }

    /** The sender, name card, time and id the IM service gave the message. */
    void stamp(JsonObject json) {
        sender = json.get("from").getAsString();
        self = sender.equals(TIMManager.getInstance().getLoginUser());
        senderProfile.nameCard = json.get("nameCard").getAsString();
        timestamp = json.get("time").getAsLong();
        msgId = json.get("group").getAsString() + "-" + json.get("seq").getAsString();
    }

    void sent(TIMConversation conversation, String sender, int index) {
        this.conversation = conversation;
        this.sender = sender;
        self = sender.equals(TIMManager.getInstance().getLoginUser());
        timestamp = System.currentTimeMillis() / 1000;
        msgId = conversation.getPeer() + "-" + index;
    }

    public TIMConversation getConversation() {
        return conversation;
    }

    public String getMsgId() {
        return msgId;
    }

    public boolean isSelf() {
        return self;
    }

    public long timestamp() {
        return timestamp;
    }

    public String getSender() {
        return sender;
    }

    /** No profiles are kept: the nickname is empty, as for a user who set none. */
    public String getSenderNickname() {
        return "";
    }

    public TIMGroupMemberInfo getSenderGroupMemberProfile() {
        return senderProfile;
    }
}
