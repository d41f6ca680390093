/*
 * Runs the launch screen under Robolectric through its outcomes: registering and opening the main
 * screen, the no-network and new-version dialogs, and the rating prompt tied to the run count.
 * startSplash and splashDialog each build a fresh SplashScreenActivity into splash and wait,
 * advancing the main looper's clock, for either a started activity or a new dialog. Later
 * shadowOf(splash) checks read that instance, so they must follow one of these calls. click
 * presses a dialog button and drains the main looper so its effects are visible. setRunNo writes
 * run_no before a launch to choose which rating case appears.
 */
package com.teldaza.android.materialnews;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.taltero.wordpress.fetcher.util.Preferences;
import com.teldaza.android.ServerTestBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashScreenTest extends ServerTestBase {

    /**
     * The most recently launched splash activity; each startSplash or splashDialog call replaces
     * it.
     */
    private SplashScreenActivity splash;

    @Test
    public void firstRunRegistersThenOpensMainScreen() throws Exception {
        assertEquals(MainActivity.class.getName(), startSplash().getComponent().getClassName());
        // A successful first run leaves an app_id in preferences.
        assertNotNull(Preferences.getString("app_id", app));
    }

    @Test
    public void noServerOffersRetryOrContinueOfflineWithSavedAppId() throws Exception {
        server.stop();
        AlertDialog dialog = splashDialog();
        assertEquals(app.getString(R.string.error_no_internet), shadowOf(dialog).getMessage());
        assertEquals(app.getString(R.string.error_try_again), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Retrying while the server is still down must show another dialog and open nothing.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitShown(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Once an app_id is saved, the same failure offers to continue offline, and accepting
        // opens the main screen.
        saveAppId("app-1");
        AlertDialog offline = splashDialog();
        assertEquals(app.getString(R.string.error_offline_desc), shadowOf(offline).getMessage());
        click(offline, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionShowsNewVersionDialog() throws Exception {
        // The server reports version code 2, which the test expects to be newer than the app. The
        // negative button skips the update and continues.
        server.setVersionCode(2);
        AlertDialog dialog = splashDialog();
        assertEquals(app.getString(R.string.info_new_app_desc), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tenthRunAsksForRatingAndReportsShareRateAndNotNow() throws Exception {
        // Each launch counts one more run (29 becomes 30 below), so 9 makes this the tenth run and
        // shows the rating prompt. 19 and 29 bring it back.
        setRunNo(9);
        AlertDialog dialog = splashDialog();
        assertEquals(app.getString(R.string.rs_info), shadowOf(dialog).getMessage());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent share = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // set_viral reports the choice: a=1 after share, a=2 after rate, a=3 after confirming "not
        // now", a=4 after declining for good.
        waitUntil(() -> requested("json=set_viral&a=1"));
        // returning from the share screen continues the launch
        shadowOf(splash).receiveResult(share, 0, null);
        // Drains the main looper so the result handling runs before the next started activity is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // with no store app, rating opens the store's web page
        setRunNo(19);
        // Only a browser is registered for the store web page, and activity checking is turned on,
        // so starting an intent that nothing resolves throws. The rate button must therefore fall
        // back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        String page = "https://play.google.com/store/apps/details?id=com.teldaza.android.materialnews";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        shadowOf(app).checkActivities(true);
        click(splashDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(page, shadowOf(splash).getNextStartedActivity().getDataString());
        // Checking is turned off again so later launches in this test are unaffected.
        shadowOf(app).checkActivities(false);
        waitUntil(() -> requested("json=set_viral&a=2"));

        setRunNo(29);
        click(splashDialog(), AlertDialog.BUTTON_NEUTRAL);
        // "Not now" opens a second dialog about reminding later; confirming it continues to the
        // main screen.
        AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rs_remind_info), shadowOf(remind).getMessage());
        click(remind, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> requested("json=set_viral&a=3"));
        // After "remind later", run_no keeps the incremented 30, so counting goes on.
        assertEquals(30, Preferences.getPrefs(app).getLong("run_no", 0));
    }

    @Test
    public void notNowThenNoStopsTheRatingDialogForGood() throws Exception {
        setRunNo(9);
        click(splashDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Declining in the reminder dialog sets run_no to -1.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> requested("json=set_viral&a=4"));
        assertEquals(-1, Preferences.getPrefs(app).getLong("run_no", 0));

        // Clears the recorded dialogs so the null check below sees only dialogs from this launch.
        ShadowAlertDialog.reset();
        assertEquals(MainActivity.class.getName(), startSplash().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // -1 is kept rather than incremented, and no prompt appears.
        assertEquals(-1, Preferences.getPrefs(app).getLong("run_no", 0));
    }

    private Intent startSplash() throws Exception {
        splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup().get();
        // peekNextStartedActivity leaves the intent in place for getNextStartedActivity to consume
        // below.
        waitShown(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private AlertDialog splashDialog() throws Exception {
        // Dialogs are compared by identity, so one left over from an earlier launch does not
        // count.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup().get();
        waitShown(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The dialog must still be on screen, not one that was shown and then dismissed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Waits with the main looper's clock going along, so the splash screen's delay passes.
     */
    private void waitShown(BooleanSupplier condition) throws InterruptedException {
        waitUntil(() -> {
            // Each poll moves the main looper's clock 20 ms forward and runs whatever became due,
            // then tests the condition.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button click posted, such as dismissal, a follow-up dialog or an activity
        // start.
        shadowOf(getMainLooper()).idle();
    }

    private void setRunNo(long runNo) {
        // commit writes synchronously, so the next launch reads this value.
        Preferences.getPrefs(app).edit().putLong("run_no", runNo).commit();
    }
}
