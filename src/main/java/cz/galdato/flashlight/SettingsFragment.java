/*
 * Builds the settings screen from the visualizer preference XML and wires two click actions onto
 * it. When the stored no-camera flag is set, the screen preference is made unselectable. The rate
 * entry clears a stored flag and then opens a rating dialog. The share entry sends the app's store
 * link through the system share chooser.
 */
package cz.galdato.flashlight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.ViewUtils;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.pref_visualizer);
        final Context context = getContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag was never written, so the screen preference stays
        // selectable.
        final boolean noCamera = sharedPreferences.getBoolean(getString(R.string.no_camera), false);
        if (noCamera) {
            findPreference(getString(R.string.pref_screen_key)).setSelectable(false);
        }
        Preference rate = findPreference(getString(R.string.pref_rate_key));
        // One editor is created here and reused by every later click on the rate entry.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writes disabled=false before the dialog is built, so each click starts with the
                // flag cleared.
                editor.putBoolean("disabled", false);
                editor.apply();
                FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(context, getString(R.string.email));
                fiveStarsDialog.setTitle(getString(R.string.rate_title)).setUpperBound(4).showAfter(0);
                return true;
            }
        });
        Preference share = findPreference(getString(R.string.pref_share_key));
        share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The link is placed before the share text in a right-to-left layout and after it
                // in a left-to-right one.
                if (ViewUtils.isLayoutRtl(getView())) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName() + getString(R.string.share_text));
                } else {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
                }
                sendIntent.setType("text/plain");
                // A chooser is started instead of the bare intent, so the user picks the target
                // app each time with this title.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.pref_share_title)));
                return true;
            }
        });
    }
}
