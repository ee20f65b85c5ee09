/*
 * Stores the html file paths of each chapter as one row per path under the chapter number and
 * reads them back as a list; ChapterObject and FavoritesTable use it to reload a chapter's files
 * by number.
 */
package com.ik.quranlib.content.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Files table, keeps the html file paths of each chapter number
 */
public class FilesTable extends CommonTable
{
	public static final String NAME = "files";
	public static final String CREATE_SQL = "CREATE TABLE " + NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, fileName TEXT)";
	public static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
	private static final String INSERT_SQL = "insert into " + NAME + " (number,fileName) values (?,?)";
	
	private final SQLiteStatement insertStmt;
	
	FilesTable(SQLiteDatabase dataBase)
	{
		super(dataBase);
		insertStmt = dataBase.compileStatement(INSERT_SQL);
	}
	
	public void insertFiles(List<String> filesPaths, String chapterNumber)
	{
		// Rows are appended without checking for existing ones, so callers wanting a fresh set
		// delete the chapter's rows first, as FavoritesTable does; a null number or null or empty
		// list writes nothing.
		if (chapterNumber != null && filesPaths != null && !filesPaths.isEmpty())
		{
			for (String filePath : filesPaths)
			{
				insertStmt.bindString(1, chapterNumber);
				insertStmt.bindString(2, filePath);
				insertStmt.executeInsert();
			}
		}
	}
	
	public List<String> selectFiles(String number)
	{
		// Returns an empty list when nothing matches or the table is closed; no ORDER BY is given,
		// so row order is whatever the query yields.
		List<String> resultList = new ArrayList<String>();
		
		synchronized (getLockObject())
		{
			if (!isDestroyed())
			{
				Cursor c = getDatabase().query(NAME, new String[] { "number", "fileName" }, "number LIKE ?",
						new String[] { number }, null, null, null);
				if (c.moveToFirst())
				{
					do
					{
						resultList.add(c.getString(1));
					} while (c.moveToNext());
				}
				
				if (c != null && !c.isClosed())
					c.close();
			}
		}
		
		return resultList;
	}
	
}
