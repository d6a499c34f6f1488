// Stand-in for Tencent's IM SDK (see TIMManager): a message of elements, stamped when it is sent.
package com.tencent.imsdk;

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
