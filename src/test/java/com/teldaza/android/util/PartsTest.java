/*
 * Robolectric tests for three shared UI parts, run against the server from ServerTestBase: the
 * loading dialog hidden through UiHelper, inline HTML images fetched by HtmlImageGetter and kept
 * in BitmapCache, and EllipsizingTextView's truncation. Work that completes asynchronously is
 * polled with waitUntil.
 */
package com.teldaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldaza.android.ServerTestBase;
import com.teldaza.android.cache.BitmapCache;
import com.teldaza.android.fragment.DialogFragmentLoading;
import com.teldaza.android.materialnews.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class PartsTest extends ServerTestBase {

    @Test
    public void loadingDialogAnimatesUntilUiHelperHidesIt() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new DialogFragmentLoading().show(activity.getSupportFragmentManager(), DialogFragmentLoading.CLASS_NAME);
        // Fragment transactions from show() commit asynchronously, so the test waits for the
        // dialog instead of reading it at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((AnimationDrawable) dialog.findViewById(R.id.loading).getBackground()).isRunning());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.loadingEnd).getVisibility());
        UiHelper.getInstance().hideLoading(activity);
        waitUntil(() -> !dialog.isShowing());
    }

    /**
     * Renders html into a fresh TextView with HtmlImageGetter and returns the drawable of the
     * first ImageSpan. The html must hold at least one img tag, or the [0] index throws.
     */
    private Drawable image(Activity activity, String html) {
        TextView view = new TextView(activity);
        view.setText(Html.fromHtml(html, new HtmlImageGetter(view, activity), null));
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), ImageSpan.class)[0].getDrawable();
    }

    @Test
    public void inlineImageIsSwappedInWhenItArrivesAndKeptInTheCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server.baseUrl() + "/thumb/104.png";
        // The src carries a -150x150 suffix (.../thumb/104-150x150.png), while the cache check and
        // the request count use the bare .../thumb/104.png. So the test expects the getter to drop
        // that suffix before fetching and caching.
        String html = "<p>Rail<img src=\"" + url.replace(".png", "-150x150.png") + "\"></p>";
        Drawable first = image(activity, html);
        // The test reads level 0 as before the image arrives and level 1 as after the fetched
        // bitmap is swapped in.
        assertEquals(0, first.getLevel());
        waitUntil(() -> first.getLevel() == 1);
        assertNotNull(BitmapCache.getInstance().getBitmap(url));

        Drawable second = image(activity, html);
        waitUntil(() -> second.getLevel() == 1);
        // The second render must come from BitmapCache, so the server sees the path only once.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("/thumb/104.png")).count());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ellipsizingTextViewCutsToItsLayoutsMaxLinesWithDots() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = activity.getLayoutInflater().inflate(R.layout.grid_item_compact, null);
        EllipsizingTextView intro = (EllipsizingTextView) row.findViewById(R.id.textview_intro);
        String full = "The winter session opened with a long debate on the budget and on the new rail line, "
                + "then on the port, the schools, the hospitals and the roads of every town in the county";
        intro.setText(full);
        activity.setContentView(row, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        waitUntil(() -> intro.getWidth() > 0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        // The text is read only after drawing, because the test expects truncation to happen
        // during draw.
        intro.draw(canvas);
        String shown = intro.getText().toString();
        assertTrue(shown.endsWith("..."));
        String kept = shown.substring(0, shown.length() - 3);
        // With a space following the kept part in the full text, the cut falls on a word boundary
        // and never mid-word.
        assertTrue(full.startsWith(kept + " "));
        assertEquals(3, intro.getLineCount());

        // Text that fits must come back unchanged after the next draw.
        intro.setText("A short intro.");
        intro.draw(canvas);
        assertEquals("A short intro.", intro.getText().toString());
    }
}
