/*
 * Sets up the whole application. onCreate initializes Stetho, the Prefs wrapper, the Calligraphy
 * font interceptor and the general notification channel, then registers CDiCJobCreator and
 * schedules the eleven background jobs it can rebuild by tag. The object also listens to activity
 * lifecycle callbacks to track one current activity. dataRefreshed and dataRefreshError forward
 * refresh events to that activity only when it implements DataRefreshListener. getInstance reaches
 * this object through any context's application context.
 */
package com.valroto.cdic;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.valroto.cdic.jobs.RefreshDataItemsJob;
import com.valroto.cdic.jobs.SyncA1CJob;
import com.valroto.cdic.jobs.SyncAdmissionsJob;
import com.valroto.cdic.jobs.SyncClinicalExaminationJob;
import com.valroto.cdic.jobs.SyncDiagnosisJob;
import com.valroto.cdic.jobs.SyncNotificationsReadAt;
import com.valroto.cdic.jobs.SyncPatientsJob;
import com.valroto.cdic.jobs.SyncStocksJob;
import com.valroto.cdic.jobs.SyncSubmissionsJob;
import com.valroto.cdic.jobs.SyncUniversalScreeningJob;
import com.valroto.cdic.jobs.SyncVisitsJob;
import com.evernote.android.job.JobManager;
import com.facebook.stetho.Stetho;
import com.orm.SugarApp;
import com.pixplicity.easyprefs.library.Prefs;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class CDiCApp extends SugarApp implements Application.ActivityLifecycleCallbacks {

    /**
     * Identifier and visible name of the channel that createNotificationChannel makes at default
     * importance.
     */
    public static String CHANNEL_ID = "GENERAL_NOTIFICATION_CHANNEL";
    public static String CHANNEL_NAME = "General Notification Service Channel";

    /**
     * Last activity reported as created or resumed; it may still point at a paused or stopped one
     * until that same activity is destroyed.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        Stetho.initializeWithDefaults(this);

        new Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // The interceptor applies only to activities that wrap their base context with
        // ViewPumpContextWrapper, as CDiCBaseActivity does.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getResources().getString(R.string.font_path))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // On API 26 and above, notifications must target an existing channel; on older versions
        // this call does nothing.
        createNotificationChannel();

        // The creator lets JobManager turn each scheduled tag back into a Job instance when it is
        // due; a tag it doesn't know yields null.
        JobManager.create(this).addJobCreator(new CDiCJobCreator());
        SyncPatientsJob.schedule();
        SyncVisitsJob.schedule();
        SyncA1CJob.schedule();
        SyncUniversalScreeningJob.schedule();
        SyncClinicalExaminationJob.schedule();
        SyncDiagnosisJob.schedule();
        RefreshDataItemsJob.schedule();
        SyncStocksJob.schedule();
        SyncSubmissionsJob.schedule();
        SyncAdmissionsJob.schedule();
        SyncNotificationsReadAt.schedule();

        // Application.onCreate runs before any activity is created, so every activity's callbacks
        // reach this object.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded on older platforms.
        MultiDex.install(this);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = ApiCompat.newNotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The created and resumed callbacks set currentActivity, and destroying it clears it.
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps a newer activity tracked. For example, if A resumes, then B
        // resumes, then A is destroyed, B stays current.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Returns null when no activity is tracked or when the tracked one doesn't implement
     * DataRefreshListener.
     */
    private DataRefreshListener getCurrentDataRefreshListener() {
        if (currentActivity != null && (currentActivity instanceof DataRefreshListener)) {
            return (DataRefreshListener) currentActivity;
        } else {
            return null;
        }
    }

    /**
     * Only the tracked activity hears about the refresh of dataClass; with no listener the event
     * is dropped, not queued.
     */
    public void dataRefreshed(Class dataClass) {
        DataRefreshListener dataRefreshListener = getCurrentDataRefreshListener();
        if (dataRefreshListener != null) {
            dataRefreshListener.onDataRefreshed(dataClass);
        }
    }

    /**
     * Same routing as dataRefreshed: the error text goes only to a tracked listener activity.
     */
    public void dataRefreshError(String error) {
        DataRefreshListener dataRefreshListener = getCurrentDataRefreshListener();
        if (dataRefreshListener != null) {
            dataRefreshListener.onDataRefreshError(error);
        }
    }

    /**
     * The cast throws ClassCastException if the application context isn't a CDiCApp.
     */
    public static CDiCApp getInstance(Context context) {
        return (CDiCApp) context.getApplicationContext();
    }
}
