/*
 * Tests PatientDetailsActivity, which first shows the local patient row and then replaces it with
 * the server's copy while storing that copy's visits, A1C readings, examinations and timeline
 * locally. The tests seed a bare local Sarah and then wait until the server data has filled the
 * name, lists and charts before asserting. Other tests follow each button and row to the screen it
 * opens with the ids it passes, and check that an unsynced new patient is uploaded on open or
 * shown from its local row when the server is down. A login before each test supplies the session
 * the fetches use.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatevan.circularseekbar.CircularSeekBar;
import com.valroto.cdic.activities.AdmissionDetailsActivity;
import com.valroto.cdic.activities.BloodGlucoseListActivity;
import com.valroto.cdic.activities.ClinicalNotesActivity;
import com.valroto.cdic.activities.ExaminationDetailActivity;
import com.valroto.cdic.activities.NewDiagnosisActivity;
import com.valroto.cdic.activities.NewExaminationActivity;
import com.valroto.cdic.activities.NewPatientActivity;
import com.valroto.cdic.activities.PatientDetailsActivity;
import com.valroto.cdic.activities.TriageActivity;
import com.valroto.cdic.activities.VisitDetailsActivity;
import com.valroto.cdic.models.A1C;
import com.valroto.cdic.models.ClinicalExamination;
import com.valroto.cdic.models.Diagnosis;
import com.valroto.cdic.models.Patient;
import com.valroto.cdic.models.Visit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Patient details, from the local record and then the server, and where its buttons lead. */
public class PatientDetailsTest extends CDiCTestCase {

    @Before
    public void logIn() throws Exception {
        login("nurse", "nurse123");
    }

    static PatientDetailsActivity open(long patientId) {
        return start(PatientDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PatientDetailsActivity.class).putExtra("patient_id", patientId));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int children(PatientDetailsActivity a, int id) {
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    /**
     * Returns the y values of the chart's first data set in entry order.
     */
    private static float[] values(PatientDetailsActivity a, int chartId) {
        LineDataSet set = (LineDataSet) ((LineChart) a.findViewById(chartId)).getData().getDataSetByIndex(0);
        float[] out = new float[set.getEntryCount()];
        for (int i = 0; i < out.length; i++) out[i] = set.getEntryForIndex(i).getY();
        return out;
    }

    /** Sarah (patient 1) as a bare local row, as a list would hold her. */
    private static void localSarah() {
        for (String[] d : new String[][]{{"2", "Type 2 Diabetes"}, {"3", "Hypertension"}}) {
            Diagnosis diagnosis = new Diagnosis();
            diagnosis.setId(Long.parseLong(d[0]));
            diagnosis.name = d[1];
            diagnosis.save();
        }
        Patient local = new Patient();
        local.setId(1L);
        local.name = "Sarah (local)";
        local.status = "active";
        local.save();
    }

    @Test
    public void showsLocalRecordThenServerCopyRecordsTimelineAndCharts() {
        // Adds a 9.1 A1C reading on 5 January to the server, which makes three readings with the
        // ones already there.
        localSarah();
        JsonObject reading = new JsonObject();
        reading.addProperty("patient_id", 1);
        reading.addProperty("clinic_id", 1);
        reading.addProperty("date", "2024-01-05");
        reading.addProperty("value", 9.1);
        reading.addProperty("created", 1700000000L);
        server.put("a1cs", reading);
        // Another patient's visit, updated after all of Sarah's.
        Visit other = new Visit();
        other.patientId = 2;
        other.updated = 1900000000L;
        other.save();
        PatientDetailsActivity a = open(1);
        // Waits until the name, three A1Cs, one examination, a timeline and two visits have all
        // arrived. Visits are counted for patient 1 only, so the other patient's visit is left
        // out.
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.txt_name).equals("Sarah Namuli")
                && children(a, R.id.ln_a1cs) == 3 && children(a, R.id.ln_examinations) == 1
                && children(a, R.id.ln_timeline) > 0
                && ((ListView) a.findViewById(R.id.lst_visits)).getAdapter() != null
                && ((ListView) a.findViewById(R.id.lst_visits)).getAdapter().getCount() == 2);
        View root = a.getWindow().getDecorView();
        assertEquals("CDIC-0001", text(root, R.id.txt_patient_id));
        // Years are whole days divided by 365. For example, 3000 days gives 8.
        long registered = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(2016, 1, 11), java.time.LocalDate.now());
        assertEquals("2016-01-11 (" + registered / 365 + " years)", text(root, R.id.txt_date_of_registration));
        assertEquals(2, Visit.count(Visit.class, "PATIENT_ID = 1", null));
        assertEquals(3, A1C.count(A1C.class, "PATIENT_ID = 1", null));
        assertEquals(1, ClinicalExamination.count(ClinicalExamination.class, "PATIENT_ID = 1", null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_empty_admissions).getVisibility());

        Patient stored = Patient.findById(Patient.class, 1L);
        JsonArray timeline = new JsonParser().parse(stored.timeline).getAsJsonArray();
        // Draws one timeline row per entry in the stored timeline JSON array.
        assertEquals(timeline.size(), children(a, R.id.ln_timeline));
        // Two diagnosis chips and the "+ New Diagnosis" one.
        assertEquals(3, children(a, R.id.ln_diagnoses));
        assertEquals("Type 2 Diabetes", text(((ViewGroup) a.findViewById(R.id.ln_diagnoses)).getChildAt(0), R.id.txt_name));
        assertTrue(stored.getSummaryItems().size() > 0);
        assertEquals(stored.getSummaryItems().size(), children(a, R.id.ln_summary));
        // The ring's progress equals the stored health percentage.
        assertEquals(stored.healthPercentage, ((CircularSeekBar) a.findViewById(R.id.circular_seek_bar)).getProgress(), 0);

        int[] buttons = {R.id.btn_control_status_red, R.id.btn_control_status_yellow, R.id.btn_control_status_green};
        int[] images = {R.drawable.crying, R.drawable.sad, R.drawable.happy};
        // Exactly one of the three status buttons is visible: the one at the index of the stored
        // class in danger, warning, success. The face image is picked from the same index.
        int shown = java.util.Arrays.asList("danger", "warning", "success").indexOf(stored.healthSummaryClass);
        assertTrue(shown >= 0);
        for (int i = 0; i < 3; i++) {
            assertEquals(i == shown, a.findViewById(buttons[i]).getVisibility() == View.VISIBLE);
        }
        ImageView status = a.findViewById(R.id.img_control_status);
        assertEquals(images[shown], shadowOf(status.getDrawable()).getCreatedFromResId());

        // Charts run oldest to newest: A1cs of 5 Jan (9.1), 10 Mar (8.2) and 12 May (7.4), labelled
        // with their dates; visit weights 66, 65 of 10 Mar and 12 May.
        assertArrayEquals(new float[]{9.1f, 8.2f, 7.4f}, values(a, R.id.line_chart), 0.001f);
        assertArrayEquals(new float[]{66f, 65f}, values(a, R.id.ln_chart_weights), 0.001f);
        // The first x label is the date of the oldest point, in upper-case day, month and year.
        assertEquals("5 JAN, 2024", ((LineChart) a.findViewById(R.id.line_chart)).getXAxis().getValueFormatter().getFormattedValue(0));
        assertEquals("10 MAR, 2024", ((LineChart) a.findViewById(R.id.ln_chart_weights)).getXAxis().getValueFormatter().getFormattedValue(0));
    }

    @Test
    public void buttonsAndRowsOpenTheirScreensAndPhonesDial() {
        JsonObject admission = new JsonObject();
        admission.addProperty("patient_id", 1);
        admission.addProperty("clinic_id", 1);
        admission.addProperty("date", "2024-06-01");
        admission.addProperty("reason", "Hypoglycaemia");
        server.put("admissions", admission);
        localSarah();
        PatientDetailsActivity a = open(1);
        waitFor(() -> children(a, R.id.ln_admissions) == 1 && children(a, R.id.ln_examinations) == 1
                && ((ListView) a.findViewById(R.id.lst_visits)).getAdapter() != null
                && text(a.getWindow().getDecorView(), R.id.txt_phone).length() > 0);

        // Each button must open its screen with patient_id 1.
        Object[][] buttons = {{R.id.btn_add_visit, TriageActivity.class}, {R.id.btn_clinical_notes, ClinicalNotesActivity.class},
                {R.id.btn_new_examination, NewExaminationActivity.class}, {R.id.btn_edit_patient, NewPatientActivity.class},
                {R.id.btn_blood_glucose, BloodGlucoseListActivity.class}};
        for (Object[] b : buttons) {
            a.findViewById((int) b[0]).performClick();
            Intent next = nextStarted(a);
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            assertEquals(1L, next.getLongExtra("patient_id", 0));
        }
        ViewGroup diagnoses = a.findViewById(R.id.ln_diagnoses);
        // The last diagnosis chip is the "+ New Diagnosis" one, and it opens NewDiagnosisActivity.
        diagnoses.getChildAt(diagnoses.getChildCount() - 1).performClick();
        assertEquals(NewDiagnosisActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        ListView visits = a.findViewById(R.id.lst_visits);
        visits.performItemClick(null, 0, 0);
        Intent visit = nextStarted(a);
        assertEquals(VisitDetailsActivity.class.getName(), visit.getComponent().getClassName());
        // A visit row passes the id of the visit shown at that row.
        assertEquals((long) ((Visit) visits.getItemAtPosition(0)).getId(), visit.getLongExtra("visit_id", 0));

        ((ViewGroup) a.findViewById(R.id.ln_examinations)).getChildAt(0).performClick();
        Intent exam = nextStarted(a);
        assertEquals(ExaminationDetailActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(1L, exam.getLongExtra("id", 0));

        ((ViewGroup) a.findViewById(R.id.ln_admissions)).getChildAt(0).performClick();
        Intent adm = nextStarted(a);
        assertEquals(AdmissionDetailsActivity.class.getName(), adm.getComponent().getClassName());
        // The admission added on the server gets an id above 1, and its row passes that id.
        assertTrue(adm.getLongExtra("admission_id", 0) > 1);

        a.findViewById(R.id.ln_phone).performClick();
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Tapping the phone opens the dialler with this number.
        assertEquals("tel:+256772000001", dial.getDataString());
        // No alternative number: nothing is dialled.
        a.findViewById(R.id.ln_alt_phone).performClick();
        assertNull(nextStarted(a));
    }

    private static Patient newLocalPatient(long id, String name) {
        Patient p = new Patient();
        p.setId(id);
        p.name = name;
        p.phone = "0772000009";
        p.clinicId = 1;
        // Flags the row as new and syncing, which is what makes the details screen upload it.
        p.isNew = true;
        p.syncStatus = "syncing";
        p.save();
        return p;
    }

    @Test
    public void unsyncedNewPatientIsUploadedOnOpenOrShownLocallyOffline() {
        String uuid = newLocalPatient(Integer.MAX_VALUE, "Grace Atim").uuid;
        // Opens it while the server is up, so the screen uploads it and moves to the server's
        // copy.
        PatientDetailsActivity a = open(Integer.MAX_VALUE);
        // The screen uploads it and switches to the server's copy.
        waitFor(() -> Patient.findByField(Patient.class, "UUID", uuid) != null
                && Patient.findByField(Patient.class, "UUID", uuid).getId() != Integer.MAX_VALUE
                && a.findViewById(R.id.txt_patient_sync_notice).getVisibility() == View.GONE);
        // The row under the waiting id is gone once the upload has stored the server's copy under
        // its own id.
        assertNull(Patient.findById(Patient.class, (long) Integer.MAX_VALUE));
        Patient synced = Patient.findByField(Patient.class, "UUID", uuid);
        assertEquals("synced", synced.syncStatus);
        assertFalse(synced.isNew());
        assertEquals("Grace Atim", server.row("patients", synced.getId()).get("name").getAsString());

        // Offline, a new patient shows its local record, the sync notice and no visit buttons.
        server.stop();
        // With the server stopped, a second new patient stays local. Its own name is shown with
        // the sync notice, and the add-visit button is hidden.
        PatientDetailsActivity offline = open(newLocalPatient(Integer.MAX_VALUE - 1, "Ruth Akello").getId());
        waitFor(() -> true);
        assertEquals("Ruth Akello", text(offline.getWindow().getDecorView(), R.id.txt_name));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.txt_patient_sync_notice).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.btn_add_visit).getVisibility());

        // No row has id 999, so the screen shows "Patient not found" and finishes.
        PatientDetailsActivity missing = open(999);
        assertEquals("Patient not found", lastToast());
        assertTrue(missing.isFinishing());
    }
}
