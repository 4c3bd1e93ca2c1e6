/*
 * Pushes the read state of notifications to the server as a periodic background job. schedule()
 * registers it once behind a preference flag keyed by the tag. Each run checks login and selects
 * up to five notifications that are read but whose read state is not yet saved. It sends their ids
 * and read values as a JSON array string, then marks each notification the server echoes back as
 * saved and copies the server's read value onto it.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Notification;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SyncNotificationsReadAt extends Job {
    public static final String TAG = "sync_read_at";

    @Override
    protected Result onRunJob(Params params) {
        return syncNotifications();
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

    private Result syncNotifications() {
        Utils.log("syncNotifications()");

        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Matches rows whose READ_AT_SAVED column is 0 and whose READ value is above 0. There is
        // no order and no attempt counter, so which five rows come back is left to the database.
        List<Notification> items = Notification.find(Notification.class, "READ_AT_SAVED = ? AND READ > ?",
                new String[]{"0", "0"}, null, null, "5");

        if (items.size() == 0) {
            return Result.SUCCESS;
        }

        // One object per notification, holding its local id and its read value.
        JSONArray array = new JSONArray();

        try {
            for (Notification notification : items) {
                JSONObject object = new JSONObject();
                object.put("id", notification.getId());
                object.put("read", notification.read);
                array.put(object);
            }
        } catch (Exception ignored) {
        }

        Utils.log(array.toString());

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<Notification>> call = service.syncReadAt(array.toString());
        Utils.log(call.request().url().toString());

        try {
            Response<List<Notification>> response = call.execute();
            Utils.log("Sync notifications response -> " + response.code());
            if (response.isSuccessful()) {
                for (Notification item : response.body()) {
                    // Looked up by id because the request sent local ids; ids the server returns
                    // that have no local row are skipped.
                    Notification localItem = Notification.findById(Notification.class, item.getId());

                    if (localItem != null) {
                        // Setting readAtSaved drops the row out of the query above; notifications
                        // missing from the response stay selectable and are sent again next run.
                        localItem.readAtSaved = true;
                        localItem.read = item.read;
                        localItem.save();
                    }
                }

                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync notifications -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing notifications -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
