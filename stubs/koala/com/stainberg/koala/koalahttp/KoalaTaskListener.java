// Stand-in for the Koala HTTP library (not served): the answer to a task, on the main thread:
// the parsed result (null on failure), the request, the HTTP code (-1 when no answer came) and
// the server's or the network's message. Java, so that each listener chooses the nullability of
// its parameters. The result type is read from the listener's type arguments.
package com.stainberg.koala.koalahttp;

public abstract class KoalaTaskListener<T, R> {

    /** The minified name of {@link #onResult}. */
    public void a(T result, R request, int code, String message) {
        onResult(result, request, code, message);
    }

    public void onResult(T result, R request, int code, String message) {
    }
}
