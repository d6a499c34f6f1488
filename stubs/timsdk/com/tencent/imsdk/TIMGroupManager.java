// Stand-in for Tencent's IM SDK (see TIMManager): joining a group, through the IM service where there
// is one (which lets in only the members the app's server let into the group).
package com.tencent.imsdk;

public class TIMGroupManager {
    private static final TIMGroupManager instance = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return instance;
    }

    public void applyJoinGroup(String groupId, String reason, TIMCallBack callback) {
        if (TIMManager.service() == null) {
            callback.onSuccess();
            return;
        }
        new Thread(() -> {
            try {
                TIMManager.getInstance().request("POST", "im/groups/" + groupId + "/join", null);
            } catch (TIMManager.TIMException e) {
                callback.onError(e.code, e.getMessage());
                return;
            } catch (Exception e) {
                callback.onError(6012, e.toString());
                return;
            }
            callback.onSuccess();
        }, "TIMGroupManager-join").start();
    }
}
