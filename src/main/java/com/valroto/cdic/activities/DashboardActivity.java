/*
 * Main screen shown after sign-in, laid out by account role: one role gets a fragment listing
 * universal screenings, another gets the cached survey form list, and everyone else gets recent
 * visits, stock levels and a twelve-month visit bar chart, all read from the local store. onCreate
 * wires the drawer, header and action buttons, picks the role layout, then starts a chain:
 * permission check, token upload, update check, and finally a stock reminder. Notification
 * fetching, scheduled jobs and the first loadData(null) also start there. Refresh callbacks and
 * onResume reload the sections afterwards. The chart arrays filled by initializeBarChart are later
 * read by loadVisitsBarChart and the axis formatter, so initialization must come first.
 */
package com.valroto.cdic.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aquery.AQuery;
import com.dcastalia.localappupdate.DownloadApk;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.AccountManager;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.ExpandableHeightListView;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.FormAdapter;
import com.valroto.cdic.adapters.VisitAdapter;
import com.valroto.cdic.fragments.UniversalScreeningListFragment;
import com.valroto.cdic.jobs.RefreshDataItemsJob;
import com.valroto.cdic.models.Form;
import com.valroto.cdic.models.Notification;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Profile;
import com.valroto.cdic.models.UpdateCheckResult;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.JobRequest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the drawer's item listener and as the receiver of data refresh callbacks, which both
 * lead back into loadData or other screens.
 */
public class DashboardActivity extends CDiCBaseActivity implements NavigationView.OnNavigationItemSelectedListener, DataRefreshListener {

    /**
     * Parallel to xAxisLabels, one entry per chart slot: two-digit month strings such as "06" and
     * four-digit year strings. They are compared against strftime output in loadVisitsBarChart,
     * which is zero-padded, so the padding must match.
     */
    String[] months;
    String[] years;
    /**
     * Turns a bar's x position back into its month label. Values outside 0..11 give an empty label
     * instead of an array index error.
     */
    ValueFormatter xAxisFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            return (value < 0 || value >= xAxisLabels.length) ? "" : xAxisLabels[(int) value].toUpperCase();
        }
    };
    APIInterface apiInterface;
    AQuery aq;
    ExpandableHeightListView visitsContainer;
    VisitAdapter adapter;
    FormAdapter formAdapter;
    BarChart mBarChart;
    /**
     * Null until initializeBarChart runs, which happens only on the default-role path, so the
     * formatter and loadVisitsBarChart depend on that call having happened.
     */
    String[] xAxisLabels;
    SwipeRefreshLayout refreshLayout;
    LinearLayout productsContainer;
    ScrollView container;
    /**
     * Notifications action item, set in onCreateOptionsMenu and read by updateNotificationsCount
     * to draw the unread badge.
     */
    MenuItem menuItem;
    ListView formListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);

        visitsContainer = (ExpandableHeightListView) findViewById(R.id.lst_visits);
        visitsContainer.setExpanded(true);

        container = (ScrollView) findViewById(R.id.container);
        productsContainer = (LinearLayout) findViewById(R.id.ln_stock);
        mBarChart = (BarChart) findViewById(R.id.visits_bar_chart);
        formListView = (ListView) findViewById(R.id.lst_forms);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_color_1),
                getResources().getColor(R.color.swipe_color_2), getResources().getColor(R.color.swipe_color_3),
                getResources().getColor(R.color.swipe_color_4));

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        // Zero is the default when nothing has been stored, shown as "Never". Otherwise the stored
        // milliseconds are converted to seconds before being formatted.
        long lastSynced = Prefs.getLong(Constants.DATA_LAST_SYNCED, 0);
        String lastSyncedText = lastSynced == 0 ? "Never" : Utils.getDateFromTimestamp(TimeUnit.MILLISECONDS.toSeconds(lastSynced));
        TextView txtLastSynced = (TextView) navigationView.findViewById(R.id.txt_last_synced);
        txtLastSynced.setText("Last Synced: " + lastSyncedText);

        View headerView = navigationView.getHeaderView(0);
        AQuery aqHeader = new AQuery(headerView);

        // The greeting uses the bare name because it is set before the clinic is appended. Only
        // the drawer header below receives "name | clinic".
        String name = profile.name;
        aq.id(R.id.txt_dash_name).text("Welcome " + name);

        String clinicName = profile.clinic;
        if (!TextUtils.isEmpty(clinicName)) {
            name += " | " + clinicName;
            aq.id(R.id.txt_subtitle).text(clinicName);
        }

        aqHeader.id(R.id.txt_name).text(name).show();
        aqHeader.id(R.id.txt_email).text(profile.username).show();

        aq.id(R.id.txt_patients).text(profile.patients);
        aq.id(R.id.txt_visits).text(profile.visits);

        // Buttons tied to one patient open PatientListActivity with PICKER_MODE set to the chosen
        // action. The other buttons open their screens directly.
        aq.id(R.id.btn_new_patient).click(view -> {
            aq.open(NewPatientActivity.class);
        });

        aq.id(R.id.btn_new_visit).click(view -> {
            Intent intent = new Intent(DashboardActivity.this, PatientListActivity.class);
            intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_TRIAGE);
            startActivity(intent);
        });

        aq.id(R.id.btn_new_clinical_notes).click(view -> {
            Intent intent = new Intent(DashboardActivity.this, PatientListActivity.class);
            intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_CLINICAL_NOTES);
            startActivity(intent);
        });

        aq.id(R.id.btn_new_a1c).click(view -> {
            Intent intent = new Intent(DashboardActivity.this, PatientListActivity.class);
            intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_A1C);
            startActivity(intent);
        });

        aq.id(R.id.btn_new_examination).click(view -> {
            Intent intent = new Intent(DashboardActivity.this, PatientListActivity.class);
            intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_EXAMINATION);
            startActivity(intent);
        });

        aq.id(R.id.btn_record_usage).click(view -> {
            aq.open(RecordUsageActivity.class);
        });

        aq.id(R.id.btn_new_admission).click(view -> {
            Intent intent = new Intent(DashboardActivity.this, PatientListActivity.class);
            intent.putExtra(Constants.PICKER_MODE, Constants.PATIENT_ACTION_NEW_ADMISSION);
            startActivity(intent);
        });

        aq.id(R.id.btn_new_incidence_submission).click(view -> {
            // Passes start=true so openForm launches the form itself. If the form is not stored
            // yet, it shows a toast and triggers a sync instead.
            openForm(9, "Diabetes screening", true);
        });

        aq.id(R.id.btn_universal_screening).click(view -> {
            aq.open(UniversalScreeningListActivity.class);
        });

        Menu menu = navigationView.getMenu();

        // Role branch. The default branch must call initializeBarChart before the loadData(null)
        // below, because loadVisitsBarChart indexes the arrays that call fills.
        if (AccountManager.isScreener()) {
            setupScreenerDashboard(menu);
        } else if (AccountManager.isDataClerk()) {
            menu.findItem(R.id.nav_patients).setVisible(false);
            menu.findItem(R.id.nav_visits).setVisible(false);
            menu.findItem(R.id.nav_calendar).setVisible(false);
            menu.findItem(R.id.nav_stats).setVisible(false);
            menu.findItem(R.id.nav_supplies).setVisible(false);
            aq.id(R.id.container).hide();
            aq.id(R.id.clerk_fields).show();

            populateForms();
        } else {
            menu.findItem(R.id.nav_forms).setVisible(false);
            initializeBarChart();
            aq.id(R.id.container).show();
            aq.id(R.id.clerk_fields).hide();
        }

        // Starts the permission, token, update and stock-reminder chain, which continues
        // asynchronously through the Dexter and Retrofit callbacks.
        getPermissions();
        getNotifications();

        AccountManager.runScheduledJobs(this);

        setTitle(getResources().getString(R.string.app_name));
        // A null class means a full load, so the bar chart is rebuilt as well as the lists.
        loadData(null);
    }

    /**
     * Hides every clinical and form drawer entry and both other layouts, leaving only the screener
     * area with its new-screening button.
     */
    private void setupScreenerDashboard(Menu menu) {
        menu.findItem(R.id.nav_patients).setVisible(false);
        menu.findItem(R.id.nav_visits).setVisible(false);
        menu.findItem(R.id.nav_admissions).setVisible(false);
        menu.findItem(R.id.nav_calendar).setVisible(false);
        menu.findItem(R.id.nav_supplies).setVisible(false);
        menu.findItem(R.id.nav_stats).setVisible(false);
        menu.findItem(R.id.nav_afinion_study).setVisible(false);
        menu.findItem(R.id.nav_diabetes_screening).setVisible(false);
        menu.findItem(R.id.nav_education).setVisible(false);
        menu.findItem(R.id.nav_forms).setVisible(false);
        menu.findItem(R.id.nav_notifications).setVisible(false);
        aq.id(R.id.container).hide();
        aq.id(R.id.clerk_fields).hide();
        aq.id(R.id.screener_fields).show();
        findViewById(R.id.btn_new_universal_screening).setVisibility(View.VISIBLE);

        setTitle(getString(R.string.universal_screenings));
        // Looks up the fragment by tag first, so a recreated activity whose fragment was restored
        // by the FragmentManager does not get a second copy.
        if (getSupportFragmentManager().findFragmentByTag(UniversalScreeningListFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.screener_fields,
                    UniversalScreeningListFragment.newInstance(),
                    UniversalScreeningListFragment.TAG
            ).commit();
        }

        aq.id(R.id.btn_new_universal_screening).click(v -> aq.open(UniversalScreeningActivity.class));
    }

    private void getPermissions() {
        Utils.log("getPermissions()");
        // onPermissionsChecked fires whether or not the permissions were granted, so
        // updateFCMToken always follows once Dexter reports back. The grant result is only logged.
        Dexter.withContext(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.REQUEST_INSTALL_PACKAGES)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        Utils.log("onPermissionsChecked() -> " + report.areAllPermissionsGranted());
                        updateFCMToken();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Utils.logE("onPermissionRationaleShouldBeShown()");
                    }
                }).check();
    }

    private void checkUpdates() {
        // Sends the installed version code and lets the server decide whether an update exists.
        Call<UpdateCheckResult> call = apiInterface.checkUpdate(Utils.getVersionCode(DashboardActivity.this));
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<UpdateCheckResult>() {
            @Override
            public void onResponse(Call<UpdateCheckResult> call, Response<UpdateCheckResult> response) {
                Utils.log("Update check onResponse() -> " + response.code());
                if (response.isSuccessful()) {
                    UpdateCheckResult result = response.body();
                    processUpdateCheck(result);
                } else {
                    Utils.logE("Failed to check update -> " + response.code());
                }
            }

            @Override
            public void onFailure(Call<UpdateCheckResult> call, Throwable t) {
                Utils.logE("Failed to check update -> " + t.getMessage());
            }
        });
    }

    private void processUpdateCheck(UpdateCheckResult result) {
        Utils.log("processUpdateCheck() -> " + result.updateAvailable + " | " + result.updateUrl);
        // The stock reminder is reached only when no update is pending. With an update available,
        // the update dialog is shown instead and the stock check is skipped.
        if (!result.updateAvailable) {
            checkStockUpdateStatus();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update CDiC App");
        builder.setMessage("Your app version is outdated. Please update to the latest version to use the latest features.");
        builder.setPositiveButton("UPDATE", (dialogInterface, i) -> {
            new DownloadApk(DashboardActivity.this).startDownloadingApk(result.updateUrl);
        });

        AlertDialog dialog = builder.create();
        // Not cancelable, so back presses and outside taps cannot dismiss it. UPDATE hands the
        // server's URL to DownloadApk.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * refreshedClass names which data type a refresh touched. The lists and forms are rebuilt
     * every time, and the chart only when the class is null or Visit, since only visits feed it.
     */
    private void loadData(Class refreshedClass) {
        if (AccountManager.isScreener()) {
            return;
        }

        populateVisits();
        populateProducts();
        populateForms();

        if (refreshedClass == null || refreshedClass == Visit.class) {
            loadVisitsBarChart();
        }
    }

    private void populateForms() {
        // Passes only for a data clerk who is not also a screener. Every other account leaves the
        // form list alone.
        if (!(AccountManager.isDataClerk() && !AccountManager.isScreener())) {
            return;
        }

        // Stops the pull-to-refresh spinner before the early return, so an empty cache still ends
        // the refresh animation.
        refreshLayout.setRefreshing(false);
        String formsRaw = Prefs.getString(Constants.SURVEY_FORMS, null);

        // With no cached forms JSON, the list keeps whatever adapter it had. Gson is only called
        // on non-empty text.
        if (TextUtils.isEmpty(formsRaw)) return;

        Gson gson = new Gson();
        List<Form> forms = gson.fromJson(formsRaw, new TypeToken<List<Form>>() {
        }.getType());
        // Hides the empty, error and progress views and shows the refresh layout, so the form list
        // is what remains visible.
        aq.id(R.id.rtl_empty_container).hide();
        aq.id(R.id.rlt_error_container).hide();
        aq.id(R.id.prog).hide();
        aq.id(R.id.refresh_layout).show();

        formAdapter = new FormAdapter(this, R.layout.form_item, forms);
        formListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Form form = (Form) adapterView.getItemAtPosition(i);
            Intent intent = new Intent(DashboardActivity.this, FormDetailActivity.class);
            intent.putExtra("form", form);
            startActivity(intent);
        });

        formListView.setAdapter(formAdapter);
    }

    /**
     * Builds the twelve chart slots, oldest month first and ending with the current month, then
     * styles the chart. It runs only for accounts that are neither clerk nor screener.
     */
    private void initializeBarChart() {
        if (AccountManager.isDataClerk() || AccountManager.isScreener()) {
            return;
        }

        String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
        this.xAxisLabels = new String[12];
        this.months = new String[12];
        this.years = new String[12];

        // Calendar.MONTH is zero-based, so January is 0 and December is 11, which lines up
        // directly with the months array.
        int currentMonth = new GregorianCalendar().get(Calendar.MONTH);
        int currentYear = new GregorianCalendar().get(Calendar.YEAR);
        int prevYear = currentYear - 1;
        // count is the number of months left in the previous year. Example: currentMonth 4 (May)
        // gives count 7, so the first loop adds jun..dec of prevYear in slots 0-6 and the second
        // adds jan..may of currentYear in slots 7-11. In December count is 0 and all twelve slots
        // use the current year.
        int count = 11 - currentMonth;
        int index = 0;

        // Labels run over the last 12 months, oldest first: the rest of last year, then this year up to now
        if (count > 0) {
            for (int i = currentMonth + 1; i < months.length; i++) {
                xAxisLabels[index] = months[i] + " " + prevYear;
                // Zero-pads to two digits: i=8 (September) gives "09", and i=9 gives "10" with no
                // padding. This keeps the strings matching strftime('%m').
                this.months[index] = i < 9 ? ("0" + (i + 1)) : Integer.toString(i + 1);
                this.years[index] = Integer.toString(prevYear);
                index++;
            }
        }

        for (int i = 0; i <= currentMonth; i++) {
            xAxisLabels[index] = months[i] + " " + currentYear;
            this.months[index] = i < 9 ? ("0" + (i + 1)) : Integer.toString(i + 1);
            this.years[index] = Integer.toString(currentYear);
            index++;
        }

        mBarChart.setDrawBarShadow(false);
        mBarChart.setDrawValueAboveBar(false);
        mBarChart.getDescription().setEnabled(false);

        mBarChart.setPinchZoom(false);
        mBarChart.setFitBars(true);
        mBarChart.getAxisRight().setEnabled(false);

        mBarChart.getLegend().setEnabled(false);
        mBarChart.getLegend().setTextColor(Color.WHITE);
        mBarChart.getLegend().setDrawInside(false);
        mBarChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);

        mBarChart.setDrawGridBackground(false);
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(Color.WHITE);
        // Granularity 1 with twelve labels puts one label at each whole x index, so the formatter
        // receives the integer slot positions the bars use.
        xAxis.setGranularity(1f);
        xAxis.setLabelCount(12);
        xAxis.setLabelRotationAngle(-75f);
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#49bcd3"));
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisLineColor(Color.WHITE);
    }

    /**
     * Runs one query per slot, counting this clinic's visits whose VISIT_DATE month and year
     * strings equal months[i] and years[i]. Slot i becomes a bar at x=i with that count, which the
     * formatter maps back to xAxisLabels[i].
     */
    private void loadVisitsBarChart() {
        if (AccountManager.isDataClerk() || AccountManager.isScreener()) {
            return;
        }

        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < xAxisLabels.length; i++) {
            String[] rawArgs = {Integer.toString(profile.clinicId), months[i], years[i]};
            List<Visit> visits = Visit.find(Visit.class, "CLINIC_ID = ? AND strftime('%m', VISIT_DATE) = ? AND strftime('%Y', VISIT_DATE) = ?", rawArgs);
            entries.add(new BarEntry(i, visits.size()));
        }

        BarDataSet set = new BarDataSet(entries, "Last 12 Months");
        set.setDrawValues(false);

        BarData data = new BarData();
        data.addDataSet(set);

        mBarChart.setData(data);
        // Animates both axes over 2000 ms. invalidate then forces a redraw with the new data.
        mBarChart.animateXY(2000, 2000);
        mBarChart.invalidate();
    }

    private void populateVisits() {
        if (AccountManager.isDataClerk() || AccountManager.isScreener()) {
            return;
        }

        int clinicId = profile.clinicId;
        // Takes the ten newest visits for the profile's clinic, ordered by visit_date. With none,
        // it returns before setting an adapter, so an earlier list stays on screen.
        List<Visit> recentVisits = Visit.findWithQuery(Visit.class, "SELECT * FROM VISIT WHERE CLINIC_ID = " + clinicId + " ORDER BY DATE(visit_date) DESC LIMIT 10");

        if (recentVisits.size() == 0) return;

        adapter = new VisitAdapter(this, R.layout.visit_item, recentVisits);
        // Non-focusable list plus the final fullScroll(FOCUS_UP) keep the surrounding ScrollView
        // at its top after the list is filled.
        visitsContainer.setFocusable(false);
        visitsContainer.setOnItemClickListener((parent, view, position, id) -> {
            Visit visit = (Visit) parent.getItemAtPosition(position);
            Intent intent = new Intent(this, VisitDetailsActivity.class);
            // Passes only the visit's id, so the details screen looks the record up itself.
            intent.putExtra("visit_id", visit.getId());
            startActivity(intent);
        });
        visitsContainer.setAdapter(adapter);
        container.fullScroll(ScrollView.FOCUS_UP);
    }

    private void populateProducts() {
        if (AccountManager.isDataClerk() || AccountManager.isScreener()) {
            return;
        }

        // Clears earlier rows first, because each refresh calls this again and the rows would
        // otherwise pile up.
        productsContainer.removeAllViews();
        List<Product> products = Product.listAll(Product.class);
        // An empty product table swaps the stock container for the no-items text. The show/hide
        // pair below reverses that once products exist.
        if (products.size() == 0) {
            aq.id(R.id.txt_no_items).show();
            aq.id(R.id.ln_stock).hide();
            return;
        }

        aq.id(R.id.txt_no_items).hide();
        aq.id(R.id.ln_stock).show();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Gives every product row a 16-pixel bottom margin, since setMargins takes pixels.
        params.setMargins(0, 0, 0, 16);

        for (Product m : products) {
            // Inflated without a parent, so the row takes its layout params from addView below.
            View view = getLayoutInflater().inflate(R.layout.product_item, null);
            AQuery aql = new AQuery(view);

            aql.id(R.id.txt_name).text(m.name);
            aql.id(R.id.txt_qty).text(Integer.toString(m.qty));

            productsContainer.addView(view, params);
        }
    }

    @SuppressLint("HardwareIds")
    private void updateFCMToken() {
        // Every branch of this permission check ends in checkUpdates, whether permission is
        // already held, granted, denied, or not requested on releases before TIRAMISU. The token
        // upload below runs right away, without waiting for the permission answer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            checkUpdates();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Dexter.withContext(this).withPermission(Manifest.permission.POST_NOTIFICATIONS)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                                Utils.log("onPermissionGranted()");
                                checkUpdates();
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                Utils.logE("onPermissionDenied()");
                                checkUpdates();
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {

                            }
                        }).check();
            } else {
                checkUpdates();
            }
        }

        // Uploads at most once per 30 minutes. Example: a stored time 12 minutes ago returns here,
        // while the default 0 yields a huge minute count, so the first run always uploads.
        long lastUpdated = Prefs.getLong(Constants.FCM_TOKEN_LAST_UPDATED, 0);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastUpdated);
        if (minutes < 30) return;

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Utils.log("Device ID: " + id);
            Utils.log("Token: " + token);
            // Sends the messaging token together with the version code and ANDROID_ID.
            Call<Profile> call = apiInterface.updateFCMToken(token, Utils.getVersionCode(DashboardActivity.this), id);
            Utils.log(call.request().url().toString());
            call.enqueue(new Callback<Profile>() {
                @Override
                public void onResponse(Call<Profile> call, Response<Profile> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }

                    // The timestamp is stored only on a successful response, so a failed or
                    // rejected upload is retried on the next call instead of waiting 30 minutes.
                    Prefs.putLong(Constants.FCM_TOKEN_LAST_UPDATED, System.currentTimeMillis());
                    Profile p = response.body();
                    p.save();
                }

                @Override
                public void onFailure(Call<Profile> call, Throwable t) {
                    Utils.log("onFailure() to update token -> " + t.getMessage());
                }
            });
        });
    }

    /**
     * Shows the stock reminder only when products exist and both the last reminder and the last
     * stock update are at least seven whole days old. A stored 0 counts as very old.
     */
    private void checkStockUpdateStatus() {
        if (AccountManager.isScreener()) {
            return;
        }

        List<Product> products = Product.listAll(Product.class);
        if (products.isEmpty()) return;

        long lastReminder = Prefs.getLong(Constants.LAST_STOCK_REMINDER, 0);
        long lastUpdate = Prefs.getLong(Constants.LAST_STOCK_UPDATE, 0);

        long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastReminder);
        long days2 = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastUpdate);

        Utils.log("checkStockUpdateStatus() -> " + days + ":" + days2);

        // Example: last update 10 days ago and last reminder 8 days ago show a dismissible dialog.
        // Once the last update is 30 or more days old, the dialog cannot be cancelled and only
        // UPDATE or LATER close it.
        if (days2 >= 7 && days >= 7) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
            builder.setTitle("Update Stock");
            builder.setMessage("Please update stock usage to enable CDiC Uganda plan early enough for supplies.");
            builder.setNegativeButton("LATER", null);
            builder.setPositiveButton("UPDATE", (dialogInterface, i) -> {
                startActivity(new Intent(DashboardActivity.this, RecordUsageActivity.class));
            });

            AlertDialog dialog = builder.create();
            if (days2 >= 30) {
                dialog.setCancelable(false);
            }
            dialog.show();

            // Stamped right after showing, whichever button is pressed later, so the next reminder
            // waits at least another seven days.
            Prefs.putLong(Constants.LAST_STOCK_REMINDER, System.currentTimeMillis());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each return to this screen queues the refresh job to start immediately. Its results come
        // back through onDataRefreshed.
        new JobRequest.Builder(RefreshDataItemsJob.TAG)
                .startNow()
                .build()
                .schedule();
    }

    private void getNotifications() {
        // Asks only for notifications newer than the latest stored one, saves each one returned,
        // then refreshes the unread badge.
        long lastUpdated = Utils.getLastUpdated(Notification.class);
        Call<List<Notification>> call = apiInterface.getNotifications(lastUpdated);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<List<Notification>>() {
            @Override
            public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                Utils.log("getItems() onResponse() -> " + response.code());
                if (response.isSuccessful()) {
                    for (Notification item : response.body()) {
                        item.save();
                    }

                    updateNotificationsCount();
                }
            }

            @Override
            public void onFailure(Call<List<Notification>> call, Throwable t) {
                Utils.logE("onFailure() -> " + t.getMessage());
            }
        });
    }

    private void updateNotificationsCount() {
        String[] args = {"0"};
        // Counts rows whose READ column is "0" as unread, and that count becomes the bell badge
        // number.
        List<Notification> notifications = Notification.find(Notification.class, "READ = ?", args);
        ActionItemBadge.update(this, menuItem, FontAwesome.Icon.faw_bell, ActionItemBadge.BadgeStyles.RED, notifications.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Both handled cases still fall through to super, which returns the final result.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_notifications:
                startActivity(new Intent(this, NotificationListActivity.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Stores the item before updating the count, because the badge is drawn on menuItem.
        menuItem = menu.findItem(R.id.action_notifications);
        updateNotificationsCount();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and leaves the screen only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;

        switch (id) {
            case R.id.nav_patients:
                intent = new Intent(this, PatientListActivity.class);
                break;

            case R.id.nav_visits:
                intent = new Intent(this, VisitListActivity.class);
                break;

            case R.id.nav_home:
                // Starts a new instance of this dashboard instead of reusing the current one.
                intent = new Intent(this, DashboardActivity.class);
                break;

            case R.id.nav_supplies:
                intent = new Intent(this, StockListActivity.class);
                break;

            case R.id.nav_admissions:
                intent = new Intent(this, AdmissionListActivity.class);
                break;

            case R.id.nav_calendar:
                intent = new Intent(this, CalendarActivity.class);
                break;

            case R.id.nav_stats:
                intent = new Intent(this, StatsActivity.class);
                break;

            case R.id.nav_forms:
                intent = new Intent(this, FormListActivity.class);
                break;

            case R.id.nav_afinion_study:
                // start=false makes openForm only build the intent, which is launched below. A
                // missing form yields null, so only the toast and sync happen.
                intent = openForm(8, "Afinion Study", false);
                break;

            case R.id.nav_education:
                intent = openForm(6, "Diabetes Education", false);
                break;

            case R.id.nav_diabetes_screening:
                intent = openForm(7, "Diabetes Screening", false);
                break;

            case R.id.nav_notifications:
                intent = new Intent(this, NotificationListActivity.class);
                break;

            // Logout and sync leave intent null, so these items only run their action and close
            // the drawer.
            case R.id.nav_logout:
                AccountManager.logout(DashboardActivity.this);
                break;

            case R.id.nav_sync_data:
                AccountManager.runScheduledJobs(DashboardActivity.this);
                break;
        }

        if (intent != null)
            startActivity(intent);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Looks up a stored form by id. When it is missing, it shows a toast and runs the scheduled
     * jobs so the form can download. Otherwise it returns a FormDetailActivity intent carrying the
     * form, and launches it only when start is true.
     */
    private Intent openForm(int id, String title, boolean start) {
        Intent intent = null;
        Form form = Utils.getFormById(id);

        if (form == null) {
            aq.toast(title + " form not yet downloaded. Please sync data to download.");
            AccountManager.runScheduledJobs(DashboardActivity.this);

        } else {
            intent = new Intent(DashboardActivity.this, FormDetailActivity.class);
            intent.putExtra("form", form);
        }

        if (start && intent != null)
            startActivity(intent);

        return intent;
    }

    @Override
    public void onDataRefreshed(Class refreshedClass) {
        // Posted to the main thread because loadData changes views and adapters, which Android
        // allows only on the UI thread.
        runOnUiThread(() -> loadData(refreshedClass));
    }

    @Override
    public void onDataRefreshError(String error) {
        // Refresh errors are only logged, and the screen keeps its current data.
        Utils.logE("onDataRefreshError() -> " + error);
    }
}
