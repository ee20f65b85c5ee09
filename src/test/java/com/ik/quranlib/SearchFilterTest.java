/*
 * Tests of the search filter in ChaptersListAdapter, using the whole chapter list parsed from the
 * chapters plist asset. Filtering runs asynchronously, so each query waits for the filter listener
 * and then reads the chapter numbers the adapter exposes. The tests show that every word of a
 * query must match, that case and extra spaces are ignored, that an empty or null query shows
 * every chapter, and that additions and removals made during a search respect the active query.
 */
package com.ik.quranlib;

import com.ik.quranlib.adapters.ChaptersListAdapter;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.PlistParser;
import com.ik.quranlib.view.FavoritesClickListener;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SearchFilterTest extends AppTestCase {
    private ChaptersListAdapter adapter;
    private List<ChapterObject> book;

    @Before
    public void theWholeBook() throws Exception {
        book = PlistParser.parse(app.getAssets().open(ApplicationSettings.FILE_CHAPTERS));
        adapter = new ChaptersListAdapter(app, null, FavoritesClickListener.getInstance());
        adapter.addAll(book);
    }

    /** The numbers of the chapters that the list shows once the query is filtered. */
    private List<String> shown(CharSequence query) {
        boolean[] done = {false};
        // A one-element array is used because the lambda can only capture an effectively final
        // local; the listener flips it once the results are published.
        adapter.getFilter().filter(query, count -> done[0] = true);
        waitUntil(() -> done[0]);
        return shown();
    }

    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            numbers.add(((ChapterObject) adapter.getItem(i)).getNumber());
        }
        return numbers;
    }

    @Test
    public void eachWordNarrowsTheListAndTakingWordsBackWidensItAgain() {
        assertEquals(List.of("2", "3"), shown("la"));
        // Adding "va" drops chapter 3, and going back to "la" brings it back, so narrowing never
        // discards chapters from the full list.
        assertEquals(List.of("2"), shown("la va"));
        assertEquals(List.of("2", "3"), shown("la"));
        assertEquals(List.of("3"), shown("la fa"));
        // Upper case and repeated or surrounding spaces give the same result as "la va".
        assertEquals(List.of("2"), shown("  LA   Va "));
        assertEquals(List.of("1", "2", "3"), shown("al"));
        assertEquals(List.of("4"), shown("sourate 4"));
        assertEquals(List.of("1", "2", "3", "4"), shown("sourate"));
        assertEquals(List.of(), shown("xyz"));
        assertEquals(List.of("1", "2", "3", "4"), shown(""));
        assertEquals(List.of("1", "2", "3", "4"), shown(null));
    }

    @Test
    public void chaptersAddedOrRemovedDuringASearchFollowIt() {
        assertEquals(List.of("3"), shown("fa"));
        // Indices 2 and 3 are chapters 3 and 4; removing them while "fa" is active empties the
        // visible list.
        adapter.remove(book.get(2));
        adapter.remove(book.get(3));
        assertEquals(List.of(), shown());
        // Re-added chapters are filtered too, so only chapter 3 reappears, and the empty query
        // afterwards shows that both went back into the full list.
        adapter.add(book.get(2));
        adapter.add(book.get(3));
        assertEquals(List.of("3"), shown());
        assertEquals(List.of("1", "2", "3", "4"), shown(""));

        // Clearing empties the full list as well, so no later query finds anything.
        adapter.clear();
        assertEquals(List.of(), shown("fa"));
    }

    @Test
    public void aPastedOrEditedQueryIsFilteredByEachOfItsWords() {
        assertEquals(List.of("2", "3"), shown("la"));
        // A word containing a hyphen is matched as one word together with the others.
        assertEquals(List.of("1"), shown("al-f versets"));
        assertEquals(List.of("2", "3"), shown("la"));
        assertEquals(List.of("2"), shown("sourate 2 vache"));
        assertEquals(List.of("1", "2", "3"), shown("al"));
        assertEquals(List.of("2"), shown("al-b versets"));
    }
}
