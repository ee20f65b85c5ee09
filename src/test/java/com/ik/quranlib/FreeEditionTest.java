/*
 * Robolectric tests of the free edition's advertising and rating prompts on the main screen. They
 * check the banner views in the advertising holder, the interstitial counter kept in the static
 * CoranFragmentActivity.iter, the pro bar's store link, and the like and review dialogs driven by
 * the APP_START_COUNTER, IS_LIKED and NOT_REMIND preferences. The helpers click through the UI and
 * idle the main looper, so that posted work runs before each assertion.
 */
package com.ik.quranlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FreeEditionTest extends AppTestCase {

    /**
     * Clicks chapter rows in the cycle 0, 1, 2, 3, so that a count above four reuses rows; a count
     * of 10 clicks 0,1,2,3,0,1,2,3,0,1.
     */
    private static void openChapters(CoranFragmentActivity activity, int count) {
        for (int i = 0; i < count; i++) {
            chapters(activity).performItemClick(null, i % 4, i % 4);
            shadowOf(getMainLooper()).idle();
            // When the layout has no article pane, the chapter replaced the list, so going back
            // makes the list clickable again for the next pass.
            if (activity.findViewById(R.id.fragment_article) == null) {
                activity.onBackPressed();
                shadowOf(getMainLooper()).idle();
            }
        }
    }

    @Test
    public void aBannerShowsBelowTheMainScreenAndAnInterstitialAtEveryTenthChapter() {
        CoranFragmentActivity activity = startMain();
        ViewGroup holder = (ViewGroup) activity.findViewById(R.id.base_advertising);
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof AdView);

        // Nine openings leave the counter at 9, and the tenth brings it back to 0, which is the
        // point where the interstitial falls due.
        openChapters(activity, 9);
        assertEquals(9, CoranFragmentActivity.iter);
        openChapters(activity, 1);
        assertEquals(0, CoranFragmentActivity.iter);
    }

    @Test
    @Config(qualifiers = "large")
    public void aTabletHasThreeBannersAndNoInterstitial() {
        CoranFragmentActivity activity = startMain();
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.base_advertising)).getChildCount());
        openChapters(activity, 10);
        assertEquals(0, CoranFragmentActivity.iter);
    }

    @Test
    public void theProBarOffersThePaidEditionInTheStore() {
        CoranFragmentActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.probar).getVisibility());
        assertEquals("Version Pro : sans publicité", ((TextView) activity.findViewById(R.id.pro_text)).getText().toString());
        assertEquals(app.getString(R.string.pro_buy_price),
                ((TextView) activity.findViewById(R.id.pro_buy_price_txt)).getText().toString());

        activity.findViewById(R.id.pro_btn_buy).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ik.quranfr", store.getDataString());
    }

    /** Starts the main screen as start number `start` and returns the rating prompt it shows, if any. */
    private AlertDialog promptOnStart(int start) {
        // Stores one less than the wanted start, because the launch below counts itself;
        // promptOnStart(5) stores 4, and the counter then reads 5, as checked further down.
        ApplicationSettings.setIntPreference(ApplicationSettings.APP_START_COUNTER, start - 1);
        // Clears the dialogs recorded by earlier launches so that only this launch's dialogs are
        // searched.
        ShadowDialog.reset();
        Robolectric.buildActivity(CoranFragmentActivity.class).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded explicitly to avoid mistaking
            // a progress dialog for the prompt.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        // Idling lets the work posted by the button handler finish before the preferences or
        // started activities are read.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theFifthStartAsksForALikeAndAfterAYesTheTenthAsksForAReview() {
        assertNull(promptOnStart(4));
        AlertDialog like = promptOnStart(5);
        assertEquals(app.getString(R.string.dialog_title_like), shadowOf(like).getMessage().toString());
        answer(like, BUTTON_POSITIVE);
        assertTrue(ApplicationSettings.getBooleanPreference(ApplicationSettings.IS_LIKED));
        // Answering yes stores the like but leaves the start counter where the launch put it.
        assertEquals(5, ApplicationSettings.getIntPreference(ApplicationSettings.APP_START_COUNTER));

        AlertDialog review = promptOnStart(10);
        assertEquals(app.getString(R.string.dialog_title_review), shadowOf(review).getMessage().toString());
        answer(review, BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.ik.quranfrfree", store.getDataString());
        // Once the review is accepted, a later tenth start shows no prompt.
        assertNull(promptOnStart(20));
    }

    @Test
    public void theReviewPromptReturnsEveryTenthStartUntilNoThanksAndNeverWithoutALike() {
        // With no like stored, even a tenth start gets no review prompt.
        assertNull(promptOnStart(10));
        ApplicationSettings.setBooleanPreference(ApplicationSettings.IS_LIKED, true);
        // Start 15 is not a multiple of ten, so nothing is shown even with a like.
        assertNull(promptOnStart(15));
        answer(promptOnStart(20), BUTTON_NEUTRAL);
        // The neutral answer postpones the prompt, so it comes back at start 30.
        assertFalse(ApplicationSettings.getBooleanPreference(ApplicationSettings.NOT_REMIND));
        answer(promptOnStart(30), BUTTON_NEGATIVE);
        assertTrue(ApplicationSettings.getBooleanPreference(ApplicationSettings.NOT_REMIND));
        // The negative answer sets NOT_REMIND without opening the store, and from then on no
        // review prompt appears.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(promptOnStart(40));
    }
}
