/*
 * POSTs form-encoded parameters to a URL on a new thread and reports back through the Handler, so
 * the result arrives on that handler's looper. what 2 carries the UTF-8 reply body. what 1 carries
 * a text such as "HTTP status 404" or an exception's toString. Each call starts its own thread and
 * sends one message.
 */
package com.rentanix.adlib.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a request on a background thread and tells the handler what 2 with the reply body, or
 * what 1 with a message when the request fails or the status is not 200.
 */
public class HttpRequest {
    /**
     * name() of the constant is used as the HTTP verb.
     */
    public enum Method { POST }

    private final Handler handler;

    public HttpRequest(Handler handler) {
        this.handler = handler;
    }

    public void request(final String url, final Uri.Builder params, final Method method) {
        // The query is built on the caller's thread before the thread starts; it is null when the
        // builder has no parameters.
        final String query = params.build().getEncodedQuery();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Each limit is 10 s, so a server that doesn't answer ends as what 1 through
                    // the timeout exception.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod(method.name());
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    // A null query becomes an empty body, so the POST is still sent.
                    out.write((query == null ? "" : query).getBytes("UTF-8"));
                    out.close();

                    // This call sends the request; any status other than 200 reports what 1,
                    // including other 2xx codes.
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        handler.sendMessage(Message.obtain(handler, 1, "HTTP status " + status));
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // Stops when read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) > 0; )
                        body.write(buf, 0, n);
                    in.close();
                    // The body is decoded only after it is all read, so a multibyte character
                    // split across two 4096-byte reads stays whole.
                    handler.sendMessage(Message.obtain(handler, 2, body.toString("UTF-8")));
                } catch (Exception e) {
                    // Covers a bad URL, connect failure, timeout or read error.
                    handler.sendMessage(Message.obtain(handler, 1, e.toString()));
                }
            }
        }).start();
    }
}
