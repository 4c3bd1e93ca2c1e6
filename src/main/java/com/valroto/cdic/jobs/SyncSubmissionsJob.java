/*
 * Uploads submissions to the server as a periodic background job, at most five per run. schedule()
 * registers it once behind a preference flag keyed by the tag. Each run checks login, selects
 * submissions whose status is "new", raises and saves their attempt counts, serializes the batch
 * to a JSON string with Gson, and sends it. On success it replaces each local submission with the
 * server's copy marked "synced".
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Submission;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncSubmissionsJob extends Job {
    public static final String TAG = "sync_submissions";

    @Override
    protected Result onRunJob(Params params) {
        return syncSubmissions();
    }

    public static void schedule() {
        if (Prefs.getBoolean(TAG, false)) {
            return;
        }
        // Runs every 30 minutes with a 5 minute flex window, like most of the other sync jobs.
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30L), TimeUnit.MINUTES.toMillis(5L))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncSubmissions() {
        // check if user is logged in
        if (!AccountManager.isLoggedIn())
            return Result.RESCHEDULE;

        // Selects by STATUS rather than SYNC_STATUS; "new" marks pending rows, and "synced" is set
        // below once they are uploaded.
        List<Submission> submissions = Submission.find(Submission.class, "STATUS = ?",
                new String[]{"new"}, null, "ATTEMPTS ASC", "5");

        Utils.log("Submissions to sync -> " + submissions.size());

        if (submissions.size() == 0) {
            return Result.SUCCESS;
        }

        for (Submission s : submissions) {
            s.attempts = s.attempts + 1;
            s.save();
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Gson gson = new Gson();
        // The batch is turned into one JSON string here, after the attempt counts were raised, so
        // the payload carries the updated counts.
        String json = gson.toJson(submissions);

        Call<List<Submission>> call = service.syncSubmissions(json);
        Utils.log(call.request().url().toString());

        try {
            // Execute the API call
            Response<List<Submission>> response = call.execute();
            if (response.isSuccessful()) {
                Utils.log("Submission sync success -> " + response.code());
                // replace the local record with the synced copy from the server
                for (Submission item : response.body()) {
                    List<Submission> existing = Submission.find(Submission.class, "UUID = ?", item.uuid);
                    Utils.log("Processing submission response -> " + item.uuid + " : " + existing.size());
                    if (existing.size() > 0) {
                        existing.get(0).delete();
                    }
                    // The status moves from "new" to "synced", which removes the record from the
                    // query above; this job does not update DATA_LAST_SYNCED.
                    item.status = "synced";
                    item.save();
                }

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync submissions -> " + response.code());
                return Result.FAILURE;
            }
        } catch (IOException e) {
            Utils.logE("IOError while syncing submissions -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
