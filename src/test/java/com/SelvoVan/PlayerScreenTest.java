/*
 * Starts the player activity under Robolectric and checks the state it opens in: the action bar
 * title, an empty track display with zero times, the visible transport controls, their tint taken
 * from the toolbar theme, a four-row playlist and the options menu. Each check reads the live view
 * tree or the Robolectric options menu of the same activity, and the texts helper flattens a row's
 * text so a row can be matched without knowing its layout.
 */
package com.SelvoVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player screen opens with its title, playlist rows, controls and options menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void opensWithTitleRowsControlsAndMenu() {
        Device.install();
        Audio71720 activity = Device.activity().get();

        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // the controls take the toolbar theme's text colour
        TypedArray theme = activity.obtainStyledAttributes(R.style.ToolbarTheme, new int[] {android.R.attr.textColorPrimary});
        // getColor falls back to 0 when the theme lacks textColorPrimary, so both colour checks
        // below then expect 0.
        int toolbarText = theme.getColor(0, 0);
        theme.recycle();
        // PorterDuffColorFilter compares by colour and mode, so this checks that the play icon is
        // painted in exactly the toolbar text colour with SRC_IN, which keeps the icon's shape and
        // replaces its colour.
        assertEquals(new PorterDuffColorFilter(toolbarText, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(toolbarText, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());

        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // Position 1 is the second of the four playlist items.
        View row = list.getLayoutManager().findViewByPosition(1);
        // Matching inside the joined text checks for the title and the description anywhere in the
        // row, whichever TextViews hold them.
        assertTrue(texts(row).contains("Second Tone"));
        assertTrue(texts(row).contains("A short C note"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[] {R.id.share, R.id.goto_current_track, R.id.stop, R.id.refresh}) {
            assertNotNull(menu.findItem(id));
        }
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // While a refresh runs the refresh item carries a progress action view, so none must be
        // present at rest.
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }

    /**
     * Walks the tree depth first, adding each TextView's text and a newline; views that are
     * neither a TextView nor a ViewGroup add nothing, so a row with no text yields an empty
     * string.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
