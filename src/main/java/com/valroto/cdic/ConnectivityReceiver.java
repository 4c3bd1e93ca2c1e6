/*
 * Reacts to connectivity broadcasts by asking AccountManager to run its scheduled jobs whenever an
 * active network is reported.
 */
package com.valroto.cdic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logE("ConnectivityReceiver -> onReceive()");
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null result means there is no default network; any non-null network counts as
        // connected, without checking its state.
        boolean isConnected = activeNetwork != null;

        if (isConnected) {
            AccountManager.runScheduledJobs(context);
        }
    }
}
