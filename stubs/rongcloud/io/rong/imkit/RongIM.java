// Stand-in for RongCloud's RongIM, written for this project from the app's calls: a single
// instance, listener setters that keep what they are given, and connect(token, callback).
// There is no chat server here; nothing ever delivers a message to the listeners.
package io.rong.imkit;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;

public final class RongIM {

    private static final RongIM INSTANCE = new RongIM();

    private static RongIMClient.OnReceivePushMessageListener receivePushMessageListener;
    private static RongIMClient.OnReceiveMessageListener receiveMessageListener;
    private static ConversationBehaviorListener conversationBehaviorListener;

    private OnSendMessageListener sendMessageListener;

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendMessageListener = listener;
    }

    public static void setOnReceivePushMessageListener(RongIMClient.OnReceivePushMessageListener listener) {
        receivePushMessageListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        receiveMessageListener = listener;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        conversationBehaviorListener = listener;
    }

    /**
     * Answers on the main thread as a connected client would: onTokenIncorrect() for a null or
     * empty token, else onSuccess with the token's user. With no server to resolve the token to
     * a user id, the token string itself is passed as that user.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty()) {
                    callback.onTokenIncorrect();
                } else {
                    callback.onSuccess(token);
                }
            }
        });
    }

    public interface OnSendMessageListener {
    }

    public interface ConversationBehaviorListener {
    }
}
