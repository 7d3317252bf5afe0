/*
 * Robolectric tests for AppConfigSdk against a local ConfigServer stub. setUp deletes the
 * package's config file under FileUtil's resource path, so every test starts as a first run. The
 * tests cover writing and re-reading the config file, the device fields posted by updateConfig,
 * and an immediate second update sending no request. They also check that a missing entry, or a
 * reply without an ad object, leaves the config unchanged.
 */
package com.bridador.sdk.a.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bridador.sdk.a.cfg.core.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigSdkTest {
    private static final String PKG = "com.bridador.sdk.a.union.demo";
    /**
     * The two configs differ only in v, so each assertion shows which one was kept.
     */
    private static final String DEFAULT = "{\"ad\":{\"v\":1}}";
    private static final String SERVED = "{\"ad\":{\"v\":2}}";
    private Activity activity;
    private ConfigServer server;
    private File file;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(FileUtil.getResourcePath(activity.getApplicationContext()), PKG + ".config.json");
        // Deleting the file makes init see a first run.
        file.delete();
        server = new ConfigServer(null);
        // The update's request runs as soon as it is made, so each update ends with its reply.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Draining the main looper lets the main-thread handling of the reply finish before the test
     * asserts.
     */
    private static void update() {
        AppConfigSdk.updateConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initWritesDefaultOnFirstRunAndReadsFileLater() throws Exception {
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        assertEquals(DEFAULT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Overwriting the file between the two inits shows that the second init reads the file
        // instead of writing the default again.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SERVED.getBytes());
        }
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        assertEquals(SERVED, AppConfigSdk.getConfig());
    }

    @Test
    public void updatePostsDeviceParametersAndKeepsReplyAtMostEveryFiveMinutes() throws Exception {
        server.put(PKG, SERVED);
        // A non-ASCII carrier name set through the shadow, which must come back unchanged in the
        // posted body.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("中国移动");
        AppConfigSdk.init(activity, server.url(), DEFAULT, "1");
        update();
        assertEquals(SERVED, AppConfigSdk.getConfig());
        JSONObject body = new JSONObject(server.getLastBody());
        assertEquals(PKG, body.getString("srcApp"));
        assertEquals(2, body.getInt("os"));
        assertEquals("中国移动", body.getString("carrier"));
        // Only presence or positivity is checked, since these values come from the emulated
        // device.
        assertTrue(body.getInt("sw") > 0 && body.getInt("ppi") > 0 && body.has("language") && body.has("network"));
        // The server now offers a newer config, yet the immediate second update sends no request
        // and the first reply stays.
        server.put(PKG, "{\"ad\":{\"v\":3}}");
        update();
        assertEquals(1, server.getRequestCount());
        assertEquals(SERVED, AppConfigSdk.getConfig());
    }

    @Test
    public void notFoundOrReplyWithoutAdObjectKeepsConfig() throws Exception {
        // The server has no entry for the package yet: one request is made and the default stays.
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        update();
        assertEquals(1, server.getRequestCount());
        assertEquals(DEFAULT, AppConfigSdk.getConfig());
        server.put(PKG, "{\"banner\":{}}");
        // The test expects the update after this second init to reach the server again, for two
        // requests in all.
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        update();
        assertEquals(2, server.getRequestCount());
        assertEquals(DEFAULT, AppConfigSdk.getConfig());
    }

    @Test
    public void getConfigAsyncGivesDefaultWhenNothingIsKept() {
        // A one-element array lets the lambda hand back its value.
        final String[] got = new String[1];
        AppConfigSdk.init(activity, server.url(), "", "0");
        AppConfigSdk.getConfigAsync(config -> got[0] = config);
        // Nothing is idled between the call and this check, so the callback must have run before
        // getConfigAsync returned.
        assertEquals("", got[0]);
    }
}
