/*
 * Checks MainActivity under Robolectric: the app name as title on both the action bar and the
 * toolbar, a single fragment in its container after recreation, and that Back moves the task
 * behind other apps without finishing it.
 */
package com.welnelin.securetun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsToolbarAndOneFragmentAndGoesBackOnBack() throws Exception {
        new AndroidHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.app_name),
                ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        // Recreation checks that the fragment is not added a second time next to the restored one.
        activity = controller.recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        View shown = activity.getSupportFragmentManager().findFragmentByTag(MainActivity.fragmentTag).getView();
        assertEquals(R.id.fragment_container, ((View) shown.getParent()).getId());

        // onKeyDown must handle Back itself and return true, so the activity keeps running in the
        // background.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
