package com.galsario.streamer.addon.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import app.model.ParcelableSettings;

import com.symbol.emdk.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import zebra.ipc.RemoteFile;
import zebra.ipc.SystemManager;

/** What the add-on does on the device through EMDK, the oem_info provider and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private DeviceHost host;
    private SystemManager sink;
    private RemoteFile files;
    private File dir;

    @Before
    public void setUp() {
        host = new DeviceHost().create();
        sink = host.addon.getDisplaySink();
        files = host.addon.getAuthInfo();
        dir = host.app.getFilesDir();
    }

    private File file(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private Uri content(String name, String text) {
        Uri uri = Uri.parse("content://com.example.files/" + name);
        shadowOf(host.app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    private static List<String> cached(String folder) {
        String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder).list();
        return names == null ? new ArrayList<>() : Arrays.asList(names);
    }

    @Test
    public void beforeEmdkOpensEveryOperationAnswersMinusTwo() throws Exception {
        File source = file("a.txt", "a");
        assertEquals(-2, sink.getSystemState(null));
        assertEquals(-2, sink.installApk(source.getPath(), false));
        assertEquals(-2, sink.removePackage(host.app.getPackageName()));
        assertEquals(-2, sink.setPackagePermission("com.example.other",
                new Signature[]{DeviceHost.APP_CERTIFICATE}, Manifest.permission.CAMERA, 1));
        assertEquals(-2, files.copyFile(source.getPath(), new File(dir, "b.txt").getPath()));
        assertEquals(-2, files.copyUriToFile("file:" + source, new File(dir, "b.txt").getPath(), true));
    }

    @Test
    public void afterTheServiceStopsOperationsAnswerMinusTwo() throws Exception {
        assertTrue(host.awaitEmdk());
        host.service.onDestroy();
        File source = file("a.txt", "a");
        assertEquals(-2, (int) host.call(() -> sink.getSystemState("")));
        assertEquals(-2, (int) host.call(() -> sink.installApk(source.getPath(), false)));
        assertEquals(-2, (int) host.call(() -> files.copyFile(source.getPath(), new File(dir, "b.txt").getPath())));
    }

    @Test
    public void rebootAppliesTheProfileFromTheAssets() throws Exception {
        assertTrue(host.awaitEmdk());
        assertEquals(0, (int) host.call(() -> sink.getSystemState("")));
        assertTrue(host.idleUntil(() -> ProfileManager.rebootRequests(host.app) == 1));
    }

    @Test
    public void installAndUpgradeNeedAnExistingApk() throws Exception {
        assertTrue(host.awaitEmdk());
        String apk = file("app.apk", "apk").getPath();
        assertEquals(0, (int) host.call(() -> sink.installApk(apk, false)));
        assertEquals(0, (int) host.call(() -> sink.installApk(apk, true)));
        assertEquals(-2, (int) host.call(() -> sink.installApk(new File(dir, "missing.apk").getPath(), false)));
    }

    @Test
    public void uninstallNeedsAnInstalledPackage() throws Exception {
        assertTrue(host.awaitEmdk());
        host.install("com.example.tool", DeviceHost.APP_CERTIFICATE);
        assertEquals(0, (int) host.call(() -> sink.removePackage("com.example.tool")));
        assertEquals(-2, (int) host.call(() -> sink.removePackage("com.example.absent")));
    }

    @Test
    public void upgradeFromContentUriLeavesNoCachedApk() throws Exception {
        assertTrue(host.awaitEmdk());
        Uri uri = content("app.apk", "apk");
        assertEquals(0, (int) host.call(() -> sink.processUri(uri)));
        assertEquals(new ArrayList<>(), cached("apk"));
    }

    @Test
    public void permissionResultsOfOtherPackagesReachTheCallbacks() throws Exception {
        assertTrue(host.awaitEmdk());
        List<String> reports = new ArrayList<>();
        host.addon.registerCallback(AddOnBinderTest.callback(reports));
        host.install("com.example.other", DeviceHost.APP_CERTIFICATE);
        Signature[] signatures = {DeviceHost.APP_CERTIFICATE};

        assertEquals(0, (int) host.call(() -> sink.setPackagePermission(host.app.getPackageName(), signatures, Manifest.permission.CAMERA, 1)));
        assertEquals(0, (int) host.call(() -> sink.setPackagePermission("com.example.other", signatures, Manifest.permission.CAMERA, 1)));
        assertEquals(-2, (int) host.call(() -> sink.setPackagePermission("com.example.other", new Signature[0], Manifest.permission.CAMERA, 1)));
        assertTrue(host.idleUntil(() -> reports.contains("com.example.other/android.permission.CAMERA/1")));
        assertTrue(reports.stream().noneMatch(report -> report.startsWith(host.app.getPackageName())));
    }

    @Test
    public void serialAndImeiNeedTheGrantedAccess() throws Exception {
        ShadowBuild.setSerial("ZB1234567");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(host.addon.getInputSource().getBuildSerial());
        assertNull(host.addon.getInputSource().getImei());

        assertTrue(host.idleUntil(() -> host.addon.getInputSource().getImei() != null));
        assertEquals("ZB1234567", host.addon.getInputSource().getBuildSerial());
        assertEquals("356938035643809", host.addon.getInputSource().getImei());
    }

    @Test
    public void connectedBluetoothDevicesAreListed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice scanner = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scanner).setName("Scanner");
        shadowOf(scanner).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(scanner).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PERIPHERAL));
        shadowOf(scanner).setConnected(true);
        BluetoothDevice away = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(scanner, away)));

        List<ParcelableSettings> devices = host.addon.getInputSource().getConnectedDevices();
        assertEquals(1, devices.size());
        assertEquals("Scanner", devices.get(0).title);
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, devices.get(0).level);
        assertEquals("00:11:22:33:44:55", devices.get(0).summary);
        assertEquals(BluetoothClass.Device.Major.PERIPHERAL, devices.get(0).priority);
    }

    @Test
    public void fileInfoAnswersExistsAndIsDirectoryOnly() throws Exception {
        assertEquals("{\"exists\":\"true\"}", files.queryFileInfo(dir.getPath(), "exists"));
        assertEquals("{\"isDirectory\":\"false\"}", files.queryFileInfo(new File(dir, "none").getPath(), "isDirectory"));
        assertNull(files.queryFileInfo(dir.getPath(), "size"));
    }

    @Test
    public void copyFileCopiesAnExistingSource() throws Exception {
        assertTrue(host.awaitEmdk());
        File source = file("source.txt", "payload");
        File target = new File(dir, "copies/target.txt");
        assertEquals(0, (int) host.call(() -> files.copyFile(source.getPath(), target.getPath())));
        assertEquals("payload", read(target));
        assertEquals(-2, (int) host.call(() -> files.copyFile(new File(dir, "missing").getPath(), target.getPath())));
    }

    @Test
    public void downloadOverwritesOnlyWhenAsked() throws Exception {
        assertTrue(host.awaitEmdk());
        String url = file("remote.txt", "new").toURI().toString();
        File target = file("local.txt", "old");
        assertEquals(0, (int) host.call(() -> files.copyUriToFile(url, target.getPath(), false)));
        assertEquals("old", read(target));
        assertEquals(0, (int) host.call(() -> files.copyUriToFile(url, target.getPath(), true)));
        assertEquals("new", read(target));
    }

    @Test
    public void importFromContentUriCopiesAndLeavesNoCachedFile() throws Exception {
        assertTrue(host.awaitEmdk());
        Uri uri = content("notes.txt", "imported");
        File target = new File(dir, "notes.txt");
        assertEquals(0, (int) host.call(() -> files.pullUriToFile(uri, target.getPath())));
        assertEquals("imported", read(target));
        assertEquals(new ArrayList<>(), cached("temp"));
    }
}
