/*
 * Hosts a PreferenceFragmentCompat holding one CustomCheckboxPreference with a long title in a
 * FragmentActivity, lays out the preference list and checks that the bound title view allows more
 * than one line.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("wrap");
            // The title only matters for the line limit; the test checks getMaxLines, not how the
            // text wraps.
            preference.setTitle("A title long enough to need more than one line on a phone screen");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void titleIsBoundWithSeveralLinesAllowed() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Settings settings = new Settings();
        // commitNow creates the fragment's view at once, so getListView() below is not null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        RecyclerView list = settings.getListView();
        list.measure(0, 0);
        // Laid out at 480 x 800 so the list binds its first child, the only preference row.
        list.layout(0, 0, 480, 800);
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
