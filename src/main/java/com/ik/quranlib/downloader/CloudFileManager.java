/*
 * Builds a table of 114 chapter file names, zero-padded to three digits, and hands it out through
 * one lazily created shared instance.
 */
package com.ik.quranlib.downloader;

public class CloudFileManager {

    /**
     * One entry per chapter file, indexed from 0.
     */
    private static final int COUNT_MP3 = 114;

    public static CloudFileManager instance;

    private final String[] filenames = new String[COUNT_MP3];

    public CloudFileManager() {
        super();
        // Index i holds i+1 padded to three digits: i=0 gives "001", i=9 gives "010" and i=99
        // gives "100".
        for (int i = 0; i <= COUNT_MP3 - 1; i++) {
            filenames[i] = "00" + (i + 1);
            if (i >= 9 && i < 99) filenames[i] = "0" + (i + 1);
            else if (i >= 99) {
                filenames[i] = "" + (i + 1);
            }
        }
    }

    public static CloudFileManager getInstance() {
        if (instance == null) {
            instance = new CloudFileManager();
        }
        return instance;
    }

    public String[] getFilenames() {
        return filenames;
    }

}
