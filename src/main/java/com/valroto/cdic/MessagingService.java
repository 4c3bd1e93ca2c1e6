/*
 * Turns push data messages into app actions. Firebase delivers a message to onMessageReceived,
 * which copies its string pairs into a JSONObject for handleDataMessage. SplashScreen calls the
 * same static method with direct set when it is launched from a tapped notification. The action
 * code chooses the work: a new notification or supply signals a data refresh and builds an intent
 * for its detail screen. A patient or visit update instead refetches that record over the API and
 * saves it. Any intent built is then started at once (direct) or posted as a system notification
 * through NotificationUtils.
 */
package com.valroto.cdic;

import android.content.Context;
import android.content.Intent;

import com.valroto.cdic.activities.NotificationDetailActivity;
import com.valroto.cdic.activities.StockDetailsActivity;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.Visit;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Values of the payload's action field. Any other value builds no intent, so nothing is shown.
     */
    private static final int ACTION_NEW_SUPPLY = 1;
    private static final int ACTION_NEW_NOTIFICATION = 2;
    private static final int ACTION_PATIENT_UPDATED = 3;
    private static final int ACTION_VISIT_UPDATED = 4;

    /**
     * Reassigned on every showNotificationMessage call, holding the latest caller's context.
     */
    private static NotificationUtils notificationUtils;

    @Override
    public void onNewToken(String token) {
        Utils.logE("onNewToken() -> " + token);

        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Utils.log("onMessageReceived()");
        if (remoteMessage == null) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                Utils.log(remoteMessage.getData().toString());

                // Messages with an empty data map are ignored. direct=false means any result is
                // posted as a notification rather than started.
                handleDataMessage(this, getJSONData(remoteMessage.getData()), false);
            } catch (Exception e) {
                Utils.logE("Error processing notification -> " + e.getMessage());
            }
        }
    }

    public static void handleDataMessage(final Context context, JSONObject json, boolean direct) {
        Utils.logE(json.toString());

        try {
            // Gson fills action, title and message from the JSON text. Payload values are strings,
            // and Gson reads "2" as the int 2. A missing action stays 0, which matches no case.
            FCMNotification fcmNotification = new Gson().fromJson(json.toString(), FCMNotification.class);

            Intent intent = null;
            switch (fcmNotification.action) {
                case ACTION_NEW_NOTIFICATION:
                    // getLong parses a string id such as "15" into 15. If id is missing it throws
                    // JSONException, which the outer catch logs, and nothing is shown.
                    long notificationId = json.getLong("id");
                    // The refresh fires before any notification, so an open listening activity can
                    // reload at once.
                    CDiCApp.getInstance(context).dataRefreshed(Notification.class);
                    intent = new Intent(context, NotificationDetailActivity.class);
                    intent.putExtra("notification_id", notificationId);
                    break;
                case ACTION_NEW_SUPPLY:
                    long stockId = json.getLong("id");
                    CDiCApp.getInstance(context).dataRefreshed(Stock.class);
                    intent = new Intent(context, StockDetailsActivity.class);
                    intent.putExtra("stock_id", stockId);
                    break;
                case ACTION_PATIENT_UPDATED:
                    long id = json.getLong("id");
                    // The call is asynchronous and intent stays null, so the method returns with
                    // no screen or notification before the patient is saved.
                    Call<Patient> patientCall = APIClient.getClient(context).create(APIInterface.class).getPatient(id);
                    Utils.log(patientCall.request().url().toString());
                    patientCall.enqueue(new Callback<Patient>() {
                        @Override
                        public void onResponse(Call<Patient> call, Response<Patient> response) {
                            Utils.log("Refresh patient response -> " + response.code());
                            if (response.isSuccessful()) {
                                Patient patient = response.body();
                                patient.save(false);
                                // After saving, the current listener activity is told that patient
                                // data changed.
                                CDiCApp.getInstance(context).dataRefreshed(Patient.class);
                            }
                        }

                        @Override
                        public void onFailure(Call<Patient> call, Throwable t) {

                        }
                    });
                    break;
                case ACTION_VISIT_UPDATED:
                    long visitId = json.getLong("id");
                    Call<Visit> visitCall = APIClient.getClient(context).create(APIInterface.class).getVisit(visitId);
                    Utils.log(visitCall.request().url().toString());
                    visitCall.enqueue(new Callback<Visit>() {
                        @Override
                        public void onResponse(Call<Visit> call, Response<Visit> response) {
                            Utils.log("Refresh visit response -> " + response.code());
                            if (response.isSuccessful()) {
                                Visit visit = response.body();
                                // Unlike the patient branch, no refresh event follows a saved
                                // visit.
                                visit.save();
                            }
                        }

                        @Override
                        public void onFailure(Call<Visit> call, Throwable t) {

                        }
                    });
                    break;
            }

            if (intent != null) {
                if (direct) {
                    // The detail screen replaces the whole task, as when opened from SplashScreen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                } else {
                    // The action code doubles as the notification id, so a new message with the
                    // same action replaces the earlier one in the shade.
                    showNotificationMessage(context, fcmNotification.title, fcmNotification.message, intent, fcmNotification.action);
                }
            }
        } catch (Exception e) {
            Utils.logE("Exception: " + e.getMessage());
        }
    }

    public static void showNotificationMessage(Context context, String title, String message, Intent intent, int nId) {
        notificationUtils = new NotificationUtils(context);
        // NotificationUtils later calls setFlags again, which replaces these flags with CLEAR_TOP
        // alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, intent, nId);
    }

    private JSONObject getJSONData(Map<String, String> param) {
        // Every value stays a string. An exception stops the loop, and the pairs copied so far are
        // still returned.
        JSONObject object = new JSONObject();

        try {
            for (Map.Entry<String, String> entry : param.entrySet()) {
                object.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            Utils.logE("Error getting json data -> " + e.getMessage());
        }

        return object;
    }

    /**
     * Target type for Gson. Fields missing from the payload stay 0 or null.
     */
    private class FCMNotification {
        public int action;
        public String title;
        public String message;
    }
}
