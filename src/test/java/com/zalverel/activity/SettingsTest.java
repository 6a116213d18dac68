/*
 * Checks SettingsActivity by what it shows and what it stores. The push switch is read back
 * through MySharedPreferences, the about button through the data URL of the started intent, and
 * the push categories through the "ZalverelPreferences" file written when that screen is left.
 * openSettings runs startHome first, so the app's start-up is done before settings opens.
 */
package com.zalverel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalverel.AppTest;
import com.zalverel.tools.MySharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import zalverel.android.arfahrerlager.R;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J13: settings store the push switch, show about and copyright, and save the push categories. */
public class SettingsTest extends AppTest {

    private SettingsActivity openSettings() {
        startHome();
        return launch(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    }

    @Test
    public void pushSwitchIsStoredAndShowsThePushRow() {
        SettingsActivity settings = openSettings();
        assertEquals("(c) 2024 Localhost Gazette", ((TextView) settings.findViewById(R.id.button_copyright)).getText().toString());

        Switch push = settings.findViewById(R.id.btn_push_notifications);
        // The switch starts on: one click stores push as off and hides the categories row, and a
        // second click shows the row again.
        push.performClick();
        assertFalse(new MySharedPreferences(settings).getPreferencesPush());
        assertEquals(GONE, settings.findViewById(R.id.layout_push).getVisibility());
        push.performClick();
        assertEquals(VISIBLE, settings.findViewById(R.id.layout_push).getVisibility());

        settings.findViewById(R.id.button_about).performClick();
        // About opens url_about, which is read as the data string of the next started intent.
        assertEquals(settings.getString(R.string.url_about), shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushCategoriesChosenAreSavedAsTagsOnLeaving() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.layout_push).performClick();
        PushSettingsActivity push = next(settings, PushSettingsActivity.class);

        GridView grid = push.findViewById(R.id.tag_list);
        // The categories screen lists four entries, with "News" at position 0.
        assertEquals(4, grid.getCount());
        assertEquals("News", grid.getItemAtPosition(0));
        ((Switch) push.findViewById(R.id.btn_all)).performClick();
        // After btn_all is clicked, positions 0 and 2 are checked, and the saved set holds only
        // these two.
        grid.setItemChecked(0, true);
        grid.setItemChecked(2, true);
        // Leaving by back press is what writes the choice.
        push.onBackPressed();

        SharedPreferences prefs = push.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
        // Positions 0 and 2 are stored as category ids "3" and "7", not as names or positions.
        assertEquals(new HashSet<>(Arrays.asList("3", "7")), prefs.getStringSet("tags", null));
        // Saving sets last_push_registration to -1; the default 0 would mean it was never written.
        assertEquals(-1, prefs.getLong("last_push_registration", 0));
    }
}
