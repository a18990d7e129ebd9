/*
 * Starts MainActivity under Robolectric through to resumed and prints its lifecycle state and the
 * bridge's start URL. It then lists each plug-in class that the plug-in manager reads from the
 * app's assets, with its bridge id, class name and method names. It asserts nothing, so it fails
 * only when the start or a lookup throws.
 */
package com.zaltator.app;

import com.getcapacitor.Bridge;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginManager;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README: mvn -B -q test -Dtest=AppStart): builds
 * MainActivity through to resumed with the host stand-ins from stubs/ and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // setup() drives create, start, post-create, resume and visible, so the bridge already
        // exists on the next line.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        System.out.println("MainActivity resumed: " + activity.getLifecycle().getCurrentState());
        System.out.println("Bridge start URL: " + bridge.getAppUrl());
        for (Class<? extends Plugin> plugin : new PluginManager(activity.getAssets()).loadPluginClasses()) {
            // Each class from the assets is matched to its registered handle through the name in
            // its @CapacitorPlugin annotation.
            PluginHandle handle = bridge.getPlugin(plugin.getAnnotation(CapacitorPlugin.class).name());
            System.out.println("Plug-in " + handle.getId() + " (" + plugin.getName() + "), methods:");
            handle.getMethods().forEach(method -> System.out.println("  " + method.getName()));
        }
    }
}
