/*
 * Owns the app's single SQLite database and the three table objects that wrap it. getInstance
 * creates the helper lazily from the application context; openDatabase has to run before the table
 * getters return anything but null, and it builds new table objects each time the database is
 * reopened. closeDatabase marks the current tables destroyed before closing the database, so
 * holders of old table references see isDestroyed and skip their queries.
 */
package com.ik.quranlib.content.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ik.quranlib.CoranApp;

/**
 * 
 * Database helper, tables factory, singleton
 */
public final class StorageHelper
{
	private static final String DATABASE_NAME = "coran.dataBase";
	private static final int DATABASE_VERSION = 1;
	private static StorageHelper instance;
	private static final Object LOCK = new Object();
	
	private final CoranOpenHelper openHelper;
	private SQLiteDatabase dataBase;
	
	private FavoritesTable favorites;
	private FilesTable files;
	private AudioTable audio;
	
	public static StorageHelper getInstance()
	{
		synchronized (StorageHelper.class)
		{
			if (instance == null)
				instance = new StorageHelper(CoranApp.getInstance().getApplicationContext());
			
			return instance;
		}
	}
	
	private StorageHelper(Context context)
	{
		openHelper = new CoranOpenHelper(context);
	}
	
	public void openDatabase()
	{
		synchronized (LOCK)
		{
			try
			{
				// Opening an already open database does nothing, so table objects are not replaced
				// while in use.
				if (dataBase == null || !dataBase.isOpen())
				{
					dataBase = openHelper.getWritableDatabase();
					openTables();
				}
			} catch (SQLiteException e)
			{
				// After a failure the tables from any earlier open are left as they were.
				if (dataBase != null && dataBase.isOpen())
					dataBase.close();
			}
		}
	}
	
	private void openTables()
	{
		favorites = new FavoritesTable(dataBase);
		files = new FilesTable(dataBase);
		audio = new AudioTable(dataBase);
	}
	
	public void closeDatabase()
	{
		synchronized (LOCK)
		{
			try
			{
				if (dataBase != null && dataBase.isOpen())
				{
					// Tables are marked destroyed first so guarded queries stop before the handle
					// closes.
					closeTables();
					dataBase.close();
				}
			} catch (SQLiteException e)
			{
				if (dataBase.isOpen())
					dataBase.close();
			}
		}
	}
	
	private void closeTables()
	{
		favorites.close();
		files.close();
		audio.close();
	}
	
	public FavoritesTable getFavoritesTable()
	{
		return favorites;
	}
	
	public FilesTable getFilesTable()
	{
		return files;
	}
	
	public AudioTable getAudioTable()
	{
		return audio;
	}
	
	public boolean isOpen()
	{
		synchronized (LOCK)
		{
			return dataBase == null ? false : dataBase.isOpen();
		}
	}
	
	public void close()
	{
		openHelper.close();
	}
	
	private static class CoranOpenHelper extends SQLiteOpenHelper
	{
		CoranOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs only when the database file does not exist yet, creating all three tables at
			// once.
			db.execSQL(FavoritesTable.CREATE_SQL);
			db.execSQL(FilesTable.CREATE_SQL);
			db.execSQL(AudioTable.CREATE_SQL);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
