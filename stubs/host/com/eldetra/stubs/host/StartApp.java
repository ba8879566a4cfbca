// The start: this class plays the host (a stand-in for the phone). It starts the account server
// stand-in, installs the key store stand-in, starts FirebaseInitProvider as Android would at
// process start, launches MainActivity in Robolectric, saves a screenshot of the first page to
// target/start/first-page.png, prints where it is, and stops.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.eldetra.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.eldetra.app.MainActivity;
import com.eldetra.app.R;
import com.eldetra.stubs.AndroidKeyStoreProvider;
import com.eldetra.stubs.server.AccountServer;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AccountServer server = AccountServer.start();
        try {
            AndroidKeyStoreProvider.install();
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long end = System.currentTimeMillis() + 10000;
            ViewGroup flipper;
            while ((flipper = activity.findViewById(R.id.viewFlipper)) == null || flipper.getChildCount() == 0) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("no page was shown");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/start/first-page.png").getAbsoluteFile();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First page: " + file);
        } finally {
            server.stop();
        }
    }
}
