/*
 * Displays one chapter as HTML from the app assets in a WebView, with a bookmark toggle and the
 * activity's audio player. On view creation it hooks into the player and the favorites listener
 * singleton, then loads the chapter that CoranApp currently holds. A player state change reloads
 * only when that chapter has changed. Language actions reload the page in the new language and
 * reset the player, and zoom actions scale the WebView.
 */
package com.ik.quranlib;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ik.quranlib.actionproviders.Action;
import com.ik.quranlib.actionproviders.ActionListener;
import com.ik.quranlib.actionproviders.ArticleActionProvider;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.view.FavoritesClickListener;
import com.ik.quranlib.view.PlayerControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArticleFragment extends Fragment implements ActionListener, PlayerControl.AudioChangeListener,
        FavoritesClickListener.FavoriteStateListener {
    private PlayerControl player;
    private ChapterObject currentChapter;
    private WebView viewer;
    private ToggleButton favorite;
    private String curLang = "";
    private WebSettings webSettings;
    /**
     * Singleton; this fragment registers in onCreate and unregisters in onDestroy.
     */
    private final FavoritesClickListener favListener = FavoritesClickListener.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_article, container, false);
        initUI(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        favListener.setArticleListener(this);
    }

    @Override
    public void onDestroy() {
        if (favListener!=null) {
            // Clearing the listener stops the singleton from calling back into a destroyed
            // fragment and holding it in memory.
            favListener.setArticleListener(null);
        }
        if (player!=null)
            player.removeAudioChangedListener(this);
        if (viewer!=null)
            viewer.getSettings().setJavaScriptEnabled(false);
        super.onDestroy();
    }

    private void initUI(View view) {
        // The player lives in the activity layout, not in this fragment's view, so the fragment
        // must be attached to an activity that contains it.
        player = (PlayerControl) getActivity().findViewById(R.id.player);
        player.registerAudioChangedListener(this);
        favorite = (ToggleButton) view.findViewById(R.id.bookmark);
        favorite.setOnClickListener(favListener);
        viewer = (WebView) view.findViewById(R.id.viewer);

        viewer.setBackgroundColor(Color.parseColor("#efe8d1"));
        viewer.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reapplies the stored scale after each load; 0 means the WebView default.
                view.setInitialScale(ApplicationSettings.getTextScale());
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                // Stored as a truncated percent: a scale of 1.5 becomes 150, the value that
                // setInitialScale expects.
                ApplicationSettings.setTextScale((int)(newScale * 100));
                viewer.getSettings().setSupportZoom(true);
            }
        });
        loadFile();
    }

    public void loadFile() {
        ChapterObject chapter = CoranApp.getInstance().getCurrentChapter();
        // Skips reloading when the same chapter is already shown, so repeated calls from player
        // state changes are cheap.
        if (chapter != null && !chapter.equals(currentChapter)) {
            currentChapter = chapter;
            if (currentChapter != null) {
                if (!currentChapter.isAudioExists())
                    player.hide();
                getActivity().setTitle(currentChapter.getShortTitle());
                favorite.setChecked(currentChapter.isFavorite());
                favorite.setTag(currentChapter);
                String url = currentChapter.getHtmlFileName(0);
                String[] languages = getResources().getStringArray(R.array.languages);
                // With several languages, the file is chosen from the first two letters of the
                // language, lowercased: for example, French gives fr and then fr.html.
                if (languages.length > 1) {
                    curLang = CoranApp.getInstance().getLanguage();
                    String lang = curLang.substring(0, 2).toLowerCase();
                    url = currentChapter.getHtmlFileName(lang + ".html");
                }
                loadHtmlFile(url);
            }
        }
    }

    private void loadHtmlFile(String url) {
        StringBuilder builder = new StringBuilder();
        try {
            AssetManager assets = getResources().getAssets();
            // Asset names are lowercased here, so the asset files must use lowercase names.
            InputStream stream = assets.open(ApplicationSettings.HTML_FOLDER + url.toLowerCase());
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            // readLine drops line endings, so lines are joined without newlines.
            for (String str; ((str = in.readLine()) != null); ) builder.append(str);
            in.close();
        } catch (IOException exception) {
            // On failure, the exception's class name is shown, and whatever was read, possibly
            // nothing, is still loaded.
            Toast.makeText(getActivity(), exception.getClass().getName(), Toast.LENGTH_LONG).show();
        }

        viewer.loadDataWithBaseURL("file:///android_asset/html/",
                builder.toString().replaceFirst("<head>", ApplicationSettings.CSS_INSERT),
                "text/html", "utf-8", null);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.article_menu, menu);
        try {
            // The provider is attached only if the inflated menu contains the item; any failure is
            // logged, and the menu is kept without the provider.
            if (menu.findItem(R.id.menu_item_actions_art)!=null) {
                ArticleActionProvider provider = new ArticleActionProvider(getContext());
                MenuItemCompat.setActionProvider(menu.findItem(R.id.menu_item_actions_art), provider);
                provider.setListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActionReceived(Action action) {
        if (action==Action.ACTION_ZOOM) {
            boolean zoom = action.getBooleanParam("zoom");
            if (zoom)
                viewer.zoomIn();
            else
                viewer.zoomOut();
        }

        if (action==Action.ACTION_LANGUAGE) {
            String lang = (String) action.getParam("language");
            CoranApp.getInstance().setLanguage(lang);
            // The language is saved even when unchanged. The page reloads, and the player is
            // rebound to the chapter and stopped, only when the language differs.
            if (currentChapter != null && !lang.equals(curLang)) {
                curLang = lang;
                lang = curLang.substring(0, 2).toLowerCase();
                loadHtmlFile(currentChapter.getHtmlFileName(lang + ".html"));
                player.setChapterToPlay(currentChapter);
                player.stop(false);
            }
        }
    }

    @Override
    public void onStateChange(PlayerControl.State state) {
        // Any player state change may mean a new current chapter; loadFile returns at once when
        // the chapter is the same.
        loadFile();
    }

    @Override
    public void favoriteStateChanged(ChapterObject chapter) {
        // Updates the toggle only when the event is for the chapter on screen.
        if (currentChapter.equals(chapter)) {
            currentChapter.setFavorite(chapter.isFavorite());
            favorite.setChecked(currentChapter.isFavorite());
        }
    }
}
