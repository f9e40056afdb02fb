/*
 * Hosts a point-of-sale web interface inside a WebView and acts as its only back end. The page
 * loads from a made-up HTTPS origin that is answered from a fixed list of bundled assets, with
 * network loads and navigation blocked. The page calls Java through a JavaScript bridge: each call
 * carries an id, an operation name and a JSON payload, runs on one of two single-thread executors,
 * passes through dispatch, and its outcome goes back through window.dusunReply. The session, the
 * company list and the active Store sit in volatile fields shared by the UI thread and the
 * workers, and many paths check that the active Store has not changed before they use a result.
 * Opening or syncing a store pushes queued local changes to the server and pulls updates in
 * rounds; this refreshes the role and permissions that later gate each operation, including camera
 * access for scanning and printing through a temporary WebView.
 */
package com.zennezo.dusunpos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Made-up origin the page is loaded from; shouldInterceptRequest returns a response for every
     * request, whether an asset or a 403, so nothing under this host is fetched remotely.
     */
    private static final String ASSETS = "https://dusunpos.android.local";
    private static final Uri ASSET_ORIGIN = Uri.parse(ASSETS);
    private static final String DEMO = "demo";
    /**
     * Request code that onRequestPermissionsResult uses to recognise the answer to the camera
     * prompt.
     */
    private static final int CAMERA_PERMISSION = 41;
    /**
     * Server calls are serialised on this executor and local database work on the one below, so
     * two calls of the same group never overlap and run in the order they were posted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final ExecutorService local = Executors.newSingleThreadExecutor();
    private WebView view;
    private StoreDatabase database;
    private AccountSession accountSession;
    private ZennezoApi api;
    /**
     * Fields marked volatile are written on executor threads and read on the UI thread or the
     * bridge thread, so each reader sees the latest reference.
     */
    private volatile JSONObject session;
    private volatile Store active;
    private volatile JSONArray businesses = new JSONArray();
    private volatile boolean destroyed;
    /**
     * A WebView camera request parked while the system permission dialog is open, with the store
     * that was active when it was parked; further requests are denied while one is parked.
     */
    private PermissionRequest cameraRequest;
    private Store cameraStore;
    private WebView printView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        api = new ZennezoApi();
        accountSession = new AccountSession(this);
        database = new StoreDatabase(this);
        view = new WebView(this);
        view.setBackgroundColor(Color.rgb(11, 11, 12));
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        // The page cannot load from the network; its content comes from intercepted asset
        // responses and its data from the bridge.
        view.getSettings().setBlockNetworkLoads(true);
        // Fixes text zoom at 100% so the system font scale does not resize the web layout.
        view.getSettings().setTextZoom(100);
        view.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                Store store = active;
                Uri origin = request.getOrigin();
                // Only the bundled page may open the camera, and only for a cashier-enabled store.
                if (destroyed || !ASSET_ORIGIN.getScheme().equals(origin.getScheme())
                        || !ASSET_ORIGIN.getEncodedAuthority().equals(origin.getEncodedAuthority())
                        || resources.length != 1
                        || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0])
                        || !canUseCamera(store)
                        || cameraRequest != null) {
                    request.deny();
                    return;
                }
                // If the app already holds CAMERA the page gets video capture at once; otherwise
                // the request is parked and the system is asked, and onRequestPermissionsResult
                // finishes it.
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                } else {
                    cameraRequest = request;
                    cameraStore = store;
                    requestPermissions(
                            new String[] { Manifest.permission.CAMERA },
                            CAMERA_PERMISSION);
                }
            }
            // Clears the parked request only when it is the one the WebView cancelled, so a late
            // permission result does not act on a request that no longer exists.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (cameraRequest == request) {
                    cameraRequest = null;
                    cameraStore = null;
                }
            }
        });
        // The page reaches the bridge as window.DusunPOS; every method of Bridge marked with
        // JavascriptInterface is callable from script.
        view.addJavascriptInterface(new Bridge(), "DusunPOS");
        view.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, keeping the WebView on the page loaded
                // at the end of onCreate.
                return true;
            }
            // Serves a fixed set of bundled assets; everything else is answered with 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The trailing slash in the prefix stops a host that merely begins with the asset
                // host from passing this check.
                if (!request.getUrl().toString().startsWith(ASSETS + "/")) return blocked();
                String path = request.getUrl().getPath();
                // Only a path that exactly matches one listed file is served, so nested or
                // unlisted paths get 403; for example "/app.js" is served and "/x/app.js" is not.
                if (path == null || !path.matches("/(index\\.html|app\\.css|app\\.js|locale\\.js|mobile-workspace\\.js|mobile-parity\\.js|mobile-scanner\\.js|zxing\\.min\\.js|logo\\.png|dusunpos\\.png)")) return blocked();
                // Chooses the MIME type by extension; any listed file that is not .png, .css or
                // .js is index.html, so it falls through to text/html.
                String mime = path.endsWith(".png") ? "image/png" : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".js") ? "application/javascript" : "text/html";
                // The leading slash is removed because asset paths are relative, e.g. "/logo.png"
                // opens "logo.png"; an asset that fails to open is answered with 403.
                try { return new WebResourceResponse(mime, "utf-8", getAssets().open(path.substring(1))); }
                catch (IOException ignored) { return blocked(); }
            }
        });
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.rgb(11, 11, 12));
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On API 30 and later, padding keeps the WebView clear of the system bars and the display
        // cutout, and the bottom uses the larger of the bar and keyboard heights so fields stay
        // above the keyboard; with bars.bottom 48 and keyboard.bottom 300 the bottom padding is
        // 300. Older versions get no padding here.
        layout.setOnApplyWindowInsetsListener((decor, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                decor.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            }
            return insets;
        });
        setContentView(layout);
        view.loadUrl(ASSETS + "/index.html");
    }

    /**
     * A 403 reply with an empty body, used for every request that is not an allowed asset or that
     * fails to open.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden",
                null, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Camera scanning needs an open store (a null store gives false) that has finished a sync
     * round and whose permission set contains "cashiering".
     */
    private static boolean canUseCamera(Store store) {
        return store != null && store.ready && store.permissions.contains("cashiering");
    }

    /**
     * The dialog can stay open a long time, so the store is checked again: it must still be the
     * active one and still allowed. The parked fields are cleared before the outcome so no path
     * leaves a stale request behind. A result array that is not exactly one entry, such as an
     * empty one from an interrupted dialog, counts as denial.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != CAMERA_PERMISSION || cameraRequest == null) return;
        PermissionRequest request = cameraRequest;
        Store store = cameraStore;
        cameraRequest = null;
        cameraStore = null;
        if (destroyed || active != store || !canUseCamera(store) || results.length != 1 || results[0] != PackageManager.PERMISSION_GRANTED) {
            request.deny();
        } else {
            request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        }
    }

    /**
     * Back is handed to the page's window.dusunBack; evaluateJavascript returns the result as JSON
     * text, so only a script false becomes "false" and closes the activity, and any other value
     * leaves back handling to the page.
     */
    @Override public void onBackPressed() {
        if (view == null) { finish(); return; }
        view.evaluateJavascript("window.dusunBack()", result -> {
            if ("false".equals(result)) finish();
        });
    }

    @Override protected void onDestroy() {
        // Set first so pending UI callbacks, bridge calls and print callbacks stop early once
        // teardown starts.
        destroyed = true;
        if (cameraRequest != null) {
            // Denies a request still parked so the page is not left waiting for a camera answer.
            cameraRequest.deny();
            cameraRequest = null;
            cameraStore = null;
        }
        // shutdownNow interrupts the running tasks and drops the queued ones; a reply a task still
        // produces is ignored by result because destroyed is set.
        network.shutdownNow();
        local.shutdownNow();
        if (view != null) {
            view.removeJavascriptInterface("DusunPOS");
            view.destroy();
            view = null;
        }
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
        super.onDestroy();
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, so window
     * changes are posted with runOnUiThread.
     */
    private final class Bridge {
        @JavascriptInterface public void tint(boolean dark) {
            runOnUiThread(() -> {
                if (destroyed) return;
                // 0xFF0B0B0C is the same colour as Color.rgb(11, 11, 12) used for the layout. In
                // light mode the light-bar flags make the status and navigation icons dark so they
                // stay visible.
                int color = dark ? 0xFF0B0B0C : 0xFFF5F5F7;
                getWindow().getDecorView().setBackgroundColor(color);
                getWindow().setStatusBarColor(color);
                getWindow().setNavigationBarColor(color);
                getWindow().getDecorView().setSystemUiVisibility(dark ? 0 :
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            });
        }
        @JavascriptInterface public void post(int id, String operation, String payload) {
            // The page's id is echoed in the reply so it can match answers to calls. A null
            // payload, or one over 131072 characters, is dropped with no reply at all.
            if (destroyed || payload == null || payload.length() > 131072) return;
            // Server-bound operations run on the network executor, local database work on the other.
            ExecutorService worker = operation.matches("restore|login|verify|resend|overview|open|sync|logout|staff|payrollRead|payrollPost|payrollTerms|jobsList|jobsSave|attendanceHistory|profitReport|storeSave|payrollHistory|staffAttendance|staffTerms")
                    ? network : local;
            // A success is wrapped as {"ok":true,"value":...}. A failure becomes
            // {"ok":false,"error":...}: an API failure keeps its message, an IOException becomes
            // "offline", and anything else, such as a missing JSON field, becomes "error".
            worker.execute(() -> {
                try {
                    result(id, StoreDatabase.json("ok", true, "value", dispatch(operation, new JSONObject(payload))));
                } catch (ZennezoApi.Failure e) {
                    // A 401 outside the login steps means the session is no longer accepted, so
                    // the whole account state is wiped; a 401 from login, verify or resend is
                    // reported with nothing cleared.
                    if (e.status == 401 && !operation.equals("login")
                            && !operation.equals("verify") && !operation.equals("resend")) clearAccount();
                    // Dropping the active store makes later store operations fail with
                    // member_required until a store is opened again.
                    if (e.getMessage().equals("member_required") || e.getMessage().equals("subscription_required")) active = null;
                    resultError(id, e.getMessage());
                } catch (IOException e) {
                    resultError(id, "offline");
                } catch (Exception e) {
                    resultError(id, "error");
                }
            });
        }
    }

    /**
     * Runs on an executor thread and returns the JSON that becomes the reply's "value". Store
     * cases first call selected() and then check role or permissions before they touch the
     * database or the server; any thrown failure is turned into an error reply by post().
     */
    private JSONObject dispatch(String operation, JSONObject payload) throws Exception {
        switch (operation) {
            case "restore": {
                // Loads the saved session; with none the page is told it is signed out, otherwise
                // overview() both checks token expiry and refreshes the company list.
                session = accountSession.restore();
                return session == null ? StoreDatabase.json("signed", false) : overview();
            }
            // The login reply is returned unchanged and no session is stored; a session exists
            // only after the code is checked in verify.
            case "login": return api.call(true, "auth/login", null, StoreDatabase.json(
                    "email", payload.getString("email"), "password", payload.getString("password"), "language", language(payload)));
            case "verify": {
                // The session is saved before overview() runs, so it persists even if that
                // follow-up call fails.
                session = api.call(true, "auth/otp/verify", null, StoreDatabase.json("challengeId", payload.getString("challenge"), "code", payload.getString("code")));
                accountSession.save(session);
                return overview();
            }
            case "resend": return api.call(true, "auth/otp/resend", null, StoreDatabase.json("challengeId", payload.getString("challenge"), "language", language(payload)));
            // Clears the active store so no store stays selected while the page shows the company
            // list.
            case "overview": active = null; return overview();
            case "logout":
                // Logout on the server is best effort: its errors are ignored, and the finally
                // block clears local state in every case.
                try { if (session != null) api.call(true, "auth/logout", token(), new JSONObject()); } catch (Exception ignored) {} finally { clearAccount(); }
                return new JSONObject();
            case DEMO: {
                // The demo store is seeded locally under key "demo" and gets CEO permissions and
                // both feature flags with no server call; selected() skips the token check for it.
                database.seedDemo(DEMO);
                Store store = new Store(DEMO, 0, StoreDatabase.json("id", 0, "store_name", "Kedai Demo Dusun"), true);
                store.role = "CEO";
                store.permissions = MobilePermissions.read("CEO", new JSONObject());
                store.receiptAllocations = true;
                store.debtLimit = true;
                store.ready = true;
                active = store;
                return storeInfo(store);
            }
            case "open": {
                // Called only for its check, so a missing or expired session fails with 401 before
                // anything is opened.
                token();
                long companyId = payload.getLong("id");
                JSONObject selected = null;
                // The id must appear in the list from the last overview() call, or the open fails
                // with member_required; if the list held duplicates the last match would be used.
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject company = businesses.getJSONObject(i);
                    if (company.getLong("id") == companyId) selected = company;
                }
                if (selected == null) throw new ZennezoApi.Failure(403, "member_required");
                // The local data key joins user id and company id, e.g. user "7" and company 12
                // give "7-12", so the same company opened by different accounts on one device
                // keeps separate data.
                String key = session.getJSONObject("user").getString("id") + "-" + companyId;
                Store store = new Store(key, companyId, selected, false);
                // Set as active before syncing because synchronize stops quietly whenever active
                // is no longer this store, for example after a demo open on the other executor.
                active = store;
                synchronize(store);
                return storeInfo(store);
            }
            case "dashboard": {
                Store store = selected();
                // The demo store has no server dashboard, so the page only gets a demo flag.
                return store.demo ? StoreDatabase.json("demo", true) :
                        api.call(false, "dashboard", token(), StoreDatabase.json("company_id", store.company));
            }
            case "sync": {
                Store store = selected();
                synchronize(store);
                return storeInfo(store);
            }
            case "list":
            case "checkoutList": {
                Store store = selected();
                String kind = payload.getString("kind");
                if (operation.equals("checkoutList")) {
                    require(store, "cashiering");
                    if (!kind.matches("product|customer")) throw new ZennezoApi.Failure(403, "role_required");
                } else require(store, MobilePermissions.listPermission(kind));
                String query = payload.optString("query");
                // The offset is clamped to the range 0 to 1,000,000 (for example -5 becomes 0),
                // and the query, "" when absent, is cut to at most 160 characters.
                int offset = Math.max(0, Math.min(payload.optInt("offset"), 1_000_000));
                return StoreDatabase.json("records", database.list(store.key, kind,
                        query.substring(0, Math.min(query.length(), 160)), offset));
            }
            case "checkoutBarcode": {
                Store store = selected();
                require(store, "cashiering");
                // The scanned code is trimmed; empty codes, codes over 100 characters and codes
                // with control characters fail with 422 and the same message as an unknown code.
                String code = payload.getString("code").trim();
                if (code.isEmpty() || code.length() > 100
                        || code.chars().anyMatch(Character::isISOControl))
                    throw new ZennezoApi.Failure(422, "barcodeNotFound");
                JSONObject exact = database.checkoutBarcode(store.key, code);
                if (exact == null) {
                    // Retry UPC-A codes as EAN-13 and vice versa.
                    String format = payload.optString("format");
                    // Example: a UPC_A scan "012345678905" is retried as "0012345678905", and an
                    // EAN_13 scan "0012345678905" is retried as "012345678905".
                    if (code.matches("[0-9]{12}") && "UPC_A".equals(format))
                        exact = database.checkoutBarcode(store.key, "0" + code);
                    else if (code.matches("0[0-9]{12}") && "EAN_13".equals(format))
                        exact = database.checkoutBarcode(store.key, code.substring(1));
                }
                if (exact == null) throw new ZennezoApi.Failure(404, "barcodeNotFound");
                return exact;
            }
            case "preview":
            case "checkout": {
                Store store = selected();
                require(store, "cashiering");
                // Preview and checkout share one routine, and only checkout passes true for the
                // commit flag; the cashierPrice permission is passed so the database can decide
                // about price changes.
                return database.prepareSale(store.key, payload, operation.equals("checkout"),
                        store.demo, store.debtHistoryReady,
                        store.permissions.contains("cashierPrice"));
            }
            case "customerDebtLimit": {
                Store store = selected();
                // Setting a debt limit needs the CEO role and the server's debt-limit support
                // flag, which the demo store sets to true.
                if (!store.role.equals("CEO") || !store.debtLimit) throw new ZennezoApi.Failure(403, "role_required");
                return database.setDebtLimit(store.key, payload, store.demo);
            }
            case "debtAccount":
            case "debtPayment": {
                Store store = selected();
                require(store, operation.equals("debtAccount") ? "customerDebtView" : "customerDebtPay");
                // Debt screens need fully synced debt history except in the demo; 409
                // debtSyncRequired tells the page to sync first.
                if (!store.demo && !store.debtHistoryReady) throw new ZennezoApi.Failure(409, "debtSyncRequired");
                return operation.equals("debtAccount") ? database.debtAccount(store.key,
                        payload.getString("customer")) : database.payDebt(store.key,
                        payload, store.demo, store.receiptAllocations);
            }
            case "staff":
            case "payrollRead":
            case "payrollPost":
            case "payrollTerms":
            case "jobsList":
            case "jobsSave":
            case "payrollHistory":
            case "staffAttendance":
            case "staffTerms": {
                Store store = selected();
                if (store.demo || !store.role.equals("CEO")) throw new ZennezoApi.Failure(403, "role_required");
                // Maps each operation to a server endpoint; payrollTerms and staffTerms both fall
                // through to "employment", and payrollTerms also sets the payroll_self and enabled
                // flags. company_id is always overwritten with the active store's id.
                String endpoint = operation.equals("staff") ? "staff" : operation.equals("payrollRead") ? "payroll/read" :
                        operation.equals("payrollPost") ? "payroll/post" : operation.equals("jobsList") ? "jobs/list" :
                        operation.equals("jobsSave") ? "jobs/add" :
                        operation.equals("payrollHistory") ? "payroll/history" :
                        operation.equals("staffAttendance") ? "attendance/history" : "employment";
                payload.put("company_id", store.company);
                if (operation.equals("payrollTerms")) { payload.put("payroll_self", true); payload.put("enabled", true); }
                JSONObject reply = api.call(false, endpoint, token(), payload);
                // If another store became active during the call, the reply is discarded with 409
                // member_required rather than shown for the wrong store.
                if (active != store) throw new ZennezoApi.Failure(409, "member_required");
                return reply;
            }
            case "printPayslip": {
                Store store = selected();
                if (store.demo || !store.role.equals("CEO")) throw new ZennezoApi.Failure(403, "role_required");
                String html = payload.getString("html");
                String title = payload.getString("title");
                // The print view has to be built on the UI thread, so printing is posted there and
                // this call returns an empty object at once; it is skipped if the activity is gone
                // or the store changed meanwhile.
                runOnUiThread(() -> { if (!destroyed && active == store) printDocument(html, title); });
                return new JSONObject();
            }
            case "printInvoice":
            case "printQuotation":
            case "printStock":
            case "printStockBook":
            case "printDelivery":
            case "printCustomerBalance":
            case "printSettlement": {
                Store store = selected();
                // Each print kind needs the permission for viewing the data it prints, e.g.
                // printStock needs stockView and printSettlement needs settlementView.
                String permission = operation.equals("printInvoice") ? "invoicePrint" :
                        operation.equals("printQuotation") ? "quotations" : operation.equals("printStock") ? "stockView" :
                        operation.equals("printStockBook") ? "stockBookView" : operation.equals("printDelivery") ? "deliveryOrder" :
                        operation.equals("printCustomerBalance") ? "customerDebtView" : "settlementView";
                require(store, permission);
                String html = payload.getString("html");
                String title = payload.getString("title");
                runOnUiThread(() -> { if (!destroyed && active == store) printDocument(html, title); });
                return new JSONObject();
            }
            case "stockBookRecords": {
                Store store = selected();
                require(store, "stockBookView");
                // Stock book records need a complete sync; the demo store never sets more, so it
                // always passes this check.
                if (store.more) throw new ZennezoApi.Failure(409, "debtSyncRequired");
                return database.stockBookRecords(store.key);
            }
            case "syncDetails": {
                Store store = selected();
                require(store, "syncView");
                return StoreDatabase.json("records", database.syncDetails(store.key));
            }
            case "storeSave": {
                Store store = selected();
                require(store, "storeSettings");
                payload.put("company_id", store.company);
                // The server call throws on failure, so fields are copied only after the save is
                // accepted; they are copied into store.info (leaving out company_id) so later
                // storeInfo replies show them, and only if the store is still active.
                JSONObject reply = api.call(false, "company", token(), payload);
                if (active == store) {
                    Iterator<String> fields = payload.keys();
                    while (fields.hasNext()) {
                        String field = fields.next();
                        if (!"company_id".equals(field)) store.info.put(field, payload.get(field));
                    }
                }
                return reply;
            }
            case "stockDetails": {
                Store store = selected();
                require(store, "stockView");
                // Returns the stock returns and supplier payments linked to the given stock
                // invoice id.
                return StoreDatabase.json("returns", database.related(store.key, "stockReturn",
                        "invoice", payload.getString("id")), "payments", database.related(store.key, "supplierPayment", "invoice", payload.getString("id")));
            }
            case "invoiceActivity": {
                Store store = selected();
                require(store, "invoiceView");
                String id = payload.getString("id");
                // Each section is filtered on its own: a missing permission gives an empty array
                // rather than an error, and adjustment history is only filled for the CEO role.
                return StoreDatabase.json("returns", store.permissions.contains("invoiceReturn") ?
                        database.related(store.key, "saleReturn", "receipt", id) : new JSONArray(),
                        "requests", store.permissions.contains("invoiceRequest") ? database.related(store.key,
                        "invoiceRequest", "receipt", id) : new JSONArray(), "history", "CEO".equals(store.role) ?
                        database.related(store.key, "invoiceAdjustment", "receipt", id) : new JSONArray());
            }
            case "stockLine": {
                Store store = selected();
                if (!store.permissions.contains("stockAdd") && !store.permissions.contains("stockEdit")) throw new ZennezoApi.Failure(403, "role_required");
                return database.stockLine(store.key, payload);
            }
            case "stockPicker": {
                Store store = selected();
                if (!store.permissions.contains("stockAdd") && !store.permissions.contains("stockEdit")) throw new ZennezoApi.Failure(403, "role_required");
                String kind = payload.getString("kind");
                if (!kind.matches("product|supplier")) throw new ZennezoApi.Failure(403, "role_required");
                // The picker lists only products or suppliers and always reads the first page,
                // with offset 0.
                return StoreDatabase.json("records", database.list(store.key, kind, payload.optString("query"), 0));
            }
            case "deliveryOrderGet":
            case "deliveryOrderSave": {
                Store store = selected();
                require(store, "deliveryOrder");
                String id = payload.getString("id");
                // The id must be exactly 32 lowercase hex characters. Drafts are kept in this
                // activity's private preferences under "do-<store key>-<id>", so each store has
                // its own drafts, and a missing draft reads as "{}".
                if (!id.matches("[0-9a-f]{32}")) throw new ZennezoApi.Failure(422, "invalid");
                String key = "do-" + store.key + "-" + id;
                android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                if (operation.equals("deliveryOrderSave")) {
                    JSONObject draft = payload.getJSONObject("draft");
                    // Drafts longer than 2200 characters of JSON are refused and nothing is
                    // stored.
                    if (draft.toString().length() > 2200) throw new ZennezoApi.Failure(422, "invalid");
                    preferences.edit().putString(key, draft.toString()).apply();
                    return draft;
                }
                return new JSONObject(preferences.getString(key, "{}"));
            }
            case "pickQuotation": {
                Store store = selected();
                require(store, "quotations");
                String kind = payload.getString("kind");
                if (!kind.matches("product|customer")) throw new ZennezoApi.Failure(403, "role_required");
                return StoreDatabase.json("records", database.list(store.key, kind, payload.optString("query"), 0));
            }
            case "convertQuote": {
                Store store = selected();
                // Turning a quotation into a cart needs all three permissions: quotations,
                // cashiering and cashierPrice.
                require(store, "quotations");
                require(store, "cashiering");
                require(store, "cashierPrice");
                return database.quotationCart(store.key, payload.getString("id"));
            }
            case "recordSave": {
                Store store = selected();
                String kind = payload.getString("kind");
                String entity = payload.optString("entity");
                // The permission needed depends on the record kind and on whether an entity id is
                // given, that is an edit rather than a create.
                require(store, MobilePermissions.writePermission(kind, !entity.isEmpty()));
                JSONObject mutable = payload.getJSONObject("body");
                if (kind.equals("invoiceAdjustment") && !"CEO".equals(store.role))
                    throw new ZennezoApi.Failure(403, "role_required");
                if (kind.matches("loan|invoiceRequest|saleReturn") && entity.isEmpty())
                    mutable.put("owner", store.demo ? 0 : session.getJSONObject("user").getLong("id"));
                if (kind.equals("stockIn") && !store.permissions.contains("stockPay"))
                    database.requireUnchangedStockPayment(store.key, entity, mutable);
                if (kind.equals("saleReturn") && entity.isEmpty()) {
                    // A new sale return is approved at once for the CEO role and otherwise starts
                    // as requested.
                    mutable.put("state", "CEO".equals(store.role) ? "approved" : "requested");
                    database.prepareReturn(store.key, mutable);
                }
                // Edits to invoice requests and sale returns are reserved for the CEO role; the
                // one exception lets another user move a sale return to cancelRequested.
                if (!entity.isEmpty() && kind.matches("invoiceRequest|saleReturn")
                        && !"CEO".equals(store.role)
                        && !(kind.equals("saleReturn") && "cancelRequested".equals(
                            mutable.optString("state"))))
                    throw new ZennezoApi.Failure(403, "role_required");
                // The record version, "" when absent, goes to the database with the body.
                return database.saveRecord(store.key, kind, entity, payload.optString("version"),
                        mutable, store.demo);
            }
            case "readLoans": {
                Store store = selected();
                require(store, "staffInfo");
                return StoreDatabase.json("records", database.list(store.key, "loan", "", 0));
            }
            case "readLoyalty": {
                Store store = selected();
                require(store, "loyaltyManage");
                return StoreDatabase.json("records", database.list(store.key, "loyaltyPolicy", "", 0));
            }
            case "attendanceHistory":
            case "profitReport": {
                Store store = selected();
                require(store, operation.equals("attendanceHistory") ? "attendanceUse" : "profitLossView");
                // company_id is always taken from the active store, so the page cannot query
                // another company.
                payload.put("company_id", store.company);
                return api.call(false, operation.equals("attendanceHistory") ? "attendance/history" :
                        "profit-loss", token(), payload);
            }
            case "settlementOpen": {
                Store store = selected();
                require(store, "settlementView");
                // Settlement and profit views read local data, so outside the demo they need a
                // finished sync.
                if (!store.demo && store.more) throw new ZennezoApi.Failure(409, "debtSyncRequired");
                return database.openSettlement(store.key);
            }
            case "settlementClose": {
                Store store = selected();
                require(store, "settlementClose");
                if (!store.demo && store.more) throw new ZennezoApi.Failure(409, "debtSyncRequired");
                return database.closeSettlement(store.key, payload, store.demo);
            }
            case "profitRecords": {
                Store store = selected();
                require(store, "profitLossView");
                if (!store.demo && store.more) throw new ZennezoApi.Failure(409, "debtSyncRequired");
                return database.profitRecords(store.key, payload.getString("period"),
                        payload.optBoolean("stock"));
            }
            case "website": {
                String target = payload.optString("target");
                // Opens an account web page in an external app on the UI thread; target "plans"
                // picks the plans page, and any other value, including none, picks the account
                // page.
                String url = target.equals("plans") ? "https://vendor.example/dashboard.php#plans" :
                        "https://vendor.example/account.php";
                runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                return new JSONObject();
            }
            // Unknown operation names fail with 400 and the message "error".
            default: throw new ZennezoApi.Failure(400, "error");
        }
    }

    /**
     * Prints one document at a time: while printView is set, further requests are ignored. A
     * temporary WebView with scripts, file, content and network access turned off renders the
     * given HTML; when it finishes loading, a print job starts with A4 as the default size, and
     * the wrapper below destroys the view and clears printView when the job ends so the next print
     * can start.
     */
    private void printDocument(String html, String title) {
        if (printView != null) return;
        WebView source = new WebView(this);
        printView = source;
        source.getSettings().setJavaScriptEnabled(false);
        source.getSettings().setAllowFileAccess(false);
        source.getSettings().setAllowContentAccess(false);
        source.getSettings().setBlockNetworkLoads(true);
        source.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView finished, String ignored) {
                // A callback from a view that is no longer the current print view, or one after
                // teardown, does nothing.
                if (destroyed || printView != finished) return;
                PrintManager manager = getSystemService(PrintManager.class);
                PrintDocumentAdapter adapter = finished.createPrintDocumentAdapter(title);
                // Wraps the WebView adapter so the temporary view is released once printing ends.
                manager.print(title, new PrintDocumentAdapter() {
                    @Override public void onStart() { adapter.onStart(); }
                    @Override public void onLayout(PrintAttributes oldAttrs,
                            PrintAttributes newAttrs, android.os.CancellationSignal signal,
                            LayoutResultCallback callback, Bundle metadata) {
                        adapter.onLayout(oldAttrs, newAttrs, signal, callback, metadata);
                    }
                    @Override public void onWrite(PageRange[] pages,
                            android.os.ParcelFileDescriptor destination,
                            android.os.CancellationSignal signal, WriteResultCallback callback) {
                        adapter.onWrite(pages, destination, signal, callback);
                    }
                    // Forwards to the WebView adapter first, then releases the temporary view only
                    // if it is still the current one.
                    @Override public void onFinish() {
                        adapter.onFinish();
                        if (printView == finished) {
                            printView = null;
                            finished.destroy();
                        }
                    }
                }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            }
        });
        // With no base URL, relative links in the HTML have nothing to resolve against.
        source.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private String language(JSONObject payload) {
        String value = payload.optString("language", "en");
        // Languages other than en, ms and zh fall back to English, e.g. "fr" becomes "en".
        return value.matches("en|ms|zh") ? value : "en";
    }

    /**
     * expiresAt is read as an ISO-8601 instant; a session with no expiry in the future fails with
     * 401, which post() turns into a full account reset.
     */
    private String token() throws Exception {
        JSONObject current = session;
        if (current == null || !Instant.parse(current.getString("expiresAt")).isAfter(Instant.now()))
            throw new ZennezoApi.Failure(401, "unauthorized");
        return current.getString("token");
    }

    private JSONObject overview() throws Exception {
        JSONObject response = api.call(false, "overview", token(), null);
        // Replaces the company list that "open" checks a requested id against.
        businesses = response.getJSONArray("companies");
        return StoreDatabase.json("signed", true, "user", session.getJSONObject("user"), "companies", businesses);
    }

    /**
     * Resets every account field in memory and clears the saved session.
     */
    private void clearAccount() {
        session = null;
        active = null;
        businesses = new JSONArray();
        accountSession.clear();
    }
    private static void require(Store store, String permission) throws ZennezoApi.Failure {
        if (!store.permissions.contains(permission)) throw new ZennezoApi.Failure(403, "role_required");
    }

    /**
     * Checks in a fixed order: a store is open, the session is still valid (skipped for the demo),
     * and the store has finished a sync round; a store that has not yet been synced fails with 503
     * "offline".
     */
    private Store selected() throws Exception {
        Store store = active;
        if (store == null) throw new ZennezoApi.Failure(403, "member_required");
        if (!store.demo) token();
        if (!store.ready) throw new ZennezoApi.Failure(503, "offline");
        return store;
    }

    /**
     * Runs up to eight rounds against the "register" endpoint; each sends the sync cursor plus
     * pending local changes and applies the reply, which also carries the role and permissions. It
     * stops early when the server has no more and nothing is pending, and returns quietly if
     * another store becomes active.
     */
    private void synchronize(Store store) throws Exception {
        if (store.demo) return;
        String bearer = token();
        store.debtHistoryReady = database.ensureDebtHistory(store.key);
        store.more = false;
        // If eight rounds are not enough, store.more stays true and the page can ask for another
        // sync.
        for (int round = 0; round < 8; round++) {
            JSONObject request = StoreDatabase.json("company_id", store.company, "cursor", database.cursor(store.key));
            // Local changes are sent only after a round has confirmed the role; a new or reset
            // store sends just its cursor first.
            JSONArray queued = store.ready ? database.pending(store.key) : new JSONArray();
            JSONArray batch = new JSONArray();
            boolean multiple = store.batch;
            if (multiple) {
                // Pack pending changes while the request body stays within 64 KiB.
                request.put("changes", batch);
                // The size starts with the request holding an empty changes array, and each change
                // adds its bytes plus one for the comma. Example: a 100-byte request with changes
                // of 40000 and 30000 bytes gives 40100, then 70101, which is over 65536, so only
                // the first is sent. If even the first change does not fit, the round falls back
                // to sending one change.
                int bytes = request.toString().getBytes(StandardCharsets.UTF_8).length;
                for (int i = 0; i < queued.length(); i++) {
                    JSONObject change = queued.getJSONObject(i);
                    int size = change.toString().getBytes(StandardCharsets.UTF_8).length + (i == 0 ? 0 : 1);
                    if (bytes + size > 65_536) {
                        if (i == 0) {
                            request.remove("changes");
                            multiple = false;
                        }
                        break;
                    }
                    bytes += size;
                    batch.put(change);
                }
            }
            if (!multiple && queued.length() > 0) {
                // In single mode only the first queued change is sent, under "change" rather than
                // "changes".
                batch.put(queued.getJSONObject(0));
                request.put("change", batch.getJSONObject(0));
            }
            JSONObject response;
            try {
                response = api.call(false, "register", bearer, request);
            } catch (ZennezoApi.Failure error) {
                // The user moved to another store during the call, so the failure is not applied
                // to this one.
                if (active != store) return;
                // 413 means the batch was too large for the server, so batching is turned off for
                // this store and the round is repeated with one change.
                if (multiple && error.status == 413) {
                    store.batch = false;
                    continue;
                }
                // A single change the server refuses (409, 422 or role_required, but not a
                // membership or subscription error) is marked rejected locally so it no longer
                // blocks the queue, and the next round goes on.
                if (!multiple && batch.length() == 1 && !error.getMessage().matches(
                        "member_required|subscription_required") && (error.status == 409 ||
                        error.status == 422 || error.getMessage().equals("role_required"))) {
                    database.reject(store.key, batch.getJSONObject(0).getString("id"), error.getMessage());
                    continue;
                }
                throw error;
            }
            if (active != store) return;
            String role = response.getString("role");
            android.content.SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            String key = "role-" + store.key;
            String previous = preferences.getString(key, "");
            // A role change invalidates the local projection, which is rebuilt on the next round.
            if (!previous.isEmpty() && !previous.equals(role)) {
                database.resetProjection(store.key);
                store.debtHistoryReady = database.ensureDebtHistory(store.key);
                getPreferences(MODE_PRIVATE).edit().putString(key, role).apply();
                store.ready = false;
                continue;
            }
            getPreferences(MODE_PRIVATE).edit().putString(key, role).apply();
            store.role = role;
            // A null job_title is stored as "".
            store.jobTitle = response.isNull("job_title") ? "" : response.optString("job_title");
            store.permissions = MobilePermissions.read(role, response);
            store.receiptAllocations = response.optBoolean("customer_receipt_allocations_supported");
            store.debtLimit = response.optBoolean("customer_debt_limit_supported");
            store.ready = true;
            store.batch = response.optBoolean("register_batch_supported");
            // If changes were sent as a batch but the server now says batching is unsupported,
            // this reply is not applied and the round is repeated.
            if (multiple && !store.batch) continue;
            database.apply(store.key, response, batch, multiple);
            store.more = response.optBoolean("more");
            if (!store.more) {
                // Once the server reports nothing more, the debt history counts as complete and
                // the debt screens are unlocked.
                database.markDebtHistory(store.key);
                store.debtHistoryReady = true;
            }
            if (!store.more && database.stats(store.key).getInt("pending") == 0) break;
        }
    }

    /**
     * Builds the snapshot the page uses for the open store: info, role, permissions, feature
     * flags, sync state and local stats.
     */
    private JSONObject storeInfo(Store store) throws Exception {
        return StoreDatabase.json("store", store.info, "demo", store.demo,
                "role", store.role, "jobTitle", store.jobTitle, "permissions", new JSONArray(store.permissions),
                "debtLimit", store.debtLimit, "more", store.more, "stats", database.stats(store.key));
    }

    /**
     * A failure while building or sending the error reply is ignored.
     */
    private void resultError(int id, String message) {
        try { result(id, StoreDatabase.json("ok", false, "error", message)); } catch (Exception ignored) {}
    }

    /**
     * The reply JSON is turned into a quoted JavaScript string, so id 5 gives
     * window.dusunReply(5,"{\"ok\":true,...}"), and the page parses it; nothing is sent once the
     * activity is destroyed.
     */
    private void result(int id, JSONObject outcome) {
        runOnUiThread(() -> {
            if (!destroyed && view != null) view.evaluateJavascript(
                    "window.dusunReply(" + id + "," + JSONObject.quote(outcome.toString()) + ")", null);
        });
    }

    /**
     * State of one opened company. Its identity fields are fixed at open, while the flags, role
     * and permissions are rewritten by synchronize on the network thread and read on other
     * threads, hence volatile. key divides the local database by account and company.
     */
    private static final class Store {
        final String key;
        final long company;
        final JSONObject info;
        final boolean demo;
        /**
         * ready means a sync round has confirmed role and permissions; more means the server
         * reported more changes to fetch; debtHistoryReady means debt history is complete enough
         * for the debt screens.
         */
        volatile boolean ready, more, debtHistoryReady;
        volatile boolean batch;
        volatile boolean receiptAllocations;
        volatile boolean debtLimit;
        volatile String role = "", jobTitle = "";
        volatile Set<String> permissions = Collections.emptySet();
        Store(String key, long company, JSONObject info, boolean demo) {
            this.key = key;
            this.company = company;
            this.info = info;
            this.demo = demo;
        }
    }
}
