/*
 * Base for the table classes: keeps the shared database handle, a per-table lock that subclasses
 * synchronize their queries on, and a destroyed flag set by close.
 */
package com.ik.quranlib.content.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Parent for our table objects
 */
public class CommonTable
{
	private final SQLiteDatabase dataBase;
	private final Object locker;
	private volatile boolean tableDestroyed;
	
	protected CommonTable(SQLiteDatabase dataBase)
	{
		tableDestroyed = false;
		this.dataBase = dataBase;
		locker = new Object();
	}
	
	/**
	 * Only marks the table destroyed so later guarded calls skip the database; the database itself
	 * is closed by StorageHelper.
	 */
	public void close()
	{
		synchronized (locker)
		{
			tableDestroyed = true;
		}
	}
	
	public boolean isDestroyed()
	{
		return tableDestroyed;
	}
	
	protected Object getLockObject()
	{
		return locker;
	}
	
	protected SQLiteDatabase getDatabase()
	{
		return dataBase;
	}
}
