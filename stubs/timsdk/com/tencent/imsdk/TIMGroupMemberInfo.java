// Stand-in for Tencent's IM SDK (see TIMManager): a member of a group, with the name card the group
// gives it (none for a message of the local IM).
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
    String nameCard = "";

    public String getNameCard() {
        return nameCard;
    }
}
