/*
 * Hosts the Unity player and gives the game a set of helpers: saving an image to the media store
 * and asking for a scan of it, restarting the app through an alarm, showing a dialog, reading and
 * writing the clipboard, reading device identifiers and the CPU ABI, setting screen brightness,
 * and probing the microphone. The static mainActivity is set in onCreate before super.onCreate and
 * cleared in onDestroy. The static helpers and SetBright go through it, so they work only while an
 * instance is alive between those two calls. The clipboard manager is cached in a static field
 * that the copy and read methods share.
 */
package com.talmevan.game;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.talmevan.game.sdk.SDKActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CustomUnityPlayerActivity extends SDKActivity {
    /**
     * The static helpers use this field, and SDKActivity's payment threads reach it through
     * GetMainActivity. It is null before onCreate and after onDestroy, so callers at those times
     * get null.
     */
    static UnityPlayerActivity mainActivity;
    static String Tag = "CustomUnityPlayerActivity";

    public static UnityPlayerActivity GetMainActivity() {
        return mainActivity;
    }

    /**
     * Schedules the launch intent as an RTC alarm delayMillis from now and then ends this process,
     * so the alarm starts a fresh one. For example, delayMillis 2000 relaunches about two seconds
     * later. The alarm has to be set before the process ends, or nothing relaunches the app.
     */
    public void doRestart(int delayMillis) {
        Log.d("Unity", "========restart " + delayMillis);
        //获取启动APP的Intent
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(this, 0, intent, 0);
        //定时重启后退出程序
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis,
                restartIntent);
        // This runs SDKActivity.finish, which reports process end to analytics and calls
        // System.exit(0), so the killProcess line after it may never be reached.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that GetMainActivity already returns this instance
        // while the parent onCreate chain runs.
        mainActivity = this;
        super.onCreate(savedInstanceState);

        //初始化bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void onDestroy() {
        mainActivity = null;
        super.onDestroy();
    }

	/**
	 * Inserts the image at filePath into the media store, turns the returned content URI into a
	 * file path, and broadcasts a media scan for that file. Any exception along the way is caught
	 * and dropped, so the caller gets no sign of failure.
	 */
	public static void CallExternalMethod_SavePhoto( String filePath )
	{
		try{
			Uri localUrl = Uri.parse(MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), filePath, "gamestudio", "screenshoot"));
			Context context = mainActivity.getApplicationContext();
			String realPath = getRealPathFromUri(context, localUrl);
            // The scan is requested only when the lookup gave a non-empty path.
            if (realPath!=null && !realPath.isEmpty())
            {
                File file = new File(realPath);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            }
		}catch(Exception e)
		{}
	}

    /**
     * Queries the DATA column of the given content URI and returns the value from the first row.
     * The cursor is closed in finally whether the read succeeds or throws, and
     * getColumnIndexOrThrow throws if the column is absent.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows a one-button alert with no click listener, so tapping the button only dismisses it.
     * The dialog is built and shown directly, without the runOnUiThread step that SetBright uses.
     */
    public void ShowDialog(final String title, final String message) {
        new AlertDialog.Builder(CustomUnityPlayerActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

	/**
	 * Returns the TelephonyManager device ID as is; reading it needs the phone-state permission.
	 */
	public String getImei(){
		TelephonyManager tm= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Returns the subscriber ID from TelephonyManager, which needs the same permission as getImei.
	 */
	public String getImsi(){
		TelephonyManager tm= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	/**
	 * Filled on first use by either clipboard method and then kept for the life of the process,
	 * shared by all instances.
	 */
	public static ClipboardManager clipboard = null;
	public void copyTextToClipboard(String text) throws Exception {
		if(clipboard == null) {
			clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		}
		ClipData clipData = ClipData.newPlainText("data", text);
		clipboard.setPrimaryClip(clipData);
	}

	/**
	 * Returns the text of the first clip item only when the primary clip is plain text. Otherwise,
	 * including when there is no clip at all, it returns the empty string.
	 */
	public String getTextFromClipboard() {
		String  result = "";
		if(clipboard == null) {
			clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		}
		if(clipboard != null) {
			if(clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
			{
				ClipData item = clipboard.getPrimaryClip();
				result = item.getItemAt(0).getText().toString();
			}
		}
		return result;
	}

	/**
	 * On API 21 and above, reads ApplicationInfo.primaryCpuAbi through reflection and returns it
	 * as a one-element array. Below API 21 it returns Build.CPU_ABI and CPU_ABI2. It returns null
	 * if the package manager or app info is missing or any exception is caught.
	 */
	public String[] getPrimaryCpuAbi() {
		String[] result = null;
		try {
			PackageManager pm = getPackageManager();
			if(pm != null) {
				ApplicationInfo appinfo = pm.getApplicationInfo(getPackageName(), 0);
				if(appinfo != null) {
					if(Build.VERSION.SDK_INT >= 21) {
						Field field = ApplicationInfo.class.getField("primaryCpuAbi");//primaryCpuAbi在21+中是公开的变量
						field.setAccessible(true);//但是可以保证兼容性-通过反射获取
						String cpuAbi = (String)field.get(appinfo);
						result = new String[1];
						result[0] = cpuAbi;
					} else {
						result = new String[2];
						result[0] = Build.CPU_ABI;
						result[1] = Build.CPU_ABI2;
					}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Walks every network interface and formats each hardware address as uppercase hex pairs, e.g.
	 * bytes 0x0A,0x1B become "0A:1B". It returns the address of the interface named wlan0, or null
	 * if there is none. Interfaces without an address are skipped.
	 */
	public String macAddress() throws SocketException {
		String macSerial = null;
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface nif = interfaces.nextElement();
			byte[] macBytes = nif.getHardwareAddress();
			if (macBytes == null || macBytes.length == 0) {
				continue;
			}
			StringBuilder macHex = new StringBuilder();
			for (byte b : macBytes) {
				macHex.append(String.format("%02X:",b));
			}
			// Removes the colon the loop leaves after the last byte.
			if (macHex.length() > 0) {
				macHex.deleteCharAt(macHex.length() - 1);
			}

			String mac = macHex.toString();
			Log.i("mac","interfaceName=" + nif.getName() + ", mac=" + mac);
			if(nif.getName().equals("wlan0")) {
				Log.i("mac"," interfaceName =" + nif.getName() + ", mac=" + mac);
				macSerial = mac;
			}
		}
		return macSerial;
	}

	/**
	 * Posts the change to the UI thread, where the window attributes are set. The platform reads
	 * screenBrightness from 0 to 1 as a level and a negative value as following the system
	 * setting.
	 */
	public void SetBright(final float bright) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
				lp.screenBrightness = bright;
				mainActivity.getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Unlike macAddress, asks WifiManager for the MAC of the current connection instead of
	 * scanning the network interfaces.
	 */
	public String getMacAds() {
		WifiManager mWiFiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWiFiManager.getConnectionInfo();
		String s = mWifiInfo.getMacAddress();
		Log.i(Tag, s);

		return s;
	}

	/**
	 * Tests microphone access by opening a 44.1 kHz stereo 16-bit recorder and trying to start it.
	 * If it is not in the recording state afterwards, access is treated as denied. The recorder is
	 * released on both paths so the microphone is not left held.
	 */
	public boolean HasRecordPermission() {
		int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
		// startRecording throws IllegalStateException when the recorder failed to initialize;
		// catching it lets the state check below decide the result.
		try {
			audioRecord.startRecording();
		}catch(IllegalStateException e) {
			e.printStackTrace();
		}
		if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
			audioRecord.release();
            return false;
		} else {
			audioRecord.stop();
			audioRecord.release();
			return true;
		}
	}
}
