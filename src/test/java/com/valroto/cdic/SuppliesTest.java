/*
 * Covers the supplies screens and the sync_stocks job against the stub server: the stock list and
 * its refresh, the details screen with confirm receipt, and recording usage. Recording usage
 * lowers local product quantities and queues a stock for upload. Tests that need products call
 * storeProducts first to copy the server's product rows locally. Failures are simulated by
 * stopping the server or storing a rejected token. Each case checks both the screen state and the
 * local Stock or Product rows.
 */
package com.valroto.cdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evernote.android.job.Job;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;
import com.valroto.cdic.activities.RecordUsageActivity;
import com.valroto.cdic.activities.StockDetailsActivity;
import com.valroto.cdic.activities.StockListActivity;
import com.valroto.cdic.models.Product;
import com.valroto.cdic.models.Stock;
import com.valroto.cdic.models.StockItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Supplies list, stock details and confirm receipt, record usage, sync_stocks. */
public class SuppliesTest extends CDiCTestCase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens details directly with a stock_id extra instead of going through the list.
     */
    private StockDetailsActivity details(long stockId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StockDetailsActivity.class);
        return start(StockDetailsActivity.class, intent.putExtra("stock_id", stockId));
    }

    /**
     * Copies id, name and qty of every server product into local Product rows. The server ids are
     * kept, so later lookups by 1, 2 and 3 match the server.
     */
    private void storeProducts() {
        // As the dashboard stores get_products' answer.
        for (JsonObject p : server.rows("products")) {
            Product product = new Product();
            product.setId(p.get("id").getAsLong());
            product.name = p.get("name").getAsString();
            product.qty = p.get("qty").getAsInt();
            product.save();
        }
    }

    @Test
    public void listShowsClinicStocksNewestFirstAndOpensDetails() throws Exception {
        login("nurse", "nurse123");
        StockListActivity list = start(StockListActivity.class);
        ListView listView = list.findViewById(R.id.lst_items);
        // The list loads asynchronously, so the test waits until the adapter exists and holds the
        // clinic's 3 stocks.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 3);

        // The most recent request on this first load carries the query updated=0.
        assertEquals("updated=0", server.requests().get(server.requests().size() - 1).query);
        assertEquals(3, Stock.count(Stock.class)); // clinic 2's stock 4 is not sent
        // Item 0 is stock 3 and stock 1 sits at position 2, which is the newest-first order.
        Stock first = (Stock) listView.getAdapter().getItem(0);
        assertEquals(3L, (long) first.getId());
        assertEquals(1, first.getItems().size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_record_usage).getVisibility());

        list.findViewById(R.id.btn_record_usage).performClick();
        assertEquals(RecordUsageActivity.class.getName(), nextStarted(list).getComponent().getClassName());
        // Clicking position 2 must open details for stock 1, passed as the stock_id extra.
        listView.performItemClick(listView.getAdapter().getView(2, null, listView), 2, 2);
        Intent intent = nextStarted(list);
        assertEquals(StockDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("stock_id", 0));

        // A failed pull to refresh keeps the list and stops the spinner.
        server.stop();
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        // onRefresh is called directly because no swipe is simulated. Setting refreshing first
        // lets the test see the failure path clear it while the 3 loaded rows stay.
        list.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(3, listView.getAdapter().getCount());
    }

    @Test
    public void refusedSyncShowsTheError() throws Exception {
        login("nurse", "nurse123");
        // With a token the server rejects, the first load fails. The error container is shown and
        // the progress view is hidden.
        Prefs.putString(AccountManager.TOKEN, "expired");
        StockListActivity list = start(StockListActivity.class);
        waitFor(() -> list.findViewById(R.id.rlt_error_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.prog).getVisibility());
    }

    @Test
    public void confirmReceiptConfirmsSupplyAndHidesButton() throws Exception {
        login("nurse", "nurse123");
        StockDetailsActivity details = details(1);
        // Details fetches stock 1 asynchronously, so the test waits until the stock is stored
        // locally before reading the views.
        waitFor(() -> Stock.findById(Stock.class, 1L) != null);

        // The text helper takes a View, so values are read through the activity's content root.
        assertEquals("Supplied on 2024-05-20", text(details.findViewById(android.R.id.content), R.id.txt_date_line));
        assertEquals("pending", text(details.findViewById(android.R.id.content), R.id.txt_status));
        LinearLayout items = details.findViewById(R.id.ln_items);
        // Two item rows are expected. The second (index 1) is the glucose strips with quantity
        // 200.
        assertEquals(2, items.getChildCount());
        assertEquals("Glucose test strips", text(items.getChildAt(1), R.id.txt_product_name));
        assertEquals("200", text(items.getChildAt(1), R.id.txt_qty));

        details.findViewById(R.id.btn_confirm).performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // The dialog starts as a progress dialog and changes type when the call returns. Waiting
        // for that change avoids asserting mid-request.
        waitFor(() -> dialog.getAlertType() != SweetAlertDialog.PROGRESS_TYPE);

        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialog.getAlertType());
        assertEquals("Supply receipt confirmed", dialog.getContentText());
        assertEquals("confirmed", server.row("stocks", 1).get("status").getAsString());
        assertEquals("confirmed", Stock.findById(Stock.class, 1L).status);
        // After success the confirm button hides, and the items list keeps 2 rows instead of
        // gaining duplicates.
        assertEquals(View.GONE, details.findViewById(R.id.btn_confirm).getVisibility());
        assertEquals(2, items.getChildCount());
    }

    @Test
    public void confirmReceiptFailureShowsErrorAndKeepsPending() throws Exception {
        login("nurse", "nurse123");
        StockDetailsActivity details = details(1);
        waitFor(() -> Stock.findById(Stock.class, 1L) != null);
        // The server is stopped only after the stock has loaded, so only the confirm call fails.
        server.stop();

        details.findViewById(R.id.btn_confirm).performClick();
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> dialog.getAlertType() != SweetAlertDialog.PROGRESS_TYPE);

        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlertType());
        assertEquals("Failed to confirm supply, please try again later", dialog.getContentText());
        // On failure the local status stays "pending" and the button remains for a retry.
        assertEquals("pending", Stock.findById(Stock.class, 1L).status);
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void recordUsageSavesLowersProductsAndSyncs() throws Exception {
        login("nurse", "nurse123");
        storeProducts();
        RecordUsageActivity usage = start(RecordUsageActivity.class);
        ((EditText) usage.findViewById(R.id.txt_no_patients)).setText("12");
        // Month 0 is January in the date picker, so this yields "2025-01-14" as asserted below.
        pickDate(usage.findViewById(R.id.txt_date), 2025, 0, 14);
        LinearLayout rows = usage.findViewById(R.id.ln_items);
        ((EditText) rows.getChildAt(0).findViewById(R.id.txt_qty)).setText("5");
        ((EditText) rows.getChildAt(2).findViewById(R.id.txt_qty)).setText("30");
        // Quantities 5 and 30 go to rows 0 and 2, and row 1 is left empty. Only 2 items are saved,
        // products 1 and 3 are lowered, and product 2 keeps 500.
        usage.findViewById(R.id.btn_save).performClick();

        assertEquals("Usage has been saved", lastToast());
        assertEquals(35, Product.findById(Product.class, 1L).qty);
        assertEquals(500, Product.findById(Product.class, 2L).qty);
        assertEquals(270, Product.findById(Product.class, 3L).qty);
        // The new usage stock is saved locally under id Integer.MAX_VALUE (2147483647) and marked
        // "syncing" until the job uploads it.
        Stock saved = Stock.findById(Stock.class, (long) Integer.MAX_VALUE);
        assertEquals("syncing", saved.syncStatus);
        assertEquals("used", saved.type);
        assertEquals(12, saved.numberOfPatients);
        assertEquals("2025-01-14", saved.date);
        assertEquals(2, saved.getItems().size());
        Intent intent = nextStarted(usage);
        assertEquals(StockDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals((long) Integer.MAX_VALUE, intent.getLongExtra("stock_id", 0));
        StockDetailsActivity details = start(StockDetailsActivity.class, intent);
        View root = details.findViewById(android.R.id.content);
        assertEquals("Used on 2025-01-14", text(root, R.id.txt_date_line));
        assertEquals("Patients: 12", text(root, R.id.txt_no_patients));
        // A usage record shows the patient count and never offers confirm receipt.
        assertEquals(View.GONE, details.findViewById(R.id.btn_confirm).getVisibility());
        assertEquals(2, ((LinearLayout) details.findViewById(R.id.ln_items)).getChildCount());

        runJob("sync_stocks");

        List<JsonObject> rowsOnServer = server.rows("stocks");
        // The uploaded row is the last one on the server and is matched to the local stock by
        // uuid.
        JsonObject uploaded = rowsOnServer.get(rowsOnServer.size() - 1);
        assertEquals(saved.uuid, uploaded.get("uuid").getAsString());
        assertEquals(12, uploaded.get("no_patients").getAsInt());
        assertEquals("2025-01-14", uploaded.get("date").getAsString());
        assertEquals(2, uploaded.getAsJsonArray("items").size());
        long serverId = uploaded.get("id").getAsLong();
        // After sync no stock is left "syncing". The local row now sits under the server's id with
        // the same uuid and its 2 items. A StockItem count of 2 shows the temporary row's items
        // did not remain beside the new ones.
        assertEquals(0, Stock.count(Stock.class, "SYNC_STATUS = ?", new String[]{"syncing"}));
        Stock synced = Stock.findById(Stock.class, serverId);
        assertEquals(saved.uuid, synced.uuid);
        assertEquals("synced", synced.syncStatus);
        assertEquals(2, synced.getItems().size());
        assertEquals(2, StockItem.count(StockItem.class));
    }

    @Test
    public void failedStockUploadKeepsUsagePendingAndCountsTheAttempt() throws Exception {
        login("nurse", "nurse123");
        storeProducts();
        RecordUsageActivity usage = start(RecordUsageActivity.class);
        ((EditText) usage.findViewById(R.id.txt_no_patients)).setText("2");
        ((EditText) ((LinearLayout) usage.findViewById(R.id.ln_items)).getChildAt(1).findViewById(R.id.txt_qty)).setText("10");
        usage.findViewById(R.id.btn_save).performClick();
        // The server is stopped after the save, so only the upload fails.
        server.stop();

        assertEquals(Job.Result.FAILURE, runJob("sync_stocks"));
        Stock pending = Stock.findById(Stock.class, (long) Integer.MAX_VALUE);
        assertEquals("syncing", pending.syncStatus);
        // Only a positive attempts count is required, not an exact number.
        assertTrue(pending.attempts > 0);
        // Only row 1 had a quantity, so the pending stock holds one item.
        assertEquals(1, pending.getItems().size());
    }

    @Test
    public void recordUsageValidationMessages() throws Exception {
        login("nurse", "nurse123");
        RecordUsageActivity noProducts = start(RecordUsageActivity.class);
        // With no local products, the no-products text is shown and saving reports that no items
        // were entered.
        assertEquals(View.VISIBLE, noProducts.findViewById(R.id.txt_no_products).getVisibility());
        noProducts.findViewById(R.id.btn_save).performClick();
        assertEquals("No medical items entered", lastToast());

        storeProducts();
        RecordUsageActivity usage = start(RecordUsageActivity.class);
        usage.findViewById(R.id.btn_save).performClick();
        // Validation checks the patient count first, then that at least one item quantity is
        // filled.
        assertEquals("Please enter number of patients", lastToast());

        ((EditText) usage.findViewById(R.id.txt_no_patients)).setText("4");
        usage.findViewById(R.id.btn_save).performClick();
        assertEquals("Enter at least one item", lastToast());
        // A failed validation creates no Stock and opens no screen.
        assertEquals(0, Stock.count(Stock.class));
        assertNull(nextStarted(usage));
    }
}
