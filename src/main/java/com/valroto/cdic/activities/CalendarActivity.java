/*
 * Marks patients' follow-up dates on a month calendar and lists the patients due on a chosen day,
 * all from the local store and limited to the profile's clinic. A day click or a month scroll
 * calls loadPatients for that date on the main thread. Each month change also starts a
 * LoadMonthEventsTask, which builds the dots in the background and swaps them into the calendar
 * view in onPostExecute. Both paths match NEXT_FOLLOW_UP as "yyyy-MM-dd" text, so a stored date in
 * any other form is never found.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Patient;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarActivity extends CDiCBaseActivity {

    AQuery aq;
    CompactCalendarView calendar;
    SimpleDateFormat calendarSelectionFormat;
    LinearLayout patientsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        aq = new AQuery(this);

        calendar = (CompactCalendarView) findViewById(R.id.cln_calendar);
        patientsContainer = (LinearLayout) findViewById(R.id.ln_patients);
        // Used only for the month caption above the calendar.
        calendarSelectionFormat = new SimpleDateFormat("MMM yyyy");

        calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                loadPatients(dateClicked);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                monthScrolled(firstDayOfNewMonth);
            }
        });

        aq.id(R.id.txt_calendar_selection).text(calendarSelectionFormat.format(calendar.getFirstDayOfCurrentMonth()));
        // On open, the list shows patients due today and the calendar shows dots for the current
        // month.
        loadPatients(new Date());
        new LoadMonthEventsTask().execute(new Date());
    }

    private void monthScrolled(Date date) {
        aq.id(R.id.txt_calendar_selection).text(calendarSelectionFormat.format(date));
        // After a scroll, the list shows patients due on the first day of the new month.
        loadPatients(date);
        new LoadMonthEventsTask().execute(date);
    }

    private void loadPatients(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateQuery = format.format(date);
        Utils.log(dateQuery);
        // The date is matched as text and the clinic id as its decimal string.
        String[] params = { format.format(date), Integer.toString(profile.clinicId) };
        List<Patient> patients = Patient.find(Patient.class, "NEXT_FOLLOW_UP = ? AND CLINIC_ID = ?", params);
        if (patients.size() == 0) {
            aq.id(R.id.txt_no_patients).show();
            // When nothing is due, the container is only hidden, so its old rows stay there until
            // the next non-empty day clears them.
            aq.id(R.id.ln_patients).hide();
            return;
        }

        aq.id(R.id.txt_no_patients).hide();
        aq.id(R.id.ln_patients).show();
        patientsContainer.removeAllViews();
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each row gets a 16-pixel bottom margin; setMargins takes pixels.
        params3.setMargins(0, 0, 0, 16);
        for (Patient patient : patients) {
            // The row is inflated without a parent, so its layout comes from params3 when it is
            // added.
            View view = getLayoutInflater().inflate(R.layout.patient_calendar_item, null);
            AQuery itemQuery = new AQuery(view);
            itemQuery.id(R.id.txt_name).text(patient.name);
            itemQuery.id(R.id.txt_meta).text(patient.age + " years / " + patient.gender);
            // Each listener captures its own patient and opens that patient's details by local row
            // id.
            view.setOnClickListener(view1 -> {
                Intent i = new Intent(this, PatientDetailsActivity.class);
                i.putExtra("patient_id", patient.getId());
                startActivity(i);
            });
            patientsContainer.addView(view, params3);
        }
    }

    private class LoadMonthEventsTask extends AsyncTask<Date, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Date... dates) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String[] colors = { "#f06292", "#dce775", "#ffd600", "#669900", "#E30569" };
            List<Event> events = new ArrayList<>();
            // This local calendar shadows the view field of the same name inside doInBackground,
            // while onPostExecute still uses the view.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(dates[0]);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1; April becomes 4 and is padded to "04".
            int month = calendar.get(Calendar.MONTH) + 1;
            String monthString = month <= 9 ? ("0" + month) : Integer.toString(month);

            // One event per patient with a follow-up on each day of the month
            for (int day = 1; day <= 31; day ++) {
                String dayString = day <= 9 ? ("0" + day) : Integer.toString(day);
                String dateString = year + "-" + monthString + "-" + dayString;
                String[] params = { dateString, Integer.toString(profile.clinicId) };
                List<Patient> patients = Patient.find(Patient.class,"NEXT_FOLLOW_UP = ? AND CLINIC_ID = ?", params);
                for (int i = 0; i < patients.size(); i ++) {
                    try {
                        // One dot is added per patient due that day, colored by day % 5, so days
                        // 2, 7 and 12 all use the third color.
                        events.add(new Event(Color.parseColor(colors[day % 5]), format.parse(dateString).getTime()));
                    } catch (Exception e) {
                        Utils.logE("Failed to parse date -> " + dateString + " : " + e.getMessage());
                    }
                }
            }
            return events;
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            // Clearing first keeps dots from the previously shown month from piling up with the
            // new ones.
            calendar.removeAllEvents();
            calendar.addEvents(events);
        }
    }
}
