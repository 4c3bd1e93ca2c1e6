package com.valroto.cdic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valroto.cdic.jobs.RefreshDataItemsJob;
import com.valroto.cdic.jobs.SyncA1CJob;
import com.valroto.cdic.jobs.SyncAdmissionsJob;
import com.valroto.cdic.jobs.SyncClinicalExaminationJob;
import com.valroto.cdic.jobs.SyncDiagnosisJob;
import com.valroto.cdic.jobs.SyncNotificationsReadAt;
import com.valroto.cdic.jobs.SyncPatientsJob;
import com.valroto.cdic.jobs.SyncStocksJob;
import com.valroto.cdic.jobs.SyncSubmissionsJob;
import com.valroto.cdic.jobs.SyncUniversalScreeningJob;
import com.valroto.cdic.jobs.SyncVisitsJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Maps job tags to new job instances for JobManager.
 */
public class CDiCJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        // An unknown tag leaves this null, so JobManager gets no job to run for it.
        Job job = null;

        // Each case string must equal the tag its job class schedules with. If they differ, the
        // scheduled job can never be created.
        switch (tag) {
            case "sync_patients":
                job = new SyncPatientsJob();
                break;
            case "sync_visits":
                job = new SyncVisitsJob();
                break;
            case "sync_a1c":
                job = new SyncA1CJob();
                break;
            case "sync_examination":
                job = new SyncClinicalExaminationJob();
                break;
            case "sync_universal_screenings":
                job = new SyncUniversalScreeningJob();
                break;
            case "sync_diagnosis":
                job = new SyncDiagnosisJob();
                break;
            case "refresh_data_items":
                job = new RefreshDataItemsJob();
                break;
            case "sync_stocks":
                job = new SyncStocksJob();
                break;
            case "sync_submissions":
                job = new SyncSubmissionsJob();
                break;
            case "sync_admissions":
                job = new SyncAdmissionsJob();
                break;
            // This tag does not follow the class name.
            case "sync_read_at":
                job = new SyncNotificationsReadAt();
                break;
        }

        return job;
    }
}
