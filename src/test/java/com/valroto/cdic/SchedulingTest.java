/*
 * Checks that app start leaves exactly one periodic JobManager request for each sync tag, and that
 * CDiCJobCreator builds the expected job class for each tag. Both tests walk the same tag-to-class
 * table, so a tag added to the app also has to be added here.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.valroto.cdic.jobs.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/** CDiCApp schedules every job at start, once; CDiCJobCreator makes each tag's job. */
public class SchedulingTest extends CDiCTestCase {

    /**
     * Each row pairs a job tag with the class the creator should return for it. The first test
     * reads only the tag; the second reads both.
     */
    private static final Object[][] JOBS = {
            {"sync_patients", SyncPatientsJob.class}, {"sync_visits", SyncVisitsJob.class},
            {"sync_a1c", SyncA1CJob.class}, {"sync_examination", SyncClinicalExaminationJob.class},
            {"sync_diagnosis", SyncDiagnosisJob.class}, {"sync_stocks", SyncStocksJob.class},
            {"sync_submissions", SyncSubmissionsJob.class}, {"sync_admissions", SyncAdmissionsJob.class},
            {"sync_universal_screenings", SyncUniversalScreeningJob.class},
            {"sync_read_at", SyncNotificationsReadAt.class}, {"refresh_data_items", RefreshDataItemsJob.class}};

    @Test
    public void appStartSchedulesEveryJobOnce() {
        // a later process start schedules nothing more
        ((CDiCApp) RuntimeEnvironment.getApplication()).onCreate();

        // Robolectric has already run onCreate once for the application, so this is a second
        // start. A count of 1 per tag proves that start added no duplicate request.
        for (Object[] job : JOBS) {
            Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag((String) job[0]);
            assertEquals((String) job[0], 1, requests.size());
            assertTrue((String) job[0], requests.iterator().next().isPeriodic());
        }
    }

    @Test
    public void creatorMakesEachTagsJob() {
        CDiCJobCreator creator = new CDiCJobCreator();
        for (Object[] job : JOBS) {
            assertEquals(job[1], creator.create((String) job[0]).getClass());
        }
        // A tag not in the table yields null, not a job or an exception.
        assertNull(creator.create("unknown"));
    }
}
