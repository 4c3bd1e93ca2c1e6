/*
 * Shows one stored clinical examination, looked up by the "id" extra, by filling the screen's text
 * and image views from its fields. As a DataRefreshListener it redraws when ClinicalExamination
 * data is refreshed, looking the record up again by its UUID. Refresh errors are ignored.
 */
package com.valroto.cdic.activities;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.R;
import com.valroto.cdic.models.ClinicalExamination;

public class ExaminationDetailActivity extends CDiCBaseActivity implements DataRefreshListener {
    long examinationId;
    ClinicalExamination clinicalExamination;
    AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examination_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        aq = new AQuery(this);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra gives 0. When no row is found, the screen shows a toast and closes with
        // clinicalExamination left null, which onDataRefreshed checks for.
        examinationId = getIntent().getLongExtra("id", 0);
        clinicalExamination = ClinicalExamination.findById(ClinicalExamination.class, examinationId);
        if(clinicalExamination == null) {
            aq.toast("Failed to find clinical examination");
            finish();
            return;
        }
        populateDetails();
    }

    private void populateDetails() {
        // The urineProtein flag picks the drawable for present or absent. Numeric results are
        // shown with Float.toString, so 5 appears as "5.0".
        aq.id(R.id.img_urine_protein).image(clinicalExamination.urineProtein?R.drawable.ic_urine_protein_present:R.drawable.ic_urine_protein_absent);
        aq.id(R.id.txt_patient).text(clinicalExamination.patient);
        aq.id(R.id.txt_creatinine).text(Float.toString(clinicalExamination.creatinine));
        aq.id(R.id.txt_haemoglobin).text(Float.toString(clinicalExamination.haemoglobin));
        aq.id(R.id.txt_t3).text(Float.toString(clinicalExamination.t3));
        aq.id(R.id.txt_t4).text(Float.toString(clinicalExamination.t4));
        aq.id(R.id.txt_tsh).text(Float.toString(clinicalExamination.tsh));
        aq.id(R.id.txt_total_cholesterol).text(Float.toString(clinicalExamination.totalCholesterol));
        aq.id(R.id.txt_triglycerides).text(Float.toString(clinicalExamination.triglycerides));
        aq.id(R.id.txt_ldl_cholesterol).text(Float.toString(clinicalExamination.ldlCholesterol));
        aq.id(R.id.txt_hdl_cholesterol).text(Float.toString(clinicalExamination.hdlCholesterol));
        // These two fields are strings and are shown as stored.
        aq.id(R.id.txt_thyroid_antibiotics).text(clinicalExamination.thyroidAntibiotics);
        aq.id(R.id.txt_acidosis_antibiotics).text(clinicalExamination.acidosisAntibiotics);
    }

    @Override
    public void onDataRefreshed(Class modelClass) {
        // The null check ignores refreshes that arrive after a failed first lookup. The record is
        // found again by its UUID (when no row has it any more, the one shown is kept), and the
        // redraw is posted with runOnUiThread because views may only change on the main thread.
        if(modelClass == ClinicalExamination.class && clinicalExamination != null) {
            ClinicalExamination stored = ClinicalExamination.findByField(ClinicalExamination.class, "UUID", clinicalExamination.uuid);
            if (stored != null) clinicalExamination = stored;
            runOnUiThread(() -> populateDetails());
        }
    }

    /**
     * Refresh errors are ignored, and the screen keeps what it already shows.
     */
    @Override
    public void onDataRefreshError(String msg) {

    }
}
