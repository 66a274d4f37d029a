package testing;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalriro.vidcat.VidcatApplication;
import com.jalriro.vidcat.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.DlnaRendererStandIn;

/**
 * Not a test: the README's run command (mvn test -Dtest=FirstScreen). Starts the app under
 * Robolectric from MainActivity, with the server stand-ins of stubs/ running (the backend, which
 * also answers for OpenSubtitles, and the DLNA renderer), and draws its first screen to
 * target/first-screen.png. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VidcatApplication.class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {
    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void draw() throws Exception {
        DlnaRendererStandIn renderer = new DlnaRendererStandIn("127.0.0.1", "Stand-in TV");
        System.setProperty("cast.ssdp.address", renderer.getSsdpAddress());
        MainActivity activity = new Home().activity;
        View root = activity.getWindow().getDecorView();
        // Sized by the qualifiers: 411 by 891 dp at xxhdpi (3x) gives about 1233 by 2673 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file means nothing was drawn or written.
        assertTrue(png.length() > 0);
        System.out.println("First screen drawn to " + png.getAbsolutePath());
        renderer.stop();
    }
}
