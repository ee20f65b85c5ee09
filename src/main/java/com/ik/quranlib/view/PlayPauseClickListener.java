/*
 * Turns a play/pause toggle into player calls. When the click leaves the toggle checked, the
 * player is stopped, given the chapter from the button's tag, recorded as the app's current
 * chapter and started. When unchecked, the player pauses.
 */
package com.ik.quranlib.view;

import android.view.View;
import android.widget.ToggleButton;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.content.ChapterObject;

public class PlayPauseClickListener implements View.OnClickListener {

    private final PlayerControl player;

    public PlayPauseClickListener(PlayerControl player){
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        ToggleButton playButton = (ToggleButton) v;
        ChapterObject chapterObject = (ChapterObject) playButton.getTag();
        // A button with no chapter tag is ignored.
        if(chapterObject == null) return;

        boolean isPlaying = playButton.isChecked();
        if(isPlaying) {
            player.stop(false);
            player.setChapterToPlay(chapterObject);
            CoranApp.getInstance().setCurrentChapter(chapterObject);
            player.play();
        } else {
            player.pause();
        }
    }
}
