// Stand-in for AQuery's QueryView: wraps one view (or none) and applies text, click, visibility
// and image calls to it. Every call on a missing view does nothing.
package com.aquery.query;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QueryView {

    private final Context context;
    private View view;

    public QueryView(Context context) {
        this.context = context;
    }

    public QueryView setView(View view) {
        this.view = view;
        return this;
    }

    public QueryView text(CharSequence text) {
        if (view instanceof TextView) ((TextView) view).setText(text);
        return this;
    }

    /**
     * The view's text, or "" when the view is missing or shows no text.
     */
    public String text() {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    public QueryView click(View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
        return this;
    }

    public QueryView show() {
        if (view != null) view.setVisibility(View.VISIBLE);
        return this;
    }

    public QueryView hide() {
        if (view != null) view.setVisibility(View.GONE);
        return this;
    }

    public <T> T as(Class<T> type) {
        return view == null ? null : type.cast(view);
    }

    public QueryView image(int resId) {
        if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
        return this;
    }

    /**
     * Fetches and decodes the image on a background thread, then sets it on the main thread.
     * Failures are logged and leave the image as it was.
     */
    public QueryView image(String url) {
        if (!(view instanceof ImageView) || TextUtils.isEmpty(url)) return this;
        final ImageView imageView = (ImageView) view;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w("AQuery", "Image " + url + " -> HTTP " + connection.getResponseCode());
                    return;
                }
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) main.post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.w("AQuery", "Failed to load image " + url, e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "AQuery-image").start();
        return this;
    }
}
