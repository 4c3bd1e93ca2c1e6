/*
 * Shows three pie charts of dashboard statistics (statuses, age groups and genders) that are drawn
 * only from a JSON copy kept in preferences. On create each chart is styled, then getStats draws
 * whatever is cached and requests fresh numbers. A successful response overwrites the cache and
 * the charts are redrawn from that cached copy, so the cache is the one path from server to
 * screen. Failures are only logged and leave the cached charts as they were.
 */
package com.valroto.cdic.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.DashStats;
import com.valroto.cdic.models.StatItem;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatsActivity extends CDiCBaseActivity {

    /**
     * One chart per list in DashStats, paired in populateDashStats as statuses, ages and genders
     * in that order.
     */
    PieChart statusPieChart, ageGroupPieChart, genderPieChart;
    AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        aq = new AQuery(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        statusPieChart = (PieChart) findViewById(R.id.statuses_pie_chart);
        ageGroupPieChart = (PieChart) findViewById(R.id.age_pie_chart);
        genderPieChart = (PieChart) findViewById(R.id.gender_pie_chart);

        setUpPieChart(statusPieChart);
        setUpPieChart(ageGroupPieChart);
        setUpPieChart(genderPieChart);

        // Charts must be found and styled before this call, because getStats draws into them at
        // once from the cache.
        getStats();
    }

    /**
     * Gives every chart the same look: values shown as percentages of the chart total, no
     * description, a hole in the middle, rotation off and tap highlighting on. Slice names are not
     * drawn on the slices because entry labels are off, so they only appear in the legend, which
     * wraps below the chart.
     */
    private void setUpPieChart(PieChart pieChart) {
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(0, 0, 0, 0);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(true);

        Legend l = pieChart.getLegend();
        l.setWordWrapEnabled(true);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(10f);
        l.setYOffset(10f);
        l.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        l.setTextSize(10f);

        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelTextSize(10f);

        // Passing null clears any highlighted slice.
        pieChart.highlightValues(null);
    }

    /**
     * Draws the cached stats first so the screen is filled before the network answers, then
     * enqueues the request; the callbacks run later and affect the charts only through the cache.
     */
    private void getStats() {
        populateDashStats();
        APIInterface apiInterface = APIClient.getClient(this).create(APIInterface.class);
        Call<DashStats> call = apiInterface.getDashStats();
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<DashStats>() {
            @Override
            public void onResponse(Call<DashStats> call, Response<DashStats> response) {
                Utils.log("Stats response -> " + response.code());
                if (response.isSuccessful()) {
                    //cache the response
                    Prefs.putString(Constants.DASH_STATS, new Gson().toJson(response.body()));
                    // Redraws by re-reading and re-parsing the JSON just written, not by using
                    // response.body() directly.
                    populateDashStats();
                } else {
                    // Non-2xx answers and network failures only log, so the charts keep their
                    // cached data.
                    Utils.logE("Failed to load stats -> " + response.code());
                }
            }

            @Override
            public void onFailure(Call<DashStats> call, Throwable t) {
                Utils.logE("Failed to load stats -> " + t.getMessage());
            }
        });
    }

    /**
     * Read dash stats from cache and populate them
     */
    private void populateDashStats() {
        Utils.log("populateDashStats()");
        // The progress view is hidden on every call, so after the first cache pass it is gone even
        // while the request is still pending.
        aq.id(R.id.prog).hide();
        String cached = Prefs.getString(Constants.DASH_STATS, null);
        // A null or empty cache leaves the charts without data.
        if (TextUtils.isEmpty(cached)) {
            Utils.log("No cache");
        } else {
            Gson gson = new Gson();
            DashStats stats = gson.fromJson(cached, DashStats.class);

            // A list missing from the JSON arrives as null; the loop in populatePieChart then
            // throws inside its try and is only logged, and the other charts are still drawn.
            populatePieChart(statusPieChart, stats.statuses);
            populatePieChart(ageGroupPieChart, stats.ages);
            populatePieChart(genderPieChart, stats.genders);
        }
    }

    /**
     * Builds one slice per StatItem from its y value and name, using the item's own colour when it
     * has one. Any exception, such as an unparseable colour string or a null list, is caught and
     * logged, and the chart keeps its previous data.
     */
    private void populatePieChart(PieChart mChart, List<StatItem> items) {
        try {
            ArrayList<PieEntry> pieEntries = new ArrayList<>();
            ArrayList<Integer> colors = new ArrayList<>();
            // Item colours are collected by list position, then six fixed fallbacks are appended.
            // Slices take colours by index, so an item without a colour holds its place and takes
            // a fallback below.
            for (StatItem item : items) {
                pieEntries.add(new PieEntry(item.y, item.name));
                if (!TextUtils.isEmpty(item.color)) {
                    colors.add(Color.parseColor(item.color));
                } else {
                    colors.add(null);
                }
            }

            colors.add(Color.parseColor("#9C27B0"));
            colors.add(Color.parseColor("#673AB7"));
            colors.add(Color.parseColor("#0097A7"));
            colors.add(Color.parseColor("#8BC34A"));
            colors.add(Color.parseColor("#FB8C00"));
            colors.add(Color.parseColor("#FFE082"));
            for (int i = 0; i < items.size(); i++) {
                // An item i without a colour takes fallback number i % 6, stored after the items
                // at index items.size() + i % 6, because % binds tighter than +. Example: with
                // three items and item 1 uncoloured, the lookup reads index 3 + 1 = 4, the second
                // fallback, #673AB7.
                if (colors.get(i) == null) colors.set(i, colors.get(items.size() + i % 6));
            }

            PieDataSet dataSet = new PieDataSet(pieEntries, "");

            dataSet.setSliceSpace(0f);
            dataSet.setSelectionShift(6f);

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            // PercentFormatter adds a percent sign to values that setUsePercentValues has already
            // turned into shares of the chart total.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(10f);
            data.setValueTextColor(Color.WHITE);

            mChart.setData(data);
            // invalidate redraws with the new data, then the slices animate in along Y over 1400
            // ms.
            mChart.invalidate();
            mChart.animateY(1400, Easing.EaseInOutQuad);


        } catch (Exception e) {
            Utils.logE("Error loading pie chart -> " + e.getMessage());
        }
    }


}
