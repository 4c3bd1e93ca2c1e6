/*
 * Uploads pending patients to the server as a periodic background job, at most five per run.
 * schedule() registers it once behind a preference flag keyed by the tag. Each run checks login,
 * raises and saves the attempt count of each picked patient, and sends the batch in one
 * synchronous call. On success it replaces the local rows with the server's copies, marks them
 * synced and no longer new, and tells the app that patient data changed.
 */
package com.valroto.cdic.jobs;

import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.CDiCApp;
import com.valroto.cdic.Constants;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Patient;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

public class SyncPatientsJob extends Job {
    public static final String TAG = "sync_patients";

    @Override
    protected Result onRunJob(Params params) {
        return syncPatients();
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

    private Result syncPatients() {
        Utils.log("syncPatients()");

        if (!AccountManager.isLoggedIn()) {
            return Result.RESCHEDULE;
        }

        // Fewest attempts first, at most five per run, so a patient that keeps failing falls
        // behind ones not yet tried.
        List<Patient> patients = Patient.find(Patient.class, "SYNC_STATUS = ?",
                new String[]{"syncing"}, null, "ATTEMPTS ASC", "5");

        if (patients.size() == 0) {
            return Result.SUCCESS;
        }

        for (Patient p : patients) {
            // Saved before the call, so the count rises even when the upload fails.
            p.attempts = p.attempts + 1;
            p.save();

            Utils.log("Uploading -> " + p.name + " : " + p.uuid + " created -> " + p.created);
            Utils.log("Glucose meter -> " + p.glucoseMeter);
        }

        APIInterface service = APIClient.getClient(getContext()).create(APIInterface.class);
        Call<List<Patient>> call = service.syncPatients(patients);
        Utils.log(call.request().url().toString());

        try {
            Response<List<Patient>> response = call.execute();
            Utils.log("Create patient response -> " + response.code());
            if (response.isSuccessful()) {
                // replace all local copies with the synced record from the server
                for (Patient item : response.body()) {
                    // Every local row with this uuid is deleted, not just the first, so duplicates
                    // collapse into the single server copy saved below.
                    List<Patient> uploaded = Patient.find(Patient.class, "UUID = ?", item.uuid);
                    if (uploaded.size() > 0) {
                        Utils.log("Found local patient -> " + uploaded.size());
                        for (Patient u : uploaded) {
                            u.delete();
                        }
                    } else {
                        Utils.logE("No local patient found");
                    }
                    item.syncStatus = "synced";
                    item.isNew = false;
                    item.save(true);

                    // Called once per returned patient, so a batch of five triggers five refresh
                    // notifications.
                    CDiCApp.getInstance(getContext()).dataRefreshed(Patient.class);
                }

                // Written only after a successful response; a failure leaves the previous
                // timestamp in place.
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
