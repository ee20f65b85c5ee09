package com.ik.quranlib;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.ik.quranlib.actionproviders.Action;
import com.ik.quranlib.content.db.StorageHelper;
import com.ik.quranlib.view.FavoritesClickListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the manifest starts it. The Robolectric sandbox keeps the app's statics from
 * one test to the next, so they are put back as a new process has them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CoranApp app;

    @Before
    public void newProcess() {
        StorageHelper storage = ReflectionHelpers.getStaticField(StorageHelper.class, "instance");
        if (storage != null) {
            storage.closeDatabase();
            ReflectionHelpers.setStaticField(StorageHelper.class, "instance", null);
        }
        FavoritesClickListener.getInstance().setArticleListener(null);
        FavoritesClickListener.getInstance().setChapterListener(null);
        Action.clearActions();
        CoranFragmentActivity.iter = 0;
        CoranApp.setExpansionFilesDelivered(false);
        ApplicationSettings.setTextScale(0);
        app = CoranApp.getInstance();
    }

    /** The launcher, from the manifest's MAIN/LAUNCHER intent. */
    protected FileExpansionDownloaderActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FileExpansionDownloaderActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileExpansionDownloaderActivity.class, intent).setup().get();
    }

    /** The next activity that the app starts, letting the looper's clock run up to ten seconds. */
    protected Intent nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        for (int second = 0; intent == null && second < 10; second++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(intent);
        return intent;
    }

    /** The main screen with its chapter list loaded. */
    protected CoranFragmentActivity startMain() {
        CoranFragmentActivity activity = Robolectric.buildActivity(CoranFragmentActivity.class).setup().get();
        waitUntil(() -> chapters(activity).getCount() > 0);
        return activity;
    }

    protected static ListView chapters(CoranFragmentActivity activity) {
        return (ListView) activity.findViewById(R.id.chapters_list);
    }

    /** The row of the list's chapter at position, laid out as the list shows it. */
    protected static View row(CoranFragmentActivity activity, int position) {
        ListView list = chapters(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /** The view that the action provider of the toolbar's menu item shows. */
    protected static View actionView(AppCompatActivity activity, int itemId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        return MenuItemCompat.getActionView(toolbar.getMenu().findItem(itemId));
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        for (int tries = 0; tries < 400 && !condition.getAsBoolean(); tries++) {
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
