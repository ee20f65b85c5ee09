/*
 * Converts chapter data between property-list form and ChapterObject using the dd-plist library.
 * parse reads a whole stream whose root is an array of chapter dictionaries, the string overload
 * of parseChapter reads a single dictionary, and both hand each dictionary to the private
 * parseChapter and wrap every exception in ParserException. createPlistObject writes the same keys
 * back out as an XML property list, so its output can be read again by the string overload.
 */
package com.ik.quranlib.content;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Plist parser for chapters
 * 
 */
@SuppressWarnings("nls")
public final class PlistParser
{
    /**
     * Static helpers only, so construction is blocked.
     */
    private PlistParser()
    {
        super();
    }
    
    /**
     * Parses a plist array of chapter dictionaries
     * 
     * @param inputStream
     * @return list of parsed chapters
     * @throws ParserException
     */
    public static List<ChapterObject> parse(InputStream inputStream) throws ParserException
    {
        List<ChapterObject> chapters = new ArrayList<ChapterObject>();
        
        try
        {
            Log.e("CHAPTERS","parse");
            // A root that is not an array fails this cast; the ClassCastException is wrapped like
            // any parse error and no partial list is returned.
            NSArray nsArray = (NSArray) PropertyListParser.parse(inputStream);
            
            for (NSObject nsObject : nsArray.getArray())
                chapters.add(parseChapter(nsObject));
            
        } catch (Exception e)
        { throw new ParserException(e); }
        
        return chapters;
    }
    
    /**
     * Parses PList dict to ChapterObject structure
     * 
     * @param plistObject
     * @return parsed ChapterObject
     * @throws ParserException if the string is not a valid chapter dict
     */
    public static ChapterObject parseChapter(String plistObject) throws ParserException
    {
        ChapterObject chapter;
        
        try
        {
            // getBytes uses the platform default charset to turn the string into the bytes the
            // parser reads.
            NSObject nsObject = PropertyListParser.parse(plistObject.getBytes());
            chapter = parseChapter(nsObject);
        } catch (Exception e)
        { throw new ParserException(e); }
        return chapter;
    }
    
    /**
     * Parses one chapter dictionary object
     * 
     * @param nsObject
     * @return parsed chapter
     */
    private static ChapterObject parseChapter(NSObject nsObject)
    {
        ChapterObject chapterObject = new ChapterObject();
        // Chapter, ShortTitle, SubTitle, Title and HTML_files are required: a missing key makes
        // objectForKey return null and the following toString or getArray call throws, which the
        // public callers turn into ParserException.
        NSDictionary nsDict = (NSDictionary) nsObject;
        chapterObject.setNumber(nsDict.objectForKey("Chapter").toString());
        chapterObject.setShortTitle(nsDict.objectForKey("ShortTitle").toString());
        chapterObject.setSubTitle(nsDict.objectForKey("SubTitle").toString());
        chapterObject.setTitle(nsDict.objectForKey("Title").toString());
        
        NSArray htmlFiles = (NSArray) nsDict.objectForKey("HTML_files");
        
        for (NSObject file : htmlFiles.getArray())
            chapterObject.addHtmlFile(file.toString());
        
        // LastChapter, TrackName and ParentChapter are optional; when absent the ChapterObject
        // defaults stay, that is not last, an empty track name and no parent.
        if (nsDict.containsKey("LastChapter"))
            chapterObject.setLast(((NSNumber) nsDict.objectForKey("LastChapter")).boolValue());
        
        if (nsDict.containsKey("TrackName"))
            chapterObject.setTrackName(nsDict.objectForKey("TrackName").toString());
        
        // Only the Title of the nested parent dictionary is kept.
        if (nsDict.containsKey("ParentChapter"))
            chapterObject.setParentChapterTitle(((NSDictionary) nsDict.objectForKey("ParentChapter")).objectForKey("Title")
                    .toString());
        
        return chapterObject;
    }
    
    /**
     * Creates plist object.
     * 
     * @param object
     * @return plist string
     */
    public static String createPlistObject(ChapterObject object)
    {
        NSDictionary nsDict = new NSDictionary();
        nsDict.put("Chapter", object.getNumber());
        nsDict.put("ShortTitle", object.getShortTitle());
        nsDict.put("SubTitle", object.getSubTitle());
        nsDict.put("Title", object.getTitle());
        // Reading the names may query the files table when the chapter has none loaded yet.
        List<String> htmlFilesNames = object.getHtmlFilesNames();
        int size = htmlFilesNames.size();
        NSArray array = new NSArray(size);
        
        for (int i = 0; i < size; i++)
            array.setValue(i, new NSString(htmlFilesNames.get(i)));
        
        nsDict.put("HTML_files", array);
        
        // Optional keys are written only when set, mirroring what parseChapter treats as optional,
        // so a chapter without track, parent or last flag reads back with the same defaults.
        if (object.isAudioExists())
            nsDict.put("TrackName", object.getTrackName());
        
        if (object.hasParent())
        {
            NSDictionary parentChapterDict = new NSDictionary();
            parentChapterDict.put("Title", object.getParentChapterTitle());
            nsDict.put("ParentChapter", parentChapterDict);
        }
        
        if (object.isLast())
            nsDict.put("LastChapter", true);
        
        return nsDict.toXMLPropertyList();
    }
}
