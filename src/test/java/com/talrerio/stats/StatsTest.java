package com.talrerio.stats;

import static com.zenmetor.runingball.AppTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import com.zenmetor.runingball.AppTesting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The stats SDK's jobs and rules, run against the collector stand-in (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    private Application application;
    private SharedPreferences prefs;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        AppTesting.resetStatics();
        application = RuntimeEnvironment.getApplication();
        prefs = StatSettings.INS.getPrefs(application);
    }

    /**
     * The first call keeps the connected NetworkInfo the test starts with, so setNetwork(true) can
     * restore it after null was set.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null)
            network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    private List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = StatDatabase.getInstance(application).query("talrerio", "0,1000");
        while (cursor.moveToNext())
            rows.add(cursor.getString(cursor.getColumnIndex("content")));
        cursor.close();
        return rows;
    }

    /**
     * Binds the manager to this test's application before the static handleEvent runs.
     * resetStatics clears it between tests.
     */
    private void handle(String event) {
        StatManager.getInstance(application);
        StatManager.handleEvent(event);
    }

    private static JSONArray collectedBatches() throws Exception {
        try (InputStream in = new URL("http://collector.example/index.php").openStream()) {
            // With the \A delimiter, next() returns the whole body. The collector answers with an
            // array of every batch it has received, so tests compare counts before and after.
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private boolean moduleEventBroadcast() {
        for (Intent intent : shadowOf(application).getBroadcastIntents())
            if ("z.test.action.report".equals(intent.getAction()))
                return true;
        return false;
    }

    @Test
    public void theLocalServerStoresEachEventItIsSentAndListensAgain() throws Exception {
        // Offline, so the events stay in the database instead of being uploaded.
        setNetwork(false);
        LocalServer.init(application);
        LocalServer.startServer();
        ServerSocket first = LocalServer.serverSocket;
        // The server listens on the loopback address only.
        assertTrue(first.getInetAddress().isLoopbackAddress());

        LocalServer.sendJson(new JSONObject().put("talrerio_type", "landing").put("active", "-1"));
        await("the landing event stored", () -> storedRows().size() == 1);
        // After each connection the server opens a new socket. The second send must wait for the
        // field to change or it would reach the closed one.
        await("the server listening again", () -> LocalServer.serverSocket != first);
        LocalServer.sendJson(new JSONObject().put("talrerio_type", "custom").put("event", "level_up"));
        await("the custom event stored", () -> storedRows().size() == 2);

        JSONObject landing = new JSONObject(new JSONObject(storedRows().get(0)).getString("ct"));
        // The landing row's login_time is the landing time the preferences keep.
        assertEquals(prefs.getLong(StatSettings.keyLandingTime, 0), landing.getLong("login_time"));
        assertTrue(landing.has("reg_time"));
        assertTrue(new JSONObject(storedRows().get(1)).getString("ct").contains("level_up"));
    }

    @Test
    public void pendingRowsGoToTheCollectorInBatchesOf30AndAreDeleted() throws Exception {
        setNetwork(false);
        // 31 rows are stored offline. With the 32nd sent online, 32 rows go up as batches of 30
        // and 2.
        for (int i = 0; i < 31; i++)
            handle("{\"talrerio_type\":\"custom\",\"n\":" + i + "}");
        int batchesBefore = collectedBatches().length();
        setNetwork(true);

        handle("{\"talrerio_type\":\"custom\",\"n\":31}");

        assertTrue(storedRows().isEmpty());
        // The upload path must leave no Cursor unclosed.
        for (Throwable open : ShadowCloseGuard.getErrors())
            assertFalse(open.getMessage(), open.getMessage().contains("Cursor"));
        JSONArray batches = collectedBatches();
        assertEquals(batchesBefore + 2, batches.length());
        assertEquals(30, batches.getJSONArray(batchesBefore).length());
        assertEquals(2, batches.getJSONArray(batchesBefore + 1).length());
        // The collector's answer sets the send delay to 0.
        assertEquals(0, prefs.getInt("send_delay", -1));
        assertTrue(Long.parseLong(prefs.getString(StatSettings.keyInstallTime, "0")) > 0);
        assertFalse(moduleEventBroadcast());
        // Version and last upload are recorded later on a background task, hence the wait.
        await("the upload recorded", () -> StatSettings.INS.getPref(application, StatSettings.keyVersion, "").equals("1.0"));
        assertTrue(Long.parseLong(StatSettings.INS.getPref(application, StatSettings.keyLastUpload, "0")) > 0);
    }

    @Test
    public void theModuleEventIsBroadcastWhenTheTestPackageIsInstalled() {
        PackageInfo testPackage = new PackageInfo();
        testPackage.packageName = "com.z.test";
        shadowOf(application.getPackageManager()).installPackage(testPackage);

        handle("{\"talrerio_type\":\"custom\"}");

        assertTrue(moduleEventBroadcast());
    }

    @Test
    public void landingAndActiveEventsAreStoredOnceADay() {
        setNetwork(false);
        // Landing events with active -1 and 1 are kept once a day each: four events give 2 rows.
        handle("{\"talrerio_type\":\"landing\",\"active\":\"-1\"}");
        handle("{\"talrerio_type\":\"landing\",\"active\":\"-1\"}");
        handle("{\"talrerio_type\":\"landing\",\"active\":\"1\"}");
        handle("{\"talrerio_type\":\"landing\",\"active\":\"1\"}");
        assertEquals(2, storedRows().size());

        // Active 100 and custom events are kept every time: 2 + 4 = 6.
        handle("{\"talrerio_type\":\"landing\",\"active\":\"100\"}");
        handle("{\"talrerio_type\":\"landing\",\"active\":\"100\"}");
        handle("{\"talrerio_type\":\"custom\"}");
        handle("{\"talrerio_type\":\"custom\"}");
        assertEquals(6, storedRows().size());

        // Moving the landing time a full day back makes the next -1 event count as a new day.
        prefs.edit().putLong(StatSettings.keyLandingTime, System.currentTimeMillis() - 24 * 3600 * 1000).commit();
        handle("{\"talrerio_type\":\"landing\",\"active\":\"-1\"}");
        assertEquals(7, storedRows().size());
    }

    @Test
    public void theCollectorsSendDelayIsKeptAndHoldsBackUploads() {
        // an earlier run was told to wait 5 minutes, and has just uploaded
        prefs.edit().putInt("send_delay", 5).putLong("send_server_time", System.currentTimeMillis()).commit();

        // This is within 5 minutes of the last upload, so the row stays.
        handle("{\"talrerio_type\":\"custom\"}");
        assertEquals(1, storedRows().size());

        // Six minutes exceeds the 5-minute delay, so both rows go up and the delay is reset to 0.
        prefs.edit().putLong("send_server_time", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        handle("{\"talrerio_type\":\"custom\"}");
        assertEquals(0, storedRows().size());
        assertEquals(0, prefs.getInt("send_delay", -1));
    }

    @Test
    public void aResponseThatIsNotJsonKeepsTheRows() {
        // The test expects the collector's answer to a batch holding this text not to be JSON.
        // Both rows stay and no upload time is saved.
        ContentValues notJson = new ContentValues();
        notJson.put("content", "not json");
        StatDatabase.getInstance(application).insert("talrerio", notJson);

        handle("{\"talrerio_type\":\"custom\"}");

        assertEquals(2, storedRows().size());
        assertFalse(prefs.contains("send_server_time"));
    }

    @Test
    public void theInstallTimeIsKeptInThePreferencesAndTheFile() throws Exception {
        // The install-time file lives under .temp/<package> on external storage, which must be
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), ".temp/" + application.getPackageName());
        file.getParentFile().mkdirs();

        // neither holds one: the server's is kept in both
        StatSettings.INS.saveInstallTime(application, 111);
        assertEquals("111", prefs.getString(StatSettings.keyInstallTime, null));
        assertEquals("111", PropertiesFile.load(file.getPath()).getProperty(application.getPackageName()));

        // only the file holds one: the preferences take it
        prefs.edit().clear().commit();
        PropertiesFile.save(file.getPath(), application.getPackageName(), "222");
        StatSettings.INS.saveInstallTime(application, 999);
        assertEquals("222", prefs.getString(StatSettings.keyInstallTime, null));
        assertEquals(222, StatSettings.INS.getInstallTime(application));

        // the preferences hold one: the file takes it
        file.delete();
        StatSettings.INS.saveInstallTime(application, 999);
        Properties saved = PropertiesFile.load(file.getPath());
        assertEquals("222", saved.getProperty(application.getPackageName()));
    }
}
