// Stand-in for the NetEase NIM SDK (not served): an event observer. Java, so that Kotlin
// observers may take the event as nullable or not.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
