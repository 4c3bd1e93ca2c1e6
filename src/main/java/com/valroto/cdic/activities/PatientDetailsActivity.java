/*
 * Shows one locally stored patient's record and keeps it current by fetching changes from the API
 * and saving them before redrawing. onCreate loads the patient by the "patient_id" extra, wires
 * buttons that open related screens, sets up three line charts, renders cached data through
 * populateDetails, then requests fresh details. populateDetails is the hub: for a patient that is
 * not new, it starts incremental fetches of visits, A1C readings, examinations, admissions and the
 * timeline, and each fetch redraws from the database on success. Status edits mark the record
 * "syncing", which updatePatient pushes to the server and replaces with the returned copy.
 * onDataRefreshed reloads the patient by UUID, since its row id can change.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCApp;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.ExpandableHeightListView;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.adapters.VisitAdapter;
import com.valroto.cdic.jobs.SyncPatientsJob;
import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.Admission;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.PatientSummary;
import com.valroto.cdic.models.Timeline;
import com.valroto.cdic.models.TimelineMeta;
import com.valroto.cdic.models.Visit;
import com.evernote.android.job.JobRequest;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quatevan.circularseekbar.CircularSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.text.WordUtils;
import org.apmem.tools.layouts.FlowLayout;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the current Patient and its row id as shared state; network callbacks and onDataRefreshed
 * replace both, and every populate and draw method reads them when it runs.
 */
public class PatientDetailsActivity extends CDiCBaseActivity implements DataRefreshListener {

    /**
     * Row id from the "patient_id" extra, 0 when the extra is absent; it is reassigned when a sync
     * swaps the stored row.
     */
    long patientId;
    Patient patient;
    AQuery aq;
    ExpandableHeightListView visitsContainer;
    LinearLayout a1cContainer, admissionsContainer, examinationsContainer, summaryContainer, timelineContainer;
    FlowLayout diagnosesContainer;
    ScrollView container;
    VisitAdapter adapter;
    APIInterface apiInterface;
    RadioGroup statusRadioGroup;
    CircularSeekBar circularSeekBar;
    LineChart mChart, mLineChartHeight, mLineChartWeight;
    GifImageView gifImageView;

    /**
     * Set at the end of each populateDetails run, so getPatient shows its failure toast only while
     * nothing has been rendered.
     */
    boolean loaded=false;
    /**
     * Picks the layout in onCreate; when true, populateDetails skips diagnoses, summary, height
     * and weight charts and the phone dial handlers.
     */
    boolean duplicateCheck=false;

    /**
     * Date labels indexed by x position, written by drawHeightChart and then drawWeightChart; both
     * use the same ten-visit query, so the contents match.
     */
    String [] xAxisLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which finds no row, so the null check below closes the screen.
        patientId =this.getIntent().getLongExtra("patient_id",0);
        patient = Patient.findById(Patient.class,patientId);

        Utils.log("Patient ID: "+patientId);

        // The layout must be set before any findViewById or AQuery lookup below, or they return
        // null.
        this.setContentView(duplicateCheck? R.layout.activity_duplicate_patient_details: R.layout.activity_patient_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        aq=new AQuery(this);
        // The toolbar is set before this check, so the toast shows over a laid-out screen before
        // finish; return keeps the rest of setup from dereferencing a null patient.
        if(patient==null){
            aq.toast("Patient not found");
            finish();
            return;
        }

        // Used by the incremental fetches; getPatient and updatePatient build their own client
        // instead.
        apiInterface = APIClient.getClient(this).create(APIInterface.class);

        visitsContainer = findViewById(R.id.lst_visits);
        a1cContainer = findViewById(R.id.ln_a1cs);
        admissionsContainer = findViewById(R.id.ln_admissions);
        examinationsContainer = findViewById(R.id.ln_examinations);
        summaryContainer = findViewById(R.id.ln_summary);
        diagnosesContainer = findViewById(R.id.ln_diagnoses);
        timelineContainer = findViewById(R.id.ln_timeline);
        statusRadioGroup = findViewById(R.id.grp_status);
        container = findViewById(R.id.container);
        circularSeekBar = findViewById(R.id.circular_seek_bar);
        gifImageView = findViewById(R.id.img_control_status);


        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Utils.log("Duplicate check -> "+duplicateCheck);

        // Each button passes only patientId; the target screen loads the patient itself.
        aq.id(R.id.btn_add_visit).click(v -> {
            Intent i = new Intent(PatientDetailsActivity.this, TriageActivity.class);
            i.putExtra("patient_id", patientId);
            startActivity(i);
        });

        aq.id(R.id.btn_clinical_notes).click(v -> {
            Intent i = new Intent(PatientDetailsActivity.this, ClinicalNotesActivity.class);
            i.putExtra("patient_id", patientId);
            startActivity(i);
        });

        aq.id(R.id.btn_new_examination).click(v -> {
            Intent i = new Intent(PatientDetailsActivity.this, NewExaminationActivity.class);
            i.putExtra("patient_id", patientId);
            startActivity(i);
        });

        aq.id(R.id.btn_edit_patient).click(v -> {
            Intent i = new Intent(PatientDetailsActivity.this, NewPatientActivity.class);
            i.putExtra("patient_id", patientId);
            startActivity(i);
        });

        aq.id(R.id.btn_blood_glucose).click(v -> {
            Intent i = new Intent(PatientDetailsActivity.this, BloodGlucoseListActivity.class);
            i.putExtra("patient_id", patientId);
            startActivity(i);
        });

        // Charts must be configured before populateDetails, which draws the height and weight data
        // into them.
        initializeLineChart();

        // Renders cached data first, then getPatient replaces it with the server copy and renders
        // again.
        populateDetails();
        getPatient();

        // Any exception from updatePatient, such as a null syncStatus, is swallowed so the screen
        // still opens.
        try{
            updatePatient();
        }catch (Exception e){}
    }

    /**
     * Pushes the current patient to the sync endpoint only when its syncStatus is "syncing",
     * ignoring case; any other status returns at once.
     */
    private void updatePatient() {
        Utils.logE("updatePatient() -> "+patient.syncStatus+" | "+patient.uuid);

        if(!patient.syncStatus.equalsIgnoreCase("syncing")) {
            Utils.logE("Patient status not syncing");
            return;
        }

        Utils.logE("Updating patient");


        // The sync endpoint takes a list, so the single patient is wrapped in one.
        List<Patient> patients = new ArrayList<>();
        patients.add(this.patient);

        Call<List<Patient>> call = APIClient.getClient(PatientDetailsActivity.this).create(APIInterface.class).syncPatients(patients);
        Utils.logE(call.request().url().toString());

        call.enqueue(new Callback<List<Patient>>() {
            @Override
            public void onResponse(Call<List<Patient>> call, Response<List<Patient>> response) {
                Utils.logE("onResponse() -> "+response.code());

                if(response.isSuccessful()){
                    // Each returned patient replaces every local row with the same UUID; the old
                    // rows are deleted first so the save below leaves one row per UUID.
                    for(Patient patient : response.body()){
                        Utils.logE("Processing patient -> "+patient.uuid);

                        List<Patient> patients = Patient.find(Patient.class, "UUID = ?", patient.uuid);
                        if(patients.size()>0){
                            Utils.logE("Found local patient -> "+patients.size());
                            for(Patient local : patients){
                                local.delete();
                            }
                        }else{
                            Utils.logE("No local patient found");
                        }

                        // The server copy is marked synced and no longer new before saving, so a
                        // later open does not push it again.
                        patient.syncStatus = "synced";
                        patient.isNew = false;
                        patient.save(true);

                        // The saved copy has a new row id, so this screen switches to it when it
                        // is the patient being shown; otherwise patientId would point at a deleted
                        // row.
                        if(TextUtils.equals(patient.uuid, PatientDetailsActivity.this.patient.uuid)){
                            PatientDetailsActivity.this.patient = patient;
                            PatientDetailsActivity.this.patientId = patient.getId();
                        }

                        // Tells the app that patient data changed; this activity implements
                        // onDataRefreshed for that event.
                        CDiCApp.getInstance(PatientDetailsActivity.this).dataRefreshed(Patient.class);
                    }
                }else{
                    Utils.logE("Failed to sync patient -> "+response.code());
                }
            }

            @Override
            public void onFailure(Call<List<Patient>> call, Throwable t) {

            }
        });
    }

    /**
     * The three chart views get identical axis and gesture setup; only the data and, for A1C, the
     * label formatter differ later.
     */
    private void initializeLineChart() {
        mChart = findViewById(R.id.line_chart);
        mLineChartHeight = findViewById(R.id.ln_chart_heights);
        mLineChartWeight = findViewById(R.id.ln_chart_weights);

        configureLineChart(mChart);
        configureLineChart(mLineChartHeight);
        configureLineChart(mLineChartWeight);
    }

    private void configureLineChart(LineChart mChart) {
        // enable touch gestures
        mChart.setTouchEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        mChart.getDescription().setEnabled(false);

        // Markers are off, so touching a point only highlights it without a popup.
        mChart.setDrawMarkers(false);

        mChart.getLegend().setEnabled(false);

        // Only the left axis is drawn; the data sets below bind to it, so disabling the right axis
        // hides nothing they need.
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.parseColor("#d6d6d6"));
        leftAxis.setAxisLineColor(getResources().getColor(R.color.colorPrimary));
        leftAxis.setTextColor(getResources().getColor(R.color.colorPrimary));

        mChart.getAxisRight().setEnabled(false);

        // Granularity 1 keeps labels at whole x values, which are the label array indices the
        // formatters look up.
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setGranularityEnabled(true);
        mChart.getXAxis().setGranularity(1f);
        mChart.getXAxis().setTextColor(getResources().getColor(R.color.colorPrimary));
        mChart.getXAxis().setAxisLineColor(getResources().getColor(R.color.colorPrimary));
        mChart.getXAxis().setDrawGridLines(false);
        // The shared formatter is a field initialised with the instance, so it is non-null here;
        // drawA1cChart later replaces it on the A1C chart.
        mChart.getXAxis().setValueFormatter(xAxisFormatter);
        mChart.getXAxis().setLabelRotationAngle(-75f);

        // Starts a one-second vertical animation; data set afterwards is drawn without another
        // explicit animate call.
        mChart.animateY(1000);
    }

    /**
     * The height and weight charts share this formatter and the xAxisLabels array, which both fill
     * with the same visit dates. The A1C chart gets its own in drawA1cChart. Values outside the
     * array, such as -1 or 3 with three labels, give an empty label instead of an index error.
     */
    ValueFormatter xAxisFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            return (value<0 || value>=xAxisLabels.length) ? ""
                    : xAxisLabels[(int) value].toUpperCase();
        }
    };

    /**
     * Plots height across the ten most recently created visits; new patients are skipped because
     * their visits are not fetched.
     */
    private void drawHeightChart(){
        if(patient.isNew()) return;

        long patientId = this.patientId;

        // Newest first, capped at 10 rows, so the loop below walks it backwards.
        List<Visit> visits = Visit.findWithQuery(Visit.class, "SELECT * FROM VISIT WHERE PATIENT_ID = "+patientId+" ORDER BY CREATED DESC LIMIT 10");
        ArrayList<Entry> values = new ArrayList<>();

        xAxisLabels = new String[visits.size()];

        int xAxisLabelIndex=0;
        // Reverses the newest-first list so time runs left to right: for visits A, B, C newest
        // first, i runs 2, 1, 0 and places C at x 0, B at 1 and A at 2, with labels in the same
        // slots.
        for(int i=visits.size()-1; i>=0; i--){
            values.add(new Entry(xAxisLabelIndex,visits.get(i).height));
            xAxisLabels[xAxisLabelIndex]= Utils.formatSQLDate(visits.get(i).visitDate);
            xAxisLabelIndex++;
        }

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(values, "");

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setHighlightEnabled(true);
        set1.setColor(getResources().getColor(R.color.colorPrimaryDark));
        set1.setDrawCircles(false);
        set1.setDrawHighlightIndicators(true);
        set1.setHighLightColor(Color.RED);
        set1.setValueTextSize(8f);
        set1.setValueTextColor(getResources().getColor(R.color.swipe_color_4));
        // create a data object with the data sets

        LineData data = new LineData(set1);

        // One label per entry; with granularity 1 this gives each visit date its own tick.
        mLineChartHeight.getXAxis().setLabelCount(set1.getEntryCount());

        // setData alone does not trigger a redraw of an already shown chart.
        mLineChartHeight.setData(data);

    }

    /**
     * Same as drawHeightChart but plots weight; it also rewrites xAxisLabels with the same dates.
     */
    private void drawWeightChart(){
        if(patient.isNew()) return;

        long patientId = this.patientId;

        List<Visit> visits = Visit.findWithQuery(Visit.class, "SELECT * FROM VISIT WHERE PATIENT_ID = "+patientId+ " ORDER BY CREATED DESC LIMIT 10");
        ArrayList<Entry> values = new ArrayList<>();

        xAxisLabels = new String[visits.size()];

        int xAxisLabelIndex=0;
        for(int i=visits.size()-1; i>=0; i--){
            values.add(new Entry(xAxisLabelIndex,visits.get(i).weight));
            xAxisLabels[xAxisLabelIndex]= Utils.formatSQLDate(visits.get(i).visitDate);
            xAxisLabelIndex++;
        }

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(values, "");

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setHighlightEnabled(true);
        set1.setColor(getResources().getColor(R.color.colorPrimaryDark));
        set1.setDrawCircles(false);
        set1.setDrawHighlightIndicators(true);
        set1.setHighLightColor(Color.RED);
        set1.setValueTextSize(8f);
        set1.setValueTextColor(getResources().getColor(R.color.swipe_color_4));
        // create a data object with the data sets

        LineData data = new LineData(set1);

        // Matches the label count to the number of visits, as for height.
        mLineChartWeight.getXAxis().setLabelCount(set1.getEntryCount());

        mLineChartWeight.setData(data);

    }

    /**
     * Expects readings newest first, as populateA1Cs supplies them, and plots them oldest first
     * using each reading's own date as its label.
     */
    private void drawA1cChart(List<A1C> a1cs){
        ArrayList<Entry> values = new ArrayList<>();

        // Local to this call and captured by the formatter below, so the labels stay tied to this
        // data even if another drawing rewrites xAxisLabels.
        String[] a1cLabels = new String[a1cs.size()];

        int xAxisLabelIndex=0;
        // Same reversal as the visit charts: the last element, the oldest reading, goes to x 0.
        for(int i=a1cs.size()-1; i>=0; i--){
            values.add(new Entry(xAxisLabelIndex,a1cs.get(i).value));
            a1cLabels[xAxisLabelIndex]= Utils.formatSQLDate(a1cs.get(i).date);
            xAxisLabelIndex++;
        }
        // Labelled with the reading dates, not the visit dates of the shared formatter.
        mChart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return (value<0 || value>=a1cLabels.length) ? "" : a1cLabels[(int) value].toUpperCase();
            }
        });

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(values, "");

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setHighlightEnabled(true);
        set1.setColor(getResources().getColor(R.color.colorPrimaryDark));
        set1.setDrawCircles(false);
        set1.setDrawHighlightIndicators(true);
        set1.setHighLightColor(Color.RED);
        set1.setValueTextSize(8f);
        set1.setValueTextColor(getResources().getColor(R.color.swipe_color_4));
        // create a data object with the data sets

        LineData data = new LineData(set1);

        // One label per reading; with zero readings populateA1Cs returns before calling here.
        mChart.getXAxis().setLabelCount(set1.getEntryCount());

        mChart.setData(data);

    }

    /**
     * Maps the checked radio button to a status string, with "active" for any other selection,
     * then saves locally and schedules a background sync.
     */
    private void updatePatientStatus(){
        if(patient==null) {
            aq.toast("Patient not loaded yet");
            return;
        }

        int selectedId = statusRadioGroup.getCheckedRadioButtonId();

        String status="active";

        if(selectedId == R.id.rd_rolledout){
            status="rolledout";
        }else if(selectedId == R.id.rd_lost){
            status="lost";
        }else if(selectedId == R.id.rd_dead){
            status="dead";
        }

        Utils.log("Updating patient status -> "+patient.status+" -> "+status+" Registration date -> "+patient.registrationDate);
        patient.status = status;
        // "syncing" is the state updatePatient checks for before pushing the record.
        patient.syncStatus="syncing";

        // A fresh UUID and zero attempts are set before saving; updatePatient later matches the
        // server's reply by this UUID.
        patient.uuid = UUID.randomUUID().toString();
        patient.attempts = 0;
        patient.save(true);

        // Runs the patient sync job immediately rather than waiting for a periodic run.
        new JobRequest.Builder(SyncPatientsJob.TAG).startNow().build().schedule();

        aq.toast("Patient status updated");

        // Redraws from the updated object, then scrolls to the top where the status is shown.
        populateDetails();

        container.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Fetches the server copy by row id, saves it, and re-reads it from the database so the screen
     * shows the stored row.
     */
    private void getPatient(){
        Call<Patient> call = APIClient.getClient(PatientDetailsActivity.this).create(APIInterface.class).getPatient(patientId);

        call.enqueue(new Callback<Patient>() {
            @Override
            public void onResponse(Call<Patient> call, Response<Patient> response) {
                if(response.isSuccessful()){
                    // save(false) here contrasts with save(true) in the sync paths.
                    response.body().save(false);

                    patient = Patient.findById(Patient.class,patientId);
                    populateDetails();
                }else{
                    // Failure toasts appear only before the first successful render; once cached
                    // data is shown, errors stay silent.
                    if(!loaded) aq.toast("Failed to get patient details");
                }
            }

            @Override
            public void onFailure(Call<Patient> call, Throwable t) {
                if(!loaded) aq.toast("Failed to get patient details");
            }
        });

    }

    /**
     * Fills every view from the current patient; each call also restarts the related-record
     * fetches, so it runs again after each successful patient reload or refresh event.
     */
    private void populateDetails(){
        // Covers getPatient or onDataRefreshed leaving no patient in memory.
        if(patient==null){
            return;
        }

        Utils.log("populateDetails() -> "+patient.name);

        // Related records are only fetched for patients the server already knows; a new patient
        // instead shows the sync notice.
        if(!patient.isNew()) {
            getVisits();

            getA1Cs();
            getExaminations();
            getAdmissions();
            getTimeline();

            aq.id(R.id.txt_patient_sync_notice).hide();
        }else{
            aq.id(R.id.txt_patient_sync_notice).show();
        }

        circularSeekBar.setProgress(patient.healthPercentage);

        // All three status buttons are hidden first, so a rerun does not leave a previous one
        // showing; if the class matches none of the three values, all stay hidden and the image is
        // unchanged.
        aq.id(R.id.btn_control_status_red).hide();
        aq.id(R.id.btn_control_status_yellow).hide();
        aq.id(R.id.btn_control_status_green).hide();

        if(patient.healthSummaryClass.equalsIgnoreCase("danger")){
            aq.id(R.id.btn_control_status_red).show();
            gifImageView.setImageResource(R.drawable.crying);
        }
        if(patient.healthSummaryClass.equalsIgnoreCase("warning")){
            // Only the warning button gets its text from the patient's summary label; the other
            // two keep their layout text.
            aq.id(R.id.btn_control_status_yellow).text(patient.healthSummaryLabel).show();
            gifImageView.setImageResource(R.drawable.sad);
        }
        if(patient.healthSummaryClass.equalsIgnoreCase("success")){
            aq.id(R.id.btn_control_status_green).show();
            gifImageView.setImageResource(R.drawable.happy);
        }


        aq.id(R.id.txt_patient_id).text(patient.refNo);
        // The status text view also gets a background chosen by the patient model for that status.
        aq.id(R.id.txt_status).text(patient.status).as(TextView.class).setBackground(patient.getStatusBackground());
        aq.id(R.id.txt_name).text(patient.name);
        aq.id(R.id.txt_dob).text(Utils.formatSQLDate(patient.dob)+" ("+patient.age+" years)");
        aq.id(R.id.txt_clinic).text(patient.clinicName);
        aq.id(R.id.txt_gender).text(WordUtils.capitalize(patient.gender));
        aq.id(R.id.txt_weight).text(patient.weight+" kg");
        aq.id(R.id.txt_height).text(patient.height+" cm");
        aq.id(R.id.txt_systolic).text(patient.systolic+" mmHg");
        aq.id(R.id.txt_diastolic).text(patient.diastolic+" mmHg");
        aq.id(R.id.txt_company).text(WordUtils.capitalize(patient.accompanyingPerson));
        aq.id(R.id.txt_phone).text(patient.phone);
        aq.id(R.id.txt_alt_phone).text(patient.altPhone);
        aq.id(R.id.txt_smoking).text(patient.smokingHistory);
        aq.id(R.id.txt_education).text(patient.educationLevel);
        aq.id(R.id.txt_region).text(patient.regionOfResidence);
        aq.id(R.id.txt_tribe).text(patient.ethnicity);
        aq.id(R.id.txt_next_follow_up).text(Utils.formatSQLDate(patient.nextFollowUp));
        aq.id(R.id.txt_no_admissions).text(Integer.toString(patient.numberOfAdmissions));
        aq.id(R.id.txt_glucose_meter).text(Utils.getGlucoseMeter(patient.glucoseMeter));
        aq.id(R.id.txt_village).text(patient.address);

        // Both dates are parsed as "yyyy-MM-dd"; the registration date is shown as stored. A result
        // of -1 means no age is appended.
        int age = patient.getAgeAt(patient.dateOfDetection,"yyyy-MM-dd",true);

        String dod = Utils.formatSQLDate(patient.dateOfDetection);

        if(age != -1){
            dod += " ("+age+" years)";
        }

        aq.id(R.id.txt_detection).text(dod);

        age = patient.getAgeAt(patient.registrationDate, "yyyy-MM-dd",true);

        // Shown as stored in the database, unlike the detection date, which goes through
        // Utils.formatSQLDate.
        String dor = patient.registrationDate;

        if(age != -1){
            dor += " ("+age+" years)";
        }

        aq.id(R.id.txt_date_of_registration).text(dor);


        if(!duplicateCheck){
            populateDiagnoses();
            populateSummary();
            drawHeightChart();
            drawWeightChart();
            // The dial handlers read the patient field when clicked, so they use the latest phone
            // numbers after a reload; an empty number does nothing.
            aq.id(R.id.ln_phone).click(v -> {
                if(!TextUtils.isEmpty(patient.phone)){
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + patient.phone));
                    startActivity(intent);
                }
            });

            aq.id(R.id.ln_alt_phone).click(v -> {
                if(!TextUtils.isEmpty(patient.altPhone)){
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + patient.altPhone));
                    startActivity(intent);
                }
            });
        }


        // New patients cannot get visits or examinations until synced; the buttons are hidden but
        // never shown again in this method, so they reappear only through a fresh layout.
        if(patient.isNew()){
            aq.id(R.id.btn_add_visit).hide();
            aq.id(R.id.btn_new_examination).hide();
        }

        // The toolbar title follows the patient name and is updated on each render.
        this.setTitle(patient.name);

        loaded=true;
    }

    /**
     * Rebuilds the summary list with one row per summary item, each with a status icon.
     */
    private void populateSummary(){
        Utils.log("populateSummary()");
        try{
            summaryContainer.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0,0,0,16);

            Utils.log(patient.healthSummary);

            for(PatientSummary summary : patient.getSummaryItems()){
                Utils.log(summary.name+" -> "+summary.status);
                View v = inflater.inflate(R.layout.summary_item,null);

                // Red is the default: any status other than "warning" or "success" keeps it.
                int image = R.drawable.ic_status_circle_red;

                // A null status throws here; the catch below logs it and the remaining items are
                // not added.
                switch (summary.status){
                    case "warning":
                        image = R.drawable.ic_status_amber;
                        break;

                    case "success":
                        image = R.drawable.ic_status_circle_green;
                }

                // A separate AQuery on the inflated row, so the activity's aq still targets the
                // activity layout.
                AQuery aq = new AQuery(v);

                aq.id(R.id.txt_value).text(summary.getName());
                aq.id(R.id.img_status).as(ImageView.class).setImageResource(image);

                summaryContainer.addView(v);
            }
        }catch (Exception ze){
            Utils.logE("Failed to populate summary -> "+ze.getMessage());
        }
    }

    /**
     * Rebuilds the diagnosis chips, one per diagnosis in list order, followed by a chip that opens
     * the new-diagnosis screen.
     */
    private void populateDiagnoses(){
        diagnosesContainer.removeAllViews();

        // One drawable serves as the background of every diagnosis chip in this pass.
        PaintDrawable paint = new PaintDrawable(Color.parseColor("#2AACC6"));
        paint.setCornerRadius(4f);

        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,16,16,16);

        List<Diagnosis> diagnoses = patient.getDiagnoses();

        for(int i=0; i<diagnoses.size(); i++){
            View v = getLayoutInflater().inflate(R.layout.patient_diagnosis_item,null);
            TextView name = v.findViewById(R.id.txt_name);
            name.setText(diagnoses.get(i).name);
            name.setBackground(paint);
            name.setPadding(16,8,16,8);
            diagnosesContainer.addView(v);
        }

        // A new drawable with a different colour for the add chip, so the diagnosis chips keep
        // theirs.
        paint = new PaintDrawable(Color.parseColor("#E30569"));
        paint.setCornerRadius(4f);

        View v = getLayoutInflater().inflate(R.layout.patient_diagnosis_item,null);
        TextView name = v.findViewById(R.id.txt_name);
        name.setText("+ New Diagnosis");
        name.setBackground(paint);
        name.setPadding(16,8,16,8);
        diagnosesContainer.addView(v);


        // The listener is on the whole inflated item, so a tap anywhere on it opens the screen for
        // this patient.
        v.setOnClickListener(view -> {
            Intent intent = new Intent(this, NewDiagnosisActivity.class);
            intent.putExtra("patient_id", patientId);
            startActivity(intent);
        });
    }

    /**
     * Shows cached visits at once, then fetches changes since this patient's latest updated visit,
     * as A1C, admissions and examinations do. Saved results are redrawn.
     */
    private void getVisits(){
        // Cached rows are shown before the request, so the list is visible offline.
        populateVisits();

        // The newest UPDATED value among this patient's stored visits is sent as the point to
        // fetch changes from; with none stored, 0 is sent.
        List<Visit> lastVisit = Visit.find(Visit.class, "PATIENT_ID = ?", new String[]{Long.toString(patientId)}, null, "UPDATED DESC", "1");
        long updated = lastVisit.size() > 0 ? lastVisit.get(0).updated : 0;

        Call<List<Visit>> call = apiInterface.getVisits(updated,patientId);

        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<Visit>>() {
            @Override
            public void onResponse(Call<List<Visit>> call, Response<List<Visit>> response) {

                if (response.isSuccessful()){
                    // Returned rows are saved one by one; the list is then re-read from the
                    // database, not taken from the response.
                    for(Visit visit : response.body()){
                        visit.save();
                    }
                    populateVisits();
                }
            }

            @Override
            public void onFailure(Call<List<Visit>> call, Throwable t) {
                Utils.logE("onFailure() -> "+t.getMessage());
            }
        });
    }

    /**
     * Same cache-then-fetch pattern as getVisits, for A1C readings.
     */
    private void getA1Cs(){
        populateA1Cs();

        long patientId = this.patientId;

        List<A1C> lastReading = A1C.findWithQuery(A1C.class, "SELECT * FROM A1C WHERE PATIENT_ID = "+patientId+" ORDER BY updated DESC LIMIT 1");

        long updated = 0l;

        // A null or empty result leaves the cut-off at 0.
        if(lastReading!=null && lastReading.size()>0) updated = lastReading.get(0).updated;

        Call<List<A1C>> call = apiInterface.getA1Cs(updated,this.patientId);

        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<A1C>>() {
            @Override
            public void onResponse(Call<List<A1C>> call, Response<List<A1C>> response) {

                if (response.isSuccessful()){
                    for(A1C a1C : response.body()){
                        a1C.save();
                    }
                    // Redraws both the reading list and the A1C chart from the database.
                    populateA1Cs();
                }
            }

            @Override
            public void onFailure(Call<List<A1C>> call, Throwable t) {
                Utils.logE("onFailure() -> "+t.getMessage());
            }
        });
    }

    /**
     * Same cache-then-fetch pattern, for admissions.
     */
    private void getAdmissions(){
        populateAdmissions();

        long patientId = this.patientId;

        List<Admission> lastUpdated = Admission.findWithQuery(Admission.class, "SELECT * FROM ADMISSION WHERE PATIENT_ID = "+patientId+" ORDER BY updated DESC LIMIT 1");

        long updated = 0l;

        if(lastUpdated!=null && lastUpdated.size()>0) updated = lastUpdated.get(0).updated;

        Call<List<Admission>> call = apiInterface.getAdmissions(updated,this.patientId);

        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<Admission>>() {
            @Override
            public void onResponse(Call<List<Admission>> call, Response<List<Admission>> response) {

                if (response.isSuccessful()){
                    for(Admission admission : response.body()){
                        admission.save();
                    }
                    populateAdmissions();
                }
            }

            @Override
            public void onFailure(Call<List<Admission>> call, Throwable t) {
                Utils.logE("onFailure() -> "+t.getMessage());
            }
        });
    }

    /**
     * Same cache-then-fetch pattern, for clinical examinations.
     */
    private void getExaminations(){
        populateExaminations();

        long patientId = this.patientId;

        List<ClinicalExamination> lastReading = ClinicalExamination.findWithQuery(ClinicalExamination.class, "SELECT * FROM CLINICAL_EXAMINATION WHERE PATIENT_ID = "+patientId+" ORDER BY updated DESC LIMIT 1");

        long updated = 0l;

        if(lastReading!=null && lastReading.size()>0) updated = lastReading.get(0).updated;

        Call<List<ClinicalExamination>> call = apiInterface.getClinicalExaminations(updated,this.patientId);

        Utils.log(call.request().url().toString());

        call.enqueue(new Callback<List<ClinicalExamination>>() {
            @Override
            public void onResponse(Call<List<ClinicalExamination>> call, Response<List<ClinicalExamination>> response) {

                if (response.isSuccessful()){
                    for(ClinicalExamination examination : response.body()){
                        examination.save();
                    }
                    populateExaminations();
                }
            }

            @Override
            public void onFailure(Call<List<ClinicalExamination>> call, Throwable t) {
                Utils.logE("onFailure() -> "+t.getMessage());
            }
        });
    }



    /**
     * Shows up to ten visits, newest created first, or the empty message when none are stored.
     */
    private void populateVisits(){
        long patientId = this.patientId;

        List<Visit> visits = Visit.findWithQuery(Visit.class, "SELECT * FROM VISIT WHERE PATIENT_ID = "+patientId+" ORDER BY CREATED DESC LIMIT 10");

        if(visits.size()==0){
            aq.id(R.id.lst_visits).hide();
            aq.id(R.id.txt_no_visits).show();
            return;
        }

        aq.id(R.id.lst_visits).show();
        aq.id(R.id.txt_no_visits).hide();

        // A new adapter is built on each call, so the list always reflects the latest query.
        adapter = new VisitAdapter(this, R.layout.visit_item,visits);

        // The clicked item is read from the adapter, so the visit id passed is the row shown at
        // that position.
        visitsContainer.setOnItemClickListener((adapterView, view, i, l) -> {
            Visit visit = (Visit) adapterView.getItemAtPosition(i);

            Intent intent = new Intent(PatientDetailsActivity.this, VisitDetailsActivity.class);
            intent.putExtra("visit_id", visit.getId());
            startActivity(intent);
        });

        visitsContainer.setAdapter(adapter);
    }

    /**
     * Lists up to ten readings, newest created first, and draws the same list on the A1C chart.
     */
    private void populateA1Cs(){
        long patientId = this.patientId;

        List<A1C> a1C = A1C.findWithQuery(A1C.class, "SELECT * FROM A1C WHERE PATIENT_ID = "+patientId+" ORDER BY CREATED DESC LIMIT 10");

        if(a1C.size()==0){
            aq.id(R.id.ln_a1cs).hide();
            aq.id(R.id.txt_no_a1cs).show();
            return;
        }

        aq.id(R.id.ln_a1cs).show();
        aq.id(R.id.txt_no_a1cs).hide();

        // Cleared before adding, so repeated calls from getA1Cs do not stack duplicate rows.
        a1cContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,16);

        for(A1C reading : a1C){
            View v = getLayoutInflater().inflate(R.layout.a1c_item,null);
            AQuery aq = new AQuery(v);

            // The reading date is shown raw here, while the chart labels format it through
            // Utils.formatSQLDate.
            aq.id(R.id.txt_date).text(reading.date);
            aq.id(R.id.txt_value).text(Float.toString(reading.value));
            a1cContainer.addView(v, params);
        }

        drawA1cChart(a1C);
    }

    /**
     * Lists up to ten admissions, newest created first, each opening its detail screen.
     */
    private void populateAdmissions(){
        long patientId = this.patientId;

        List<Admission> admissions = Admission.findWithQuery(Admission.class, "SELECT * FROM ADMISSION WHERE PATIENT_ID = "+patientId+" ORDER BY CREATED DESC LIMIT 10");

        if(admissions.size()==0){
            aq.id(R.id.ln_admissions).hide();
            aq.id(R.id.txt_empty_admissions).show();
            return;
        }

        aq.id(R.id.ln_admissions).show();
        aq.id(R.id.txt_empty_admissions).hide();

        admissionsContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,16);

        for(Admission admission : admissions){
            // Reuses the A1C row layout: its date and value fields hold the admission date and
            // reason.
            View v = getLayoutInflater().inflate(R.layout.a1c_item,null);
            AQuery aq = new AQuery(v);

            aq.id(R.id.txt_date).text(admission.getAdmissionDate());
            aq.id(R.id.txt_value).text(admission.reason);

            // Each lambda captures its own admission, so every row opens the matching record.
            v.setOnClickListener(view -> {
                Intent i = new Intent(PatientDetailsActivity.this, AdmissionDetailsActivity.class);
                i.putExtra("admission_id", admission.getId());
                startActivity(i);
            });

            admissionsContainer.addView(v, params);
        }
    }

    /**
     * Lists up to ten examinations, newest created first, with an icon for urine protein presence.
     */
    private void populateExaminations(){
        long patientId = this.patientId;

        List<ClinicalExamination> examinations = ClinicalExamination.findWithQuery(ClinicalExamination.class, "SELECT * FROM CLINICAL_EXAMINATION WHERE PATIENT_ID = "+patientId+" ORDER BY CREATED DESC LIMIT 10");

        if(examinations.size()==0){
            aq.id(R.id.ln_examinations).hide();
            aq.id(R.id.txt_no_examinations).show();
            return;
        }

        aq.id(R.id.ln_examinations).show();
        aq.id(R.id.txt_no_examinations).hide();

        examinationsContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,16);

        for(ClinicalExamination examination : examinations){
            View v = getLayoutInflater().inflate(R.layout.examination_item,null);
            AQuery aq = new AQuery(v);

            aq.id(R.id.txt_date).text(examination.date);
            // True shows the present icon, false the absent one.
            aq.id(R.id.img_urine_protein).image(examination.urineProtein ? R.drawable.ic_urine_protein_present: R.drawable.ic_urine_protein_absent);

            v.setOnClickListener(view -> {
                Intent i = new Intent(PatientDetailsActivity.this, ExaminationDetailActivity.class);
                i.putExtra("id", examination.getId());
                startActivity(i);
            });

            examinationsContainer.addView(v, params);
        }
    }

    /**
     * The timeline is kept as a raw JSON string on the patient; cached text is drawn first, then
     * replaced by the server copy.
     */
    private void getTimeline(){
        populateTimeline();

        Call<String> call = apiInterface.getPatientTimeline(patientId);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()){
                    // The response body is stored unparsed and parsed only in populateTimeline.
                    patient.timeline = response.body();
                    patient.save();
                    populateTimeline();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Utils.logE("onFailure() -> "+t.getMessage());
            }
        });
    }

    /**
     * With no stored timeline it returns before clearing, so whatever the container holds stays in
     * place.
     */
    private void populateTimeline(){
        if(TextUtils.isEmpty(patient.timeline)) return;

        timelineContainer.removeAllViews();
        Gson gson = new Gson();
        // Parses the JSON array into Timeline objects; malformed text makes Gson throw here.
        List<Timeline> timelines = gson.fromJson(patient.timeline, new TypeToken<List<Timeline>>(){}.getType());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,16);

        for(Timeline timeline : timelines){
            // Each entry becomes one vertical block: a header row of date and coloured label, then
            // one row per meta pair.
            LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.timeline_item,null);

            View v = getLayoutInflater().inflate(R.layout.timeline_meta_item,null);
            AQuery aq = new AQuery(v);

            aq.id(R.id.txt_label).text(timeline.date+":");
            // The colour comes from the entry as a string; Color.parseColor throws for values it
            // cannot parse.
            aq.id(R.id.txt_value).text(timeline.label).as(TextView.class).setTextColor(Color.parseColor(timeline.color));

            view.addView(v);

            for(TimelineMeta meta : timeline.meta){
                View metaItem = getLayoutInflater().inflate(R.layout.timeline_meta_item,null);
                AQuery aq1 = new AQuery(metaItem);

                aq1.id(R.id.txt_label).text(meta.key+":");
                aq1.id(R.id.txt_value).text(meta.value);

                view.addView(metaItem);
            }

            timelineContainer.addView(view, params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button routes through backPressed, which finishes the activity and may
        // open the dashboard.
        if(item.getItemId()==android.R.id.home){
            backPressed();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDataRefreshed(Class type) {
        if(type==Patient.class){
            if(patient!=null) {
                patient = Patient.findByField(Patient.class, "UUID", patient.uuid);
                if(patient!=null) {
                    patientId = patient.getId();
                }
                // Posted to the UI thread because populateDetails changes views.
                runOnUiThread(()->{
                    populateDetails();
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then backPressed may start the dashboard before
        // finishing.
        super.onBackPressed();
        backPressed();
    }

    /**
     * When the intent carries REDIRECT_TO_LANDING, this opens the dashboard in a new, cleared task
     * so back does not return to earlier screens; either way this activity finishes.
     */
    private void backPressed(){
        if(this.getIntent().getBooleanExtra(Constants.REDIRECT_TO_LANDING,false)){
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onDataRefreshError(String message) {

    }
}
