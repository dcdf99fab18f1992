package cn.lorvaren.timeweather;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor activity that hosts the web app; the native plugins below must be registered here so
 * the bridge can route JS calls to them.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom Capacitor plugins before Capacitor loads them.
        registerPlugin(ApkInstallerPlugin.class);
        // Register offline machine translation (ML Kit) plugin.
        registerPlugin(OfflineTranslatePlugin.class);
        // Register on-device speech recognition plugin.
        registerPlugin(OnDeviceSpeechPlugin.class);
        // Register offline ASR plugin.
        registerPlugin(OfflineAsrPlugin.class);
        // Must run after the registerPlugin calls, because the bridge is built in super.onCreate
        // and only picks up plugins registered before it.
        super.onCreate(savedInstanceState);
    }
}
