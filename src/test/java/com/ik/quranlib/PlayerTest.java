/*
 * Tests for the PlayerControl bar and the play toggles in the chapter rows, run against
 * Robolectric's ShadowMediaPlayer. Before each test, empty MP3 files for chapters 1 to 4 are
 * created in the save path, the expansion files are marked delivered, and every data source is
 * reported as a 60-second track. The tests learn what is playing by reading PlayerControl's
 * private "player" field by reflection and then the shadow's data source path. The player is
 * stopped after each test so that no playback carries over.
 */
package com.ik.quranlib;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ik.quranlib.view.PlayerControl;
import com.ik.quranlib.view.TripleStateButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestCase {
    private CoranFragmentActivity activity;

    @Before
    public void audioOnTheDevice() throws IOException {
        File mp3 = new File(Helpers.getSaveFilePath(app));
        mp3.mkdirs();
        for (int chapter = 1; chapter <= 4; chapter++) {
            // "00" + chapter gives the names 001-fr.mp3 to 004-fr.mp3, which the play assertions
            // expect.
            new File(mp3, "00" + chapter + "-fr.mp3").createNewFile();
        }
        CoranApp.setExpansionFilesDelivered(true);
        // MediaInfo(60000, 0) reports a duration of 60000 ms and no preparation delay, so a track
        // plays as soon as it is started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void release() {
        // The null check covers a test that fails before it has assigned the activity.
        if (activity != null) {
            player().stop(true);
        }
    }

    private PlayerControl player() {
        return (PlayerControl) activity.findViewById(R.id.player);
    }

    private MediaPlayer mediaPlayer() {
        // Reads the private field by name, so renaming that field in PlayerControl breaks this
        // lookup.
        return ReflectionHelpers.getField(player(), "player");
    }

    /** The file that the media player was last given, while it plays. */
    private String playing() {
        // Asserting playback first makes a stopped player fail here, instead of reporting the last
        // file it was given.
        assertTrue(mediaPlayer().isPlaying());
        String path = ReflectionHelpers.getField(shadowOf(mediaPlayer()).getDataSource(), "dataSource");
        return new File(path).getName();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void aRowsPlayButtonPlaysThatRowsChapter() {
        activity = startMain();
        assertEquals("1", app.getCurrentChapter().getNumber());

        // Row index 2 is the third chapter, so its toggle plays 003-fr.mp3 and makes chapter 3
        // current.
        row(activity, 2).findViewById(R.id.play_pause).performClick();

        assertEquals("003-fr.mp3", playing());
        assertEquals("3", app.getCurrentChapter().getNumber());
        assertTrue(((ToggleButton) row(activity, 2).findViewById(R.id.play_pause)).isChecked());
        // Only the row that is playing shows its toggle checked.
        assertFalse(((ToggleButton) row(activity, 0).findViewById(R.id.play_pause)).isChecked());

        row(activity, 2).findViewById(R.id.play_pause).performClick();
        assertFalse(mediaPlayer().isPlaying());
        assertFalse(((ToggleButton) row(activity, 2).findViewById(R.id.play_pause)).isChecked());
    }

    @Test
    public void aTrackSavedUnderItsBareNamePlays() throws IOException {
        activity = startMain();
        // With the -fr file replaced by one under the bare track name, playback falls back to
        // 001.mp3.
        new File(Helpers.getSaveFilePath(app), "001-fr.mp3").delete();
        new File(Helpers.getSaveFilePath(app), "001.mp3").createNewFile();
        click(R.id.play);
        assertEquals("001.mp3", playing());
    }

    @Test
    public void playerBarPlaysPausesAndStepsThroughTheChaptersWrapping() {
        activity = startMain();
        click(R.id.play);
        assertEquals("001-fr.mp3", playing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.pause);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertEquals("001-fr.mp3", playing());

        click(R.id.next);
        assertEquals("002-fr.mp3", playing());
        // From chapter 2, the first previous goes to chapter 1 and the second wraps round to
        // chapter 4; next from 4 wraps back to 1.
        click(R.id.previous);
        click(R.id.previous);
        assertEquals("004-fr.mp3", playing());
        click(R.id.next);
        assertEquals("001-fr.mp3", playing());
        assertEquals("1", app.getCurrentChapter().getNumber());

        // Collapsing hides the controls and shows the expand button; expanding reverses both.
        click(R.id.collapse);
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expand).getVisibility());
        click(R.id.expand);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.expand).getVisibility());
    }

    @Test
    public void eachTrackResumesWhereItWasPausedAndTheLastPositionComesBack() {
        // Builds the activity directly, rather than through startMain, so that the controller is
        // kept for the lifecycle teardown below.
        ActivityController<CoranFragmentActivity> controller = Robolectric.buildActivity(CoranFragmentActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> chapters(activity).getCount() == 4);
        click(R.id.play);
        // 30000 ms in the media player shows as position 30 on the bar, which measures in seconds;
        // the wait covers the bar's periodic refresh.
        shadowOf(mediaPlayer()).setCurrentPosition(30000);
        waitUntil(() -> player().getPosition() == 30);
        click(R.id.pause);

        click(R.id.next);
        assertEquals("002-fr.mp3", playing());
        click(R.id.previous);
        // Returning to chapter 1 restores the position it was paused at, so the media player is
        // back at 30000 ms.
        assertEquals("001-fr.mp3", playing());
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, mediaPlayer().getCurrentPosition());
        waitUntil(() -> player().getPosition() == 30 && player().getDuration() == 60);
        // Times are shown as minutes and zero-padded seconds, so 30 s reads 0:30 and 60 s reads
        // 1:00.
        assertEquals("0:30", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
        assertEquals("1:00", ((TextView) activity.findViewById(R.id.end_time)).getText().toString());

        // After a full teardown, a newly created activity, which is not yet started, already shows
        // the saved position and duration.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(CoranFragmentActivity.class).create().get();
        assertEquals(30, player().getPosition());
        assertEquals(60, player().getDuration());
    }

    /** Lets the media player's clock run past the track's end; the bar sees it within a second. */
    private void playToTheEnd() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void theSeekBarSeeksAndRepeatChoosesWhatFollowsTheEndOfATrack() {
        activity = startMain();
        click(R.id.play);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
        // The listener is read by reflection and called with fromUser true, as a drag would;
        // progress is in seconds, so 42 seeks to 42000 ms.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
        listener.onProgressChanged(seek, 42, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(42000, mediaPlayer().getCurrentPosition());

        TripleStateButton repeat = (TripleStateButton) activity.findViewById(R.id.repeat);
        // The first click selects repeat-all, so the end of chapter 1 moves on to chapter 2.
        repeat.performClick();
        assertTrue(repeat.isRepeatedAll());
        playToTheEnd();
        waitUntil(() -> "2".equals(app.getCurrentChapter().getNumber()));
        assertEquals("002-fr.mp3", playing());

        // The second click repeats a single track, so chapter 2 starts again at its end.
        repeat.performClick();
        assertTrue(repeat.isRepeated() && !repeat.isRepeatedAll());
        playToTheEnd();
        waitUntil(() -> mediaPlayer().isPlaying());
        assertEquals("002-fr.mp3", playing());

        // The third click turns repeat off, so playback stops at the end, the pause button is
        // hidden and chapter 2 stays current.
        repeat.performClick();
        assertFalse(repeat.isRepeated());
        playToTheEnd();
        waitUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.INVISIBLE);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals("2", app.getCurrentChapter().getNumber());
    }
}
