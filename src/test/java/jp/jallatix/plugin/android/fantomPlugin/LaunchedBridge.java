package jp.jallatix.plugin.android.fantomPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches PluginBridge as Unity's app does before each test and closes it after, which runs
 * shutdown(); the handler PluginBridge installs for uncaught exceptions is put back.
 */
public final class LaunchedBridge extends ExternalResource {
    public ActivityController<PluginBridge> controller;
    public PluginBridge activity;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    protected void before() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        controller = Robolectric.buildActivity(PluginBridge.class).setup();
        activity = controller.get();
    }

    @Override
    protected void after() {
        controller.close();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    /**
     * What Unity would receive, in order, as "gameObject.method: message" (the stand-in
     * UnityPlayer writes these lines to the log).
     */
    public static List<String> unityMessages() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
