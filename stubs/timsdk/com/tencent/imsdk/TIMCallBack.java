// Stand-in for Tencent's IM SDK (see TIMManager): the answer of a call.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}
