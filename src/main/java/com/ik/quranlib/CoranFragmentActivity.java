/*
 * Runs the main screen: a chapter list fragment, an article fragment and a PlayerControl, arranged
 * as one pane or two depending on whether the inflated layout contains the fragment_article
 * container. onCreate picks the content view (wrapped by the advertise helper when one exists),
 * counts app starts to decide on the like and review prompts, opens the database and then calls
 * initUI. initUI builds the adapter and fragments and restores the player's saved duration and
 * position. The database is opened on create and resume and closed on pause, and onDestroy saves
 * the player state that initUI reads back. Chapter selections arrive through onChapterSelect,
 * which either stacks an article over the list or reloads the visible one.
 */
package com.ik.quranlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.ik.quranlib.actionproviders.Action;
import com.ik.quranlib.adapters.ChaptersListAdapter;
import com.ik.quranlib.content.db.StorageHelper;
import com.ik.quranlib.view.FavoritesClickListener;
import com.ik.quranlib.view.PlayerControl;

public class CoranFragmentActivity extends AppCompatActivity implements
        ChapterChangeListener {

    /**
     * Replaced by every initUI call; getAdapter hands other classes whichever instance was built
     * last, and null before the first activity is created.
     */
    private static ChaptersListAdapter adapter;
    /**
     * Incremented for each chapter selection that opens an article on a single-pane layout; being
     * static, the count carries over to later instances of this activity in the same process.
     */
    public static int iter = 0;

    private ChaptersFragment chaptersFragment;
    /**
     * Stays null on single-pane layouts, which is how onChapterSelect tells the two layouts apart.
     */
    private ArticleFragment articleFragment;
    private PlayerControl player;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: initUI adds new ones, which get the adapter that they need.
        super.onCreate(null);
     
        
        if(CoranApp.getAdvertiseHelper() != null){
            setContentView(CoranApp.getAdvertiseHelper().createContentView(this,R.layout.activity_coran));
            ViewGroup adContainer = CoranApp.getAdvertiseHelper().findAdvertiseHolder(this);
            CoranApp.getAdvertiseHelper().inflateAd(adContainer);
            // On tablets the same holder receives three inflateAd calls; elsewhere it receives
            // one.
            if(CoranApp.isDeviceTablet()){
            	CoranApp.getAdvertiseHelper().inflateAd(adContainer);
            	CoranApp.getAdvertiseHelper().inflateAd(adContainer);
            }
        }else{
        	setContentView(R.layout.activity_coran);
        }
        
        
        
        
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.actionbar_dark);

        // The counter is incremented before the checks and saved afterwards, so the prompts see
        // this start's number. Example: with a stored value of LIKE_COUNT - 1, this start shows
        // the like dialog and skips the review check; after a yes there, a review prompt appears
        // whenever the count is a multiple of REVIEW_COUNT until "not_remind_estimate" is set.
        int countStarts = ApplicationSettings.getIntPreference("start_counter");
        countStarts++;
        if(countStarts == ApplicationSettings.LIKE_COUNT) {
            showLikeDialog();
        } else if(ApplicationSettings.getBooleanPreference("like")) {
            if(!ApplicationSettings.getBooleanPreference("not_remind_estimate") && countStarts % ApplicationSettings.REVIEW_COUNT == 0) {
                showReviewDialog();
            }
        }
        ApplicationSettings.setIntPreference("start_counter", countStarts);

        // Opened before initUI so the adapter and fragments are created with the database open;
        // onPause closes it and onResume reopens it.
        StorageHelper.getInstance().openDatabase();
        initUI();
    }

    @Override
    protected void onResume () {
        super.onResume();
        StorageHelper.getInstance().openDatabase();
        if (player != null)
            player.refreshView(true);
        if(CoranApp.getAdvertiseHelper() != null)
            CoranApp.getAdvertiseHelper().resume();
    }

    @Override
    protected void onPause () {
        super.onPause();
        StorageHelper.getInstance().closeDatabase();
        if(CoranApp.getAdvertiseHelper() != null)
            CoranApp.getAdvertiseHelper().pause();
    }

    @Override
    protected void onDestroy() {
        // Duration and position are written only when a player exists, and initUI restores them
        // the next time the activity is created; any exception in these steps is caught and
        // discarded.
        try {
            if (player != null) {
                ApplicationSettings.setIntPreference("last_chapter_duration", player.getDuration());
                ApplicationSettings.setIntPreference("last_chapter_position", player.getPosition());
                player.stop(true);
                Action.clearActions();
                if(CoranApp.getAdvertiseHelper() != null)
                    CoranApp.getAdvertiseHelper().destroy();
            }
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    public static ChaptersListAdapter getAdapter(){
        return adapter;
    }

    private void initUI() {
        player = (PlayerControl) findViewById(R.id.player);
        adapter = new ChaptersListAdapter(this, player, FavoritesClickListener.getInstance());
        // True when the layout has no article container (single pane); then the chapter list also
        // owns the options menu, and selected chapters replace the list instead of loading beside
        // it.
        boolean canOpenInPlace = findViewById(R.id.fragment_article) == null;

        chaptersFragment = new ChaptersFragment();
        chaptersFragment.setAdapter(adapter);
        chaptersFragment.setHasOptionsMenu(canOpenInPlace);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_chapters,chaptersFragment).commit();
        
        if(!canOpenInPlace) {
            articleFragment = new ArticleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_article,articleFragment).commit();
            // Two-pane only: checking the toggle hides the chapter list so the article takes the
            // space, unchecking shows it again.
            ToggleButton showListToggle = (ToggleButton)findViewById(R.id.collapse_chapters_toggle);
            showListToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        findViewById(R.id.fragment_chapters).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.fragment_chapters).setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Restores the values onDestroy saved, before any chapter has been selected.
        player.setDuration(ApplicationSettings.getIntPreference("last_chapter_duration"));
        player.setPosition(ApplicationSettings.getIntPreference("last_chapter_position"));
    }

    /**
     * Answering yes stores "like", without which onCreate never reaches the review prompt; no just
     * closes the dialog, and as the stored counter only grows here, the equality check in onCreate
     * matches on one start.
     */
    private void showLikeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_title_like)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApplicationSettings.setBooleanPreference("like", true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes and no thanks both set "not_remind_estimate", which stops further review prompts; remind
     * later leaves it unset, so the prompt returns after another REVIEW_COUNT starts. Yes also
     * opens the market details page for this app's package name.
     */
    private void showReviewDialog() {
        //ask the user to rate the app in the Google Play store
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_title_review)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ApplicationSettings.setBooleanPreference("not_remind_estimate", true);
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.dialog_button_remind_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_no_thanks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ApplicationSettings.setBooleanPreference("not_remind_estimate", true);
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
    }

    @Override
    public void onChapterSelect() {
    
    	
        // Single pane: an interstitial is shown and the next one requested before a new
        // ArticleFragment replaces the list in fragment_chapters; the back stack entry lets Back
        // return to the list. The local variable shadows the field, so the field stays null and
        // every selection takes this branch. Two pane: the existing article fragment reloads its
        // file.
        if(articleFragment==null)
        { iter++;
        
            if(CoranApp.getAdvertiseHelper() != null) {
            	
            	CoranApp.getAdvertiseHelper().displayInterstitial(this);
            	CoranApp.getAdvertiseHelper().requestNewInterstitial();
              
            }
        	 ArticleFragment articleFragment = new ArticleFragment();
             FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            
             transaction.replace(R.id.fragment_chapters, articleFragment);
             transaction.addToBackStack(null);
             transaction.commit();
          
        }else{
        
        	articleFragment.loadFile();
        }
    }

}
