// Stand-in for Capacitor's host framework (not served on Maven Central): the activity that builds
// the registered plugins, routes the page's calls to them and hands their events to the page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private BiConsumer<String, JSObject> pageListener = (event, data) -> {
    };

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugin.name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** The page's listeners: each event arrives named "Plugin.event", with its data. */
    public void setPageListener(BiConsumer<String, JSObject> listener) {
        pageListener = listener;
    }

    void notifyPage(String event, JSObject data) {
        pageListener.accept(event, data);
    }

    /** The page's {@code Plugin.method(options)}: settled by onResolve or onReject. */
    public void callPlugin(String pluginName, String methodName, JSONObject options,
                           Consumer<JSObject> onResolve, Consumer<String> onReject) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            onReject.accept("plugin not found: " + pluginName);
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            method.invoke(plugin, new PluginCall(options, onResolve, onReject));
        } catch (NoSuchMethodException e) {
            onReject.accept("method not found: " + pluginName + "." + methodName);
        } catch (InvocationTargetException e) {
            onReject.accept(String.valueOf(e.getCause().getMessage()));
        } catch (IllegalAccessException e) {
            onReject.accept(e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
