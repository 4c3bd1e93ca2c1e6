/*
 * Static factories build a NotificationChannel and an InputStream-based ExifInterface, each marked
 * with the API level it needs, so callers check the SDK version before calling them.
 */
package com.valroto.cdic;

import android.app.NotificationChannel;
import android.media.ExifInterface;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps constructors of classes from newer API levels.
 */
public final class ApiCompat {
    private ApiCompat() {
    }

    @RequiresApi(Build.VERSION_CODES.O)
    static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The InputStream constructor exists only from API 24, so the annotation names N.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    static ExifInterface newExifInterface(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
