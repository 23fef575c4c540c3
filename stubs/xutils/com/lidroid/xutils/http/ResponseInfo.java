// Stand-in for xUtils 2's ResponseInfo, written for this project from the app's calls:
// the app only reads the public field result (reply text, or the downloaded File).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
