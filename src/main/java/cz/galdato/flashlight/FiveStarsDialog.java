/*
 * Counts calls in the default SharedPreferences and, once the count reaches the caller's threshold
 * and "disabled" is unset, shows a dialog holding a five-star RatingBar. The bar is kept in a
 * field so that onClick, which only the positive button reaches, can read the stars and then send
 * the user to the store page or to email. setTitle and setUpperBound must come before showAfter,
 * because the dialog and onClick read those fields.
 */
package cz.galdato.flashlight;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

/**
 * Asks for one to five stars once showAfter has been called often enough. A rating above the upper
 * bound opens the app's store page, one at or below it an email to the support address; either
 * answer sets "disabled", which keeps the dialog from showing again.
 */
public class FiveStarsDialog implements DialogInterface.OnClickListener {

    private static final String DISABLED = "disabled";
    private static final String LAUNCHES = "launches";

    private final Context context;
    private final String supportEmail;
    private final SharedPreferences sharedPreferences;
    private String title;
    /**
     * Stays 0 if setUpperBound is never called; then any rating of one star or more goes to the
     * store.
     */
    private int upperBound;
    private RatingBar ratingBar;

    public FiveStarsDialog(Context context, String supportEmail) {
        this.context = context;
        this.supportEmail = supportEmail;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public FiveStarsDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public FiveStarsDialog setUpperBound(int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    /**
     * Counts this call and shows the dialog once the count has reached numberOfAccess.
     */
    public void showAfter(int numberOfAccess) {
        int launches = sharedPreferences.getInt(LAUNCHES, 0) + 1;
        sharedPreferences.edit().putInt(LAUNCHES, launches).apply();
        // The count is stored before this check, so every call counts, even once disabled. Example
        // with showAfter(3): calls one and two store 1 and 2; the third stores 3 and shows.
        if (launches >= numberOfAccess && !sharedPreferences.getBoolean(DISABLED, false)) {
            ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(ratingBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // The negative button has no listener, so it only dismisses; "disabled" stays unset
            // and the next qualifying call shows the dialog again.
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(frame)
                    .setPositiveButton(R.string.rate_send, this)
                    .setNegativeButton(R.string.rate_later, null)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With step size 1 the rating is a whole 0 to 5; with an upper bound of 4, five stars open
        // the store and 0 to 4 stars compose an email.
        if (ratingBar.getRating() > upperBound) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        } else {
            context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportEmail)));
        }
        sharedPreferences.edit().putBoolean(DISABLED, true).apply();
    }
}
