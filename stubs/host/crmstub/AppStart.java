/*
 * The app's start in its host, Robolectric: starts the CRM server stand-in (the app's requests go
 * to it through the io.jalvarex.server property), registers the calendar stand-in, launches the
 * manifest's launcher activity and saves a screenshot to target/start.png.
 * Run: mvn test -Dtest=AppStart
 */
package crmstub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Starts (or resets) the server stand-in and registers the calendar stand-in. */
    public static CrmStubServer host() {
        CrmStubServer server = CrmStubServer.start();
        server.reset();
        Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY);
        return server;
    }

    /** The manifest's launcher activity, started as the phone's launcher would. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().visible().get();
    }

    @Test
    public void start() throws Exception {
        CrmStubServer server = host();
        System.out.println("CRM server stand-in at " + server.url());
        View root = launch().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
