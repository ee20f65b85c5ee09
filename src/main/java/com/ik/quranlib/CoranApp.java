/*
 * Application class holding process-wide state: a static reference to itself set in the
 * constructor, a tablet flag, a device ID string, the advertise helper, the current chapter and
 * the chosen language. onCreate reads the language from preferences or falls back to the first
 * entry of R.array.languages, sets LANG from it, and restores the current chapter from the
 * last_chapter preference that setCurrentChapter writes. The VersionContentHelper enum groups
 * per-edition constants, and the instance in use is stored through setVersionContentHelper.
 */
package com.ik.quranlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;

import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.ParserException;
import com.ik.quranlib.content.PlistParser;
import com.ik.quranlib.view.SettingsActivity;

import java.util.UUID;

public class CoranApp extends MultiDexApplication {
	
	/**
	 * Set in the constructor, before onCreate runs, so getInstance returns this object from then
	 * on.
	 */
	private static CoranApp instance;
	private static boolean startApp;
	private static boolean isDeviceTablet = false;
	private static boolean expansionFilesDelivered = false;
	private static String deviceID = "";
	private static AdvertiseHelper advertiseHelper;
	private ChapterObject currentChapter;
	/**
	 * Starts as the placeholder "lang" and is replaced in onCreate with the two-letter prefix of
	 * the language.
	 */
	public static String LANG = "lang";
	private VersionContentHelper versionContentHelper;
	
	public static boolean isStartApp() {
		return startApp;
	}

	public static boolean isDeviceTablet() {
		return isDeviceTablet;
	}

	public static void setStartApp(boolean stApp) {
		startApp = stApp;
	}
	
	public static boolean isExpansionFilesDelivered() {
		return expansionFilesDelivered;
	}

	public static void setExpansionFilesDelivered(boolean delivered) {
		CoranApp.expansionFilesDelivered = delivered;
	}

	public static String getDeviceID() {
		return deviceID;
	}

	public static AdvertiseHelper getAdvertiseHelper() {
		return advertiseHelper;
	}

	public static void setAdvertiseHelper(AdvertiseHelper advertiseHelper) {
		CoranApp.advertiseHelper = advertiseHelper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		initDeviceId();
		SharedPreferences prefs = getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		
		isTablet();
		language = prefs.getString("language", "");
		
		// An empty stored value means no language was saved yet. The first array entry becomes the
		// default and is written through the editor, which is committed at the end of onCreate.
		if ("".equals(language)) {
			String[] languages = getResources()
					.getStringArray(R.array.languages);
			if (languages.length > 0) {
				language = languages[0];
				editor.putString("language", language);
			}
		}
		// Takes the first two characters of the language, so a value "abcd" gives "ab"; the
		// language must have at least two characters.
		LANG = getInstance().getLanguage().substring(0, 2);
		
		String lastChapter = ApplicationSettings.getStringPreference("last_chapter");
		try {
			// A parse failure is only logged, which leaves currentChapter null.
			if (!"".equals(lastChapter)) {
				currentChapter = PlistParser.parseChapter(lastChapter);
			}
		} catch (ParserException e) {
			e.printStackTrace();
		}
		editor.commit();
		//load the AsyncTask class on the main thread
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {}
	}
	
	/**
	 * Returns true only when an active network exists and reports connected-or-connecting,
	 * connected and available. A missing connectivity service also gives false.
	 */
	public static boolean isNetworkAvailable() {
		NetworkInfo networkInfo = null;
		ConnectivityManager conn = (ConnectivityManager)
			         getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != conn) {
		    networkInfo = conn.getActiveNetworkInfo();
		    if (null == networkInfo || !networkInfo.isConnectedOrConnecting()) {
		        return false;
		    }
		    if (!networkInfo.isConnected()) {
		        return false;
		    }
		    if (!networkInfo.isAvailable()) {
		        return false;
		    }
		    return true;
		} else {
		    return false;
		}
	}

	public CoranApp() {
		setInstance(this);
	}
	
	public static CoranApp getInstance() {
		return instance;
	}
	
	private static void setInstance(CoranApp app) {
		CoranApp.instance = app;
	}
	
	public void setCurrentChapter(ChapterObject chapter) {
		this.currentChapter = chapter;
		// Stores the chapter in its serialized plist form, so onCreate can restore it on the next
		// launch.
		ApplicationSettings.setStringPreference("last_chapter", 
				PlistParser.createPlistObject(chapter));
	}
	
	private void isTablet() {
		// Masks the size bits out of screenLayout; LARGE and any larger size count as a tablet.
		int screenSize = getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK;
		isDeviceTablet = (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	
	public ChapterObject getCurrentChapter() {
		return currentChapter;
	}
	
	private String language;
	
	public void setLanguage(String language) {
		this.language = language;
		ApplicationSettings.setStringPreference("language", this.language);
	}
	
	public String getLanguage() {
		return this.language;
	}
	
	public SharedPreferences getPreferences() {
	    return getApplicationContext().getSharedPreferences("Coran_preferences", Context.MODE_PRIVATE);
	}
	
	public void setVersionContentHelper(VersionContentHelper versionContentHelper) {
		this.versionContentHelper = versionContentHelper;
	}
	
	public VersionContentHelper getVersionContentHelper() {
		return versionContentHelper;
	}


	/**
	 * Combines the Wi-Fi MAC, the telephony device ID and the SIM serial, using ANDROID_ID
	 * wherever one of them is empty, and appends the device name to the MAC string. Exceptions
	 * from these lookups are swallowed. The three hashCodes form a UUID, and the result is
	 * prefixed with "FF".
	 */
	private void initDeviceId() {
		String macAddress = "";
		String androidId = "";
		String deviceId = "";
		String simSerialNumber = "";

		androidId = Settings.Secure.getString(
				getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);

			if (wm != null && wm.getConnectionInfo() != null) {
				macAddress += wm.getConnectionInfo().getMacAddress();
			} else {
				macAddress += androidId;
			}

		} catch (Exception ignore) {
		}
		try {
			TelephonyManager tm = (TelephonyManager)getSystemService(
					Context.TELEPHONY_SERVICE);
			deviceId += tm.getDeviceId();
			simSerialNumber += tm.getSimSerialNumber();
		} catch (Exception ignore) {
		}
		if (macAddress == null || macAddress.length() == 0) {
			macAddress += androidId;
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId += androidId;
		}
		if (simSerialNumber == null || simSerialNumber.length() == 0) {
			simSerialNumber += androidId;
		}
		macAddress += getDeviceName();
		
		UUID deviceUuid = new UUID(macAddress.hashCode(),
				((long)deviceId.hashCode() << 32) | (simSerialNumber.hashCode() & 0xffffffffL));
		deviceID ="FF" + deviceUuid.toString();


	}

	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model string already begins with it.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	/**
	 * Upper-cases only the first character; null or empty input gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}

	public void onLuminatiSettingChanged(boolean enabled, Activity activity, 
			SettingsActivity.LuminatiSettingChangeListener listener) {
		// Stored as 1 for enabled and 0 for disabled; the listener is called only after the value
		// is written.
		ApplicationSettings.setIntPreference(ApplicationSettings.LUMINATI_SDK, enabled ? 1 : 0);
		listener.onSettingChange();
	}

	/**
	 * Each constant binds a package name, two media URL prefixes and three int values, all
	 * returned unchanged by the getters. ChaptersFragment uses the package name to build the store
	 * details link.
	 */
	public enum VersionContentHelper {

		CORAN_FR("com.ik.quranfr", 
				"http://media-host.example/files/quran_fr_mp3/",
				"http://media-host.example/files/quran_ar_mp3/", 956284191, 568979441, 226),
		CORAN_ID("com.ik.quranid", 
				"http://media-host.example/files/quran_id_mp3/",
				"http://media-host.example/files/quran_ar_mp3/", 1248337530, 568979441, 114),
		CORAN_RU("com.ik.quranrus", 
				"http://media-host.example/files/quran_ru_mp3/",
				"http://media-host.example/files/quran_ar_mp3/", 758103464, 568979441, 226);
	
		final String packageName;
		final String urlMp3;
		final String urlMp3Ar;
		final int fullSize;
		final int fullSizeAr;
		final int fullCount;
		
		public String getUrlMp3() {
			return urlMp3;
		}

		public String getUrlMp3Ar() {
			return urlMp3Ar;
		}
		
		public int getFullSize() {
			return fullSize;
		}
		
		public int getFullSizeAr() {
			return fullSizeAr;
		}

		public int getFullCount() {
			return fullCount;
		}

		public String getPackageName() {
			return packageName;
		}

		VersionContentHelper(String packageName, String urlMp3,
				String urlMp3Ar, int fullSize, int fullSizeAr, int fullCount) {
			this.packageName = packageName;
			this.urlMp3 = urlMp3;
			this.urlMp3Ar = urlMp3Ar;
			this.fullSize = fullSize;
			this.fullSizeAr = fullSizeAr;
			this.fullCount = fullCount;
		}		
	}
}
