/*
 * Holds the signed-in user's local state: the bearer token in Prefs under TOKEN and the Profile
 * row stored through Sugar ORM, with role checks read from that Profile. logout removes all of it
 * by deleting the Firebase instance id, clearing Prefs and emptying the Sugar tables, then opens
 * LoginActivity. runScheduledJobs queues the sync jobs to start at once.
 */
package com.valroto.cdic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.valroto.cdic.activities.LoginActivity;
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
import com.valroto.cdic.models.Profile;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.orm.SugarRecord;
import com.orm.util.ReflectionUtil;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    /**
     * Prefs key for the bearer token; APIClient reads it on each request and removes it on a 401
     * or 403.
     */
    public static String TOKEN = "token";

    /**
     * Returns a new unsaved Profile instead of null when no row is stored, so callers can read
     * fields without checking the profile for null.
     */
    public static Profile getProfile(){
        Profile profile = Profile.first(Profile.class);
        if (profile == null) {
            return new Profile();
        }
        else {
            return profile;
        }
    }

    /**
     * Logged in means only that a non-empty token is stored; the Profile row is not checked.
     */
    public static boolean isLoggedIn(){
        return !TextUtils.isEmpty(Prefs.getString(AccountManager.TOKEN, null));
    }

    /**
     * Role names compare case-insensitively, so "Admin" and "ADMIN" both match.
     */
    public static boolean isAdmin() {
        return getProfile().role.equalsIgnoreCase("admin");
    }

    public static boolean isDataClerk() {
        return getProfile().role.equalsIgnoreCase("clerk");
    }

    public static boolean isScreener() {
        return getProfile().role.equalsIgnoreCase("screener");
    }

    public static void logout(Context context){

        // Remove FCM token
        new Thread(() -> {
            // deleteInstanceId blocks on network I/O, so it runs on its own thread; a failure is
            // only logged and logout carries on.
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }
            catch (Exception e) {
                Utils.logE("Failed to delete Firebase token");
            }
        }).start();

        Profile profile = getProfile();
        profile.delete();

        // Clears every Prefs entry, the token included.
        Prefs.clear();

        try {
            // Deletes all rows of each Sugar domain class; if the lookup or a delete throws, the
            // remaining classes are skipped, but logout still finishes.
            List<Class> classes = ReflectionUtil.getDomainClasses(context);
            for (Class C : classes){
                SugarRecord.deleteAll(C);
            }
        }
        catch (Exception e){
            Utils.logE("Error logging out -> "+ e.getMessage());
        }

        Toast.makeText(context, "You have been logged out", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(context, LoginActivity.class);
        // Same flags as the APIClient redirect: a fresh task with LoginActivity as the only
        // screen, startable from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void runScheduledJobs(Context context) {
        Utils.logE("runScheduledJobs() -> "+ context.toString());
        int version = Utils.getVersionCode(context);
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // E.g. version code 40 with the flag unset puts force_patient_refresh=true into the
        // extras; a version below 38, or the flag set, leaves them empty.
        if (version >= 38 && !Prefs.getBoolean(Constants.PATIENT_SUMMARY_REFRESHED_38, false)) {
            extras.putBoolean("force_patient_refresh", true);
        }
        List<String> jobs = new ArrayList<>();
        jobs.add(SyncPatientsJob.TAG);
        jobs.add(SyncStocksJob.TAG);
        jobs.add(SyncDiagnosisJob.TAG);
        jobs.add(SyncA1CJob.TAG);
        jobs.add(SyncUniversalScreeningJob.TAG);
        jobs.add(SyncClinicalExaminationJob.TAG);
        jobs.add(SyncVisitsJob.TAG);
        jobs.add(RefreshDataItemsJob.TAG);
        jobs.add(SyncSubmissionsJob.TAG);
        jobs.add(SyncAdmissionsJob.TAG);
        jobs.add(SyncNotificationsReadAt.TAG);

        // The one extras bundle goes to all eleven jobs, each built with startNow; the list order
        // is only the order in which schedule is called.
        for (String job_tag : jobs) {

            JobRequest job = new JobRequest.Builder(job_tag)
                    .startNow()
                    .setExtras(extras)
                    .build();

            job.schedule();
        }
    }
}
