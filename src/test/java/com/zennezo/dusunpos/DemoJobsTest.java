/*
 * Exercises the demo store through the bridge set up in BridgeTest: asset serving and the back
 * button, the demo sign-in, record lists and saves, checkout quotes, camera permission, customer
 * debt, stock-in, invoice follow-ups, quotations, delivery orders, settlement and printing. Nearly
 * every test opens the demo store first, because store operations fail with member_required until
 * a store is open. The helpers first and sell find products by search text and run preview before
 * checkout, so each sale carries a current quote. The two shadow classes keep print WebViews and
 * print jobs in static lists, which the print test clears before using them.
 */
package com.zennezo.dusunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The jobs of the local demo store, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest extends BridgeTest {
    /**
     * Hands a synthetic main-frame GET with no headers to the WebView client's interceptor, just
     * as the WebView would when loading that address.
     */
    private WebResourceResponse fetch(String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Takes the first record a list search returns; the test fails with a JSON error when nothing
     * matches.
     */
    private JSONObject first(String kind, String query) throws Exception {
        return value("list", "kind", kind, "query", query).getJSONArray("records").getJSONObject(0);
    }

    /**
     * Checks that only the listed top-level asset is served, that a subfolder path and a host
     * merely starting with the asset host both get 403, and that back defers to the page.
     */
    @Test public void startServesListedAssetsAndHandsBackToThePage() throws Exception {
        assertEquals("https://dusunpos.android.local/index.html", shadowOf(view).getLastLoadedUrl());
        WebResourceResponse page = fetch("https://dusunpos.android.local/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("app.js"));
        assertEquals(403, fetch("https://dusunpos.android.local/x/app.js").getStatusCode());
        assertEquals(403, fetch("https://dusunpos.android.local.evil/app.js").getStatusCode());
        // Back asks the page through window.dusunBack(). An answer of true means the page handled
        // it and the activity stays; false lets the activity finish.
        controller.get().onBackPressed();
        assertEquals("window.dusunBack()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(controller.get().isFinishing());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(controller.get().isFinishing());
    }

    /**
     * The member_required failure is checked before demo, because listing needs an open store.
     */
    @Test public void demoStoreOpensWithEveryPermissionAndNoServer() throws Exception {
        fails("member_required", "list", "kind", "product");
        JSONObject store = value("demo");
        assertEquals("CEO", store.getString("role"));
        // 23 is the length of MobilePermissions.ALL, which read gives a CEO in full.
        assertEquals(23, store.getJSONArray("permissions").length());
        assertTrue(value("dashboard").getBoolean("demo"));
        // Even the CEO of the demo store is refused the staff operation.
        fails("role_required", "staff");
    }

    /**
     * An edit that sends only one field keeps the other saved fields. Saving again with a version
     * that an edit has replaced fails with record_conflict and leaves the first edit in place.
     */
    @Test public void recordsAreListedSearchedCreatedAndEdited() throws Exception {
        value("demo");
        assertEquals(4, value("list", "kind", "product", "query", "").getJSONArray("records").length());
        JSONObject kopi = first("product", "kopi");
        assertEquals("Kopi Dusun", kopi.getJSONObject("body").getString("name"));
        JSONObject made = value("recordSave", "kind", "supplier", "body", StoreDatabase.json("name", "Ladang Hijau"));
        JSONObject edited = value("recordSave", "kind", "supplier", "entity", made.getString("entity"),
                "version", made.getString("id"), "body", StoreDatabase.json("contact", "09 111"));
        assertEquals("Ladang Hijau", edited.getJSONObject("body").getString("name"));
        fails("record_conflict", "recordSave", "kind", "supplier", "entity", made.getString("entity"),
                "version", made.getString("id"), "body", StoreDatabase.json("contact", "09 222"));
        assertEquals("09 111", first("supplier", "hijau").getJSONObject("body").getString("contact"));
        // An unknown kind has no list permission, so it fails as role_required and not as an
        // unknown kind.
        fails("role_required", "list", "kind", "unknown");
    }

    /** Sells products of the demo store and returns the committed sale. */
    private JSONObject sell(String method, String customer, Object... items) throws Exception {
        JSONArray cart = new JSONArray();
        for (int i = 0; i < items.length; i += 2)
            cart.put(StoreDatabase.json("id", first("product", (String) items[i]).getString("entity"), "qty", items[i + 1]));
        JSONObject order = StoreDatabase.json("items", cart, "customer", customer, "method", method);
        order.put("quote", value("preview", "items", cart, "customer", customer, "method", method).getString("quote"));
        return value("checkout", "items", cart, "customer", customer, "method", method, "quote", order.getString("quote"));
    }

    @Test public void checkoutScansPreviewsAndCommitsASale() throws Exception {
        value("demo");
        // The surrounding spaces in the scanned code are ignored when matching the barcode.
        assertEquals("Kopi Dusun", value("checkoutBarcode", "code", " 9551002 ").getJSONObject("body").getString("name"));
        fails("barcodeNotFound", "checkoutBarcode", "code", "0000");
        fails("barcodeNotFound", "checkoutBarcode", "code", "");
        // A product saved with a 13-digit code that starts with 0 is found by its 12-digit form
        // when the scan is tagged UPC_A, but not when it is tagged EAN_13.
        value("recordSave", "kind", "product", "body", StoreDatabase.json("name", "Gula", "barcode", "0012345678905", "retail", 300, "wholesale", 280));
        assertEquals("Gula", value("checkoutBarcode", "code", "012345678905", "format", "UPC_A").getJSONObject("body").getString("name"));
        fails("barcodeNotFound", "checkoutBarcode", "code", "012345678905", "format", "EAN_13");
        JSONArray cart = new JSONArray().put(StoreDatabase.json("id", first("product", "kopi").getString("entity"), "qty", 3000));
        JSONObject preview = value("preview", "items", cart, "method", "cash", "tendered", 3000);
        // Tendering 3000 against a total of 2550 leaves change of 450.
        assertEquals(2550, preview.getJSONObject("body").getLong("total"));
        assertEquals(450, preview.getJSONObject("body").getLong("change"));
        // A made-up quote is refused as price_changed, and debt is refused as invalid_payment for
        // a cart with no customer.
        fails("price_changed", "checkout", "items", cart, "method", "cash", "quote", "stale");
        fails("invalid_payment", "preview", "items", cart, "method", "debt");
        JSONObject sale = value("checkout", "items", cart, "method", "cash", "tendered", 3000, "quote", preview.getString("quote"));
        assertEquals("synced", sale.getString("sync"));
        assertEquals(1, value("list", "kind", "sale").getJSONArray("records").length());
        String customer = first("customer", "").getString("entity");
        // The price rule is saved with 800 and then edited to 700. A total of 2100 for three times
        // the 850 cart of kopi shows that the edited value, not the first one, now sets the price.
        JSONObject rule = value("recordSave", "kind", "customerPrice", "body", StoreDatabase.json("customer", customer,
                "product", cart.getJSONObject(0).getString("id"), "mode", "fixed", "value", 800, "approvedCost", 99999));
        value("recordSave", "kind", "customerPrice", "entity", rule.getString("entity"), "version", rule.getString("id"),
                "body", StoreDatabase.json("value", 700));
        assertEquals(2100, value("preview", "items", cart, "customer", customer, "method", "cash", "tendered", 3000)
                .getJSONObject("body").getLong("total"));
    }

    /**
     * Answers come in order. The first request arrives before any store is open and the second
     * from another origin, so both are denied. The third is granted only after the system camera
     * permission is granted.
     */
    @Test public void cameraIsGrantedOnlyToTheAssetPageOfACashieringStore() throws Exception {
        List<String> answers = new ArrayList<>();
        class Request extends PermissionRequest {
            final String origin;
            Request(String origin) { this.origin = origin; }
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { answers.add("grant"); }
            @Override public void deny() { answers.add("deny"); }
        }
        shadowOf(view).getWebChromeClient().onPermissionRequest(new Request("https://dusunpos.android.local/"));
        value("demo");
        shadowOf(view).getWebChromeClient().onPermissionRequest(new Request("https://elsewhere.example/"));
        shadowOf(view).getWebChromeClient().onPermissionRequest(new Request("https://dusunpos.android.local/"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Returning the CAMERA grant with request code 41 is what completes the pending page
        // request.
        controller.get().onRequestPermissionsResult(41, new String[] { Manifest.permission.CAMERA },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(List.of("deny", "deny", "grant"), answers);
    }

    @Test public void customerDebtIsPaidAgainstOpenReceiptsWithinItsLimit() throws Exception {
        value("demo");
        String customer = first("customer", "").getString("entity");
        // The two debt sales leave a balance of 2490. After the later split, the newer receipt's
        // 300 payment leaves 490, so it totals 790 and the older one totals 1700.
        String older = sell("debt", customer, "kopi", 2000).getString("entity");
        JSONObject newerSale = sell("debt", customer, "susu", 1000);
        String newer = newerSale.getString("entity");
        JSONObject account = value("debtAccount", "customer", customer);
        assertEquals(2490, account.getLong("balance"));
        JSONArray both = new JSONArray().put(older).put(newer);
        // Allocating 2000 to the 1700 receipt is refused as balance_changed, even though the
        // allocations add up to the payment total.
        fails("balance_changed", "debtPayment", "customer", customer, "total", 2000, "method", "cash", "selected", both,
                "allocations", new JSONArray().put(StoreDatabase.json("receipt", older, "amount", 2000)));
        // 1700 clears the older receipt and 300 pays part of the newer one, so 490 stays, all of
        // it on the newer receipt.
        value("debtPayment", "customer", customer, "total", 2000, "method", "cash", "selected", both,
                "allocations", new JSONArray().put(StoreDatabase.json("receipt", older, "amount", 1700))
                        .put(StoreDatabase.json("receipt", newer, "amount", 300)));
        account = value("debtAccount", "customer", customer);
        assertEquals(490, account.getLong("balance"));
        assertEquals(newer, account.getJSONArray("receipts").getJSONObject(0).getString("receipt"));
        assertEquals(490, account.getJSONArray("receipts").getJSONObject(0).getLong("remaining"));
        // Adding a note to a debt sale leaves the customer's balance unchanged.
        value("recordSave", "kind", "sale", "entity", newer, "version", newerSale.getString("id"), "body", StoreDatabase.json("note", "esok"));
        assertEquals(490, value("debtAccount", "customer", customer).getLong("balance"));
        // The account's version is passed when the limit is set. With a 1000 limit over a 490
        // balance, a debt preview for the kopi cart is refused.
        value("customerDebtLimit", "customer", customer, "version", account.getString("version"), "debtLimit", 1000);
        fails("customer_debt_limit_exceeded", "preview", "items", new JSONArray().put(StoreDatabase.json(
                "id", first("product", "kopi").getString("entity"), "qty", 1000)), "customer", customer, "method", "debt");
    }

    @Test public void stockInIsBuiltSavedAndFollowedByReturnsPaymentsAndTheBook() throws Exception {
        value("demo");
        JSONObject product = value("stockPicker", "kind", "product", "query", "tepung").getJSONArray("records").getJSONObject(0);
        String supplier = value("stockPicker", "kind", "supplier", "query", "").getJSONArray("records").getJSONObject(0).getString("entity");
        // A zero quantity is refused as invalid_amount.
        fails("invalid_amount", "stockLine", "id", product.getString("entity"), "qty", 0, "precise", 1);
        // The returned line shows the precise value split as 2200 in price and 500_000 left over:
        // 2_200_500_000 / 1_000_000 leaves 2200, remainder 500_000. Ten units at 2200.5 give the
        // saved total of 22005.
        JSONObject line = value("stockLine", "id", product.getString("entity"), "qty", 10, "precise", 2_200_500_000L);
        assertEquals(2200, line.getLong("price"));
        assertEquals(500_000, line.getLong("costRemainder"));
        String stock = value("recordSave", "kind", "stockIn", "body", StoreDatabase.json("party", supplier,
                "lines", new JSONArray().put(line), "total", 22005, "method", "cash")).getString("entity");
        // The return and the supplier payment each name the stock-in by its entity, which is how
        // stockDetails and the stock book find them.
        value("recordSave", "kind", "stockReturn", "body", StoreDatabase.json("invoice", stock, "total", 2200));
        value("recordSave", "kind", "supplierPayment", "body", StoreDatabase.json("invoice", stock, "total", 5000));
        JSONObject details = value("stockDetails", "id", stock);
        assertEquals(1, details.getJSONArray("returns").length());
        assertEquals(1, details.getJSONArray("payments").length());
        assertEquals(1, value("stockBookRecords").getJSONArray("stockIn").length());
    }

    @Test public void invoiceActivityShowsReturnsRequestsAndAdjustments() throws Exception {
        value("demo");
        JSONObject sale = sell("cash", "", "beras", 2000);
        String id = sale.getString("entity");
        JSONObject claim = StoreDatabase.json("receipt", id, "receiptVersion", sale.getString("id"),
                "items", new JSONArray().put(StoreDatabase.json("line", 0, "qty", 1000)), "resolution", "refund");
        JSONObject made = value("recordSave", "kind", "saleReturn", "body", claim);
        assertEquals("approved", made.getJSONObject("body").getString("state"));
        assertEquals(2950, made.getJSONObject("body").getLong("total"));
        claim.put("items", new JSONArray().put(StoreDatabase.json("line", 0, "qty", 2000)));
        fails("returnQuantityChanged", "recordSave", "kind", "saleReturn", "body", claim);
        value("recordSave", "kind", "invoiceRequest", "body", StoreDatabase.json("receipt", id, "reason", "wrong name"));
        value("recordSave", "kind", "invoiceAdjustment", "body", StoreDatabase.json("receipt", id, "note", "renamed"));
        JSONObject activity = value("invoiceActivity", "id", id);
        assertEquals(1, activity.getJSONArray("returns").length());
        assertEquals(1, activity.getJSONArray("requests").length());
        // The request is listed under requests, and the adjustment appears as one history entry.
        assertEquals(1, activity.getJSONArray("history").length());
    }

    /**
     * pickQuotation offers customers and products, but asking it for suppliers is refused as
     * role_required.
     */
    @Test public void quotationTurnsIntoACheckoutCart() throws Exception {
        value("demo");
        String customer = value("pickQuotation", "kind", "customer", "query", "").getJSONArray("records").getJSONObject(0).getString("entity");
        String product = value("pickQuotation", "kind", "product", "query", "susu").getJSONArray("records").getJSONObject(0).getString("entity");
        fails("role_required", "pickQuotation", "kind", "supplier");
        JSONObject quote = value("recordSave", "kind", "quotation", "body", StoreDatabase.json("party", customer,
                "lines", new JSONArray().put(StoreDatabase.json("product", product, "qty", 4000, "price", 700))));
        // The saved quotation gets a reference starting with Q-, and converting it brings back its
        // customer and its quoted line price of 700.
        assertTrue(quote.getJSONObject("body").getString("reference").startsWith("Q-"));
        JSONObject cart = value("convertQuote", "id", quote.getString("entity"));
        assertEquals(customer, cart.getJSONObject("customer").getString("entity"));
        assertEquals(700, cart.getJSONArray("cart").getJSONObject(0).getLong("price"));
        fails("missing_reference", "convertQuote", "id", "gone");
    }

    /**
     * A sale with no draft returns an empty object, and an id that is not a sale's entity is
     * refused as invalid.
     */
    @Test public void deliveryOrderDraftIsKeptPerSale() throws Exception {
        value("demo");
        String id = sell("cash", "", "kopi", 1000).getString("entity");
        assertEquals(0, value("deliveryOrderGet", "id", id).length());
        value("deliveryOrderSave", "id", id, "draft", StoreDatabase.json("address", "Lot 5, Kampung Dusun"));
        assertEquals("Lot 5, Kampung Dusun", value("deliveryOrderGet", "id", id).getString("address"));
        fails("invalid", "deliveryOrderGet", "id", "SALE-1");
    }

    /**
     * One cash and one qr sale give 850 and 790, so the open shift totals 1640. A close that
     * claims a total of 1 is refused.
     */
    @Test public void settlementTotalsTheOpenShiftAndClosesIt() throws Exception {
        value("demo");
        sell("cash", "", "kopi", 1000);
        sell("qr", "", "susu", 1000);
        JSONObject open = value("settlementOpen");
        assertEquals(1640, open.getLong("total"));
        assertEquals(790, open.getJSONObject("salesByMethod").getLong("qr"));
        fails("balance_changed", "settlementClose", "receipts", open.getJSONArray("receipts"), "total", 1,
                "salesByMethod", open.getJSONObject("salesByMethod"), "countedCash", 850);
        // Counted cash of 850 equals the cash sales. After closing, the open shift totals 0, and
        // an empty receipt list is refused as invalid_receipts.
        value("settlementClose", "receipts", open.getJSONArray("receipts"), "total", 1640,
                "salesByMethod", open.getJSONObject("salesByMethod"), "countedCash", 850);
        assertEquals(0, value("settlementOpen").getLong("total"));
        fails("invalid_receipts", "settlementClose", "receipts", new JSONArray(), "total", 0,
                "salesByMethod", open.getJSONObject("salesByMethod"), "countedCash", 0);
    }

    /** Plays the print WebView that MainActivity loads its document into. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test; each print WebView that loads a document is
         * appended here.
         */
        static final List<WebView> loaded = new ArrayList<>();
        @RealObject WebView real;
        @Override @Implementation protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            loaded.add(real);
        }
        /**
         * Hands back an adapter that does no layout or writing, so a job can be created without
         * real rendering.
         */
        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes a, PrintAttributes b, android.os.CancellationSignal c, LayoutResultCallback d, android.os.Bundle e) {}
                @Override public void onWrite(android.print.PageRange[] a, android.os.ParcelFileDescriptor b, android.os.CancellationSignal c, WriteResultCallback d) {}
            };
        }
    }

    /** Plays the system print service: it keeps each job's title, adapter and attributes. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Each entry holds title, adapter and attributes, in that order; print returns null, so
         * the code under test gets no PrintJob.
         */
        static final List<Object[]> jobs = new ArrayList<>();
        @Implementation protected PrintJob print(String title, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Object[] { title, adapter, attributes });
            return null;
        }
    }

    /**
     * Both shadows are active only for this test, and their static lists are cleared first.
     */
    @Test @Config(shadows = { PrintWebView.class, Printer.class })
    public void printingSendsOneDocumentAtATimeToThePrinter() throws Exception {
        PrintWebView.loaded.clear();
        Printer.jobs.clear();
        value("demo");
        // printStock is sent while the invoice is still loading. It still replies ok, but only the
        // first document is loaded, so the count stays at one.
        value("printInvoice", "html", "<h1>R-1</h1>", "title", "Invoice R-1");
        value("printStock", "html", "<h1>S-1</h1>", "title", "Stock S-1");
        assertEquals(1, PrintWebView.loaded.size());
        WebView document = PrintWebView.loaded.get(0);
        assertEquals("<h1>R-1</h1>", shadowOf(document).getLastLoadDataWithBaseURL().data);
        // The print job is sent only once the page finishes: A4, under the invoice title. After
        // the adapter's onFinish, the next print loads a second document.
        shadowOf(document).getWebViewClient().onPageFinished(document, "about:blank");
        assertEquals("Invoice R-1", Printer.jobs.get(0)[0]);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, ((PrintAttributes) Printer.jobs.get(0)[2]).getMediaSize());
        ((PrintDocumentAdapter) Printer.jobs.get(0)[1]).onFinish();
        value("printSettlement", "html", "<h1>Shift</h1>", "title", "Settlement");
        assertEquals(2, PrintWebView.loaded.size());
        // Payslip printing is refused as role_required even for the demo CEO.
        fails("role_required", "printPayslip", "html", "<p/>", "title", "Payslip");
    }
}
