/*
 * Shows one stock record, with its date line, its status or patient count and its product rows,
 * and lets a supplied, unconfirmed stock be confirmed. The stock is first read from the local
 * database using the id passed in the intent and drawn, then fetched from the server, saved and
 * redrawn. confirm() and data-refresh callbacks follow the same replace-save-redraw path through
 * the shared stock field. populateStockDetails is the only method that writes these views, and it
 * rebuilds them fully each time.
 */
package com.valroto.cdic.activities;

import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.aquery.AQuery;
import com.valroto.cdic.APIClient;
import com.valroto.cdic.APIInterface;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.DataRefreshListener;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.StockItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StockDetailsActivity extends CDiCBaseActivity implements DataRefreshListener {

    AQuery aq;
    APIInterface apiInterface;

    LinearLayout itemsContainer;

    /**
     * Local database id from the "stock_id" extra, 0 when the extra is absent; it is used for the
     * local lookup and for both server calls.
     */
    long stockId;
    /**
     * Current record: null until it is found locally or loaded from the server, and replaced by
     * each successful response.
     */
    Stock stock;

    /**
     * Progress dialog of the latest confirm() call; its callbacks turn this same dialog into the
     * result message.
     */
    SweetAlertDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);
        apiInterface = APIClient.getClient(this).create(APIInterface.class);

        itemsContainer = findViewById(R.id.ln_items);

        stockId = getIntent().getLongExtra("stock_id", 0);
        // Returns null when no row has this id; populateStockDetails then draws nothing until
        // getStock answers.
        stock = Stock.findById(Stock.class, stockId);

        aq.id(R.id.btn_confirm).click(view -> {
            confirm();
        });

        populateStockDetails();
        getStock();
    }

    /**
     * Fetches the stock by id; on success it replaces the local copy, saves it and redraws.
     * Failures only log and keep whatever view is already shown.
     */
    private void getStock() {
        Call<Stock> call = apiInterface.getStock(stockId);
        call.enqueue(new Callback<Stock>() {
            @Override
            public void onResponse(Call<Stock> call, Response<Stock> response) {
                if (response.isSuccessful()) {
                    stock = response.body();
                    stock.save();
                    populateStockDetails();
                } else {
                    Utils.logE("Failed to get stock details");
                }
            }

            @Override
            public void onFailure(Call<Stock> call, Throwable t) {
                Utils.logE("Failed to get stock details -> " + t.getMessage());
            }
        });
    }

    private void populateStockDetails() {
        if (stock == null) {
            return;
        }
        // Old rows are cleared first so repeated redraws (cache, server, refresh) don't stack
        // duplicate item rows.
        itemsContainer.removeAllViews();
        aq.id(R.id.txt_date_line).text((stock.isUsed() ? "Used" : "Supplied") + " on " + stock.date);

        // Supplied stocks show a status badge with rounded corners in the colour from
        // getStatusBackgroundColor. Every other stock shows its number of patients instead, with
        // the label in bold through Html.
        if (stock.isSupplied()) {
            PaintDrawable shape = new PaintDrawable(stock.getStatusBackgroundColor(this));
            shape.setCornerRadius(8);
            aq.id(R.id.txt_status).text(stock.status).as(TextView.class).setBackground(shape);
            aq.id(R.id.txt_no_patients).hide();
        } else {
            aq.id(R.id.txt_status).hide();
            aq.id(R.id.txt_no_patients).show();
            aq.id(R.id.txt_no_patients).as(TextView.class).setText(Html.fromHtml("<strong>Patients: </strong>" + stock.numberOfPatients));
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds a 16 px bottom gap between item rows; the same params object is reused for every
        // row.
        layoutParams.setMargins(0, 0, 0, 16);

        //setup items
        for (StockItem item : stock.getItems()) {
            // The row is inflated without a parent, so it takes the layout params passed to
            // addView.
            View stockView = getLayoutInflater().inflate(R.layout.stock_item_row, null);
            AQuery view = new AQuery(stockView);
            view.id(R.id.txt_product_name).text(item.productName);
            view.id(R.id.txt_qty).text(Integer.toString(item.qty));

            itemsContainer.addView(stockView, layoutParams);
        }

        // The confirm button appears only for a supplied stock that is not yet confirmed. After a
        // successful confirm, the redraw hides it if the returned stock reports isConfirmed().
        if (stock.isSupplied() && !stock.isConfirmed()) {
            aq.id(R.id.btn_confirm).show();
        } else {
            aq.id(R.id.btn_confirm).hide();
        }

    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts the confirmation. Success
     * replaces and saves the stock, redraws, and turns the dialog into a success message whose OK
     * dismisses it; a non-2xx answer or a network failure turns it into an error message instead.
     */
    private void confirm() {
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.setContentText("Please wait...");
        pDialog.setCancelable(false);
        pDialog.show();
        Call<Stock> call = apiInterface.confirmStock(stockId);
        Utils.log(call.request().url().toString());
        call.enqueue(new Callback<Stock>() {
            @Override
            public void onResponse(Call<Stock> call, Response<Stock> response) {
                Utils.log("confirm response -> " + response.code());
                if (response.isSuccessful()) {
                    stock = response.body();
                    stock.save();
                    populateStockDetails();
                    pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                    pDialog.setContentText("Supply receipt confirmed");
                    pDialog.setConfirmText("OK");
                    pDialog.setConfirmClickListener(sweetAlertDialog -> pDialog.dismissWithAnimation());
                } else {
                    pDialog.setContentText("Failed to confirm supply, please try again later");
                    pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    pDialog.setConfirmText("OK");
                }
            }

            @Override
            public void onFailure(Call<Stock> call, Throwable t) {
                Utils.log("error confirming -> " + t.getMessage());
                pDialog.setContentText("Failed to confirm supply, please try again later");
                pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                pDialog.setConfirmText("OK");
            }
        });
    }

    @Override
    public void onDataRefreshed(Class clazz) {
        // Only Stock refreshes matter here. The record is reloaded from the database by UUID, and
        // the redraw is posted to the UI thread because it changes views. A null lookup makes that
        // redraw return early and stops later refreshes from reloading, since stock is then null.
        if (clazz == Stock.class) {
            if (stock != null) {
                stock = Stock.findByField(Stock.class, "UUID", stock.uuid);
                runOnUiThread(() -> {
                    populateStockDetails();
                });
            }
        }

    }

    @Override
    public void onDataRefreshError(String message) {

    }
}
