/*
 * Resets the shared state the juhe tests depend on, so that each test starts from the same point.
 * setUp starts both stub gateways, clears recorded hits and reports a validated network. It then
 * nulls the private static "ins" fields of ConfigManager and SDKLoader through reflection, so the
 * next instance() call builds a fresh object. channel stores a different channel id and drops the
 * loader again, so it must run after setUp and before the code under test first asks SDKLoader for
 * an instance.
 */
package com.norretia.juhesdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.sdk.SDKLoader;
import com.norretia.juhesdk.utils.CommonUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

import stubs.JuheGateway;
import stubs.StubServer;
import stubs.YofiGateway;

/** Shared set-up of the juhe tests: servers, network, fresh SDK singletons. */
public final class JuheTests {
    private JuheTests() {
    }

    /** Servers up, records cleared, config read anew, no channel loaded yet. */
    public static void setUp() throws Exception {
        JuheGateway.start();
        YofiGateway.start();
        JuheGateway.latestVersion = "1.0.0";
        StubServer.clearHits();
        network(true);
        // Without this, ConfigManager.instance() would return the object an earlier test built,
        // along with the config that test read.
        field(ConfigManager.class, "ins").set(null, null);
        ConfigManager.instance().init(RuntimeEnvironment.getApplication());
        // SDKLoader is dropped after the config is read anew, so its next instance() starts with
        // no channel loaded.
        field(SDKLoader.class, "ins").set(null, null);
        CommonUtils.instance().setmDeviceId("");
    }

    /** Stores another channel, as a package configured for it would, and drops the loaded one. */
    public static void channel(int id) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Juhe", Context.MODE_PRIVATE)
                .edit().putInt("JUHE_CHANNEL", id).commit();
        field(SDKLoader.class, "ins").set(null, null);
    }

    public static void network(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // Robolectric then reports these capabilities for the active network; passing false leaves
        // INTERNET but not VALIDATED.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * getDeclaredField sees only fields declared on type itself; setAccessible lets private
     * statics be set with a null receiver.
     */
    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
