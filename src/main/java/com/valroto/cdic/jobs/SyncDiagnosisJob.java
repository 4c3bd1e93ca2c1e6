/*
 * Uploads pending patient diagnoses one at a time as a periodic background job that runs every
 * hour. schedule() registers it once behind a preference flag keyed by the tag. Each run checks
 * login, takes the "syncing" diagnosis with the fewest attempts, raises and saves its attempt
 * count, and sends it. On success it deletes the local row whose uuid the server returns.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.PatientDiagnosis;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncDiagnosisJob extends Job {
    public static final String TAG = "sync_diagnosis";

    @Override
    protected Result onRunJob(Params params) {
        return syncDiagnoses();
    }

    public static void schedule() {
        if (Prefs.getBoolean(TAG, false)) {
            return;
        }
        // run job every 60 minutes with a 5 minute flex window
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(60), TimeUnit.MINUTES.toMillis(5L))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncDiagnoses() {
        Utils.log("syncDiagnoses()");
        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // The limit of one means each run moves at most one diagnosis, so a backlog of n pending
        // records needs n successful runs.
        List<PatientDiagnosis> items = PatientDiagnosis.find(PatientDiagnosis.class, "SYNC_STATUS = ?",
                new String[]{"syncing"}, null, "ATTEMPTS ASC", "1");

        if (items.size() == 0) {
            return Result.SUCCESS;
        }

        PatientDiagnosis item = items.get(0);
        // Raised and saved before the call, so a failed upload still counts and other records sort
        // ahead next time.
        item.attempts = item.attempts + 1;

        item.save();

        Utils.log("Uploading -> " + item.uuid);

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<String> call = service.updatePatientDiagnoses(item);
        Utils.log(call.request().url().toString());

        try {
            Response<String> response = call.execute();
            Utils.log("Create diagnosis response -> " + response.code());
            if (response.isSuccessful()) {
                // the server answers with the uuid of the synced diagnosis
                List<PatientDiagnosis> existing = PatientDiagnosis.find(PatientDiagnosis.class, "UUID = ?", response.body());
                if (existing.size() > 0) {
                    existing.get(0).delete();
                }
                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());
                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync diagnosis -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing diagnosis -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
