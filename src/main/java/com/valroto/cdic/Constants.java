/*
 * Holds app-wide compile-time flags, server addresses, stored-value keys, intent extra names, page
 * size and patient action codes.
 */
package com.valroto.cdic;

public class Constants {
    /**
     * These are compile-time constants, so branches on DEV or LOG are fixed when the app is built.
     */
    public static final boolean DEV = false;

    public static final boolean LOG = true;

    public static final String SERVER_URL = "https://server.example/";
    public static final String SERVER_URL_BETA = "http://beta-server.example/";

    public static final String LOG_TAG = "CDiC";
    public static final boolean GENERATE_RANDOM_FORM_FIELD_DATA = false;

    /**
     * Keys for saved values. Renaming one leaves any value stored under the old string
     * unreachable.
     */
    public static final String DATA_LAST_SYNCED = "data_last_synced";
    public static final String DATA_LAST_FETCHED = "data_last_fetched";
    public static final String FCM_TOKEN_LAST_UPDATED = "fcm_token_last_updated";
    public static final String SAMPLE_SUBMISSION_CREATED = "sample_submission_created";
    public static final String LAST_STOCK_REMINDER = "last_stock_reminder";
    public static final String LAST_STOCK_UPDATE = "last_stock_update";
    public static final String DASH_STATS = "dash_stats";
    public static final String LAST_UNIVERSAL_SCREENING_DISTRICT = "last_universal_screening_district";

    public static final String PATIENT_SUMMARY_REFRESHED_38 = "patient_summary_refreshed_38";

    /**
     * Number of items per page of a paged list.
     */
    public static final int LIST_ITEMS_PER_PAGE = 25;

    /**
     * Intent extra read by CDiCBaseActivity; when true, leaving that activity opens the dashboard
     * as a new task.
     */
    public static final String REDIRECT_TO_LANDING = "redirect_to_landing";
    public static final String SURVEY_FORMS = "survey_forms";

    /**
     * Codes that identify the chosen patient action. They are plain ints, so any value other than
     * 1 to 6 matches none of them.
     */
    public static final int PATIENT_ACTION_NEW_TRIAGE = 1;
    public static final int PATIENT_ACTION_NEW_A1C = 2;
    public static final int PATIENT_ACTION_NEW_EXAMINATION = 3;
    public static final int PATIENT_ACTION_NEW_SUBMISSION = 4;
    public static final int PATIENT_ACTION_NEW_ADMISSION = 5;
    public static final int PATIENT_ACTION_NEW_CLINICAL_NOTES = 6;
    public static final String PICKER_MODE = "picker_mode";
}
