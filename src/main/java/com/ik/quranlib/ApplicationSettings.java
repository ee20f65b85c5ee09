/*
 * Holds app-wide constants and thin static accessors for the shared preferences owned by the
 * CoranApp singleton, plus an in-memory text scale. Preference keys, plist tag and key names, the
 * asset folder and file extensions, and the CSS link injected into article pages all live here.
 * Every getter falls back to a default when its key is absent, and every setter commits
 * synchronously.
 */
package com.ik.quranlib;

import android.content.SharedPreferences;

public final class ApplicationSettings {

    public static final String IS_LIKED = "like";
    public static final String LAST_CHAPTER = "last_chapter";
    public static final String LAST_CHAPTER_POSITION = "last_chapter_position";
    public static final String LAST_CHAPTER_DURATION = "last_chapter_duration";
    public static final String APP_START_COUNTER = "start_counter";
    public static final String CURRENT_LANGUAGE = "language";
    public static final String START_LUMINATI_SHOWED = "start_luminati_showed";
    public static final String LUMINATI_SDK = "luminati_sdk";

    public static final int LIKE_COUNT = 5;
    public static final int REVIEW_COUNT = 10;

    public static final String HTML_FOLDER = "html/";
    public static final String EXT_HTML = ".html";
    public static final String EXT_MP3 = ".mp3";
    public static final String FILE_CHAPTERS = "books.plist";
    /**
     * Replaces the first <head> of an article page, so the stylesheet resolves relative to the
     * html asset folder used as the base URL.
     */
    public static final String CSS_INSERT = "<head><link href=\"general_style.css\" type=\"text/css\" rel=\"stylesheet\"/>";

    public static final String LIST_SCROLL = "scroll";
    public static final String NOT_REMIND = "not_remind_estimate";

    public static final String TAG_PLIST = "plist";
    public static final String TAG_DICT = "dict";
    public static final String TAG_ARRAY = "array";
    public static final String TAG_STRING = "string";
    public static final String TAG_KEY = "key";
    public static final String KEY_CHAPTER = "Chapter";
    public static final String KEY_TITLE = "Title";
    public static final String KEY_PARENT_CHAPTER = "ParentChapter";
    public static final String KEY_SHORT_TITLE = "ShortTitle";
    public static final String KEY_SUB_TITLE = "SubTitle";
    public static final String KEY_TRACK_NAME = "TrackName";
    public static final String KEY_LAST_CHAPTER = "LastChapter";
    public static final String KEY_HTML_FILES = "HTML_files";

    /**
     * WebView initial scale in percent, kept in memory for this process only; 0 leaves the
     * WebView's default scaling.
     */
    private static int textScale = 0;

    /**
     * Private constructor: only the static members are used.
     */
    private ApplicationSettings() {
    }

    public static int getTextScale() {
        return textScale;
    }

    public static void setTextScale(int textScale) {
        ApplicationSettings.textScale = textScale;
    }

    /**
     * An absent key reads as 0, so counters start at zero without initialisation.
     */
    public static int getIntPreference(String key) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        return prefs.getInt(key, 0);
    }

    public static void setIntPreference(String key, int value) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    public static boolean getBooleanPreference(String key) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        // An absent key reads as false.
        return prefs.getBoolean(key, false);
    }

    public static void setBooleanPreference(String key, boolean value) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getStringPreference(String key) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        // An absent key reads as an empty string.
        return prefs.getString(key, "");
    }

    public static void setStringPreference(String key, String value) {
        SharedPreferences prefs = CoranApp.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Enabled only when the stored int is positive; an absent key reads as 0 and so counts as
     * disabled.
     */
    public static boolean isLuminatiSdkEnable() {
        return getIntPreference(ApplicationSettings.LUMINATI_SDK) > 0;
    }
}
