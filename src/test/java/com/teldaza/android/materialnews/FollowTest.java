/*
 * Tests the source-following screen. It loads three sources for the saved app id, and tapping a
 * row sends set_source to the server; the checkbox flips only after the call succeeds. openSources
 * saves the app id before building the screen and keeps the list in a field, which the row helpers
 * checked and tap use to read and click the laid-out child views.
 */
package com.teldaza.android.materialnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.teldaza.android.ServerTestBase;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FollowTest extends ServerTestBase {

    private ListView list;

    private FollowActivity openSources() throws Exception {
        saveAppId("me");
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class, new Intent()).setup().get();
        list = (ListView) activity.findViewById(R.id.eListView);
        waitUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    private boolean checked(int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.eListItemCheckbox)).isChecked();
    }

    private void tap(int row) {
        View view = list.getChildAt(row);
        // Goes through performItemClick with the row's view, position and id, which is the path a
        // real tap takes to the list's item listener.
        list.performItemClick(view, row, list.getItemIdAtPosition(row));
    }

    @Test
    public void tappingASourceTogglesItsFollowingOnServerAndScreen() throws Exception {
        FollowActivity activity = openSources();
        assertEquals("Daily Wire Example", ((TextView) list.getChildAt(0).findViewById(R.id.eListItemName)).getText());
        assertTrue(checked(0));
        // Row 0 starts followed. Each tap toggles it once the server answers, and the request
        // names source 1 for app id "me".
        tap(0);
        waitUntil(() -> !checked(0));
        assertTrue(requested("app_id=me&json=set_source&i=1"));
        tap(0);
        waitUntil(() -> checked(0));
        // back tells the caller that the sources changed
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // a site with its categories can be passed on serialized
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(list.getItemAtPosition(0));

        // a later load asks with the app id it has now
        saveAppId("you");
        Robolectric.buildActivity(FollowActivity.class, new Intent()).setup();
        waitUntil(() -> requested("app_id=you&json=get_sources"));
    }

    @Test
    public void aFailedCallShowsTheErrorAndChangesNothing() throws Exception {
        openSources();
        // With the server stopped, the tap's call fails: an error toast appears and row 1 stays
        // checked.
        server.stop();
        tap(1);
        waitUntil(() -> "Could not change the source.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(checked(1));
    }
}
