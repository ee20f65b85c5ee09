/*
 * Stores the duration and last playback position of each audio file in the audio table, one row
 * per file name, and reads the position back.
 */
package com.ik.quranlib.content.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * 
 * Audio positions table
 */
public class AudioTable extends CommonTable
{
	public static final String NAME = "audio";
	public static final String CREATE_SQL = "CREATE TABLE " + NAME + " (fileName TEXT PRIMARY KEY, duration INTEGER, lastPosition INTEGER)";
	public static final String DROP_SQL = "DROP TABLE IF EXISTS " + NAME;
	/**
	 * insert or replace on the fileName primary key means each save overwrites the earlier row for
	 * that file instead of adding another.
	 */
	private static final String INSERT_SQL = "insert or replace into " + NAME + " (fileName,duration, lastPosition) values (?,?,?)";
	
	private final SQLiteStatement insertStmt;
	
	AudioTable(SQLiteDatabase dataBase)
	{
		super(dataBase);
		insertStmt = dataBase.compileStatement(INSERT_SQL);
	}
	
	public void insertTrack(String fileName, int duration, int lastPosition)
	{
		// A null file name or a closed table makes the call do nothing.
		if (fileName != null && !isDestroyed())
		{
			insertStmt.bindString(1, fileName);
			insertStmt.bindLong(2, duration);
			insertStmt.bindLong(3, lastPosition);
			insertStmt.executeInsert();
		}
	}
	
	public int getLastPosition(String fileName)
	{
		synchronized (getLockObject())
		{
			int lastPosition = 0;
			if (!isDestroyed())
			{
				// 0 is returned when no row matches.
				Cursor cursor = getDatabase().query(NAME, new String[] { "fileName", "lastPosition" },
						"fileName = ?", new String[] { fileName }, null, null, null);
				if (cursor.moveToFirst())
					lastPosition = cursor.getInt(1);
				
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
			
			return lastPosition;
		}
	}
}
