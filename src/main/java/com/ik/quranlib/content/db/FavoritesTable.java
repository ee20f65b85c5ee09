/*
 * Keeps favorite chapters in the favorites table and their html file names in the files table, so
 * a favorite can be rebuilt from the database alone. insertFavoritesRecord replaces the chapter's
 * file rows and appends a favorite row stamped with the current time; selectAll rebuilds
 * ChapterObjects marked favorite, whose file lists then load lazily from the files table by
 * number. The read and delete methods run under the table lock and skip the database, or give the
 * empty answer, once the table is closed.
 */
package com.ik.quranlib.content.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ik.quranlib.content.ChapterObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Favorites table
 */
public final class FavoritesTable extends CommonTable
{
    public static final String NAME = "favorites";
    public static final String CREATE_SQL = "CREATE TABLE " + NAME
            + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, title TEXT, shortTitle TEXT, subTitle TEXT, trackName TEXT, time INTEGER)";
    public static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
    private static final String INSERT_SQL = "insert into " + NAME
            + " (number,title,shortTitle,subTitle,trackName,time) values (?,?,?,?,?,?)";
    private final SQLiteStatement insertStmt;
    
    FavoritesTable(SQLiteDatabase dataBase)
    {
        super(dataBase);
        insertStmt = dataBase.compileStatement(INSERT_SQL);
    }
    
    /**
     * Returns -1 for a null chapter, otherwise the new row id. Nothing makes number unique, so
     * saving the same chapter twice leaves two favorite rows; contains still reports it and
     * deleteRecord removes both.
     */
    public long insertFavoritesRecord(ChapterObject chapter)
    {
        if (chapter == null)
            return -1;
        
        // File names are stored first so a ChapterObject can later reload them by number. Reading
        // them may itself query the files table if the chapter's list is empty, so they are read
        // before the chapter's earlier rows are replaced.
        List<String> files = chapter.getHtmlFilesNames();
        getDatabase().delete(FilesTable.NAME, "number == ?", new String[] { chapter.getNumber() });
        StorageHelper.getInstance().getFilesTable().insertFiles(files, chapter.getNumber());
        insertStmt.bindString(1, chapter.getNumber());
        insertStmt.bindString(2, chapter.getTitle());
        insertStmt.bindString(3, chapter.getShortTitle());
        insertStmt.bindString(4, chapter.getSubTitle());
        insertStmt.bindString(5, chapter.getTrackName());
        // Insertion time in milliseconds since the epoch; selectAll reads the column but does not
        // put it on the chapter.
        insertStmt.bindLong(6, new Date().getTime());
        
        return insertStmt.executeInsert();
    }
    
    public List<ChapterObject> selectAll()
    {
        List<ChapterObject> chaptersList = new ArrayList<ChapterObject>();
        
        synchronized (getLockObject())
        {
            if (!isDestroyed())
            {
                // Ordering is on the text column, so number "10" sorts before "2".
                Cursor c = getDatabase().query(NAME,
                        new String[] { "number", "title", "shortTitle", "subTitle", "trackName", "time" }, null, null,
                        null, null, "number ASC");
                
                if (c.moveToFirst())
                {
                    do
                    {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setNumber(c.getString(0));
                        chapter.setTitle(c.getString(1));
                        chapter.setShortTitle(c.getString(2));
                        chapter.setSubTitle(c.getString(3));
                        chapter.setTrackName(c.getString(4));
                        // Marking the chapter favorite here also sets favoriteChecked, so
                        // isFavorite will not query again for it.
                        chapter.setFavorite(true);
                        chaptersList.add(chapter);
                    } while (c.moveToNext());
                }
                
                if (c != null && !c.isClosed())
                    c.close();
            }
        }
        
        return chaptersList;
    }
    
    public boolean contains(String chapterNumber)
    {
        synchronized (getLockObject())
        {
            boolean result = false;
            
            if (!isDestroyed())
            {
                Cursor c = getDatabase().query(NAME, new String[] { "number" }, "number LIKE ?",
                        new String[] { chapterNumber }, null, null, null);
                // Any matching row makes the answer true; a closed table answers false.
                result = c.moveToFirst();
                
                if (c != null && !c.isClosed())
                    c.close();
            }
            
            return result;
        }
    }
    
    public boolean isEmpty()
    {
        synchronized (getLockObject())
        {
            // Starts true so a closed table reports empty.
            boolean result = true;
            if (!isDestroyed())
            {
                Cursor c = getDatabase().query(NAME, new String[] { "number" }, null, null, null, null, null);
                result = !c.moveToFirst();
                if (c != null && !c.isClosed())
                    c.close();
            }
            
            return result;
        }
    }
    
    public void deleteRecord(String chapterNumber)
    {
        synchronized (getLockObject())
        {
            if (!isDestroyed())
            {
                // Removes every favorite row with this number but leaves the chapter's rows in the
                // files table.
                getDatabase().delete(NAME, "number == ?", new String[] { chapterNumber });
            }
        }
    }
    
    public void deleteAll()
    {
        synchronized (getLockObject())
        {
            if (!isDestroyed())
                getDatabase().delete(NAME, null, null);
        }
    }
}
