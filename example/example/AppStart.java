// Starts the app as a phone would, with Robolectric as its Android host, and shows its first screen.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import standin.WebServiceStandIn;

/**
 * The native graphics mode makes Canvas drawing produce real pixels, so the bitmap saved below
 * shows the rendered screen rather than staying blank.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The web service the app is set up for, here on this machine.
        String domain = app.getString(app.getResources().getIdentifier("domain_url", "string", app.getPackageName()));
        // WebServiceStandIn is bound to the port of the configured domain, so the app's requests
        // land on it; Uri.getPort gives -1 when the domain names no explicit port.
        WebServiceStandIn web = new WebServiceStandIn(Uri.parse(domain).getPort());
        // The finally block stops the web server even when launching, drawing or saving throws.
        try {
            // The phone as a user has it: Bluetooth on, location allowed for the app.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            // The launcher's tap: the MAIN/LAUNCHER activity that the manifest declares.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The query resolves against the manifest Robolectric loaded, so it finds the activity
            // a launcher would start.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                throw new AssertionError("the manifest declares no launcher activity");
            }
            // Only the first match is used when the manifest declares several launcher activities.
            String name = found.get(0).activityInfo.name;
            // An explicit component lets buildActivity start exactly that class; NEW_TASK matches
            // how a launcher starts an app.
            main.setClassName(app.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setup() drives the activity through create, start, post-create, resume and visible,
            // so the window has a laid-out view tree.
            Activity activity = Robolectric.buildActivity(type, main).setup().get();
            // Idling runs whatever the activity posted to the main looper during startup before
            // the tree is read and drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("Launcher activity: " + name);
            print(root, "");

            // createBitmap throws IllegalArgumentException on a width or height of 0, which is
            // what an unlaid-out decor view would give.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws FileNotFoundException.
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
        } finally {
            web.stop();
        }
    }

    /**
     * Prints the tree depth first, with two more spaces of indent per level.
     */
    private static void print(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids not defined in resources, such as generated ones, make getResourceEntryName
                // throw, so the raw number is printed instead.
                id = " id=" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                id = " id=" + v.getId();
            }
        }
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The hint is appended only when one is set.
            text = " text=\"" + t.getText() + "\"" + (t.getHint() != null ? " hint=\"" + t.getHint() + "\"" : "");
        }
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " enabled=" + v.isEnabled()
                + (v.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
