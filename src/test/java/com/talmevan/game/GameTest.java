/*
 * Robolectric tests of the game's application and launcher activity, checking each behaviour
 * through the lines the SDK classes log under their own tags, through Robolectric shadows, or
 * through the files and system services the code touches. start builds a fresh activity with setup
 * before every test, so application startup plus the activity's create, start and resume have
 * already logged when a test body runs. Tests that want only their own lines call ShadowLog.clear
 * first. Where the Unity side would call a method by name, Start.call is used so that new threads
 * are joined and the main looper drained before anything is asserted.
 */
package com.talmevan.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.talmevan.game.sdk.CustomApplication;

import java.io.File;
import java.net.NetworkInterface;
import java.security.Permission;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The game's Java side, each part through the application and launcher activity that the manifest names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAudioRecord.class)
public class GameTest {
    private CustomApplication app;
    /**
     * Kept so tests can drive later lifecycle steps (pause, stop, destroy) on the same activity
     * that setup created.
     */
    private ActivityController<CustomUnityPlayerActivity> controller;
    private CustomUnityPlayerActivity activity;

    @Before
    public void start() {
        // The cast holds only while the manifest's application class is CustomApplication;
        // Robolectric has already run its onCreate by this point.
        app = (CustomApplication) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    /**
     * PayTask and AuthTask hold their answers in static fields, so without this reset an answer
     * set by one test would leak into later tests in the same JVM.
     */
    @After
    public void unpaid() {
        PayTask.setAnswer(null);
        AuthTask.setAnswer(null);
    }

    /** What the stand-in logging under tag received, a line each. */
    private static String log(String tag) {
        // Lines come back in logging order. ShadowLog still holds startup lines from start unless
        // the test cleared it.
        StringBuilder lines = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.append(item.msg).append('\n');
        }
        return lines.toString();
    }

    /** Runs job, which must end the process with System.exit(0); the exit is stopped. */
    @SuppressWarnings("removal")
    private static void assertExits(Runnable job) {
        // A manager that throws from checkExit turns System.exit into a catchable exception, while
        // the empty checkPermission lets every other check pass. On Java 18 and later,
        // setSecurityManager throws UnsupportedOperationException unless the JVM runs with
        // -Djava.security.manager=allow.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            job.run();
            fail("the process did not exit");
        } catch (SecurityException e) {
            // The message carries the status, so an exit with any status other than 0 fails here,
            // as does any other SecurityException the job throws.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so the blocking manager never outlives the test, even when an
            // assertion fails.
            System.setSecurityManager(old);
        }
    }

    @Test
    public void appStartMakesJniLibsAndHasTinkerInstallFromFiles() {
        assertTrue(new File(app.getFilesDir(), "jniLibs").isDirectory());
        // Expects exactly one line from startup: an empty ABI and the application's files folder
        // as the path.
        assertEquals("installNavitveLibraryABI: abi= path=" + app.getFilesDir().getAbsolutePath() + "\n", log("TinkerLoadLibrary"));
    }

    @Test
    public void soHotfixMarkerWipesJniLibs() throws Exception {
        // Each onCreate call reruns startup. The first shows a library survives without a marker;
        // the second shows that the soHotfix.tmp marker makes startup empty the folder, marker
        // included, leaving 0 entries.
        File lib = new File(app.getFilesDir(), "jniLibs/libgame.so");
        assertTrue(lib.createNewFile());
        app.onCreate();
        assertTrue(lib.exists());
        assertTrue(new File(lib.getParentFile(), "soHotfix.tmp").createNewFile());
        app.onCreate();
        assertEquals(0, lib.getParentFile().list().length);
    }

    @Test
    public void umengStartsFromPackageInfo() {
        // The final 1 in the init line is the device type, equal to UMConfigure.DEVICE_TYPE_PHONE.
        assertEquals("preInit: YOUR_UMENG_APP_KEY default\ninit: YOUR_UMENG_APP_KEY default 1\n", log("UMConfigure"));
        assertTrue(log("MobclickAgent").startsWith("setPageCollectionMode: AUTO\n"));
        // mNumRefs counts open references on the AssetManager; an equal count before and after
        // getJson shows that getJson closes the asset stream it opens.
        Object refs = ReflectionHelpers.getField(app.getAssets(), "mNumRefs");
        app.getJson("Config/Setting/PackageInfo.json");
        assertEquals(refs, ReflectionHelpers.getField(app.getAssets(), "mNumRefs"));
    }

    @Test
    public void umengStartsNothingForOtherApiTypeBadJsonOrMissingAsset() {
        ShadowLog.clear();
        // Three rejected inputs: an apiType other than 1, JSON cut off mid-object, and whatever
        // getJson returns for an absent asset. None may reach Umeng or throw out of InitUmeng.
        app.InitUmeng("{\"apiType\":\"2\",\"appKey\":\"k\",\"channel\":\"c\"}");
        app.InitUmeng("{\"apiType\":");
        app.InitUmeng(app.getJson("Config/Setting/Missing.json"));
        assertEquals("", log("UMConfigure") + log("MobclickAgent"));
    }

    @Test
    public void initUmengConfigStartsUmengFromTheGamesJson() {
        ShadowLog.clear();
        // Key and channel come from the JSON passed in, not from the values read at startup.
        activity.InitUmengConfig("{\"apiType\":\"1\",\"appKey\":\"key7\",\"channel\":\"store\"}");
        assertEquals("preInit: key7 store\ninit: key7 store 1\n", log("UMConfigure"));
    }

    @Test
    public void umengEventSendsStringValues() {
        ShadowLog.clear();
        // MobclickAgent.onEvent takes Map<String, String>, so the JSON number 3 must be turned
        // into a string to arrive as {level=3}.
        activity.SetUmengEventEx("{\"eventId\":\"level_up\",\"data\":{\"level\":3}}");
        assertEquals("onEvent: level_up {level=3}\n", log("MobclickAgent"));
    }

    @Test
    public void umengEventWithBadJsonOrNoDataSendsNothing() {
        ShadowLog.clear();
        activity.SetUmengEventEx("{\"eventId\":");
        // An event with no data object sends nothing, rather than sending an empty map.
        activity.SetUmengEventEx("{\"eventId\":\"level_up\"}");
        assertEquals("", log("MobclickAgent"));
    }

    @Test
    public void umengSessionsFollowResumeAndPause() {
        // setup ends with resume, so the newest Umeng line is onResume; pausing appends onPause
        // after it.
        assertTrue(log("MobclickAgent").endsWith("onResume\n"));
        controller.pause();
        assertTrue(log("MobclickAgent").endsWith("onResume\nonPause\n"));
    }

    @Test
    public void alipayPaysTheDecodedOrderAndTellsTheGame() throws Exception {
        // The order arrives URL-encoded (%3D and %26 decode to = and &) and must reach payV2
        // decoded. With no answer set, PayTask returns resultStatus 6001, which the game receives
        // as Alipay:6001.
        Start.call(activity, "CallExternalMethod_Alipay", "subject%3Dgem%26total_amount%3D6");
        assertEquals("payV2: subject=gem&total_amount=6\n", log("PayTask"));
        assertEquals("SDKListener.SDKCallback: Alipay:6001\n", log("UnityPlayer"));
        // answerOr copies this immutable Map.of into a HashMap, so the code under test always gets
        // a mutable map.
        PayTask.setAnswer(Map.of("resultStatus", "9000", "result", "{}"));
        Start.call(activity, "CallExternalMethod_Alipay", "subject%3Dgem");
        assertTrue(log("UnityPlayer").endsWith("Alipay:9000\n"));
    }

    @Test
    public void alipayAuthSendsTheAuthCodeOnlyForResultCode200() throws Exception {
        Start.call(activity, "CallExternalMethod_AlipayAuth", "app_id%3D1");
        assertEquals("authV2: app_id=1\n", log("AuthTask"));
        // Three cases traced: no answer gives an empty code; result_code "200" gives ab12, taken
        // from between the quotes of auth_code; result_code "1005" gives an empty code again, even
        // though auth_code is present.
        AuthTask.setAnswer(Map.of("resultStatus", "9000", "result", "success=\"true\"&result_code=\"200\"&auth_code=\"ab12\""));
        Start.call(activity, "CallExternalMethod_AlipayAuth", "app_id%3D1");
        AuthTask.setAnswer(Map.of("resultStatus", "9000", "result", "result_code=\"1005\"&auth_code=\"ab12\""));
        Start.call(activity, "CallExternalMethod_AlipayAuth", "app_id%3D1");
        assertEquals("SDKListener.SDKCallback: AlipayAuth:\nSDKListener.SDKCallback: AlipayAuth:ab12\nSDKListener.SDKCallback: AlipayAuth:\n", log("UnityPlayer"));
    }

    @Test
    public void wechatpayPaysChannel19ThroughIpaynowWithoutTheChannelPair() {
        ShadowLog.clear();
        // Channel 19 routes the order to Ipaynow, and its pair is dropped; the remaining pairs
        // keep their order, joined by &.
        activity.CallExternalMethod_Wechatpay("mhtOrderNo=7&channelidOfMTWebService=19&amt=600");
        assertEquals("pay: mhtOrderNo=7&amt=600\n", log("IpaynowPlugin"));
    }

    @Test
    public void wechatpayPaysNothingForABadPairOrAnotherChannel() {
        ShadowLog.clear();
        // Rejected inputs: a pair without = (amt), a pair with an empty key, and channel 20. None
        // of them reaches pay.
        activity.CallExternalMethod_Wechatpay("mhtOrderNo=7&amt&channelidOfMTWebService=19");
        activity.CallExternalMethod_Wechatpay("=7&channelidOfMTWebService=19");
        activity.CallExternalMethod_Wechatpay("mhtOrderNo=7&channelidOfMTWebService=20");
        assertEquals("", log("IpaynowPlugin"));
    }

    @Test
    public void sendCallbackSendsMethodColonString() {
        activity.sendCallback("Login", "ok");
        // null goes out as nothing after the colon, not as the word null.
        activity.sendCallback("Login", null);
        assertEquals("SDKListener.SDKCallback: Login:ok\nSDKListener.SDKCallback: Login:\n", log("UnityPlayer"));
    }

    @Test
    public void finishTellsUmengThenExits() {
        // finish must log onKillProcess before it exits; the line can be read afterwards because
        // the exit is only blocked.
        assertExits(activity::finish);
        assertTrue(log("MobclickAgent").endsWith("onKillProcess\n"));
    }

    @Test
    public void doRestartSetsAnAlarmForTheLauncherThenExits() {
        long now = System.currentTimeMillis();
        // 500 is in milliseconds. The alarm must fall near now + 500 on the wall clock (RTC), with
        // 100 ms allowed for the time taken before it is set.
        assertExits(() -> activity.doRestart(500));
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(now + 500, alarm.getTriggerAtMs(), 100);
        // The alarm's PendingIntent must start the launcher activity class itself, so the restart
        // returns to the same entry point.
        assertEquals(CustomUnityPlayerActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void buglyStartsAndMainActivityIsTheRunningOne() {
        assertEquals("initCrashReport: YOUR_BUGLY_APP_ID\n", log("CrashReport"));
        assertSame(activity, CustomUnityPlayerActivity.GetMainActivity());
        // The static main activity is cleared by the teardown, so GetMainActivity returns null
        // afterwards.
        controller.pause().stop().destroy();
        assertNull(CustomUnityPlayerActivity.GetMainActivity());
    }

    @Test
    public void savedPhotoPathIsReadBackFromMediaStore() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.png");
        Uri row = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The pattern allows extra characters between shot and .png, so only the folder and the
        // name's start and end are fixed.
        assertTrue(CustomUnityPlayerActivity.getRealPathFromUri(app, row).matches(".*/Pictures/shot[^/]*\\.png"));
        // A content Uri that no provider answers is expected to throw NullPointerException rather
        // than return a path.
        assertThrows(NullPointerException.class,
                () -> CustomUnityPlayerActivity.getRealPathFromUri(app, Uri.parse("content://nowhere/1")));
    }

    @Test
    public void showDialogShowsTitleMessageAndOk() {
        activity.ShowDialog("Notice", "Saved");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle());
        assertEquals("Saved", shadowOf(dialog).getMessage());
        // The positive button's text is fixed, whatever title and message are given.
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void imeiAndImsiComeFromTelephony() {
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        // The identifiers are set on the TelephonyManager shadow; the activity must return them
        // unchanged.
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals("860000000000001", activity.getImei());
        assertEquals("460001234567890", activity.getImsi());
    }

    @Test
    public void clipboardRoundTrip() throws Exception {
        activity.copyTextToClipboard("invite-42");
        assertEquals("invite-42", activity.getTextFromClipboard());
    }

    @Test
    public void clipboardTextCopiedElsewhereIsRead() {
        // With the static clipboard field set to null, getTextFromClipboard must still reach the
        // system clipboard, here holding text placed directly on ClipboardManager.
        CustomUnityPlayerActivity.clipboard = null;
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "CODE42"));
        assertEquals("CODE42", activity.getTextFromClipboard());
    }

    @Test
    public void primaryCpuAbiIsThePackagesAbi() {
        // primaryCpuAbi is a hidden ApplicationInfo field. Setting it on Robolectric's stored
        // package info fixes the value the method returns, as a one-element array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.primaryCpuAbi = "arm64-v8a";
        assertArrayEquals(new String[] {"arm64-v8a"}, activity.getPrimaryCpuAbi());
    }

    @Test
    public void macAddressesComeFromWlan0AndWifi() throws Exception {
        String mac = activity.macAddress();
        // The host's own interfaces decide this: without wlan0 the result is null; otherwise it is
        // uppercase hex pairs separated by colons.
        assertEquals(NetworkInterface.getByName("wlan0") == null, mac == null);
        assertTrue(mac == null || mac.matches("[0-9A-F]{2}(:[0-9A-F]{2})+"));
        // 02:00:00:00:00:00 is the default address WifiInfo gives.
        assertEquals("02:00:00:00:00:00", activity.getMacAds());
    }

    @Test
    public void setBrightSetsTheWindowBrightness() {
        activity.SetBright(0.3f);
        // A delta of 0 demands the exact float, so the value must be stored as given, neither
        // clamped nor rounded.
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void recordPermissionIsTrueOnlyWhenRecordingStarts() {
        // The answer depends on whether an AudioRecord starts: PhoneAudioRecord lets start succeed
        // unless micBusy is set.
        assertTrue(activity.HasRecordPermission());
        PhoneAudioRecord.micBusy = true;
        try {
            assertFalse(activity.HasRecordPermission());
        } finally {
            // micBusy is static, so the reset in finally keeps later tests from seeing a busy
            // microphone.
            PhoneAudioRecord.micBusy = false;
        }
    }
}
