// Stand-in for Tencent's IM SDK (see TIMManager): a member of a group, with no name card set.
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    public String getNameCard() {
        return "";
    }
}
