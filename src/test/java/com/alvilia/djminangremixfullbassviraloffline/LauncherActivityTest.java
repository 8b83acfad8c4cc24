/*
 * Starts the launcher through AppHost and prints its title and each entry's text, then checks the
 * entries: three in all, "Player 1" first and "Google Play" last. Tapping entries 0 and 1 must
 * start the two player activities, and taking the entry list out of its parent must clear its
 * adapter.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app: run alone (see README), it prints what the launcher shows. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private LauncherActivity activity;
    private RecyclerView entries;

    private void start() {
        entries = AppHost.startLauncher();
        // The entry list's context is the launcher activity, which the click tests need to read
        // started intents.
        activity = (LauncherActivity) entries.getContext();
    }

    @Test
    public void startShowsOneEntryPerScreen() {
        start();
        // Printed so a lone run of this test shows what the launcher displays; the assertions
        // below do not depend on it.
        System.out.println("On screen: " + activity.getTitle());
        for (int i = 0; i < entries.getChildCount(); i++) {
            System.out.println("  [" + ((TextView) entries.getChildAt(i)).getText() + "]");
        }
        assertEquals(3, entries.getChildCount());
        assertEquals("Player 1", ((TextView) entries.getChildAt(0)).getText().toString());
        assertEquals("Google Play", ((TextView) entries.getChildAt(2)).getText().toString());
    }

    @Test
    public void tappingAPlayerOpensIt() {
        start();
        entries.getChildAt(0).performClick();
        assertEquals(Audioplayer_1614844373_718cae5126.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        entries.getChildAt(1).performClick();
        assertEquals(Audioplayer_1614844374_635147ced4.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entriesDropTheirAdapterWhenTheyLeaveTheWindow() {
        start();
        assertNotNull(entries.getAdapter());
        ((ViewGroup) entries.getParent()).removeView(entries);
        assertNull(entries.getAdapter());
    }
}
