/*
 * Acts as an uncaught-exception handler tied to an Activity. On a crash it shuts down the plugin
 * bridge, writes the stack trace to a timestamped text file under external storage, shows the
 * file's path in a toast and finishes the activity. Each step has its own exception handling, so a
 * failure in one step does not skip the rest.
 */
package device.monitor;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

import jp.jallatix.plugin.android.fantomPlugin.PluginBridge;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Activity activity;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("_yyMMdd-HHmmss");
    private final boolean enabled = true;
    private final String reportPrefix = "java_error_report";

    public CrashReporter(Activity activity) {
        this.activity = activity;
    }

    // Writes the stack trace to a report file on external storage, then finishes the activity.
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            PluginBridge.shutdown();
        } catch (Exception ignored) {
        }
        PrintWriter pw = null;
        try {
            String stamp = this.dateFormat.format(System.currentTimeMillis());
            // The file name is the prefix, then the stamp from dateFormat, then .txt, and the file
            // sits directly in the external storage root.
            String path = Environment.getExternalStorageDirectory().getPath() + File.separator + this.reportPrefix + stamp + ".txt";
            pw = new PrintWriter(new FileOutputStream(new File(path)));
            ex.printStackTrace(pw);
            Toast.makeText(this.activity, "Error Report : " + path, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close runs whether or not writing succeeded. Any exception from it is ignored,
            // including the one thrown when the writer was never opened.
            try {
                pw.close();
            } catch (Exception ignored) {
            }
        }
        try {
            this.activity.finish();
        } catch (Exception ignored) {
        }
    }
}
