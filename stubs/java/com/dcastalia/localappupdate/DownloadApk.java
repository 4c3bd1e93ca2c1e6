// Stand-in for LocalAppUpdate's DownloadApk: downloads an APK on a background thread and then asks
// the system to install it. The file is saved under the app's external files folder (the internal
// files folder when there is none), named after the URL's last path segment, for example
// .../files/cdic-2.0.apk for http://host/apk/cdic-2.0.apk. It is written under a ".part" name
// and renamed when complete, so the final file only exists once fully downloaded.
package com.dcastalia.localappupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApk {

    private static final String TAG = "DownloadApk";

    private final Context context;

    public DownloadApk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void startDownloadingApk(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "No APK URL given");
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File apk = download(url);
                main.post(() -> install(apk));
            } catch (IOException e) {
                Log.e(TAG, "Failed to download " + url, e);
            }
        }, "DownloadApk").start();
    }

    private File download(String url) throws IOException {
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) name = "update.apk";
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File apk = new File(dir, name);
        File part = new File(dir, name + ".part");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        if (apk.exists() && !apk.delete()) throw new IOException("Cannot replace " + apk);
        if (!part.renameTo(apk)) throw new IOException("Cannot rename " + part + " to " + apk);
        return apk;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer (ActivityNotFoundException), or file:// URIs refused from API 24 on.
            Log.e(TAG, "Cannot start the installer for " + apk, e);
        }
    }
}
