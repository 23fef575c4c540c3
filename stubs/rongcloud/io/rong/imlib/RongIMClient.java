// Stand-in for RongCloud's RongIMClient, written for this project from the app's calls:
// the connect callback, its error codes, and the two receive-listener types that
// RongIM's setters take. Nothing here ever delivers a message, so the listeners declare no methods.
package io.rong.imlib;

public final class RongIMClient {

    private RongIMClient() {
    }

    public abstract static class ConnectCallback {

        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        UNKNOWN, NETWORK_UNAVAILABLE
    }

    public interface OnReceivePushMessageListener {
    }

    public interface OnReceiveMessageListener {
    }
}
