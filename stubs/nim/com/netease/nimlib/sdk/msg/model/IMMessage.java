// Stand-in for the NetEase NIM SDK (not served): an IM message. Java, so that its extension maps
// read as Java maps (null-checked, assigned and filled in place by the callers).
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import java.util.Map;

public interface IMMessage {
    String getUuid();
    String getSessionId();
    SessionTypeEnum getSessionType();
    String getFromAccount();
    MsgTypeEnum getMsgType();
    MsgStatusEnum getStatus();
    void setStatus(MsgStatusEnum status);
    String getContent();
    void setContent(String content);
    MsgAttachment getAttachment();
    void setAttachment(MsgAttachment attachment);
    Map<String, Object> getRemoteExtension();
    void setRemoteExtension(Map<String, Object> extension);
    Map<String, Object> getLocalExtension();
    void setLocalExtension(Map<String, Object> extension);
    long getTime();
    CustomMessageConfig getConfig();
    void setConfig(CustomMessageConfig config);
    String getPushContent();
    void setPushContent(String pushContent);
    Map<String, Object> getPushPayload();
    void setPushPayload(Map<String, Object> pushPayload);
}
