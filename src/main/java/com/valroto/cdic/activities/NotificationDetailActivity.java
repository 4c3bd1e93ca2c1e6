/*
 * Shows one notification's title, time, HTML body and attachment links. onCreate uses the locally
 * stored copy when one exists; otherwise it fetches the notification through the API, saves it and
 * renders it once the response arrives. A locally stored notification whose read time is not yet
 * saved gets the current time in seconds, and a sync job is queued at once. Leaving through back
 * or the up arrow opens the dashboard as a fresh task when the intent asks for it.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.jobs.SyncNotificationsReadAt;
import com.valroto.cdic.models.Attachment;
import com.valroto.cdic.models.Notification;
import com.evernote.android.job.JobRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationDetailActivity extends AppCompatActivity {

    APIInterface apiInterface;
    AQuery aq;
    Notification notification;
    WebView webView;
    LinearLayout attachmentsContainer;

    /**
     * Taken from the intent, 0 when absent; used for both the local lookup and the API request.
     */
    long notificationId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);
        notificationId = getIntent().getLongExtra("notification_id", 0);
        notification = Notification.findById(Notification.class, notificationId);
        webView = (WebView) findViewById(R.id.webview);
        attachmentsContainer = (LinearLayout) findViewById(R.id.ln_attachments);

        if (notification != null) {
            loadNotification();
        } else {
            getNotification();
        }

        // Only the copy found locally is stamped here; one fetched by getNotification is not
        // marked read by this method.
        if (notification != null && !notification.readAtSaved) {
            notification.read = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            notification.save();

            new JobRequest.Builder(SyncNotificationsReadAt.TAG).startNow().build().schedule();
        }
    }

    private void loadNotification() {
        aq.id(R.id.txt_title).text(notification.title);
        aq.id(R.id.txt_date).text(notification.getHumanTime());
        // The body is wrapped in a minimal page with padding and with images capped at the view's
        // width.
        String html = "<html><head><style type=\"text/css\">body{font-size:16px;line-height:22px;padding:10px;}img{max-width:100%}</style></head><body>" + notification.content + "</body></html>";
        // Loaded as data with no base URL, so a '#' in the content is not read as a URL fragment.
        webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "UTF-8", null);

        // Rows from an earlier call are removed first, so calling this again does not duplicate
        // attachments; an empty list hides the whole block.
        attachmentsContainer.removeAllViews();

        List<Attachment> attachments = notification.getAttachments();

        if (attachments.size() == 0) {
            aq.id(R.id.ln_attachments_wrap).hide();
            return;
        }

        aq.id(R.id.ln_attachments_wrap).show();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);

        for (Attachment a : attachments) {
            // Each row opens its URL with ACTION_VIEW, letting the system choose an app for it.
            View v = getLayoutInflater().inflate(R.layout.attachment_item, null);
            AQuery aqi = new AQuery(v);
            aqi.id(R.id.txt_name).text(a.name);
            v.setOnClickListener(view -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a.url)));
            });

            attachmentsContainer.addView(v, lp);
        }
    }

    private void getNotification() {
        apiInterface.getNotification(notificationId).enqueue(new Callback<Notification>() {
            @Override
            public void onResponse(Call<Notification> call, Response<Notification> response) {
                // An unsuccessful response, like a network failure, leaves the screen without
                // content and reports nothing.
                if (response.isSuccessful()) {
                    notification = response.body();
                    notification.save();

                    loadNotification();
                }
            }

            @Override
            public void onFailure(Call<Notification> call, Throwable t) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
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
     * With the redirect flag, the dashboard starts on a cleared task, so back does not return
     * here; in every case this screen finishes.
     */
    private void backPressed() {
        if (getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING, false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }
}
