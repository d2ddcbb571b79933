package com.galsario.streamer.addon.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import app.platform.ipc.PlatformHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowSettings;

/** The add-on binder's name, capabilities, callbacks, caller check and launch intent. */
@RunWith(RobolectricTestRunner.class)
public class AddOnBinderTest {
    private DeviceHost host;

    @Before
    public void setUp() {
        host = new DeviceHost();
    }

    static AddonCallback callback(List<String> reports) {
        return new AddonCallback.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void reportProgress(int action, int error) {
                reports.add(action + "/" + error);
            }

            @Override
            public void reportEvent(String tag, String category, int event) {
                reports.add(tag + "/" + category + "/" + event);
            }
        };
    }

    @Test
    public void capabilitiesGrowAsFeaturesBecomeReadyAndAreReported() {
        host.create();
        List<String> reports = new ArrayList<>();
        List<String> unregistered = new ArrayList<>();
        AddonCallback gone = callback(unregistered);
        host.addon.registerCallback(callback(reports));
        host.addon.registerCallback(gone);
        host.addon.unregisterCallback(gone);
        assertEquals("3.1.2", host.addon.getName());

        assertTrue(host.idleUntil(() -> host.addon.getStringList().contains("com.galsario.cap.injectevent")
                && host.display.isEnabled()));
        assertEquals(Arrays.asList("com.galsario.cap.injectevent", "com.galsario.cap.reboot",
                "com.galsario.cap.appinstall", "com.galsario.cap.filepush", "com.galsario.cap.permission",
                "com.galsario.cap.inventory"), host.addon.getStringList());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(host.addon.getStringList().contains("com.galsario.cap.video"));

        assertTrue(reports.size() >= 2);
        assertTrue(reports.stream().allMatch("1/0"::equals));
        assertTrue(unregistered.isEmpty());
    }

    private static Parcel transact(IBinder binder, int code, String descriptor) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }

    @Test
    public void onlyCallersSignedLikeTheAppAreServed() throws Exception {
        host.start();
        host.install("com.example.client", DeviceHost.APP_CERTIFICATE);
        host.install("com.example.foreign", new Signature("0bad".getBytes()));
        shadowOf(host.app.getPackageManager()).setPackagesForUid(10001, "com.example.client");
        shadowOf(host.app.getPackageManager()).setPackagesForUid(10002, "com.example.foreign");
        IBinder addon = host.addon.asBinder();
        String addonDescriptor = "com.galsario.streamer.addon.zebra.IZebraAddon";
        String platformDescriptor = "com.galsario.streamer.platform.IDefaultPlatformHost";

        ShadowBinder.setCallingUid(10001);
        assertEquals("3.1.2", transact(addon, 1, addonDescriptor).readString());
        assertEquals(0, transact(host.platform, PlatformHost.TRANSACTION_getState, platformDescriptor).readInt());

        ShadowBinder.setCallingUid(10002);
        assertThrows(RemoteException.class, () -> transact(addon, 1, addonDescriptor));
        assertThrows(RemoteException.class, () -> transact(addon, IBinder.INTERFACE_TRANSACTION, addonDescriptor));
        assertThrows(RemoteException.class,
                () -> transact(host.platform, PlatformHost.TRANSACTION_getState, platformDescriptor));
    }

    @Test
    public void launchIntentAsksForOverlaysOnlyWhileTheyAreNotAllowed() {
        host.create();
        Intent intent = host.addon.getLaunchIntent();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals(Uri.parse("package:com.galsario.streamer.addon.zebra"), intent.getData());
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(host.addon.getLaunchIntent());
    }
}
