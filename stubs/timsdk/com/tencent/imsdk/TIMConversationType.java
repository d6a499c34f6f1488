// Stand-in for Tencent's IM SDK (see TIMManager): the kinds of conversation.
package com.tencent.imsdk;

public enum TIMConversationType {
    Invalid, C2C, Group, System
}
