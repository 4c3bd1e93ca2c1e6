/*
 * A form for recording products used, the number of patients seen and a date. One quantity field
 * is built for each product in the local store, and each field is tagged with its product id.
 * submit checks every input first, then lowers each used product's stored quantity and saves a
 * Stock of type "used" under a free local id. It then schedules SyncStocksJob, records
 * LAST_STOCK_UPDATE and opens StockDetailsActivity. SyncStocksJob is also scheduled once when the
 * screen opens.
 */
package com.valroto.cdic.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.aquery.AQuery;
import com.valroto.cdic.CDiCBaseActivity;
import com.valroto.cdic.Constants;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.jobs.SyncStocksJob;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.StockItem;
import com.evernote.android.job.JobRequest;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RecordUsageActivity extends CDiCBaseActivity {

    AQuery aq;
    /**
     * Seconds since the epoch for the chosen date.
     */
    long created;
    /**
     * The chosen date as yyyy-MM-dd; it is stored on the Stock.
     */
    String date;
    EditText dateInput;

    LinearLayout itemsContainer;
    /**
     * One quantity field per product. It stays null when no products exist, which submit treats as
     * nothing to save.
     */
    ArrayList<EditText> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_usage);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        aq = new AQuery(this);

        itemsContainer = findViewById(R.id.ln_items);

        dateInput = findViewById(R.id.txt_date);
        setUpDateInput(dateInput, DateType.PAST);

        // Both formatDate calls here, and the one in the picker callback, pass a zero-based month,
        // as GregorianCalendar.MONTH and the picker's monthOfYear both are.
        GregorianCalendar now = new GregorianCalendar();
        date = Utils.formatDate(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DAY_OF_MONTH), "yyyy-MM-dd");
        aq.id(R.id.txt_date).text(Utils.formatDate(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH),
                now.get(GregorianCalendar.DAY_OF_MONTH), "d MMM, yyyy"));

        // Defaults to the current moment rather than midnight. Opening at 14:30 and keeping today
        // stores 14:30, while picking the same day stores 00:00.
        created = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        aq.id(R.id.btn_save).click(view -> submit());

        populateItems();
        testUpload();
    }

    private void setUpDateInput(EditText input, DateType dateType) {
        input.setOnTouchListener((view, motion) -> {
            // The picker opens on finger-up and that event is consumed; all other touch events
            // return false.
            if(motion.getAction() == MotionEvent.ACTION_UP) {
                showDatePicker(input, dateType);
                return true;
            }
            return false;
        });
    }

    private void showDatePicker(EditText input, DateType dateType) {
        Utils.showDatePicker(this, dateType, (view, year, monthOfYear, dayOfMonth) -> {
            date = Utils.formatDate(year, monthOfYear, dayOfMonth, "yyyy-MM-dd");
            GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            // The start of the picked day in the device's time zone, converted from milliseconds
            // to seconds.
            created = TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());

            input.setText(Utils.formatDate(year, monthOfYear, dayOfMonth, "d MMM, yyyy"));
        });
    }

    private void testUpload() {
        new JobRequest.Builder(SyncStocksJob.TAG)
                .startNow()
                .build()
                .schedule();
    }

    private void populateItems() {
        List<Product> products = Product.listAll(Product.class);
        // With no products, the message replaces the item area and items stays null.
        if(products.size() == 0) {
            aq.id(R.id.txt_no_products).show();
            aq.id(R.id.ln_items).hide();
            return;
        }

        items = new ArrayList<>();
        // Clearing old rows keeps a rebuild from adding duplicate fields.
        itemsContainer.removeAllViews();

        aq.id(R.id.txt_no_products).hide();
        aq.id(R.id.ln_items).show();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 16 bottom margin is in pixels, and one LayoutParams object is passed for every row.
        layoutParams.setMargins(0, 0, 0, 16);

        // The same PaintDrawable instance is set as the background of every quantity field.
        PaintDrawable paintDrawable = new PaintDrawable(Color.parseColor("#F1F1F1"));
        paintDrawable.setCornerRadius(4);

        for(Product product: products) {
            View view = getLayoutInflater().inflate(R.layout.stock_usage_item, null);
            AQuery itemQuery = new AQuery(view);
            itemQuery.id(R.id.txt_name).text(product.name);

            EditText editText = itemQuery.id(R.id.txt_qty).as(EditText.class);
            // submit reads this tag back as a long to find the product.
            editText.setTag(product.getId());
            editText.setBackground(paintDrawable);
            items.add(editText);
            itemsContainer.addView(view, layoutParams);
        }
    }

    private void submit() {
        if(items == null) {
            aq.toast("No medical items entered");
            return;
        }

        String patientsInput = aq.id(R.id.txt_no_patients).text().trim();
        int patients = 0;
        // At most 9 digits always fits in an int, since 999,999,999 is below Integer.MAX_VALUE. A
        // sign, decimal point or longer value leaves patients at 0.
        if (patientsInput.matches("\\d{1,9}")) {
            patients = Integer.parseInt(patientsInput);
        }
        // A blank, zero or unreadable patient count blocks saving.
        if(patients == 0) {
            aq.toast("Please enter number of patients");
            return;
        }

        ArrayList<StockItem> stockItems = new ArrayList<>();

        // Every quantity must parse before any product is lowered.
        for(EditText input: items) {
            // A blank field passes and counts as zero. A minus sign, decimal point or more than 9
            // digits rejects the whole form before anything is saved.
            if(!input.getText().toString().trim().matches("\\d{0,9}")) {
                aq.toast("Please enter a valid quantity");
                return;
            }
        }

        for(EditText input: items) {
            long productId = (long) input.getTag();
            String qtyInput = input.getText().toString().trim();
            int qty = 0;
            if (!TextUtils.isEmpty(qtyInput)) {
                qty = Integer.parseInt(qtyInput);
            }

            // Zero quantities change no product and are left out of the stock items.
            if (qty > 0){
                Product product = Product.findById(Product.class, productId);
                product.qty -= qty;
                // The stored count never goes below zero. A product holding 5 with usage of 8 is
                // saved as 0, while the StockItem still records 8.
                if(product.qty < 0) product.qty = 0;
                // Each product is saved as soon as it is processed, before the Stock record
                // exists.
                product.save();

                StockItem item = new StockItem();
                item.productId = productId;
                item.qty = qty;
                item.productName = product.name;
                stockItems.add(item);
            }
        }

        // Reached only when every quantity was zero or blank, in which case no product was
        // changed.
        if(stockItems.isEmpty()) {
            aq.toast("Enter at least one item");
            return;
        }

        Stock stock = new Stock();
        // Local id: count down from Integer.MAX_VALUE to the first unused one
        int tempId = Integer.MAX_VALUE;
        Stock tempStock = Stock.findById(Stock.class, tempId);
        // If ids Integer.MAX_VALUE and MAX_VALUE - 1 are taken, the loop stops at MAX_VALUE - 2.
        while (tempStock != null) {
            tempStock = Stock.findById(Stock.class, --tempId);
        }
        stock.setId((long) tempId);

        stock.type = "used";
        stock.created = created;
        stock.uuid = UUID.randomUUID().toString();
        stock.date = date;
        stock.syncStatus = "syncing";
        stock.numberOfPatients = patients;
        stock.items = stockItems;
        stock.save();

        // Scheduled after stock.save(), so the new record is already in the local store when the
        // job starts.
        new JobRequest.Builder(SyncStocksJob.TAG)
                .startNow()
                .build()
                .schedule();

        aq.toast("Usage has been saved");
        // Stored in milliseconds, unlike created, which is in seconds.
        Prefs.putLong(Constants.LAST_STOCK_UPDATE, System.currentTimeMillis());

        Intent intent = new Intent(this, StockDetailsActivity.class);
        // REDIRECT_TO_LANDING is the same extra the list screens read in backPressed to start
        // DashboardActivity in a fresh task.
        intent.putExtra(Constants.REDIRECT_TO_LANDING, true);
        intent.putExtra("stock_id", stock.getId());
        startActivity(intent);
    }
}
