/*
 * Opens a signalling WebSocket and forwards its open, text, close and failure events to one
 * Listener. send and close act on the socket from the latest connect and do nothing before any
 * connect. Listener calls do not arrive on the UI thread.
 */
package com.beldelin.tea.mobile.nativemeeting;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 信令 WebSocket：OkHttp 之上的薄封装。Listener callbacks come on OkHttp's reader thread.
 */
public class WsClient {
    public interface Listener {
        void onOpen();
        void onText(String text);
        void onClose();
        void onError(String e);
    }

    /**
     * One client is shared by every instance, so all sockets use the same OkHttp connection pool
     * and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private WebSocket ws;

    public void connect(String url, final Listener l) {
        ws = CLIENT.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) { l.onOpen(); }
            @Override public void onMessage(WebSocket w, String text) { l.onText(text); }
            // Answers the peer's close with code 1000 so the close handshake completes and
            // onClosed, and with it Listener.onClose, follows.
            @Override public void onClosing(WebSocket w, int code, String reason) { w.close(1000, null); }
            @Override public void onClosed(WebSocket w, int code, String reason) { l.onClose(); }
            @Override public void onFailure(WebSocket w, Throwable t, Response r) {
                // After a failure OkHttp does not call onClosed, so the listener gets onError
                // instead of onClose, with a fixed text when the exception has no message.
                l.onError(t.getMessage() == null ? "连接失败" : t.getMessage());
            }
        });
    }

    public void send(String text) { if (ws != null) ws.send(text); }

    public void close() { if (ws != null) ws.close(1000, null); }
}
