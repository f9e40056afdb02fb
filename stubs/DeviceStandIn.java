/*
 * Device stand-in, not part of the app. It plays the Android device and the browser host for
 * MainActivity and does none of the app's work: it starts VendorServer and MainActivity (as Android
 * does, under Robolectric), serves the page to a real browser through the activity's own
 * WebViewClient, forwards window.DusunPOS.post/tint to the activity's registered bridge, runs in
 * the page every script the activity evaluates, and plays back, camera prompt, printer and
 * external views. A reload of index.html is the user starting the app again. The page-side
 * host script is stubs/device.js.
 * Start: mvn -q test -Dtest=DeviceStandIn -Dsurefire.failIfNoSpecifiedTests=false
 * (optional -Ddusunpos.port=8080 -Ddusunpos.server.port=8093)
 */
package com.zennezo.dusunpos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.print.*;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zennezo.dusunpos.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceStandIn.DeviceWebView.class, DeviceStandIn.DevicePrinter.class })
public class DeviceStandIn {
    static final String ORIGIN = "https://dusunpos.android.local";
    static final BlockingQueue<Runnable> MAIN = new LinkedBlockingQueue<>(); // run by the main loop
    static final List<JSONObject> EVENTS = new ArrayList<>(); // for the page's long poll; its own lock
    static final Map<Integer, ValueCallback<String>> CALLBACKS = new ConcurrentHashMap<>();
    static final AtomicInteger SEQ = new AtomicInteger();
    static volatile WebView mainView;
    static volatile String printHtml;
    static volatile int generation;
    ActivityController<MainActivity> controller;
    volatile MainActivity activity;
    volatile Object bridge;
    volatile boolean closed;
    int pages;

    @Test public void run() throws Exception {
        VendorServer vendor = VendorServer.start(Integer.getInteger("dusunpos.server.port", 8093));
        System.setProperty("dusunpos.api", "http://127.0.0.1:" + vendor.port());
        launch();
        int port = Integer.getInteger("dusunpos.port", 8080);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        System.out.println("Vendor server: http://127.0.0.1:" + vendor.port());
        System.out.println("Open http://127.0.0.1:" + port + "/index.html in chromium");
        while (true) { // the test thread is Android's main thread
            try {
                for (Runnable task; (task = MAIN.poll()) != null; ) task.run();
                shadowOf(Looper.getMainLooper()).idle();
                watch();
            } catch (RuntimeException e) {
                System.out.println("Main thread: " + e);
            }
            Thread.sleep(10);
        }
    }

    /** The user starts the app; a running one is paused, stopped and destroyed first. */
    void launch() {
        if (controller != null && !closed) controller.pause().stop().destroy();
        synchronized (EVENTS) {
            generation++;
            EVENTS.clear();
            CALLBACKS.clear();
            EVENTS.notifyAll();
        }
        closed = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        mainView = find(activity.findViewById(android.R.id.content));
        bridge = shadowOf(mainView).getJavascriptInterface("DusunPOS");
    }

    static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** After each pass: a finishing activity is closed; a started ACTION_VIEW is shown. */
    void watch() {
        if (!closed && activity.isFinishing()) {
            closed = true;
            controller.pause().stop().destroy();
            System.out.println("The app closed (back on its first screen)");
            event("closed", "The app closed (back on its first screen). Reload to start it again.");
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
            System.out.println("External view: " + next.getData());
            event("external", "External view: " + next.getData());
        }
    }

    static void event(String type, Object text, Object... more) {
        try {
            JSONObject event = new JSONObject().put("type", type).put("text", text);
            for (int i = 0; i < more.length; i += 2) event.put((String) more[i], more[i + 1]);
            synchronized (EVENTS) {
                EVENTS.add(event);
                EVENTS.notifyAll();
            }
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static <T> T onMain(Callable<T> job) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        MAIN.add(() -> {
            try { future.complete(job.call()); } catch (Throwable e) { future.completeExceptionally(e); }
        });
        return future.get(60, TimeUnit.SECONDS);
    }

    void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery(), method = ex.getRequestMethod();
            if (path.equals("/")) {
                ex.getResponseHeaders().set("Location", "/index.html");
                reply(ex, 302, "text/plain", "");
            } else if (path.equals("/__device.js")) {
                reply(ex, 200, "application/javascript", Files.readString(Paths.get(System.getProperty("basedir", "."), "stubs/device.js"))
                        .replace("__GEN__", "" + generation)); // the host script: stubs/device.js
            } else if (path.equals("/__device/events")) {
                int page = Integer.parseInt("0" + (query == null ? "" : query.replaceAll("\\D", "")));
                JSONArray list;
                synchronized (EVENTS) {
                    for (long end = System.currentTimeMillis() + 25000, left; EVENTS.isEmpty() && page == generation
                            && (left = end - System.currentTimeMillis()) > 0; ) EVENTS.wait(left);
                    list = new JSONArray(EVENTS);
                    if (page == generation) EVENTS.clear();
                }
                reply(ex, page == generation ? 200 : 410, "application/json", list.toString());
            } else if (path.startsWith("/__device/") && method.equals("POST")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, 200, "application/json", device(path.substring(10), new JSONObject(text.isBlank() ? "{}" : text)).toString());
            } else if (method.equals("GET")) {
                asset(ex, path + (query == null ? "" : "?" + query));
            } else {
                reply(ex, 405, "text/plain", "");
            }
        } catch (Throwable e) {
            try { reply(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    JSONObject device(String what, JSONObject body) throws Exception {
        JSONObject answer = new JSONObject();
        switch (what) {
            case "post": // a JavascriptInterface call runs on a non-UI thread, as here
                if (!closed) invoke("post", new Class<?>[] { int.class, String.class, String.class }, (int) body.optDouble("id", 0),
                        body.isNull("op") ? null : body.optString("op"), body.isNull("payload") ? null : body.optString("payload"));
                return answer.put("closed", closed);
            case "tint":
                if (!closed) invoke("tint", new Class<?>[] { boolean.class }, body.optBoolean("dark"));
                return answer.put("closed", closed);
            case "result":
                ValueCallback<String> callback = CALLBACKS.remove(body.optInt("id"));
                if (callback != null) onMain(() -> { callback.onReceiveValue(body.optString("value", "null")); return null; });
                return answer;
            case "back":
                onMain(() -> { if (!closed) activity.onBackPressed(); return null; });
                return answer;
            case "camera":
                return answer.put("granted", !closed && onMain(() -> camera(body.optJSONArray("resources"))));
            default: throw new IllegalArgumentException(what);
        }
    }

    void invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = bridge.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, args);
    }

    /** The page wants the camera: the activity's WebChromeClient decides; the user allows a prompt. */
    boolean camera(JSONArray wanted) throws Exception {
        String[] resources = new String[wanted == null ? 0 : wanted.length()];
        for (int i = 0; i < resources.length; i++) resources[i] = wanted.getString(i);
        boolean[] granted = { false };
        // grant marks the request granted whatever resources it is given, and deny clears it; the
        // Android request object would grant those resources to the page's origin.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(ORIGIN + "/"); }
            @Override public String[] getResources() { return resources.clone(); }
            @Override public void grant(String[] granting) { granted[0] = true; }
            @Override public void deny() { granted[0] = false; }
        };
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
        shadowOf(mainView).getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != before) {
            System.out.println("Camera permission prompt: the user allows it");
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            int[] results = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        System.out.println("Camera " + (granted[0] ? "granted" : "denied"));
        return granted[0];
    }

    /** A page request goes through the activity's WebViewClient; index.html gets /__device.js. */
    void asset(HttpExchange ex, String target) throws Exception {
        boolean index = target.startsWith("/index.html");
        if (index) onMain(() -> { if (pages++ > 0) launch(); return null; }); // a reload starts the app again
        WebView view = mainView;
        Uri uri = Uri.parse(ORIGIN + target);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return index; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = onMain(() -> shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request));
        if (response == null) { reply(ex, 404, "text/plain", ""); return; }
        byte[] data = response.getData() == null ? new byte[0] : response.getData().readAllBytes();
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        if (index && status == 200) {
            String html = new String(data, StandardCharsets.UTF_8), lower = html.toLowerCase();
            int at = lower.indexOf("<script");
            if (at < 0) at = Math.max(0, lower.indexOf("</head>"));
            data = (html.substring(0, at) + "<script src=\"/__device.js\"></script>" + html.substring(at)).getBytes(StandardCharsets.UTF_8);
        }
        String mime = response.getMimeType() == null ? "application/octet-stream" : response.getMimeType();
        if (response.getEncoding() != null && !mime.startsWith("image/")) mime += "; charset=" + response.getEncoding();
        reply(ex, status, mime, data);
    }

    static void reply(HttpExchange ex, int status, String mime, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", mime);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Every WebView: queues evaluated scripts for the page; plays the print view's page load. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject WebView real;
        private String html;

        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (real != mainView) return;
            int id = SEQ.incrementAndGet();
            if (callback != null) CALLBACKS.put(id, callback);
            event("eval", null, "id", id, "script", script, "cb", callback != null);
        }

        @Implementation protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
            if (real == mainView) return;
            html = data;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, "about:blank");
            });
        }

        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            printHtml = html;
            return new PrintDocumentAdapter() {
                // Both overrides do nothing, so no pages are laid out or written; the adapter a
                // real WebView returns would lay out and write the page content as a PDF. Here
                // only the HTML captured in printHtml is printed.
                @Override public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal signal,
                        LayoutResultCallback callback, Bundle extras) {}
                @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal signal,
                        WriteResultCallback callback) {}
            };
        }
    }

    /** The printer: a job's document goes to target/prints as HTML, and as PDF through chromium. */
    @Implements(PrintManager.class)
    public static class DevicePrinter {
        /**
         * Calls only onStart, then onFinish on the main loop after rendering, and returns null;
         * Android's PrintManager.print drives the adapter through onLayout and onWrite and returns
         * a PrintJob.
         */
        @Implementation protected PrintJob print(String title, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            String html = printHtml;
            adapter.onStart();
            new Thread(() -> {
                render(String.valueOf(title), html == null ? "" : html);
                MAIN.add(adapter::onFinish);
            }).start();
            return null;
        }
    }

    static void render(String title, String html) {
        try {
            File dir = new File("target/prints").getAbsoluteFile();
            dir.mkdirs();
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS-").format(new Date()) + title.replaceAll("[^A-Za-z0-9._-]+", "_");
            File file = new File(dir, name.substring(0, Math.min(name.length(), 80)) + ".html");
            File pdf = new File(file.getPath().replaceAll("html$", "pdf"));
            Files.writeString(file.toPath(), html);
            if (new File("/usr/bin/chromium").canExecute()) {
                Path profile = Files.createTempDirectory("dusunpos-print");
                java.lang.Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                        "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                        "--user-data-dir=" + profile, "--print-to-pdf=" + pdf, file.toPath().toUri().toString())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (!chromium.waitFor(90, TimeUnit.SECONDS)) chromium.destroyForcibly().waitFor();
                try (java.util.stream.Stream<Path> files = Files.walk(profile)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
            String out = (pdf.isFile() ? pdf : file).getPath();
            System.out.println("Printed \"" + title + "\": " + out);
            event("printed", "Printed: " + out);
        } catch (Exception e) {
            System.out.println("Print failed: " + e);
        }
    }
}
