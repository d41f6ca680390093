/*
 * Drives one run of the app under Robolectric. It starts NewsServer with 0, points ContentLoader
 * and FavoriteSetter at its base URL, and launches SplashScreenActivity with a launcher intent. It
 * then advances the main looper in 20 ms steps until the splash records its next intent, builds
 * MainActivity from that intent, and waits until the category spinner and first tab's grid have
 * items. Finally it prints categories, tabs and post titles, and saves a PNG of the laid-out
 * window.
 */
package newsserver;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.taltero.wordpress.fetcher.fetch.ContentLoader;
import com.taltero.wordpress.fetcher.fetch.FavoriteSetter;
import com.teldaza.android.materialnews.MainActivity;
import com.teldaza.android.materialnews.R;
import com.teldaza.android.materialnews.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine, with Robolectric as the Android host: starts the news server
 * stand-in, points the base URL setting at it, launches SplashScreenActivity as the launcher
 * does, follows it to the main screen, prints what that screen shows and draws it to
 * target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        NewsServer server = NewsServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        ContentLoader.getInstance(app).setBaseUrl(server.baseUrl());
        FavoriteSetter.getInstance(app).setBaseUrl(server.baseUrl());
        System.out.println("News server stand-in: " + server.baseUrl());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            loop();
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash screen opened: " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Spinner categories = (Spinner) main.findViewById(R.id.category_spinner);
        GridView grid = (GridView) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.grid);
        for (int i = 0; i < 500 && (categories.getCount() == 0 || grid.getCount() == 0); i++) {
            loop();
        }
        // A second more for the thumbnails that Picasso delivers after the posts.
        for (int i = 0; i < 50; i++) {
            loop();
        }
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());

        StringBuilder shown = new StringBuilder("Categories:");
        for (int i = 0; i < categories.getCount(); i++) {
            shown.append(' ').append(categories.getItemAtPosition(i)).append(';');
        }
        shown.append("\nTabs:");
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_strip);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            shown.append(' ').append(((TextView) tabs.getChildAt(i)).getText()).append(';');
        }
        shown.append("\nFirst tab's posts:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.textview_name);
            if (title != null) {
                shown.append("\n  ").append(title.getText());
            }
        }
        System.out.println(shown);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture of the main screen: " + out);
        server.stop();
    }

    /**
     * Moves the main looper's clock on by the time slept, so that delayed deliveries such as
     * Picasso's loaded images arrive.
     */
    private static void loop() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
