/*
 * Holds one chapter's titles, number, html file names, audio track name and display flags, and
 * fills the file list and the favorite flag lazily from the database through StorageHelper.
 * Identity is the chapter number alone, so equals and hashCode treat two objects with the same
 * number as one chapter whatever their titles.
 */
package com.ik.quranlib.content;

import com.ik.quranlib.content.db.StorageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Chapter data with its html files, audio track and favorite state
 */
@SuppressWarnings("nls")
public class ChapterObject
{
	private String title;
	private String subTitle;
	private String shortTitle;
	private String number;
	private String parentChapterTitle;
	/**
	 * Cached answer of isFavorite; favoriteChecked records whether it came from a setter or a
	 * database lookup.
	 */
	private boolean favorite;
	private boolean nowPlaying;
	private boolean last;
	
	/**
	 * Filled either by the parser through addHtmlFile or, while still empty, from the files table
	 * on first read.
	 */
	private final List<String> htmlFilesNames = new ArrayList<String>();
	private String trackName;
	private boolean favoriteChecked;
	
	public ChapterObject()
	{
		// Empty defaults let hashCode, equals and isAudioExists work before any setter runs.
		trackName = "";
		number = "";
	}
	
	@Override
	public int hashCode()
	{
		return number.hashCode();
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other instanceof ChapterObject)
		{
			return ((ChapterObject) other).getNumber().equals(number);
		}
		
		return false;
	}
	
	public boolean isLast()
	{
		return last;
	}
	
	public void setLast(boolean last)
	{
		this.last = last;
	}
	
	public String getSubTitle()
	{
		return subTitle;
	}
	
	public void setSubTitle(String subTitle)
	{
		this.subTitle = subTitle;
	}
	
	public void setShortTitle(String shortTitle)
	{
		this.shortTitle = shortTitle;
	}
	
	public String getShortTitle()
	{
		return shortTitle;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setNumber(String number)
	{
		this.number = number;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public void setTrackName(String trackName)
	{
		this.trackName = trackName;
	}
	
	public String getTrackName()
	{
		return trackName;
	}
	
	public String getParentChapterTitle()
	{
		return parentChapterTitle;
	}
	
	public void setParentChapterTitle(String parentChapterTitle)
	{
		this.parentChapterTitle = parentChapterTitle;
	}
	
	public boolean hasParent()
	{
		return parentChapterTitle != null && !"".equals(parentChapterTitle);
	}
	
	public void addHtmlFile(String filePath)
	{
		htmlFilesNames.add(filePath);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller show up in this chapter.
	 */
	public List<String> getHtmlFilesNames()
	{
		fillFilesList();
		return htmlFilesNames;
	}
	
	// Loads the file names from the database when none were added yet
	private void fillFilesList()
	{
		// An empty database result leaves the list empty, so the lookup is repeated on every later
		// call.
		if (htmlFilesNames.isEmpty())
			htmlFilesNames.addAll(StorageHelper.getInstance().getFilesTable().selectFiles(getNumber()));
	}
	
	public String getHtmlFileName(String subFileNumber)
	{
		fillFilesList();
		for (String htmlFileName : htmlFilesNames)
		{
			// Suffix match where the first hit in list order wins: with names "c_12" then "c_2",
			// suffix "2" returns "c_12".
			if (htmlFileName.endsWith(subFileNumber))
				return htmlFileName;
		}
		
		return "";
	}
	
	public String getHtmlFileName(int fileIndex)
	{
		fillFilesList();
		// Out-of-range indexes, negative ones included, give an empty string instead of throwing.
		if (fileIndex < htmlFilesNames.size() && fileIndex > -1)
			return htmlFilesNames.get(fileIndex);
		
		return "";
	}
	
	public boolean isAudioExists()
	{
		return trackName != null && !"".equals(trackName);
	}
	
	public void setFavorite(boolean favorite)
	{
		this.favorite = favorite;
		favoriteChecked = true;
	}
	
	public boolean isFavorite()
	{
		// Once favorite is true no lookup happens; a missing favorites table leaves
		// favoriteChecked false, so a later call looks again.
		if (!favorite && !favoriteChecked)
		{
			if (StorageHelper.getInstance().getFavoritesTable() != null)
			{
				favorite = StorageHelper.getInstance().getFavoritesTable().contains(number);
				favoriteChecked = true;
			}
		}
		
		return favorite;
	}
	
	public boolean isNowPlaying()
	{
		return nowPlaying;
	}
	
	public void setNowPlaying(boolean nowPlaying)
	{
		this.nowPlaying = nowPlaying;
	}
	
	@Override
	public String toString()
	{
		return title + " " + shortTitle + " " + subTitle + " " + number;
	}
}
