/*
 * Hosts SettingsFragment as the whole content of an activity.
 */
package cz.galdato.flashlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows SettingsFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; adding another here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
