package com.bridador.sdk.a.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bridador.sdk.a.cfg.core.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigSdkTest {
    private static final String PKG = "com.bridador.sdk.a.union.demo";
    private static final String DEFAULT = "{\"ad\":{\"v\":1}}";
    private static final String SERVED = "{\"ad\":{\"v\":2}}";
    private Activity activity;
    private ConfigServer server;
    private File file;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        file = new File(FileUtil.getResourcePath(activity.getApplicationContext()), PKG + ".config.json");
        file.delete();
        server = new ConfigServer(null);
        server.put(PKG, SERVED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Updates, then idles until the server saw that many requests and the config is as expected. */
    private void updateAndWait(int requests, String expected) throws Exception {
        AppConfigSdk.updateConfig();
        for (int i = 0; i < 200 && !(server.getRequestCount() >= requests && expected.equals(AppConfigSdk.getConfig())); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initWritesDefaultOnFirstRunAndReadsFileLater() throws Exception {
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        assertEquals(DEFAULT, AppConfigSdk.getConfig());
        assertTrue(file.exists());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(SERVED.getBytes());
        }
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        assertEquals(SERVED, AppConfigSdk.getConfig());
    }

    @Test
    public void updatePostsDeviceParametersAndKeepsReplyAtMostEveryFiveMinutes() throws Exception {
        AppConfigSdk.init(activity, server.url(), DEFAULT, "1");
        updateAndWait(1, SERVED);
        assertEquals(SERVED, AppConfigSdk.getConfig());
        JSONObject body = new JSONObject(server.getLastBody());
        assertEquals(PKG, body.getString("srcApp"));
        assertEquals(2, body.getInt("os"));
        assertTrue(body.getInt("sw") > 0 && body.getInt("ppi") > 0 && body.has("language") && body.has("network"));
        server.put(PKG, "{\"ad\":{\"v\":3}}");
        updateAndWait(2, SERVED);
        assertEquals(1, server.getRequestCount());
        assertEquals(SERVED, AppConfigSdk.getConfig());
    }

    @Test
    public void replyWithoutAdObjectOrNotFoundKeepsConfig() throws Exception {
        server.put(PKG, "{\"banner\":{}}");
        AppConfigSdk.init(activity, server.url(), DEFAULT, "0");
        updateAndWait(1, DEFAULT);
        assertEquals(DEFAULT, AppConfigSdk.getConfig());
        AppConfigSdk.init(activity, server.url() + "/other", DEFAULT, "0");
        updateAndWait(2, DEFAULT);
        assertEquals(DEFAULT, AppConfigSdk.getConfig());
    }

    @Test
    public void getConfigAsyncGivesKeptConfigElseDefault() throws Exception {
        final String[] got = new String[1];
        AppConfigSdk.init(activity, server.url(), "", "0");
        AppConfigSdk.getConfigAsync(config -> got[0] = config);
        assertEquals("", got[0]);
        updateAndWait(1, SERVED);
        AppConfigSdk.getConfigAsync(config -> got[0] = config);
        assertEquals(SERVED, got[0]);
    }
}
