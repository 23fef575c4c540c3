// Stand-in for xUtils 2's HttpUtils, written for this project from the app's calls:
// send(method, url, params, callback) and download(url, target, autoResume, callback).
// Requests run on a small pool of daemon threads through HttpURLConnection (plain
// url.openConnection(), so the http.proxyHost/http.proxyPort system properties apply);
// every callback is posted to the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int CHUNK = 8192;
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Unlike xUtils 2, whose send returns an HttpHandler that can cancel the request, this stub
     * returns nothing, so a request cannot be cancelled once queued. The callback's onStart is
     * never called here, while xUtils 2 calls it before the request runs; the first call a caller
     * sees is onLoading.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, RequestParams params,
            final RequestCallBack<T> callBack) {
        // Copied here so that later changes to params do not affect this request.
        final List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (params != null) {
            list.addAll(params.getBodyParams());
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                doSend(method, url, list, callBack);
            }
        });
    }

    /**
     * Like send, this returns void rather than the cancellable HttpHandler that xUtils 2 returns,
     * and it never calls onStart.
     */
    public void download(final String url, final String target, final boolean autoResume,
            final RequestCallBack<File> callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                doDownload(url, target, autoResume, callBack);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void doSend(HttpRequest.HttpMethod method, String url,
            List<Map.Entry<String, Object>> params, final RequestCallBack<T> callBack) {
        HttpURLConnection conn = null;
        try {
            boolean get = method == HttpRequest.HttpMethod.GET;
            String target = url;
            byte[] body = new byte[0];
            String contentType = null;
            if (get) {
                String query = formEncode(params);
                if (!query.isEmpty()) {
                    String sep = url.endsWith("?") || url.endsWith("&") ? "" : url.indexOf('?') >= 0 ? "&" : "?";
                    target = url + sep + query;
                }
            } else if (hasFile(params)) {
                String boundary = "----HttpUtils" + UUID.randomUUID().toString().replace("-", "");
                body = multipart(params, boundary);
                contentType = "multipart/form-data; boundary=" + boundary;
            } else {
                body = formEncode(params).getBytes(UTF8);
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            }

            conn = open(target);
            // Any method other than GET goes out as POST with a body in this stub, whereas xUtils
            // 2 sends the request with the method it is given, such as PUT or DELETE.
            conn.setRequestMethod(get ? "GET" : "POST");
            if (get) {
                postLoading(callBack, 0, 0, true);
            } else {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    // Runs at least once, so that even an empty body reports one onLoading.
                    int off = 0;
                    do {
                        int n = Math.min(CHUNK, body.length - off);
                        out.write(body, off, n);
                        off += n;
                        postLoading(callBack, body.length, off, true);
                    } while (off < body.length);
                } finally {
                    out.close();
                }
            }

            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                postStatusFailure(callBack, code, conn.getResponseMessage());
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                copy(in, reply, 0, conn.getContentLengthLong(), callBack);
            } finally {
                in.close();
            }
            postSuccess(callBack, new ResponseInfo<T>((T) new String(reply.toByteArray(), UTF8)));
        } catch (Exception e) {
            postFailure(callBack, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void doDownload(String url, String target, boolean autoResume,
            final RequestCallBack<File> callBack) {
        HttpURLConnection conn = null;
        try {
            final File file = new File(target);
            long existing = autoResume && file.isFile() ? file.length() : 0;
            conn = open(url);
            conn.setRequestMethod("GET");
            if (existing > 0) {
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                postStatusFailure(callBack, code, conn.getResponseMessage());
                return;
            }
            // 206 to our Range: append to what is there; anything else: the whole file, overwrite.
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long base = append ? existing : 0;
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : base + length;
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file, append);
                try {
                    copy(in, out, base, total, callBack);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            postSuccess(callBack, new ResponseInfo<File>(file));
        } catch (Exception e) {
            postFailure(callBack, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out, long current, long total,
            RequestCallBack<?> callBack) throws IOException {
        byte[] buf = new byte[CHUNK];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            current += n;
            postLoading(callBack, total, current, false);
        }
    }

    private static boolean hasFile(List<Map.Entry<String, Object>> params) {
        for (Map.Entry<String, Object> p : params) {
            if (p.getValue() instanceof File) {
                return true;
            }
        }
        return false;
    }

    // name=value&...; a null value is sent empty. File values are not sent this way.
    private static String formEncode(List<Map.Entry<String, Object>> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> p : params) {
            if (p.getValue() instanceof File) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = p.getValue() == null ? "" : (String) p.getValue();
            sb.append(URLEncoder.encode(String.valueOf(p.getKey()), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] multipart(List<Map.Entry<String, Object>> params, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> p : params) {
            String name = quote(String.valueOf(p.getKey()));
            out.write(("--" + boundary + "\r\n").getBytes(UTF8));
            if (p.getValue() instanceof File) {
                File file = (File) p.getValue();
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                        + quote(file.getName()) + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF8));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[CHUNK];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                String value = p.getValue() == null ? "" : (String) p.getValue();
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + value).getBytes(UTF8));
            }
            out.write("\r\n".getBytes(UTF8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        return out.toByteArray();
    }

    private static String quote(String s) {
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <T> void postSuccess(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    private static void postLoading(final RequestCallBack<?> callBack, final long total, final long current,
            final boolean isUploading) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, isUploading);
            }
        });
    }

    private static void postStatusFailure(RequestCallBack<?> callBack, int code, String reason) {
        String msg = reason == null || reason.isEmpty() ? "HTTP " + code : "HTTP " + code + " " + reason;
        postFailure(callBack, new HttpException(code, msg), msg);
    }

    private static void postFailure(RequestCallBack<?> callBack, Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : e.toString();
        postFailure(callBack, new HttpException(msg, e), msg);
    }

    private static void postFailure(final RequestCallBack<?> callBack, final HttpException error, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }
}
