/*
 * Uploads pending visits to the server as a periodic background job, at most five per run.
 * schedule() registers it once behind a preference flag keyed by the tag. Each run checks login,
 * raises and saves each visit's attempt count, and sends the batch in one synchronous call. On
 * success it replaces each local visit with the server's copy marked "synced".
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncVisitsJob extends Job {
    public static final String TAG = "sync_visits";

    @Override
    protected Result onRunJob(Params params) {
        return syncVisits();
    }

    public static void schedule() {
        // When the flag is already set, the method returns without touching the existing schedule.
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

    private Result syncVisits() {
        Utils.log("syncVisits()");

        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Fewest attempts first: with six pending visits at 0, 0, 0, 0, 1 and 2 attempts, the five
        // lowest go now and the one at 2 waits.
        List<Visit> items = Visit.find(Visit.class, "SYNC_STATUS = ?",
                new String[]{"syncing"}, null, "ATTEMPTS ASC", "5");

        if (items.size() == 0) {
            return Result.SUCCESS;
        }

        for (Visit v : items) {
            v.attempts = v.attempts + 1;
            v.save();

            Utils.log("Uploading -> " + v.uuid);
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<Visit>> call = service.syncVisits(items);
        Utils.log(call.request().url().toString());

        try {
            // Runs synchronously on the job's thread; network errors end in the catch below and
            // return FAILURE.
            Response<List<Visit>> response = call.execute();
            Utils.log("Create visit response -> " + response.code());
            if (response.isSuccessful()) {
                // replace the local record with the synced copy from the server
                for (Visit item : response.body()) {
                    List<Visit> uploaded = Visit.find(Visit.class, "UUID = ?", item.uuid);
                    if (uploaded.size() > 0) {
                        uploaded.get(0).delete();
                    }
                    item.syncStatus = "synced";
                    item.save();
                }

                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync patient -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing patient -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
