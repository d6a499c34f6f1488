// Stand-in for Tencent's IM SDK (see TIMManager): the answer of a call that gives a value.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}
