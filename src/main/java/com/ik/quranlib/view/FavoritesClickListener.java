package com.ik.quranlib.view;

import android.view.View;
import android.widget.ToggleButton;

import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.db.StorageHelper;

public final class FavoritesClickListener implements View.OnClickListener {

    /**
     * One shared instance serves every button, so each setter below replaces the previous listener
     * rather than adding one.
     */
    public static final FavoritesClickListener INSTANCE = new FavoritesClickListener();

    public static FavoritesClickListener getInstance(){
        return INSTANCE;
    }

    private FavoritesClickListener(){
    }

    private FavoriteStateListener listenerForArticle;
    private FavoriteStateListener listenerForChapters;

    @Override
    public void onClick(View v) {
        ToggleButton favButton = (ToggleButton) v;
        // The tag must be a ChapterObject. A button without a tag is ignored.
        ChapterObject ayah = (ChapterObject) favButton.getTag();
        if(ayah == null) return;
        // ToggleButton flips its state before calling onClick, so this is the new state.
        boolean checked = favButton.isChecked();
        if(checked){
            ayah.setFavorite(true);
            StorageHelper.getInstance().getFavoritesTable().insertFavoritesRecord(ayah);
        } else {
            ayah.setFavorite(false);
            // Records are removed by chapter number.
            StorageHelper.getInstance().getFavoritesTable().deleteRecord(ayah.getNumber());
        }
        notifyListeners(ayah);
    }

    private void notifyListeners(ChapterObject ayah){
        if(listenerForArticle != null) listenerForArticle.favoriteStateChanged(ayah);
        if(listenerForChapters != null) listenerForChapters.favoriteStateChanged(ayah);
    }

    public void setArticleListener(FavoriteStateListener l){
        listenerForArticle = l;
    }

    public void setChapterListener(FavoriteStateListener l){
        listenerForChapters = l;
    }

    public interface FavoriteStateListener {
        public void favoriteStateChanged(ChapterObject ayahObject);
    }
}
