/*
 * Starts AppConfigSdk against a local config server that serves files from stubs/config, using a
 * default config that turns the banner off. It then asks for an update and polls until the served
 * config replaces the default, printing the config before and after along with the body the server
 * received. A second update issued right away checks, through the server's request count, whether
 * another request goes out.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bridador.sdk.a.cfg.AppConfigSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.server.ConfigServer;

/**
 * The app's part: starts the config SDK against the config host stand-in, which serves the
 * configs in stubs/config, and prints the config before and after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigExample {

    @Test
    public void run() throws Exception {
        ConfigServer server = new ConfigServer(new File("stubs/config"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The default JSON contains "off", which the loop below uses to detect that a fetched
        // config has replaced it.
        AppConfigSdk.init(activity, server.url(), "{\"ad\":{\"banner\":\"off\"}}", "1");
        System.out.println("config at start: " + AppConfigSdk.getConfig());

        AppConfigSdk.updateConfig();
        // Ends once the config no longer contains "off", or after 200 rounds of 25 ms, about 5 s;
        // each round also runs main-looper work.
        for (int i = 0; i < 200 && AppConfigSdk.getConfig().contains("off"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("posted: " + server.getLastBody());
        System.out.println("config after update: " + AppConfigSdk.getConfig());
        AppConfigSdk.getConfigAsync(config -> System.out.println("config async: " + config));

        AppConfigSdk.updateConfig();
        // Waits so that a second request, if one is sent, reaches the server before the count is
        // read.
        Thread.sleep(500);
        System.out.println("requests after a second update within 5 minutes: " + server.getRequestCount());
        server.stop();
    }
}
