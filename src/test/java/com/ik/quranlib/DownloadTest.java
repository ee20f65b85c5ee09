/*
 * Runs downloads end to end against ContentHost, which serves files from a temporary folder. The
 * JVM's http.proxyHost and http.proxyPort properties route the app's plain HTTP requests to that
 * host. Robolectric only records started services, so handOnStartedServices plays the system's
 * part: it feeds every queued intent to one DownloadFileService instance and collects the worker
 * threads each command creates. awaitWorkers then joins those threads before files are checked.
 * Tests cover play-triggered and launcher-wide downloads, pause, resume and cancel, skipping files
 * already on the device, percent reporting, dropped connections, going offline, and the progress
 * screen's text built from parcelled broadcasts.
 */
package com.ik.quranlib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ik.quranlib.downloader.CloudFileManager;
import com.ik.quranlib.downloader.DownloadFileService;
import com.ik.quranlib.downloader.FileModel;
import com.ik.quranlib.view.PlayerControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import contenthost.ContentHost;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestCase {
    /**
     * The TemporaryFolder rule gives each test an empty root for the host's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ContentHost host;
    private ServiceController<DownloadFileService> service;
    private int startId;
    private final List<Thread> workers = new ArrayList<>();

    @Before
    public void contentHostOnLoopback() throws IOException {
        host = new ContentHost(folder.getRoot(), 0);
        // With the proxy properties set, HttpURLConnection sends every http URL to the local host,
        // whatever host name the app uses.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.getPort()));
    }

    @After
    public void stopDownloadsAndHost() throws InterruptedException {
        // Workers are joined before the properties are cleared and the host stops, so no download
        // is still running against it.
        awaitWorkers();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        host.stop();
    }

    /** Puts a file of the given size where the content host serves the app's URL path /files/PATH. */
    private void serve(String path, int size) throws IOException {
        File file = new File(folder.getRoot(), "files/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
    }

    /** The phone's part: each service intent that the app started goes to the one service instance. */
    private void handOnStartedServices() {
        // Drains every queued service intent. The controller is created on the first intent and
        // reused, so commands such as pause, resume and cancel reach the same service state, and
        // startId increases as the system would number the commands.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Threads are snapshotted before each command. New threads with the default "Thread-"
            // name prefix are taken as download workers, and any other new thread is ignored.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            if (service == null) {
                service = Robolectric.buildService(DownloadFileService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                    workers.add(thread);
                }
            }
        }
    }

    private void awaitWorkers() throws InterruptedException {
        for (Thread worker : workers) {
            // Each join waits at most 30 s, and a worker still running after that is left as it
            // is.
            worker.join(30000);
        }
    }

    /** Asks the service for one track, or all of them for "", as the app does, and waits for it. */
    private void download(String name) throws InterruptedException {
        // An empty name asks for every track.
        app.startService(new Intent(app, DownloadFileService.class).putExtra(DownloadFileService.NAME, name));
        handOnStartedServices();
        awaitWorkers();
    }

    /** The bytes of audio on the device. */
    private static long downloaded() {
        long bytes = 0;
        // Sums the lengths of all files in the audio folder; the name "x" only serves to locate
        // that folder.
        for (File file : audio("x").getParentFile().listFiles()) {
            bytes += file.length();
        }
        return bytes;
    }

    private static File audio(String name) {
        return new File(Helpers.getSaveFilePath(CoranApp.getInstance()), name);
    }

    @Test
    public void playingATrackThatIsNotThereDownloadsItAndPlaysIt() throws Exception {
        serve("quran_fr_mp3/002-fr.mp3", 200_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        CoranFragmentActivity activity = startMain();
        PlayerControl player = (PlayerControl) activity.findViewById(R.id.player);
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");

        // Chapter 2 has no local file, so tapping play shows the downloading dialog and queues a
        // service start.
        row(activity, 1).findViewById(R.id.play_pause).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.getString(R.string.downloading), shadowOf(progress).getMessage().toString());
        handOnStartedServices();

        // Play begins once the download completes, from the downloaded path, and the dialog is
        // closed by then.
        waitUntil(mediaPlayer::isPlaying);
        assertFalse(progress.isShowing());
        assertEquals(DataSource.toDataSource(audio("002-fr.mp3").getPath()), shadowOf(mediaPlayer).getDataSource());
        awaitWorkers();
        assertEquals(200_000, audio("002-fr.mp3").length());
        // The player is stopped at the end, so it does not keep playing after the test.
        player.stop(true);
    }

    @Test
    public void cancellingTheDownloadStopsItAndDropsThePartialFile() throws Exception {
        serve("quran_fr_mp3/003-fr.mp3", 8_000_000);
        CoranFragmentActivity activity = startMain();
        row(activity, 2).findViewById(R.id.play_pause).performClick();
        // The dialog is cancelled before the service receives anything, so the queued start and
        // whatever the cancel sends are delivered together, and the partial file must not remain.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();

        handOnStartedServices();
        awaitWorkers();

        assertFalse(audio("003-fr.mp3").exists());
    }

    private void serveEveryTrack() throws IOException {
        // Serves each name from CloudFileManager in both languages, 20,000 bytes each, under the
        // French and Arabic folders.
        for (String name : CloudFileManager.getInstance().getFilenames()) {
            serve("quran_fr_mp3/" + name + "-fr.mp3", 20_000);
            serve("quran_ar_mp3/" + name + "-ar.mp3", 20_000);
        }
    }

    private static String text(FileExpansionDownloaderActivity launcher, int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    private FileExpansionDownloaderActivity acceptTheDownloadOffer() {
        FileExpansionDownloaderActivity launcher = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.downloading), text(launcher, R.id.statusText));
        return launcher;
    }

    @Test
    public void downloadingAllTracksFetchesBothLanguagesOfEveryChapterThenOpensTheMainScreen() throws Exception {
        serveEveryTrack();
        FileExpansionDownloaderActivity launcher = acceptTheDownloadOffer();
        handOnStartedServices();

        waitUntil(() -> ((ProgressBar) launcher.findViewById(R.id.progressBar)).getProgress() == 100);
        String percent = text(launcher, R.id.progressAsPercentage);
        // The percentage text must end in "%" and read 100 or more once the bar is full.
        assertTrue(percent.endsWith("%") && Integer.parseInt(percent.replace("%", "")) >= 100);
        assertTrue(text(launcher, R.id.countAllFiles).endsWith("/226)"));
        assertTrue(text(launcher, R.id.current_lang).matches("FR|AR"));
        // The last file's 20,000 bytes show as 0.02 MB of 0.02 MB, since 20,000 / 1,048,576 ≈
        // 0.019, which rounds to 0.02 with two decimals.
        assertEquals(String.format("%.2fMB /%.2fMB", 0.02f, 0.02f), text(launcher, R.id.progressAllFiles));
        // The overall denominator is this fixed sum of bytes in MB, whatever sizes the host
        // serves.
        assertTrue(text(launcher, R.id.progressAsFraction).endsWith(
                String.format("MB /%.2fMB", (956284191 + 568979441) / 1048576f)));
        // Once everything is done the launcher starts the main screen; intents the service queued
        // at the end are then delivered and awaited.
        assertEquals(CoranFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        handOnStartedServices();
        awaitWorkers();
        for (String name : CloudFileManager.getInstance().getFilenames()) {
            // Every track must be on the device in both languages at full length.
            assertEquals(20_000, audio(name + "-fr.mp3").length());
            assertEquals(20_000, audio(name + "-ar.mp3").length());
        }
    }

    @Test
    public void theProgressScreenPausesResumesCancelsAndLeadsToTheNetworkSettings() throws Exception {
        serveEveryTrack();
        FileExpansionDownloaderActivity launcher = acceptTheDownloadOffer();
        Button pause = (Button) launcher.findViewById(R.id.pauseButton);
        // Pause is clicked before the service gets its first intent, and the button turns into
        // Resume.
        pause.performClick();
        assertEquals(app.getString(R.string.text_button_resume), pause.getText().toString());
        handOnStartedServices();
        // Two samples 600 ms apart must match while paused, and must stay below all 228 files of
        // 20,000 bytes, which is 4,560,000 bytes.
        Thread.sleep(600);
        long paused = downloaded();
        Thread.sleep(600);
        assertEquals(paused, downloaded());
        assertTrue(paused < 228 * 20_000);

        // Resume switches the button back, and the amount on the device must then grow.
        pause.performClick();
        assertEquals(app.getString(R.string.text_button_pause), pause.getText().toString());
        handOnStartedServices();
        waitUntil(() -> downloaded() > paused);

        launcher.findViewById(R.id.wifiSettingsButton).performClick();
        // The Wi-Fi settings button starts the system's Wi-Fi settings screen, and resuming over
        // cellular hides the approval panel.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        launcher.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(android.view.View.GONE, launcher.findViewById(R.id.approveCellular).getVisibility());

        // Cancel stops the download, leaves Arabic track 114 off the device and moves on to the
        // main screen.
        launcher.findViewById(R.id.cancelButton).performClick();
        handOnStartedServices();
        awaitWorkers();
        assertFalse(audio("114-ar.mp3").exists());
        assertEquals(CoranFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTrackComesInTheAppsLanguageAndOnlyTheFilesMissingOnTheDeviceAreFetched() throws Exception {
        // The host has chapter 1 in both languages, chapter 2 only in French and chapter 4 only in
        // Arabic. A 5-byte French file for chapter 1 is already on the device.
        serve("quran_fr_mp3/001-fr.mp3", 20_000);
        serve("quran_ar_mp3/001-ar.mp3", 20_000);
        serve("quran_fr_mp3/002-fr.mp3", 20_000);
        serve("quran_ar_mp3/004-ar.mp3", 20_000);
        audio("x").getParentFile().mkdirs();
        Files.write(audio("001-fr.mp3").toPath(), new byte[5]);

        // A run for all tracks keeps the existing 5-byte file and fetches what the host has:
        // Arabic for chapter 1, French for chapter 2. 002-ar, which is not served, stays absent,
        // and so does 004-fr.
        download("");
        assertEquals(5, audio("001-fr.mp3").length());
        assertEquals(20_000, audio("001-ar.mp3").length());
        assertEquals(20_000, audio("002-fr.mp3").length());
        assertFalse(audio("002-ar.mp3").exists());
        assertFalse(audio("004-fr.mp3").exists());

        // With the app in Arabic, a single-track request fetches the Arabic file.
        app.setLanguage("ar");
        download("004");
        assertEquals(20_000, audio("004-ar.mp3").length());

        // A track served later is picked up by the next run for all tracks.
        serve("quran_ar_mp3/003-ar.mp3", 20_000);
        download("");
        assertEquals(20_000, audio("003-ar.mp3").length());
    }

    @Test
    public void aLargeTracksProgressRunsToAHundredPercent() throws Exception {
        serve("quran_fr_mp3/002-fr.mp3", 30_000_000);
        List<Integer> percents = new ArrayList<>();
        // Collects the SUM extra from every broadcast that carries NAME; the last one for a 30 MB
        // track must be 100.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(DownloadFileService.NAME)) {
                    percents.add(intent.getIntExtra(DownloadFileService.SUM, 0));
                }
            }
        }, new IntentFilter(DownloadFileService.FILTER_NOTIFICATION));
        download("002");
        // Broadcasts are delivered through the main looper, so it is idled before the last percent
        // is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    /** The host's part of a dropped connection: the head and half of the file, then a reset. */
    private static void sendHalfAndDrop(ServerSocket host) {
        try {
            while (true) {
                // Accepts connections until the server socket is closed, and the exception that
                // follows ends the loop.
                Socket connection = host.accept();
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Reads and drops the request head up to its blank line.
                while (!request.readLine().isEmpty()) {
                }
                OutputStream response = connection.getOutputStream();
                // Promises 100,000 bytes but sends only 50,000.
                response.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                response.write(new byte[50_000]);
                Thread.sleep(300);
                // SO_LINGER with a zero timeout makes close reset the connection instead of ending
                // it in order.
                connection.setSoLinger(true, 0);
                connection.close();
            }
        } catch (Exception hostClosed) {
        }
    }

    @Test
    public void aDroppedConnectionLeavesNoPartialTrack() throws Exception {
        // Port 0 binds a free loopback port, with a backlog of 50.
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> sendHalfAndDrop(dropping)).start();
            // Only this test's requests go to the dropping socket; the @After method clears the
            // property.
            System.setProperty("http.proxyPort", String.valueOf(dropping.getLocalPort()));
            download("002");
        }
        // After the reset the half-written track must be gone.
        assertFalse(audio("002-fr.mp3").exists());
    }

    @Test
    public void inArabicATrackOnTheDeviceCountsOnce() throws Exception {
        app.setLanguage("ar");
        audio("x").getParentFile().mkdirs();
        // A 5-byte Arabic file for chapter 1 is already on the device.
        Files.write(audio("001-ar.mp3").toPath(), new byte[5]);
        FileExpansionDownloaderActivity launcher = acceptTheDownloadOffer();
        broadcast(new FileModel("002-ar.mp3", 1 << 20), "002-ar.mp3", 1, 1 << 10, "AR");
        // The file that is already there counts once, so the first broadcast in Arabic shows 1 of
        // 226.
        assertEquals("(1/226)", text(launcher, R.id.countAllFiles));
    }

    @Test
    public void offlineThePlayerSaysSoAndStartsNoDownload() {
        CoranFragmentActivity activity = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, tapping play shows the network message and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        row(activity, 1).findViewById(R.id.play_pause).performClick();
        assertEquals(app.getString(R.string.msg_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Sends a broadcast as the service does, through a parcel as the system carries it. */
    private void broadcast(FileModel file, String name, int percent, long written, String language) {
        // FILE_MODEL is always set, and the other extras only when name is not null. A broadcast
        // without NAME is read by the launcher as a finished file, as the jump from 113 to 114
        // below shows.
        Intent intent = new Intent(DownloadFileService.FILTER_NOTIFICATION).putExtra(DownloadFileService.FILE_MODEL, file);
        if (name != null) {
            intent.putExtra(DownloadFileService.NAME, name).putExtra(DownloadFileService.SUM, percent)
                    .putExtra(DownloadFileService.TOTAL, written)
                    .putExtra(DownloadFileService.LENGTH_OF_FILE, file.size)
                    .putExtra(DownloadFileService.CUR_LANG, language);
        }
        // The intent is written to a Parcel and read back, so FileModel goes through its CREATOR
        // as it would across processes. The data position is reset to 0 before reading.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        app.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // Idling lets the registered receivers run before the caller checks the screen.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void progressCountsTheFilesAlreadyThereAndEachFinishedOne() throws Exception {
        String[] names = CloudFileManager.getInstance().getFilenames();
        audio("x").getParentFile().mkdirs();
        // Makes the first 113 French files 1 MiB each (1 << 20 = 1,048,576 bytes) by setting their
        // lengths, without writing data.
        for (int i = 0; i < 113; i++) {
            try (RandomAccessFile file = new RandomAccessFile(audio(names[i] + "-fr.mp3"), "rw")) {
                file.setLength(1 << 20);
            }
        }
        FileExpansionDownloaderActivity launcher = acceptTheDownloadOffer();
        String all = String.format("MB /%.2fMB", (956284191 + 568979441) / 1048576f);
        FileModel arabic = new FileModel("http://media-host.example/files/quran_ar_mp3/001-ar.mp3", 1 << 20);

        // The broadcast reports 50% of 001-ar: 1 << 19 = 524,288 bytes written of 1,048,576. The
        // screen shows 0.50 MB of 1.00 MB, a count of 113 of 226 from the files present, and
        // 113.00 MB from 113 files of 1 MiB.
        broadcast(arabic, "001-ar.mp3", 50, 1 << 19, "AR");
        assertEquals("(113/226)", text(launcher, R.id.countAllFiles));
        assertEquals("50%", text(launcher, R.id.progressAsPercentage));
        assertEquals(50, ((ProgressBar) launcher.findViewById(R.id.progressBar)).getProgress());
        assertEquals("AR", text(launcher, R.id.current_lang));
        assertEquals(String.format("%.2fMB /%.2fMB", 0.5f, 1f), text(launcher, R.id.progressAllFiles));
        assertEquals(String.format("%.2f", 113f) + all, text(launcher, R.id.progressAsFraction));

        // A broadcast without NAME for the same file adds its 1 MiB, moving the fraction to 114.00
        // MB.
        broadcast(arabic, null, 0, 0, null);
        assertEquals(String.format("%.2f", 114f) + all, text(launcher, R.id.progressAsFraction));
        broadcast(new FileModel("002-ar.mp3", 1 << 20), "002-ar.mp3", 1, 1 << 10, "AR");
        // The next file's first broadcast counts the finished one, giving 114 of 226.
        assertEquals("(114/226)", text(launcher, R.id.countAllFiles));
    }
}
