// Stand-in for Capacitor's host framework (not served on Maven Central): the base of a native plugin.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    BridgeActivity bridge;
    String name;

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyPage(name + "." + eventName, data);
    }

    protected void handleOnDestroy() {
    }
}
