/*
 * One shared click handler for favorite toggle buttons whose tag holds a ChapterObject. The
 * toggle's checked state, already flipped by the click, decides the action. Checked marks the
 * chapter as favorite and inserts it into the favorites table; unchecked unmarks it and deletes
 * its record by chapter number. Afterwards, the article listener and the chapter listener are
 * told, if set.
 */
package com.ik.quranlib.view;

import android.view.View;
import android.widget.ToggleButton;

import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.db.StorageHelper;

public final class FavoritesClickListener implements View.OnClickListener {

    public static final FavoritesClickListener INSTANCE = new FavoritesClickListener();

    public static FavoritesClickListener getInstance(){
        return INSTANCE;
    }

    private FavoritesClickListener(){
    }

    /**
     * Each slot holds one listener, so a new setter call replaces the old one, and null clears it.
     */
    private FavoriteStateListener listenerForArticle;
    private FavoriteStateListener listenerForChapters;

    @Override
    public void onClick(View v) {
        ToggleButton favButton = (ToggleButton) v;
        ChapterObject chapter = (ChapterObject) favButton.getTag();
        // A button with no chapter tag is ignored: nothing is stored and no listener is told.
        if(chapter == null) return;
        boolean checked = favButton.isChecked();
        if(checked){
            chapter.setFavorite(true);
            StorageHelper.getInstance().getFavoritesTable().insertFavoritesRecord(chapter);
        } else {
            chapter.setFavorite(false);
            StorageHelper.getInstance().getFavoritesTable().deleteRecord(chapter.getNumber());
        }
        notifyListeners(chapter);
    }

    private void notifyListeners(ChapterObject chapter){
        if(listenerForArticle != null) listenerForArticle.favoriteStateChanged(chapter);
        if(listenerForChapters != null) listenerForChapters.favoriteStateChanged(chapter);
    }

    public void setArticleListener(FavoriteStateListener l){
        listenerForArticle = l;
    }

    public void setChapterListener(FavoriteStateListener l){
        listenerForChapters = l;
    }

    public interface FavoriteStateListener {
        public void favoriteStateChanged(ChapterObject chapter);
    }
}
