/*
 * Shows the fetch-data layout and at once schedules RefreshDataItemsJob to start now. The screen
 * does nothing else.
 */
package com.valroto.cdic.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valroto.cdic.R;
import com.valroto.cdic.jobs.RefreshDataItemsJob;
import com.evernote.android.job.JobRequest;

public class FetchDataActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch_data);
        new JobRequest.Builder(RefreshDataItemsJob.TAG).startNow().build().schedule();
    }
}
