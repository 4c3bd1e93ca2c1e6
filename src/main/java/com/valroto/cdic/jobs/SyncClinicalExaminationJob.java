/*
 * Uploads locally saved clinical examinations whose sync status is "syncing" to the server as a
 * periodic background job, at most five per run. schedule() registers the job once, guarded by a
 * preference flag stored under the same tag. Each run checks login, raises and saves the attempt
 * count of every picked record, and sends the batch in one synchronous call. On success it swaps
 * each local record for the server's copy marked "synced".
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.ClinicalExamination;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncClinicalExaminationJob extends Job {
    /**
     * Serves both as the job tag and as the preference key that marks the job as already
     * scheduled.
     */
    public static final String TAG = "sync_examination";

    @Override
    protected Result onRunJob(Params params) {
        return syncExamination();
    }

    public static void schedule() {
        // Once the flag is true every later call returns here, so a changed period only takes
        // effect if the flag is cleared.
        if (Prefs.getBoolean(TAG, false)) {
            return;
        }
        // run job every 30 minutes with a 5 minute flex window
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30L), TimeUnit.MINUTES.toMillis(5L))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncExamination() {
        Utils.log("syncExamination()");

        // With no user logged in, the run asks to be rescheduled rather than reporting failure.
        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Fewest attempts first: with six pending records at 0, 0, 0, 0, 0 and 3 attempts, the
        // five at 0 go now and the one at 3 waits, so a record that keeps failing does not block
        // the rest.
        List<ClinicalExamination> items = ClinicalExamination.find(ClinicalExamination.class, "SYNC_STATUS = ?",
                new String[]{"syncing"}, null, "ATTEMPTS ASC", "5");

        if (items.size() == 0) {
            return Result.SUCCESS;
        }

        for (ClinicalExamination clinicalExamination : items) {
            // Counted and saved before the upload, so a failed call still raises the count and the
            // record sorts later next run.
            clinicalExamination.attempts = clinicalExamination.attempts + 1;
            clinicalExamination.save();
            Utils.log("Uploading -> " + clinicalExamination.uuid);
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<ClinicalExamination>> call = service.syncClinicalExamination(items);
        Utils.log(call.request().url().toString());

        try {
            Response<List<ClinicalExamination>> response = call.execute();
            Utils.log("Create examination response -> " + response.code());
            if (response.isSuccessful()) {
                // replace the local record with the synced copy from the server
                for (ClinicalExamination item : response.body()) {
                    // Matched by uuid because the server copy is a separate object from the
                    // uploaded row.
                    List<ClinicalExamination> existingExaminations = ClinicalExamination.find(
                            ClinicalExamination.class, "UUID = ?", item.uuid);

                    if (existingExaminations.size() > 0) {
                        existingExaminations.get(0).delete();
                    }

                    // Setting "synced" takes the record out of the "syncing" query above.
                    item.syncStatus = "synced";
                    item.save();
                }

                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync a1c -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing a1c -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
