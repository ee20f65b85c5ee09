/*
 * Tests the content layer without any screen. It covers chapters written to a plist and parsed
 * back, malformed books that must fail with ParserException, and the favorites and audio tables
 * reached through the StorageHelper singleton. AppTestCase closes and clears that singleton before
 * each test, so any test that needs the database opens it first.
 */
package com.ik.quranlib;

import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.ParserException;
import com.ik.quranlib.content.PlistParser;
import com.ik.quranlib.content.db.AudioTable;
import com.ik.quranlib.content.db.FavoritesTable;
import com.ik.quranlib.content.db.StorageHelper;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ContentTest extends AppTestCase {

    /**
     * Builds a chapter whose titles derive from its number and which has two page files, French
     * then Arabic, for example "12_fr.html" and "12_ar.html".
     */
    private static ChapterObject chapter(String number, String track) {
        ChapterObject chapter = new ChapterObject();
        chapter.setNumber(number);
        chapter.setTitle("Sourate " + number);
        chapter.setShortTitle("Court " + number);
        chapter.setSubTitle("Sous-titre " + number);
        chapter.setTrackName(track);
        chapter.addHtmlFile(number + "_fr.html");
        chapter.addHtmlFile(number + "_ar.html");
        return chapter;
    }

    @Test
    public void aChapterComesBackWholeFromItsPlist() throws ParserException {
        ChapterObject chapter = chapter("12", "012");
        chapter.setParentChapterTitle("Juz' 12");
        chapter.setLast(true);

        // createPlistObject followed by parseChapter must return an equal chapter, including its
        // track name, parent title, last flag and page list.
        ChapterObject back = PlistParser.parseChapter(PlistParser.createPlistObject(chapter));
        assertEquals(chapter, back);
        assertEquals(chapter.toString(), back.toString());
        assertEquals("012", back.getTrackName());
        assertEquals("Juz' 12", back.getParentChapterTitle());
        assertTrue(back.isLast());
        assertEquals(chapter.getHtmlFilesNames(), back.getHtmlFilesNames());

        // An empty track name gives isAudioExists false. With no parent title hasParent is false,
        // and isLast defaults to false.
        ChapterObject silent = PlistParser.parseChapter(PlistParser.createPlistObject(chapter("13", "")));
        assertFalse(silent.isAudioExists());
        assertFalse(silent.hasParent());
        assertFalse(silent.isLast());
    }

    @Test
    public void aBookThatIsNotAnArrayOfWholeChaptersFailsAsAParserException() {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">";
        // Three inputs: a single dict where an array is expected, an array whose chapter dict has
        // only a Chapter key, and text that is not XML.
        String[] books = {
            head + "<dict><key>Chapter</key><string>1</string></dict></plist>",
            head + "<array><dict><key>Chapter</key><string>1</string></dict></array></plist>",
            "not a plist",
        };
        for (String book : books) {
            // Only ParserException is caught, so any other exception fails the test, and
            // fail(book) names an input that parsed.
            try {
                PlistParser.parse(new ByteArrayInputStream(book.getBytes()));
                fail(book);
            } catch (ParserException expected) {
            }
        }
    }

    @Test
    public void aStarredChapterFindsItsPagesThroughTheFilesTable() {
        // The database must be opened here, because newProcess closed it and cleared the
        // singleton.
        StorageHelper.getInstance().openDatabase();
        FavoritesTable favorites = StorageHelper.getInstance().getFavoritesTable();
        favorites.insertFavoritesRecord(chapter("2", "002"));
        favorites.insertFavoritesRecord(chapter("10", "010"));

        List<ChapterObject> starred = favorites.selectAll();
        // Chapter "10" comes back first even though it was inserted after "2".
        assertEquals("10", starred.get(0).getNumber());
        ChapterObject second = starred.get(1);
        assertEquals(chapter("2", "002"), second);
        assertTrue(second.isFavorite());
        // A suffix lookup finds the file ending in "ar.html", and index 0 gives the first file.
        // Index 2, past the two files, and an unknown suffix both give "".
        assertEquals("2_ar.html", second.getHtmlFileName("ar.html"));
        assertEquals("2_fr.html", second.getHtmlFileName(0));
        assertEquals("", second.getHtmlFileName(2));
        assertEquals("", second.getHtmlFileName("en.html"));
    }

    @Test
    public void tablesKeepOnePositionPerTrackAndAnswerNothingOnceClosed() {
        StorageHelper storage = StorageHelper.getInstance();
        storage.openDatabase();
        AudioTable audio = storage.getAudioTable();
        FavoritesTable favorites = storage.getFavoritesTable();
        audio.insertTrack("001", 60, 12);
        // A second insert for the same track replaces the position, so 42 is kept rather than 12.
        // A track never stored answers 0.
        audio.insertTrack("001", 60, 42);
        assertEquals(42, audio.getLastPosition("001"));
        assertEquals(0, audio.getLastPosition("002"));
        favorites.insertFavoritesRecord(chapter("3", "003"));
        favorites.insertFavoritesRecord(chapter("3", "003"));
        // The chapter was inserted twice, yet one delete leaves the table empty.
        favorites.deleteRecord("3");
        assertTrue(favorites.isEmpty());
        favorites.insertFavoritesRecord(chapter("4", "004"));

        // Once the database is closed, reads return empty defaults: no favorite, an empty table,
        // position 0. An insert made meanwhile is dropped, as the 0 for "005" after reopening
        // shows.
        storage.closeDatabase();
        assertFalse(storage.isOpen());
        assertFalse(favorites.contains("4"));
        assertTrue(favorites.isEmpty());
        assertEquals(0, audio.getLastPosition("001"));
        audio.insertTrack("005", 60, 1);

        storage.openDatabase();
        // Chapter "4", stored before the close, is still there after reopening.
        assertTrue(storage.getFavoritesTable().contains("4"));
        assertEquals(0, storage.getAudioTable().getLastPosition("005"));
    }
}
