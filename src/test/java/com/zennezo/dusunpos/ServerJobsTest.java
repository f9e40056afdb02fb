/*
 * Runs the app's bridge operations end to end against a VendorServer on a free local port,
 * covering sign-in, company opening, two-way record sync, reports, payroll and store settings over
 * real HTTP. before starts the server and points the dusunpos.api property at it. stop destroys
 * the activity and then stops the server. Tests also reach into the server: they read sign-in
 * codes with code, mark companies paid through paid, and edit its data in place to change a
 * member's role between syncs. Operations go through the inherited value and fails helpers, which
 * take an operation name followed by key/value pairs.
 */
package com.zennezo.dusunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zennezo.dusunpos.stubs.VendorServer;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The jobs that go through the vendor's server, against the replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends BridgeTest {
    /**
     * Replaced in sessionSurvivesARestartUntilTheServerRefusesIt by a fresh server on the same
     * port, so stop closes whichever instance the field holds at the end.
     */
    private VendorServer server;

    @Override void before() throws Exception {
        // Port 0 lets the system pick a free port; port() then reports the chosen one, and that is
        // the port the property gets.
        server = VendorServer.start(0);
        System.setProperty("dusunpos.api", "http://127.0.0.1:" + server.port());
    }

    @After public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private JSONObject signIn(String email) throws Exception {
        // The code is read from the server's challenge map rather than from the line it prints on
        // stdout; verify's reply is what signIn returns, and later tests read companies from it.
        String challenge = value("login", "email", email, "password", "dusun123").getString("challengeId");
        return value("verify", "challenge", challenge, "code", server.code(challenge));
    }

    /** Signs in as the CEO and opens the paid company 12. */
    private JSONObject openPaid() throws Exception {
        // VendorServer answers 402 subscription_required for any company whose id is not in paid,
        // so this must come before open.
        server.paid.add(12L);
        signIn("ceo@dusun.test");
        return value("open", "id", 12);
    }

    /**
     * Destroys the current activity and calls the inherited launch, so anything that survives must
     * come from what the app stored, not from the old activity.
     */
    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    @Test public void signInNeedsThePasswordAndTheLatestCode() throws Exception {
        // A wrong password is refused before any challenge is created.
        fails("invalid_credentials", "login", "email", "ceo@dusun.test", "password", "wrong");
        String challenge = value("login", "email", "ceo@dusun.test", "password", "dusun123").getString("challengeId");
        String first = server.code(challenge);
        // resend overwrites the code on the same challenge, so first is now stale.
        value("resend", "challenge", challenge, "language", "ms");
        // Sends a fixed six-digit value chosen to differ from the first code; verify compares only
        // against the challenge's current code, so it gives invalid_code.
        fails("invalid_code", "verify", "challenge", challenge, "code", first.equals("000000") ? "111111" : "000000");
        // code now returns the resent code, which verify accepts and then removes the challenge.
        JSONObject overview = value("verify", "challenge", challenge, "code", server.code(challenge));
        assertTrue(overview.getBoolean("signed"));
        assertEquals("Aminah Rahman", overview.getJSONObject("user").getString("name"));
    }

    @Test public void sessionSurvivesARestartUntilTheServerRefusesIt() throws Exception {
        signIn("ceo@dusun.test");
        restart();
        // Signed after a restart means the session token was kept in storage, not only in the
        // destroyed activity.
        assertTrue(value("restore").getBoolean("signed"));
        int port = server.port();
        server.stop();
        // A new VendorServer keeps sessions only in memory, so it starts with none; the app's
        // saved token is unknown to it and the next call gets 401 unauthorized.
        server = VendorServer.start(port);
        fails("unauthorized", "overview");
        restart();
        // The test expects that 401 to have ended the saved session, so a later start does not
        // come back signed.
        assertFalse(value("restore").getBoolean("signed"));
    }

    @Test public void companiesAreListedAndTheAccountPagesOpenOutside() throws Exception {
        JSONArray companies = signIn("ceo@dusun.test").getJSONArray("companies");
        // overview lists each company the user is a member of, in the order of vendor-data.json,
        // so index 0 is the first such company there.
        assertEquals(2, companies.length());
        assertEquals("Kedai Dusun Jaya", companies.getJSONObject(0).getString("store_name"));
        value("website", "target", "plans");
        // Runs pending main-looper tasks, so that any activity start queued by website has
        // happened before the shadow is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/dashboard.php#plans", intent.getDataString());
        // Company 99 is not in the data, so the server finds no member and answers 403
        // member_required before it checks payment.
        fails("member_required", "open", "id", 99);
        value("logout");
        // auth/logout removes the token from the server's sessions, so the same call now gets 401.
        fails("unauthorized", "open", "id", 12);
        assertFalse(value("restore").getBoolean("signed"));
    }

    @Test public void unpaidCompanyIsRefusedAndLeavesNoStoreOpen() throws Exception {
        signIn("ceo@dusun.test");
        // The server checks membership before payment, so reaching subscription_required means the
        // CEO is a member of company 13, which is unpaid.
        fails("subscription_required", "open", "id", 13);
        // The refused open must leave no store selected, so a store operation afterwards is
        // refused as if none were open.
        fails("member_required", "list", "kind", "product");
    }

    @Test public void openingSyncsChangesBothWaysAndListsRefusedOnes() throws Exception {
        assertEquals("CEO", openPaid().getString("role"));
        JSONObject customer = value("recordSave", "kind", "customer", "body", StoreDatabase.json("name", "Pak Abu"));
        // A new record stays pending until a sync pushes it; after the sync the pending count
        // drops to 0.
        assertEquals("pending", customer.getString("sync"));
        assertEquals(0, value("sync").getJSONObject("stats").getInt("pending"));
        // The edit names the entity and the version it builds on; the server accepts a change only
        // when that version equals the entity's current head.
        value("recordSave", "kind", "customer", "entity", customer.getString("entity"), "version", customer.getString("id"),
                "body", StoreDatabase.json("contact", "011 2"));
        // A second activity plays another device, on which the staff member signs in.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        use(other);
        signIn("staff@dusun.test");
        JSONObject store = value("open", "id", 12);
        assertEquals("Cashier", store.getString("jobTitle"));
        // Without stockAdd, the Cashier cannot create products, which writePermission requires for
        // a new product.
        assertFalse(store.getJSONArray("permissions").toString().contains("stockAdd"));
        fails("role_required", "recordSave", "kind", "product", "body", StoreDatabase.json("name", "Teh"));
        JSONObject pulled = value("list", "kind", "customer", "query", "abu").getJSONArray("records").getJSONObject(0);
        // The CEO's edit from the previous step has not been synced yet, so the head is still the
        // first version and this edit is accepted, becoming the new head.
        value("recordSave", "kind", "customer", "entity", pulled.getString("entity"), "version", pulled.getString("id"),
                "body", StoreDatabase.json("contact", "011 1"));
        value("sync");
        other.pause().stop().destroy();
        use(controller);
        // The CEO's pending edit still names the first version while the head is now the staff
        // edit, so the server answers 409 record_conflict and the sync counts one record for
        // review.
        assertEquals(1, value("sync").getJSONObject("stats").getInt("review"));
        JSONObject refused = value("syncDetails").getJSONArray("records").getJSONObject(0);
        assertEquals("record_conflict", refused.getString("issue"));
        // After the conflict the local copy shows the server's version, that is, the staff
        // member's contact.
        assertEquals("011 1", value("list", "kind", "customer", "query", "abu").getJSONArray("records")
                .getJSONObject(0).getJSONObject("body").getString("contact"));
    }

    @Test public void roleChangeRebuildsTheStoreFromTheServer() throws Exception {
        openPaid();
        value("recordSave", "kind", "category", "body", StoreDatabase.json("name", "Minuman"));
        value("sync");
        // The test assumes the first member of the first company in the data is the signed-in
        // CEO's entry for company 12.
        JSONObject member = server.data.getJSONArray("companies").getJSONObject(0).getJSONArray("members").getJSONObject(0);
        member.put("role", "Manager").put("permissions", new JSONArray().put("stockView").put("syncView"));
        // register replies with the member's role and permissions as they are now, so this sync
        // sees Manager with two permissions.
        JSONObject store = value("sync");
        assertEquals("Manager", store.getString("role"));
        assertEquals(2, store.getJSONArray("permissions").length());
        // The category pushed before the change is rebuilt from the server's records.
        assertEquals(1, value("list", "kind", "category").getJSONArray("records").length());
        // Neither stockView nor syncView covers customers, so listing them is refused.
        fails("role_required", "list", "kind", "customer");
    }

    @Test public void dashboardAndProfitReportCountTheSyncedSales() throws Exception {
        openPaid();
        String product = value("recordSave", "kind", "product", "body", StoreDatabase.json(
                "name", "Teh", "retail", 500, "wholesale", 450, "cost", 300)).getString("entity");
        // qty is in thousandths, so 2000 is two units: revenue 2 × 500 = 1000, and cost (2000 ×
        // 300 + 500) / 1000 = 600.
        JSONArray cart = new JSONArray().put(StoreDatabase.json("id", product, "qty", 2000));
        // checkout is given the quote returned by preview for the same cart and method.
        String quote = value("preview", "items", cart, "method", "qr").getString("quote");
        value("checkout", "items", cart, "method", "qr", "quote", quote);
        value("sync");
        JSONObject dashboard = value("dashboard");
        assertEquals(1, dashboard.getInt("sales"));
        assertEquals(1000, dashboard.getLong("revenue"));
        // The server keeps a sale in a period when the sale's at text starts with it, so the
        // period is the current month in UTC as yyyy-MM.
        String period = LocalDate.now(ZoneId.of("UTC")).toString().substring(0, 7);
        assertEquals(1, value("profitRecords", "period", period).getJSONArray("sales").length());
        fails("invalid_payment", "profitRecords", "period", "1999-13");
        JSONObject report = value("profitReport", "period", period);
        // 1000 revenue minus 600 cost gives 400.
        assertEquals(400, report.getLong("profit"));
    }

    @Test public void staffPayrollJobsAndAttendanceForTheOwner() throws Exception {
        openPaid();
        // The three staff entries come from vendor-data.json.
        assertEquals(3, value("staff").getJSONArray("staff").length());
        String month = LocalDate.now().toString().substring(0, 7);
        // payrollRead totals the salaries of enabled staff only.
        assertEquals(390000, value("payrollRead", "month", month).getLong("total"));
        value("payrollPost", "month", month, "staff", 101);
        // payrollPost refuses a second entry for the same staff and month with 409 already_posted.
        fails("already_posted", "payrollPost", "month", month, "staff", 101);
        assertEquals(1, value("payrollHistory").getJSONArray("records").length());
        // The employment endpoint stores the new salary on the staff entry and returns the updated
        // entry.
        assertEquals(180000, value("payrollTerms", "staff", 101, "salary", 180000).getJSONObject("staff").getLong("salary"));
        assertTrue(value("staffTerms", "staff", 102, "job", "Supervisor").getJSONObject("staff").getString("job").equals("Supervisor"));
        value("jobsSave", "title", "Driver");
        // jobsAdd gives the new job the highest existing id plus one; the list now holds three
        // jobs.
        assertEquals(3, value("jobsList").getJSONArray("jobs").length());
        // The title is trimmed first, so an empty or blank title is refused as invalid.
        fails("invalid", "jobsSave", "title", "");
        assertEquals(3, value("staffAttendance").getJSONArray("records").length());
        assertEquals(3, value("attendanceHistory").getJSONArray("records").length());
        // A CEO may write a loan; any other role would need staffInfo.
        value("recordSave", "kind", "loan", "body", StoreDatabase.json("name", "Farid", "amount", 5000));
        assertEquals(1, value("readLoans").getJSONArray("records").length());
        assertEquals(0, value("readLoyalty").getJSONArray("records").length());
        value("logout");
        signIn("staff@dusun.test");
        value("open", "id", 12);
        // The staff list is CEO-only on the server, whatever permissions the member holds.
        fails("role_required", "staff");
        // For a non-CEO the server keeps only attendance rows of staff entries linked to this
        // user, here 2 of them.
        assertEquals(2, value("attendanceHistory").getJSONArray("records").length());
    }

    @Test public void storeSettingsAreSavedOnTheServer() throws Exception {
        openPaid();
        // Saving store settings writes the given fields straight into the server's company data.
        value("storeSave", "store_name", "Kedai Dusun Baru", "phone", "03 1111");
        assertEquals("Kedai Dusun Baru", value("sync").getJSONObject("store").getString("store_name"));
        // A store_name that is blank after trimming is refused as invalid.
        fails("invalid", "storeSave", "store_name", "");
        // overview is built from that same company data, so the new name shows there as well.
        assertEquals("Kedai Dusun Baru", value("overview").getJSONArray("companies").getJSONObject(0).getString("store_name"));
    }
}
