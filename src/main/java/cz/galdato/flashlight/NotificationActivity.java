/*
 * Closes itself as soon as it is created, so starting it shows no screen of its own.
 */
package cz.galdato.flashlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
