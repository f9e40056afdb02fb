package com.zennezo.dusunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the local demo store, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest extends BridgeTest {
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

    private JSONObject first(String kind, String query) throws Exception {
        return value("list", "kind", kind, "query", query).getJSONArray("records").getJSONObject(0);
    }

    @Test public void startServesListedAssetsAndHandsBackToThePage() throws Exception {
        assertEquals("https://dusunpos.android.local/index.html", shadowOf(view).getLastLoadedUrl());
        WebResourceResponse page = fetch("https://dusunpos.android.local/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes()).contains("app.js"));
        assertEquals(403, fetch("https://dusunpos.android.local/x/app.js").getStatusCode());
        assertEquals(403, fetch("https://dusunpos.android.local.evil/app.js").getStatusCode());
        controller.get().onBackPressed();
        assertEquals("window.dusunBack()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(controller.get().isFinishing());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(controller.get().isFinishing());
    }

    @Test public void demoStoreOpensWithEveryPermissionAndNoServer() throws Exception {
        fails("member_required", "list", "kind", "product");
        JSONObject store = value("demo");
        assertEquals("CEO", store.getString("role"));
        assertEquals(23, store.getJSONArray("permissions").length());
        assertTrue(value("dashboard").getBoolean("demo"));
        fails("role_required", "staff");
    }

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
        fails("role_required", "list", "kind", "unknown");
    }
}
