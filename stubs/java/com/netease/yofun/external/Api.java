// Stand-in for the MuMu hub SDK's entry point (not served by any registry): it keeps the registered
// listeners and, when the splash screen is created, ends the hub's splash by calling their onSplash
// on the main thread. No hub runs here, so nothing asks to quit.
package com.netease.yofun.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Api {
    private static final Api INSTANCE = new Api();
    private final List<HubActionListener> listeners = new CopyOnWriteArrayList<>();

    public static Api getInstance() {
        return INSTANCE;
    }

    public void register(HubActionListener listener) {
        listeners.add(listener);
    }

    public void unregister(HubActionListener listener) {
        listeners.remove(listener);
    }

    public void splashCreate(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isFinishing()) {
                for (HubActionListener listener : listeners) {
                    listener.onSplash();
                }
            }
        });
    }
}
