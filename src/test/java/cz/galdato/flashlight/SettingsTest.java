/*
 * Checks SettingsActivity and SettingsFragment. It covers the preferences shown and their order,
 * how checkbox changes reach a running FlashLightActivity, the FiveStarsDialog rating dialog
 * reached by launches or by the rate entry, and the share entry. openSettings must run before
 * check or any fragment lookup, and rate needs a rating dialog already showing.
 */
package cz.galdato.flashlight;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static cz.galdato.flashlight.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The store link FiveStarsDialog builds for this package.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=cz.galdato.flashlight";

    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        // A camera with a flash is needed whenever the main activity is launched.
        addCamera("0", true);
    }

    private void openSettings() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void check(String key, boolean checked) {
        ((CheckBoxPreference) fragment.findPreference(key)).setChecked(checked);
    }

    /** Gives the shown rating dialog that many stars and presses the button. */
    private static void rate(int stars, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom panel holds the FrameLayout that FiveStarsDialog wraps around the
        // RatingBar, so the bar is the first child of the panel's first child.
        ViewGroup custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((RatingBar) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setRating(stars);
        ((AlertDialog) dialog).getButton(button).performClick();
        // Lets the button's posted handling run.
        idle();
    }

    @Test
    public void settingsButtonAndMenuOpenEveryPreference() {
        FlashLightActivity main = launch().get();
        main.findViewById(R.id.preferences).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        openSettings();
        // The exact order of entries on the preference screen.
        String[] keys = {"startup", "sound", "vibration", "screen", "timer", "hide_bar", "exit", "rate", "share"};
        assertEquals(keys.length, fragment.getPreferenceScreen().getPreferenceCount());
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], fragment.getPreferenceScreen().getPreference(i).getKey());
        }
        assertTrue(fragment.findPreference("screen").isSelectable());
    }

    @Test
    public void screenEntryCannotBeSelectedWithoutACamera() {
        // With no camera the screen entry cannot be selected.
        prefs().edit().putBoolean("no_camera", true).commit();
        openSettings();
        assertFalse(fragment.findPreference("screen").isSelectable());
    }

    @Test
    public void changesReachTheRunningMainScreen() throws Exception {
        FlashLightActivity main = launch().get();
        openSettings();
        // Checking screen in settings, with the main activity still running, turns its flash off
        // and raises its brightness to full at once.
        check("screen", true);
        assertFalse(flashLit(main));
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0);
        check("screen", false);
        assertTrue(flashLit(main));
        assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0);

        check("hide_bar", false);
        // FLAG_FULLSCREEN follows hide_bar.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        check("hide_bar", true);
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View button = main.findViewById(R.id.button_on_off);
        // The haptic recorder shows vibration switched off and on again for the running button.
        List<Integer> haptics = haptics(button);
        check("vibration", false);
        button.performClick();
        assertTrue(haptics.isEmpty());
        check("vibration", true);
        button.performClick();
        assertEquals(1, haptics.size());
    }

    @Test
    public void rateShowsFromTheThirdLaunchUntilAnsweredAndFiveStarsOpenTheStore() {
        // Each launch adds one to the shared launch count; the first two show nothing and the
        // third shows the rating dialog.
        launch();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        FlashLightActivity third = launch().get();
        // Five stars open the store here, while four send an email in the next test, so the bound
        // the app passes must be 4.
        rate(5, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        ShadowDialog.reset();
        // Answering set "disabled", so later launches show no dialog.
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateEntryShowsItAgainAndFourStarsOrFewerSendAnEmail() {
        // The rate entry shows the dialog even with "disabled" set. The later button writes
        // nothing, yet the flag reads false afterwards, so the entry clears it before showing.
        prefs().edit().putBoolean("disabled", true).commit();
        openSettings();
        fragment.findPreference("rate").performClick();
        rate(3, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().getBoolean("disabled", true));

        fragment.findPreference("rate").performClick();
        // Four stars send an email to the app's support address and set the flag again.
        rate(4, AlertDialog.BUTTON_POSITIVE);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + activity.getString(R.string.email), email.getDataString());
        assertTrue(prefs().getBoolean("disabled", false));
    }

    @Test
    public void shareSendsTheTextWithTheStoreLink() {
        openSettings();
        fragment.findPreference("share").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser is titled Share and wraps a text/plain send intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Try this flashlight: " + STORE, send.getStringExtra(Intent.EXTRA_TEXT));

        // In right-to-left layout the link comes first and the text follows.
        fragment.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        fragment.findPreference("share").performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE + "Try this flashlight: ", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
