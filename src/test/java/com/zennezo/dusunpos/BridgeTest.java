/*
 * Runs MainActivity under Robolectric and talks to its page bridge as the page would. start runs
 * the before hook, then launches the activity and locates its WebView. reply posts an operation
 * with a fresh numeric id through the DusunPOS JavaScript interface, then polls the main looper
 * until a window.dusunReply script carrying that id is evaluated. value and fails build on reply
 * to assert success or one expected error code. Subclasses override before to prepare state ahead
 * of launch, and may call use to aim later calls at another activity's page.
 */
package com.zennezo.dusunpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity's page bridge the way the page does and reads the replies it evaluates. */
abstract class BridgeTest {
    /**
     * Set by launch; subclasses use it to reach the running activity, for example to press back or
     * check isFinishing.
     */
    ActivityController<MainActivity> controller;
    WebView view;
    /**
     * Last id handed out, so each reply can be matched to its own window.dusunReply call.
     */
    private int next;

    /**
     * The hook must run before launch, because anything it prepares has to exist when MainActivity
     * is created.
     */
    @Before public void start() throws Exception {
        before();
        launch();
    }

    /** Runs before the activity starts. */
    void before() throws Exception {}

    /** Starts MainActivity as Android does. */
    void launch() {
        use(controller = Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Points the bridge calls at the page of the given activity. */
    void use(ActivityController<MainActivity> activity) {
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // Expects the WebView to be the first child of the first child of the activity's content
        // view; a different layout makes this cast fail.
        view = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Posts an operation through window.DusunPOS and waits for its window.dusunReply. */
    JSONObject reply(String operation, Object... fields) throws Exception {
        int id = ++next;
        // The bridge object is found by the name the page sees, and post is invoked by reflection
        // with the id, operation name and field JSON.
        Object bridge = shadowOf(view).getJavascriptInterface("DusunPOS");
        Method post = bridge.getClass().getMethod("post", int.class, String.class, String.class);
        post.setAccessible(true);
        post.invoke(bridge, id, operation, StoreDatabase.json(fields).toString());
        String prefix = "window.dusunReply(" + id + ",";
        // Gives up after 20 seconds, idling the main looper every 5 ms so queued work and the
        // evaluated reply can run.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(view).getLastEvaluatedJavascript();
            // Cutting the 18-character prefix window.dusunReply( and the closing parenthesis
            // leaves the two arguments, for example 3,"{...}". Wrapping them in brackets parses
            // both, and index 1 is the reply JSON text.
            if (script != null && script.startsWith(prefix))
                return new JSONObject(new JSONArray("[" + script.substring(18, script.length() - 1) + "]").getString(1));
        }
        throw new AssertionError("no reply to " + operation);
    }

    /**
     * Fails the test with the whole reply in the message unless ok is true, then returns only its
     * value object.
     */
    JSONObject value(String operation, Object... fields) throws Exception {
        JSONObject reply = reply(operation, fields);
        assertTrue(operation + ": " + reply, reply.getBoolean("ok"));
        return reply.getJSONObject("value");
    }

    /**
     * A missing error field reads as an empty string, so a successful reply fails this assertion.
     */
    void fails(String code, String operation, Object... fields) throws Exception {
        assertEquals(code, reply(operation, fields).optString("error"));
    }
}
