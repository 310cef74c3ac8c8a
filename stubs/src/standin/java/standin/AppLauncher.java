// Stand-in for the panel's Android host (run by StartApp, not a test): grants storage access as a
// user would, puts config/ into the edge folder, starts Welcome, follows it to MainActivity, keeps
// the main looper running for run.seconds, prints the home screen at the start and the end and
// saves target/screenshots/home.png.
package standin;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.util.ExternalStorageHelper;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.Welcome;
import com.jalnedex.edgehvac.EdgeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1200dp-land-mdpi")
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EdgeFixture.installConfig();
        new ExternalStorageHelper(app).saveKeyValue("apiBaseUrl", System.getProperty("standin.appServer"));

        ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class).setup();
        Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        if (next != null && Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())) {
            // The user allows all-files access on the settings screen, then comes back to the app.
            welcome.pause().stop();
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            welcome.restart().resume();
            next = null;
        }
        String systemId = String.valueOf(((TextView) welcome.get().findViewById(R.id.title_tv)).getText());
        Intent home = next;
        // A real host would stay on Welcome for as long as it takes; here the run waits at most 60
        // seconds for Welcome to start another activity, then fails with Welcome's detail text.
        for (long end = System.currentTimeMillis() + 60_000; home == null && System.currentTimeMillis() < end; ) {
            idle(100);
            home = shadowOf(welcome.get()).getNextStartedActivity();
        }
        if (home == null) {
            throw new AssertionError("stayed on the welcome screen: "
                    + ((TextView) welcome.get().findViewById(R.id.detail_tv)).getText());
        }
        // Robolectric only records the intent that Welcome started and does not launch it, so
        // MainActivity is built here from that recorded intent, where a device would start it
        // itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        idle(6000);
        print(main.get(), systemId, "start");
        long seconds = Long.getLong("run.seconds", 60);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            idle(200);
        }
        print(main.get(), systemId, "end");

        View decor = main.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        main.pause().stop().destroy();
    }

    /** Lets real time pass while the main looper runs what the app posts to it. */
    private static void idle(long millis) throws InterruptedException {
        // Under Robolectric's paused looper, work posted to the main looper runs only when the
        // looper is idled, so each 50 ms of real sleep is followed by 50 ms of looper time; on a
        // device the main looper runs on its own.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(MainActivity activity, String systemId, String when) {
        StringBuilder sb = new StringBuilder("=== home screen (" + when + ") ===\n");
        sb.append("system id: ").append(systemId).append('\n');
        sb.append("mode tiles: ").append(children(activity.findViewById(R.id.mode_listview))).append('\n');
        TextView auto = activity.findViewById(R.id.intelligent_tv);
        TextView leave = activity.findViewById(R.id.leavehome_tv);
        sb.append("scene: ").append(auto.getCurrentTextColor() == Color.WHITE ? auto.getText()
                : leave.getCurrentTextColor() == Color.WHITE ? leave.getText() : "none").append('\n');
        sb.append("air quality: ").append(children(activity.findViewById(R.id.airinfo_listview))).append('\n');
        Fragment homeFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : homeFragment.getChildFragmentManager().getFragments()) {
            View root = page.getView();
            if (root == null) {
                continue;
            }
            TextView title = root.findViewById(R.id.title_tv);
            sb.append("page ").append(title != null ? title.getText() : page.getClass().getSimpleName()).append(":\n");
            ListView rows = root.findViewById(R.id.status_lv);
            if (rows != null && rows.getAdapter() != null) {
                ListAdapter adapter = rows.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    sb.append("    ").append(texts(adapter.getView(i, null, rows))).append('\n');
                }
            }
            RecyclerView list = root.findViewById(R.id.supplies_rv);
            if (list != null) {
                sb.append("    ").append(children(list)).append('\n');
            }
        }
        System.out.print(sb);
    }

    private static List<String> children(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(texts(group.getChildAt(i)));
        }
        return out;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText()).trim();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(t);
                }
            }
        }
        return sb.toString();
    }
}
