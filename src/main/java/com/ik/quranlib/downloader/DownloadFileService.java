/*
 * Downloads chapter MP3 files into an "mp3" folder under the cache directory and broadcasts
 * progress under FILTER_NOTIFICATION. onStartCommand routes each intent. A PAUSE extra pauses or
 * resumes, and a STOP extra stops or clears the stop. Any other intent starts a thread that
 * downloads either one named file or, with no name, every name from CloudFileManager. The main
 * thread and the download loops share isPaused, isStopped and threadCount, and every chunk read
 * checks them. A pause blocks the loop on mPauseLock until resume notifies it, and a stop or a
 * newer request makes the loop delete the file it is writing.
 */
package com.ik.quranlib.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ik.quranlib.CoranApp;
import com.ik.quranlib.Helpers;
import com.ik.quranlib.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileService extends Service {

    public static final String FILE_MODEL = "file_model";
    public static final String NAME = "name";
    public static final String TOTAL = "total";
    public static final String SUM = "sum";
    public static final String LENGTH_OF_FILE = "lenghtOfFile";

    public static final String PAUSE = "pause";
    public static final String STOP = "stop";
    public static final String FLAG = "flag";
    public static final String CUR_LANG = "cur_lang";
    public static final String COUNT = "count";

    public static final String FILTER_NOTIFICATION = "filter_notification";

    /**
     * When the configured MP3 URL equals this, files are fetched under their bare name and no
     * Arabic companion file is fetched.
     */
    private static final String SRC_ID = "http://files.example/files/quran_id_mp3/";

    /**
     * Percent of a single-file download beyond which a stop or a newer request no longer cancels
     * it.
     */
    private static final int FIFTY_PERCENT = 50;

    /**
     * Id of the newest single-file request. Each one takes ++threadCount, so the first gets 0, and
     * a stop or a full-list request puts it back to -1. A loop keeps writing only while its flag
     * still equals this value.
     */
    private volatile int threadCount = -1;


    /**
     * Monitor on which paused loops wait and which resume notifies.
     */
    private Object mPauseLock = new Object();
    private volatile boolean isPaused = false;
    private volatile boolean isStopped = false;
    /**
     * Language code of the download last started by loadFile, sent with every progress broadcast.
     */
    private String curLang = "";

    boolean stopOne = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The return ends only onCreate; onStartCommand checks the network again for each request.
        if (!CoranApp.isNetworkAvailable()) {
            Toast.makeText(getBaseContext(), CoranApp.getInstance().getString(R.string.msg_network), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * isStopped is checked only between files; a stop during a file is caught by the check in
     * load's read loop.
     */
    private void startLoadAll() {
        String[] fileNames = CloudFileManager.getInstance().getFilenames();
        for (int i = 0; i < fileNames.length; i++) {
            if (isStopped) break;
            loadFile(fileNames[i], -1);
        }
    }

    private void startLoadSingle(String name, int flag) {
        loadFile(name, flag);
    }

    private void loadFile(String name, int flag) {
        File file = new File(Helpers.getCacheDirectory(getApplicationContext(), true), "mp3");
        file.mkdir();

        // The suffix is "-" plus the first two letters of the app language in lower case, with
        // "-in" added when LANG is "In". For example, "English" gives "-en", so chapter "002" maps
        // to "002-en.mp3".
        StringBuilder sb = new StringBuilder("-");
        sb.append(CoranApp.getInstance().getLanguage().substring(0,2).toLowerCase());
        String urlMp3 =CoranApp.getInstance().getVersionContentHelper().getUrlMp3();
        if(CoranApp.LANG.equals("In")){
            sb.append("-in");
        }
        // Arabic takes only the Arabic file, from the separate Arabic URL; a file already on disk
        // is not fetched again.
        if(sb.toString().equals("-ar") && !CoranApp.LANG.equals("In")){
            try{
                curLang ="AR";
                String arName= name + "-ar.mp3";
                File arFile = new File(file, arName);
                if (!arFile.exists()) load(CoranApp.getInstance().getVersionContentHelper().getUrlMp3Ar()+ arName, arFile, flag);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!sb.toString().equals("-ar")){
            curLang =CoranApp.getInstance().getLanguage().substring(0,2).toLowerCase();
            String langName = name + sb + ".mp3";
            File langFile = new File(file, langName);
            String bareName = name + ".mp3";
            File bareFile = new File(file, bareName);
         // Nothing is fetched when the bare file exists. Otherwise the SRC_ID source fetches the
         // bare name, and any other source fetches the suffixed name if it is missing.
         if ((langFile.exists() && bareFile.exists()) || bareFile.exists()){/*NOP*/}
            else {  if (urlMp3.equals(SRC_ID)){
                load(urlMp3 + bareName, bareFile, flag);
            } else if(!langFile.exists()) {load(urlMp3 + langName, langFile, flag);
            }}
        }
        // Non-Arabic languages on a source other than SRC_ID also fetch the Arabic file, but only
        // in a full-list run (flag -1), not for a single request.
        if (!sb.toString().equals("-ar")) {
            if (urlMp3.equals(SRC_ID)){

            } else {
                if (flag==-1) {
                    if (!CoranApp.LANG.equals("In")){
                        try{
                            curLang ="AR";
                            String arName= name + "-ar.mp3";
                            File arFile = new File(file, arName);
                            if (!arFile.exists()) load(CoranApp.getInstance().getVersionContentHelper().getUrlMp3Ar()+ arName, arFile, flag);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }}

    }

    /**
     * Streams sourceUrl into file in 1024-byte chunks, reading through a 10240-byte buffer, and
     * broadcasts progress after every chunk.
     */
    private void load(String sourceUrl, File file, int flag) {
        if (sourceUrl == null) return;
        if (file == null) return;

        try {
            URL url = new URL(sourceUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();

            // URLConnection reports -1 here when the server sends no length.
            long lengthOfFile = urlConnection.getContentLength();

            final FileModel emptyFileModel = new FileModel(sourceUrl, lengthOfFile);

            InputStream is = new BufferedInputStream(url.openStream(), 10240);
            OutputStream os = new FileOutputStream(file);

            byte data[] = new byte[1024];
            int count = 0;
            int sumCount = 0;
            int percent = 0;

            while (true) {
                count = is.read(data);
                // The loop ends at the end of the stream, or as soon as the target file no longer
                // exists.
                if(count==-1||!file.exists()) break;
                 // a single file that is past half way keeps downloading even when stopped or superseded
                 if(((!isStopped && flag == threadCount) || (percent >= FIFTY_PERCENT && flag != -1))){
                  synchronized (mPauseLock) {
                      // The while re-checks isPaused after each wake-up, so only resume's
                      // notifyAll with isPaused false lets the loop go on.
                      while (isPaused) {
                          try {
                              Thread.sleep(500);
                              mPauseLock.wait();
                          } catch (InterruptedException e) {


                          }
                      }
                  }

                  sumCount += count;

                  // The 100L makes the product a long, so large byte counts don't overflow int.
                  // For example, 512000 of 1024000 bytes gives 50.
                  percent = (int) (sumCount * 100L / lengthOfFile);


                  publishResults(emptyFileModel, file.getName(), percent, sumCount, lengthOfFile, curLang);
                  os.write(data, 0, count);
                }else {
                    // A stopped or superseded download is removed, so the existence checks in
                    // loadFile will not skip it later.
                    file.delete();
                    Log.e("load", "file.delete");
                    break;
                }
            }
             // Only a file still on disk gets a final progress broadcast, followed by a broadcast
             // of its FileModel alone.
             if(emptyFileModel != null && file != null && file.exists()){
                publishResults(emptyFileModel, file.getName(), percent, sumCount, lengthOfFile, curLang);
                addToModel(emptyFileModel);
            }


            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            // A download cut short leaves no partial file, which the existence checks would take
            // for a whole one.
            file.delete();
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!CoranApp.isNetworkAvailable()) {
            Toast.makeText(getBaseContext(), CoranApp.getInstance().getString(R.string.msg_network), Toast.LENGTH_LONG).show();
            return Service.START_NOT_STICKY;
        }
        // A PAUSE extra wins over STOP when an intent carries both.
        if (intent.getExtras().containsKey(PAUSE)) {
            boolean pause = intent.getBooleanExtra(PAUSE, false);
            if (pause) {
                pause();
            } else {
                resume();
            }
        } else if (intent.getExtras().containsKey(STOP)) {
            boolean stop = intent.getBooleanExtra(STOP, false);
            if(stop){
                // resume wakes any loop blocked in a pause, so it reaches the stop check and
                // deletes its file.
                resume();
                threadCount = -1;
                isStopped = true;
            }else{
                isStopped = false;
            }
        } else {
            // A new download request clears any earlier stop.
            isStopped = false;
           final String name = intent.getStringExtra(NAME);
           // Ids are taken here, on the main thread, so two requests never share one. A full-list
           // request takes -1, its loops' flag. Either way a single download still running is
           // superseded.
           final int flag = TextUtils.isEmpty(name) ? (threadCount = -1) : ++threadCount;

           try{
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       if (TextUtils.isEmpty(name)) {
                           startLoadAll();
                       } else {
                           startLoadSingle(name, flag);
                       }
                   }
               }).start();
           }catch (Exception e){
               e.printStackTrace();
           }

        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated to redeliver
        // requests.
        return Service.START_NOT_STICKY;
    }

    private void pause() {
        synchronized (mPauseLock) {
            isPaused = true;
        }
    }

    private void resume() {
        synchronized (mPauseLock) {
            isPaused = false;
            mPauseLock.notifyAll();
        }
    }

    /**
     * SUM carries the percent, and TOTAL carries the bytes received so far.
     */
    private void publishResults(FileModel fileModel, String name, int result, long total, long lengthOfFile, String curLang) {
        Intent intent = new Intent(FILTER_NOTIFICATION);
        intent.putExtra(FILE_MODEL, fileModel);
        intent.putExtra(NAME, name);
        intent.putExtra(SUM, result);
        intent.putExtra(TOTAL, total);
        intent.putExtra(LENGTH_OF_FILE, lengthOfFile);
        intent.putExtra(CUR_LANG, curLang);
        sendBroadcast(intent);
    }

    /**
     * Carries only FILE_MODEL, with no NAME or progress extras.
     */
    private void addToModel(FileModel fileModel){
        Intent intent = new Intent(FILTER_NOTIFICATION);
        intent.putExtra(FILE_MODEL, fileModel);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loops that are not shielded by the 50% rule delete their current file and end, and a
        // full-list run stops before its next file.
        isStopped = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);
    }
}
