/*
 * Shows one Form passed as the serializable "form" extra and lists its stored submissions as rows.
 * Tapping a row opens SubmissionDetailActivity. onCreate draws the list from local rows straight
 * away and also asks the API for submissions. When that call succeeds, the results are saved and
 * the list is drawn again. The new-submission button opens PatientListActivity in picker mode,
 * passing the form and asking to return to the dashboard afterwards.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.Submission;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormDetailActivity extends CDiCBaseActivity{
    Form form;
    AQuery aq;
    APIInterface apiInterface;
    LinearLayout submissionsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        aq = new AQuery(this);
        // The form extra is required, because its title and id are read below without a null
        // check.
        form = (Form) getIntent().getSerializableExtra("form");
        submissionsContainer = findViewById(R.id.ln_submissions);
        aq.id(R.id.btn_new_submission).click(v1 -> {
                    Intent intent = new Intent(this, PatientListActivity.class);
                    intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_SUBMISSION);
                    intent.putExtra("form", form);
                    intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
                    startActivity(intent);
                });
        setTitle(form.title);
        aq.id(R.id.txt_title).text(form.title);
        // getSubmissions is asynchronous, so populateSubmissions first shows the local rows and
        // runs again when a successful response arrives.
        getSubmissions();
        populateSubmissions();
    }

    private void getSubmissions() {
        // The query value is Utils.getLastUpdated for the Submission model.
        long lastUpdated = Utils.getLastUpdated(Submission.class);
        Call<List<Submission>> call = apiInterface.getSubmissions(lastUpdated);
        call.enqueue(new Callback<List<Submission>>() {
            @Override
            public void onResponse(Call<List<Submission>> call, Response<List<Submission>> response) {
                Utils.log("Submissions response -> " + response.code());
                // Every returned submission is saved, whichever form it belongs to, and the redraw
                // then filters by this form. Failed calls and non-success responses leave the list
                // as it was drawn from local data.
                if(response.isSuccessful()) {
                    List<Submission> submissions = response.body();
                    for (Submission submission: submissions) {
                        submission.save();
                    }
                    populateSubmissions();
                }
            }

            @Override
            public void onFailure(Call<List<Submission>> call, Throwable t) {

            }
        });
    }

    private void populateSubmissions() {
        // Rows are matched on FORM_ID against the form id as a string. With no rows, the
        // empty-state text replaces the list.
        List<Submission> submissions = Submission.find(Submission.class, "FORM_ID = ?", Integer.toString(form.id));
        if(submissions.size() == 0) {
            aq.id(R.id.txt_no_submissions).show();
            aq.id(R.id.ln_submissions).hide();
            return;
        }
        aq.id(R.id.txt_no_submissions).hide();
        aq.id(R.id.ln_submissions).show();
        // The old rows are cleared first, so the redraw after the API response does not duplicate
        // entries.
        submissionsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so each row gets a 16 px gap below it.
        layoutParams.setMargins(0, 0, 0, 16);
        for (Submission submission: submissions) {
            View view = inflater.inflate(R.layout.submission_item, null);
            // With a title, the row reads "title | date". Without one, it shows only the date.
            if(!TextUtils.isEmpty(submission.title)) {
                TextView dateText = view.findViewById(R.id.txt_date);
                dateText.setText(submission.title + " | " + Utils.getDateFromTimestamp(submission.created));
            } else {
                TextView dateText = view.findViewById(R.id.txt_date);
                dateText.setText(Utils.getDateFromTimestamp(submission.created));
            }
            TextView statusTxt = view.findViewById(R.id.txt_status);
            statusTxt.setText(submission.status);
            statusTxt.setBackground(submission.getStatusBackground(this));
            view.setOnClickListener(v -> {
                Intent intent = new Intent(this, SubmissionDetailActivity.class);
                // Passes the local row id, which SubmissionDetailActivity receives as
                // "submission_id".
                intent.putExtra("submission_id", submission.getId());
                startActivity(intent);
            });
            submissionsContainer.addView(view, layoutParams);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            backPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed();
    }

    /**
     * Opens the dashboard as a fresh task when this screen was started with REDIRECT_TO_LANDING,
     * and then finishes the screen in both cases.
     */
    private void backPressed() {
        boolean redirectToLanding = getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false);
        if(redirectToLanding) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }
}
