/*
 * Uploads pending stock records to the server as a periodic background job, at most five per run.
 * schedule() registers it once behind a preference flag keyed by the tag. Each run checks login,
 * loads each stock's items into its items field, raises and saves its attempt count, and sends the
 * batch in one synchronous call. On success it replaces each local record with the server's copy
 * marked "synced".
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Stock;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncStocksJob extends Job {

    public static final String TAG = "sync_stocks";

    @Override
    protected Result onRunJob(Params params) {
        return syncStocks();
    }

    public static void schedule() {
        if (Prefs.getBoolean(TAG, false)) {
            return;
        }
        // run job every 30 minutes with a 5 minute flex window
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(5L))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        Prefs.putBoolean(TAG, true);
    }

    private Result syncStocks() {
        Utils.log("syncStocks()");

        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Fewest attempts first, so a stock that keeps failing waits behind ones with fewer tries.
        List<Stock> stocks = Stock.find(Stock.class, "SYNC_STATUS = ?", new String[]{"syncing"},
                null, "ATTEMPTS ASC", "5");

        if (stocks.size() == 0) {
            return Result.SUCCESS;
        }

        for (Stock stock : stocks) {
            // Copies getItems() into the items field so the list is carried on the object that
            // goes into the request body.
            stock.items = stock.getItems();
            stock.attempts = stock.attempts + 1;
            stock.save();

            Utils.log("Uploading stock -> " + stock.uuid);
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<Stock>> call = service.syncStockUsage(stocks);
        Utils.log(call.request().url().toString());

        try {
            Response<List<Stock>> response = call.execute();
            Utils.log("Create stock response -> " + response.code());
            if (response.isSuccessful()) {
                // replace the local record with the synced copy from the server
                for (Stock s : response.body()) {
                    // Only the first local match for the uuid is deleted before the server copy is
                    // saved.
                    List<Stock> existingStocks = Stock.find(
                            Stock.class, "UUID = ?", s.uuid);

                    if (existingStocks.size() > 0) {
                        existingStocks.get(0).delete();
                    }

                    s.syncStatus = "synced";
                    s.save();
                }

                // This is the same preference key the other sync jobs write, so it holds the time
                // of the latest success of any of them.
                Prefs.putLong(Constants.DATA_LAST_SYNCED, System.currentTimeMillis());

                return Result.SUCCESS;
            } else {
                Utils.logE("Failed to sync stock -> " + response.code());
                return Result.FAILURE;
            }
        } catch (Exception e) {
            Utils.logE("IOError while syncing stock -> " + e.getMessage());
            return Result.FAILURE;
        }
    }
}
