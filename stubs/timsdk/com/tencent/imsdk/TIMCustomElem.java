// Stand-in for Tencent's IM SDK (see TIMManager): a custom element, its data as bytes (none are sent
// here: nothing in the app makes one).
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data;

    public byte[] getData() {
        return data;
    }
}
