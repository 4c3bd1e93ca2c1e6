/*
 * Maps a job tag to a new instance of the matching job class. JobManager calls create whenever a
 * scheduled job is due to run. There is one case for each of the eleven jobs that CDiCApp
 * schedules, so adding a job means adding both its schedule call there and a case here.
 */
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

public class CDiCJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        Job job = null;

        // A String switch compares tags with equals. Each TAG must be a distinct compile-time
        // constant for the case labels to compile.
        switch (tag) {
            case SyncPatientsJob.TAG:
                job = new SyncPatientsJob();
                break;
            case SyncVisitsJob.TAG:
                job = new SyncVisitsJob();
                break;
            case SyncA1CJob.TAG:
                job = new SyncA1CJob();
                break;
            case SyncClinicalExaminationJob.TAG:
                job = new SyncClinicalExaminationJob();
                break;
            case SyncUniversalScreeningJob.TAG:
                job = new SyncUniversalScreeningJob();
                break;
            case SyncDiagnosisJob.TAG:
                job = new SyncDiagnosisJob();
                break;
            case RefreshDataItemsJob.TAG:
                job = new RefreshDataItemsJob();
                break;
            case SyncStocksJob.TAG:
                job = new SyncStocksJob();
                break;
            case SyncSubmissionsJob.TAG:
                job = new SyncSubmissionsJob();
                break;
            case SyncAdmissionsJob.TAG:
                job = new SyncAdmissionsJob();
                break;
            case SyncNotificationsReadAt.TAG:
                job = new SyncNotificationsReadAt();
                break;
        }

        return job;
    }
}
