// Stand-in for Tencent's IM SDK (see TIMManager): an element of a message.
package com.tencent.imsdk;

public class TIMElem {
}
