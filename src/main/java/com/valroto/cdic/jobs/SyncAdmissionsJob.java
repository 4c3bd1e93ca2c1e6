/*
 * Periodic job that uploads admissions still marked as syncing, replaces them with the copies the
 * server returns, and tells the app that admission data changed. schedule registers it only once,
 * behind a preference flag, to run every two hours with a five-minute flex window. Each run goes
 * through syncAdmissions and ends as SUCCESS, FAILURE or RESCHEDULE.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.CDiCApp;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Admission;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncAdmissionsJob extends Job {

    public static final String TAG = "sync_admissions";

    @Override
    protected Result onRunJob(Params params) {
        return syncAdmissions();
    }

    public static void schedule(){
        if (Prefs.getBoolean(TAG, false)) return;
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(2), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncAdmissions(){
        Utils.log("syncAdmissions()");

        // A logged-out run returns RESCHEDULE without touching any rows.
        if(!AccountManager.isLoggedIn()) return Result.RESCHEDULE;

        String[] args = new String[]{ "syncing" };
        // Batch of at most five syncing admissions, ordered by attempts ascending so rarely tried
        // rows go first. An empty batch ends the run as a success.
        List<Admission> toSync = Admission.find(Admission.class, "SYNC_STATUS = ?", args, null, "ATTEMPTS ASC", "5");
        if(toSync.size() == 0){
            return Result.SUCCESS;
        }

        // The attempt count is saved before the network call, so it grows even when the upload
        // fails.
        for(Admission admission: toSync){
            admission.attempts++;
            admission.save();
        }

        Utils.log("Uploading -> " + toSync.size() + " admissions");

        APIInterface apiInterface = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<Admission>> call = apiInterface.syncAdmissions(toSync);
        Utils.log(call.request().url().toString());

        try {
            Response<List<Admission>> response = call.execute();
            Utils.log("Sync admissions response -> " + response.code());

            if(response.isSuccessful()){
                for(Admission admission: response.body()){
                    Utils.log("Saving admission from server -> " + admission.uuid + admission.patient);

                    // The server copy replaces the local row with the same UUID instead of adding
                    // a duplicate. It is stored as synced, so later batches skip it.
                    List<Admission> existing = Admission.find(Admission.class, "UUID = ?", admission.uuid);
                    if(existing.size() > 0){
                        existing.get(0).delete();
                    }

                    admission.syncStatus = "synced";
                    admission.save();
                }

                // Runs only after every returned admission is saved. The app is then notified once
                // for the Admission class.
                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());
                CDiCApp cdicApp = CDiCApp.getInstance(getContext());
                cdicApp.dataRefreshed(Admission.class);
            }else{
                Utils.logE("Failed to sync admissions -> " + response.code());
                return Result.FAILURE;
            }

        }catch (Exception e){
            Utils.logE("IOError while syncing admission -> " + e.getMessage());
            return Result.FAILURE;
        }

        return Result.SUCCESS;
    }
}
