/*
 * Single callback, without arguments, for reacting when a chapter is selected.
 */
package com.ik.quranlib;

public interface ChapterChangeListener {
    void onChapterSelect();
}
