// Stand-in for xUtils 2's BitmapUtils, written for this project from the app's calls:
// new BitmapUtils(Context).display(ImageView, uri), uri being a file path or an http(s) URL.
// The image is loaded on a background thread and set on the main thread; a null uri or a
// failed load leaves the view as it was. No caching.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BitmapUtils");
            t.setDaemon(true);
            return t;
        }
    });

    // The last uri asked for each view, so that a recycled list row does not get an older image.
    private static final Map<ImageView, String> WANTED =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final Context context;

    public BitmapUtils(Context context) {
        this.context = context;
    }

    public void display(final ImageView view, final String uri) {
        if (view == null) {
            return;
        }
        if (uri == null) {
            WANTED.remove(view);
            return;
        }
        WANTED.put(view, uri);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri);
                if (bitmap == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(WANTED.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap load(String uri) {
        try {
            String lower = uri.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return new File(uri).isFile() ? BitmapFactory.decodeFile(uri) : null;
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() / 100 != 2) {
                    return null;
                }
                InputStream in = conn.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
