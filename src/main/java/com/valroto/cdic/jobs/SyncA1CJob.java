/*
 * Periodic job that uploads locally recorded A1C results still marked as syncing and replaces them
 * with the copies the server returns. schedule registers it only once, guarded by a preference
 * flag, to run every 30 minutes with a five-minute flex window. Each run goes through syncA1c.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.A1C;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncA1CJob extends Job {

    public static final String TAG = "sync_a1c";

    @Override
    protected Result onRunJob(Params params) {
        return syncA1c();
    }

    public static void schedule(){
        if (Prefs.getBoolean(TAG, false)) return;
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(5))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncA1c(){
        Utils.log("syncA1c()");

        // Without a login, the run goes back to the scheduler as RESCHEDULE rather than being
        // counted as done.
        if(! AccountManager.isLoggedIn()) return Result.RESCHEDULE;

        String[] args = new String[]{ "syncing" };
        // Takes at most five syncing rows, fewest attempts first, so a row that keeps failing
        // drops behind rows tried less often. An empty batch ends the run as a success.
        List<A1C> toSync = A1C.find(A1C.class, "SYNC_STATUS = ?", args, null, "ATTEMPTS ASC", "5");
        if(toSync.size() == 0){
            return Result.SUCCESS;
        }

        // Attempts are incremented and saved before the upload, so a failed or interrupted request
        // still counts against each row.
        for(A1C a1c: toSync){
            a1c.attempts++;
            a1c.save();
            Utils.log("Uploading -> " + a1c.uuid + " : " +  a1c.date + " -> " + a1c.created);
        }

        APIInterface apiInterface = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<A1C>> call = apiInterface.syncA1C(toSync);
        Utils.log(call.request().url().toString());

        try {

            Response<List<A1C>> response = call.execute();
            Utils.log("Sync a1c response -> " + response.code());

            if(response.isSuccessful()){

                // Each returned record deletes the local row with the same UUID and is saved as
                // synced. Rows from the batch that the server does not return stay syncing and are
                // picked up by a later run.
                for(A1C a1c: response.body()){
                    List<A1C> existing = A1C.find(A1C.class, "UUID = ?", a1c.uuid);
                    if(existing.size() > 0){
                        existing.get(0).delete();
                    }

                    a1c.syncStatus = "synced";
                    a1c.save();
                }

                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());
            }else{
                Utils.logE("Failed to sync a1c -> " + response.code());
                return Result.FAILURE;
            }

        }catch (Exception e){
            Utils.logE("IOError while syncing a1c -> " + e.getMessage());
            return Result.FAILURE;
        }

        return Result.SUCCESS;
    }
}
