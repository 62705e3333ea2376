/*
 * Launches each launcher screen of the app under Robolectric against a stub audio server and
 * renders each one to a PNG. SystemPart supplies real service instances: AudioService is made
 * bindable by its component, and AudioCacheService's binder is tied to its ACTION_START intent.
 * For each activity, the test waits up to 15 seconds for the recycler list to fill, then advances
 * the main looper half a second, then draws the decor view into a bitmap. The server is stopped
 * however the loop ends.
 */
package com.fensaDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fensaDex.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric: with the stub server on its default port, it launches
 * every launcher activity of the manifest, with the services joined as the app joins them, and
 * saves each screen as target/screen-NAME.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(8765, new File("src/main/assets/audio"));
        try {
            SystemPart system = new SystemPart();
            system.bindable(AudioService.class);
            // AudioCacheService is bound with an intent that carries an action, so the binder is
            // registered for that exact intent rather than by component alone.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), system.service(AudioCacheService.class).onBind(null));
            // setPackage limits the query to this app's own launcher activities.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // asSubclass throws ClassCastException if a resolved name is not an Activity.
                Class<? extends Activity> screenClass = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screenClass, launcher).setup().get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                try {
                    // A list that stays empty is only logged, so the screen is still captured.
                    system.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 15000);
                } catch (AssertionError e) {
                    System.out.println(screen.activityInfo.name + ": its list stayed empty");
                }
                // Advances the main looper clock by 500 ms so that delayed posts run before
                // drawing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                View root = activity.getWindow().getDecorView();
                // Uses the decor view's laid-out size; NATIVE graphics mode makes draw produce
                // real pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The target directory must already exist, or FileOutputStream throws
                // FileNotFoundException.
                File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved " + png);
            }
        } finally {
            server.stop();
        }
    }
}
