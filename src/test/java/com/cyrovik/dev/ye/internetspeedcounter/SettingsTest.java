/*
 * Robolectric tests for the settings screen, which is opened from the main activity's menu. Each
 * test works its switches, popups, dialogs and seek bar, then checks two things: the value stored
 * through HomeFragment's static preference accessors, and what the screen shows afterwards. Saved
 * values outlive the activity within a test, so the language test restarts the activity to see its
 * effect. In the expected popup texts, a trailing asterisk marks the item that is currently saved.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import static com.cyrovik.dev.ye.internetspeedcounter.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.cyrovik.dev.ye.internetspeedcounter.ui.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Context used only to read and write the preferences that the screens store.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call starts a new activity, so the settings fragment draws its views from the
     * preferences saved so far; the nav host view is returned so lookups search only the shown
     * fragment.
     */
    private static View settings() {
        MainActivity activity = start();
        menu(activity, R.id.action_settings);
        return activity.findViewById(R.id.nav_host_fragment);
    }

    /**
     * None of the values asserted through this method is -1, so a key that was never saved fails
     * the check instead of passing by chance.
     */
    private int prefInt(String key) {
        return HomeFragment.getPrefInt(app, key, -1);
    }

    @Test
    public void switchesSaveWhatTheCounterReads() {
        View settings = settings();
        SwitchCompat separately = settings.findViewById(R.id.switchShowDownUpTotalsSeparately);
        SwitchCompat appsUsage = settings.findViewById(R.id.switchSaveAppsUsage);
        // Fixes the starting states (totals shown separately, app usage not saved) so that each
        // click below has a known effect.
        assertTrue(separately.isChecked());
        assertFalse(appsUsage.isChecked());
        separately.performClick();
        // Each read passes the opposite of the expected value as its default, so a missing key
        // cannot satisfy the assertion.
        assertFalse(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY, true));
        separately.performClick();
        assertTrue(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SHOW_DOWN_UP_TOTALS_SEPARATELY, false));
        appsUsage.performClick();
        assertTrue(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SAVE_APPS_USAGE, false));
    }

    @Test
    public void speedWindowSwitchSavesWithOverlayAndAsksForItWithout() {
        // With overlay permission granted, unchecking the switch saves false and hides the window
        // settings.
        ShadowSettings.setCanDrawOverlays(true);
        View settings = settings();
        SwitchCompat window = settings.findViewById(R.id.switchShowSpeedWindow);
        View windowSettings = settings.findViewById(R.id.linearSpeedWindow);
        assertTrue(window.isChecked());
        assertEquals(View.VISIBLE, windowSettings.getVisibility());
        window.performClick();
        assertFalse(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SHOW_INTERNET_WINDOW, true));
        assertEquals(View.GONE, windowSettings.getVisibility());

        // Without the permission, checking the switch again leaves it unchecked and the preference
        // false, and opens a dialog asking for the permission instead.
        ShadowSettings.setCanDrawOverlays(false);
        window.performClick();
        assertFalse(window.isChecked());
        assertEquals(View.GONE, windowSettings.getVisibility());
        assertFalse(HomeFragment.getPrefBoolean(app, HomeFragment.KEY_SHOW_INTERNET_WINDOW, true));
        assertEquals("Allow drawing over apps", ((TextView) dialog().findViewById(R.id.textViewTitle)).getText());
    }

    @Test
    public void popupsMarkTheSavedItemAndSaveTheChosenOne() {
        View settings = settings();
        // Each row holds the popup's view, its preference key, the first item's text on first
        // opening, the index to choose, the value that must then be saved, and that item's text on
        // reopening; for example, choosing index 2 of the priority popup saves R.id.action_normal,
        // and reopening shows "Normal*" at index 2.
        Object[][] popups = {
                {R.id.textViewUsageTotalToShow, HomeFragment.KEY_BANDWIDTH_VIEW_TOTAL_USAGE_TO_SHOW,
                        "Current network*", 1, R.id.action_show_total_from_all_networks, "All networks*"},
                {R.id.textViewSpeedToShow, HomeFragment.KEY_BANDWIDTH_VIEW_SPEED_TO_SHOW,
                        "Down and up speed*", 3, R.id.action_total_speed, "Total speed*"},
                {R.id.textViewNotificationPriority, HomeFragment.KEY_NOTIFICATION_PRIORITY,
                        "Highest*", 2, R.id.action_normal, "Normal*"}};
        for (Object[] popup : popups) {
            click(settings, (Integer) popup[0]);
            assertEquals(popup[2], popupItems().get(0));
            choosePopupItem((Integer) popup[3]);
            // The saved value is the chosen menu item's id, not its index.
            assertEquals(popup[4], prefInt((String) popup[1]));
            click(settings, (Integer) popup[0]);
            assertEquals(popup[5], popupItems().get((Integer) popup[3]));
        }
    }

    /**
     * Depth-first search that returns the first GridLayout in the tree, or null if there is none;
     * the colour picker's grid has no id to look it up by.
     */
    private static GridLayout swatches(View view) {
        if (view instanceof GridLayout)
            return (GridLayout) view;
        // The instanceof test in the condition stops the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridLayout grid = swatches(((ViewGroup) view).getChildAt(i));
            if (grid != null)
                return grid;
        }
        return null;
    }

    @Test
    public void speedWindowPropertiesPreviewAndSaveEachChoice() {
        click(settings(), R.id.buttonBandwidthViewProperties);
        View properties = dialog();
        TextView preview = (TextView) ((ViewGroup) properties.findViewById(R.id.linearSpeedWindow)).getChildAt(0);
        assertEquals("3.91KB", preview.getText().toString());

        SeekBar size = properties.findViewById(R.id.seekFontSize);
        // A progress below 5 is pushed back to 5 and a toast explains why.
        size.setProgress(3);
        assertEquals(5, size.getProgress());
        assertEquals("The size can't be less than 5", ShadowToast.getTextOfLatestToast());
        size.setProgress(20);
        // setProgress does not fire onStopTrackingTouch, and the size is only checked as saved
        // after that callback has run, so the test calls it directly.
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(20f, HomeFragment.getPrefFloat(app, HomeFragment.KEY_BANDWIDTH_VIEW_FONT_SIZE, 0), 0);
        assertEquals(20f, preview.getTextSize(), 0.01f);

        click(properties, R.id.buttonFontColor);
        GridLayout colors = swatches(dialog());
        // The tick on child 1 marks the saved text colour as the second swatch; child 3 of this
        // list is red.
        assertEquals(15, colors.getChildCount());
        assertEquals("\u2713", ((TextView) colors.getChildAt(1)).getText().toString());
        colors.getChildAt(3).performClick();
        assertEquals(Color.RED, prefInt(HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_COLOR));
        assertEquals(Color.RED, preview.getCurrentTextColor());
        click(properties, R.id.buttonWinBgColor);
        swatches(dialog()).getChildAt(4).performClick();
        assertEquals(Color.BLUE, prefInt(HomeFragment.KEY_BANDWIDTH_VIEW_BG_COLOR));
        // The window's background colour is set on the preview's parent, as a ColorDrawable.
        assertEquals(Color.BLUE, ((ColorDrawable) ((View) preview.getParent()).getBackground()).getColor());

        click(properties, R.id.buttonFontStyle);
        // Normal is marked as saved; choosing index 1 saves Typeface.BOLD, and the position popups
        // below work the same way with Gravity constants.
        assertEquals(Arrays.asList("Normal*", "Bold", "Italic", "Bold and italic"), popupItems());
        choosePopupItem(1);
        assertEquals(Typeface.BOLD, prefInt(HomeFragment.KEY_BANDWIDTH_VIEW_TEXT_TYPE_FACE_STYLE));
        click(properties, R.id.buttonWinVirPos);
        assertEquals(Arrays.asList("Top*", "Bottom", "Centre"), popupItems());
        choosePopupItem(1);
        assertEquals(Gravity.BOTTOM, prefInt(HomeFragment.KEY_BANDWIDTH_VIEW_VIR_GRAVITY));
        click(properties, R.id.buttonWinHorPos);
        assertEquals(Arrays.asList("Left", "Right*", "Centre"), popupItems());
        choosePopupItem(0);
        assertEquals(Gravity.LEFT, prefInt(HomeFragment.KEY_BANDWIDTH_VIEW_HOR_GRAVITY));
        // The speed popup in this dialog uses its own key, so this choice is stored apart from the
        // settings screen's speed popup.
        click(properties, R.id.textViewSpeedToShow);
        assertEquals("Total speed*", popupItems().get(3));
        choosePopupItem(1);
        assertEquals(R.id.action_down_speed, prefInt(HomeFragment.KEY_SPEED_SHOW_INSIDE_WINDOW));
    }

    @Test
    public void chosenLanguageIsSavedAndUsedOnTheNextStart() {
        click(settings(), R.id.buttonAppLang);
        Dialog languages = ShadowDialog.getLatestDialog();
        ((AlertDialog) languages).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(1, prefInt(HomeFragment.KEY_APP_LANG));
        assertEquals("Reopen the app to apply the language", ShadowToast.getTextOfLatestToast());
        assertFalse(languages.isShowing());
        // The language takes effect only on an activity started after it is saved; the next start
        // shows the Arabic texts.
        MainActivity arabic = start();
        assertEquals("اختر الشبكة", ((TextView) arabic.findViewById(R.id.textViewSelectNetworkName)).getText());
        assertEquals("الرئيسية", arabic.getSupportActionBar().getTitle().toString());

        // Language 0 makes the next start follow the device language, which is English here.
        HomeFragment.setPrefInt(app, HomeFragment.KEY_APP_LANG, 0);
        MainActivity deviceLanguage = start();
        assertEquals("Select network", ((TextView) deviceLanguage.findViewById(R.id.textViewSelectNetworkName)).getText());
    }
}
