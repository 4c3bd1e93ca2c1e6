/*
 * Callbacks an activity implements to receive refresh events from CDiCApp.
 */
package com.valroto.cdic;

public interface DataRefreshListener {
    void onDataRefreshed(Class dataClass);

    void onDataRefreshError(String error);
}
