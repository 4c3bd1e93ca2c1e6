/*
 * Uploads pending universal screening records to the server as a periodic background job, at most
 * five per run. schedule() registers it once behind a preference flag keyed by the tag. Each run
 * checks login, raises and saves each record's attempt count, and sends the batch in one
 * synchronous call. On a successful response with a body, it replaces each local record with the
 * server's copy marked "synced".
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.UniversalScreening;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncUniversalScreeningJob extends Job {
    public static final String TAG = "sync_universal_screenings";

    @Override
    protected Result onRunJob(Params params) {
        return syncUniversalScreenings();
    }

    public static void schedule() {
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

    private Result syncUniversalScreenings() {
        Utils.log("syncUniversalScreenings()");

        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Fewest attempts first, at most five, so records that keep failing are tried after fresh
        // ones.
        List<UniversalScreening> patients = UniversalScreening.find(UniversalScreening.class, "SYNC_STATUS = ?",
                new String[]{"syncing"}, null, "ATTEMPTS ASC", "5");

        if (patients.size() == 0) {
            return Result.SUCCESS;
        }

        for (UniversalScreening p : patients) {
            // Saved before the call, so a failed upload still adds to the count.
            p.attempts = p.attempts + 1;
            p.save();

            Utils.log("Uploading universal screening -> " + p.uuid);
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<UniversalScreening>> call = service.syncUniversalScreenings(patients);
        Utils.log(call.request().url().toString());

        try {
            Response<List<UniversalScreening>> response = call.execute();
            Utils.log("Sync universal screening response -> " + response.code());
            // A 2xx response without a body, such as a 204, takes the failure branch and is logged
            // with its code.
            if (response.isSuccessful() && response.body() != null) {
                // replace the local record with the synced copy from the server
                for (UniversalScreening item : response.body()) {
                    // Matched by uuid; only the first local row found is deleted before the server
                    // copy is stored.
                    List<UniversalScreening> uploaded = UniversalScreening.find(UniversalScreening.class, "UUID = ?", item.uuid);
                    if (uploaded.size() > 0) {
                        uploaded.get(0).delete();
                    }
                    item.syncStatus = "synced";
                    item.save();
                }

                // Updated only on success, so after a failure it keeps the time of the last good
                // sync of any job writing this key.
                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync universal screenings -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing universal screenings -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
