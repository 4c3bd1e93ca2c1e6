/*
 * Signs a user in with a username and password through the API. processLogin trims and checks both
 * fields, then login sends them and shows a blocking progress dialog until Retrofit calls back. A
 * returned Profile with no smsCode is saved at once. A Profile with an smsCode is saved only after
 * the user types that same code into a popup. saveProfile stores the token in Prefs, persists the
 * profile and opens DashboardActivity on a fresh task.
 */
package com.valroto.cdic.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Profile;
import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends CDiCBaseActivity {
    AQuery aq;
    /**
     * Filled by processLogin; login gets the same values as parameters.
     */
    String username, password;
    ProgressDialog dialog;
    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        aq = new AQuery(this);

        aq.id(R.id.btn_login).click(view -> processLogin());
        // Only ACTION_DOWN of Enter submits, so one key press, which also sends an up event,
        // starts a single login.
        aq.id(R.id.txt_password).as(EditText.class).setOnKeyListener((view, keyCode, keyEvent) -> {
            if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER)) {
                // Perform action on key press
                processLogin();
                return true;
            }
            return false;
        });
    }

    private void processLogin(){
        // Both fields are trimmed, so input of only spaces counts as empty, and spaces around the
        // password are dropped before it is sent.
        username = aq.id(R.id.txt_username).text().trim();
        password = aq.id(R.id.txt_password).text().trim();
        if(username.isEmpty()){
            aq.toast("Please enter your username");
            return;
        }
        if(password.isEmpty()){
            aq.toast("Please enter your password");
            return;
        }
        login(username, password);
    }

    private void login(String username, String password){
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("Please wait....");
        dialog.show();
        APIInterface apiInterface = APIClient.getClient(this).create(APIInterface.class);
        Call<Profile> call = apiInterface.login(username, password);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {
                // Dismissed first on both paths so the spinner never stays over the popup, the
                // toast or the next screen.
                dialog.dismiss();
                if(response.isSuccessful()){
                    Profile profile = response.body();
                    // TextUtils.isEmpty treats null and "" alike, so a profile without any code
                    // goes straight to saveProfile.
                    if(TextUtils.isEmpty(profile.smsCode)){
                        saveProfile(profile);
                    }else{
                        displayVerificationCodePopup(profile);
                    }
                }else {
                    displayLoginError(response);
                }
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                Utils.logE("onFailure()");
                dialog.dismiss();
                aq.toast("Failed to login. Please try again later");
            }
        });
    }

    private void saveProfile(Profile profile){
        // The token is kept in Prefs under AccountManager.TOKEN apart from the saved profile row.
        Prefs.putString(AccountManager.TOKEN, profile.token);
        profile.save();
        Intent intent = new Intent(this, DashboardActivity.class);
        // These flags clear the back stack, so pressing back on the dashboard does not return to
        // the login form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void displayLoginError(Response<Profile> response){
        try{
            // Shows the "error" field of the JSON error body; a missing field, or a body that
            // cannot be read or parsed, falls back to the generic message.
            JSONObject jsonObject = new JSONObject(response.errorBody().string());
            String error = jsonObject.optString("error", "Failed to login. Please try again later");
            aq.toast(error);
        }catch(Exception e){
            Utils.logE("Error processing login response -> " + e.getMessage());
            aq.toast("Failed to login. Please try again later");
        }
    }

    private void displayVerificationCodePopup(Profile profile){
        View view = getLayoutInflater().inflate(R.layout.sms_verification_popup, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Verification Code");
        builder.setView(view);
        AQuery query = new AQuery(view);

        // Both buttons get null listeners here because an AlertDialog button closes the dialog on
        // any click; the OK button is rewired after show so a wrong code keeps the dialog open,
        // and Cancel just closes it and leaves the user on the login form.
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("OK", null);

        mDialog = builder.create();
        //noinspection ConstantConditions
        mDialog.setOnShowListener(dialogInterface -> {
            // getButton only returns the button once the dialog is shown, which is why this runs
            // in the show listener.
            Button button = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setOnClickListener(view1 -> {
                    String code = query.id(R.id.txt_code).text().trim();
                    if(TextUtils.isEmpty(code)){
                        aq.toast("Please enter verification code");
                        return;
                    }
                    // The typed code is compared, ignoring case, with the smsCode from the login
                    // response; on a mismatch the dialog stays open for another try.
                    if(!profile.smsCode.equalsIgnoreCase(code)){
                        aq.toast("Incorrect verification code");
                        return;
                    }
                    mDialog.dismiss();
                    saveProfile(profile);
                });
            }
        });

        mDialog.show();
    }
}
