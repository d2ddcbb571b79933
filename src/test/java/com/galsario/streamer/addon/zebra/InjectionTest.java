package com.galsario.streamer.addon.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import app.platform.ipc.PlatformHost;
import app.platform.ipc.PlatformListener;
import app.platform.ipc.PlatformProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.DeviceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import zebra.ipc.SystemManager;

/** Input injection through the add-on and through the platform host. */
@RunWith(RobolectricTestRunner.class)
public class InjectionTest {
    private final KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
    private DeviceHost host;
    private PlatformHost platform;

    /** The service runs and the injection service is bound, but the add-on (and so EMDK) is not. */
    @Before
    public void setUp() {
        host = new DeviceHost();
        host.service = Robolectric.buildService(ZebraService.class).create().get();
        platform = (PlatformHost) host.service.onBind(ZebraService.platformBindIntent);
        host.idleUntil(() -> true);
    }

    @Test
    public void addOnInjectsOnceTheServiceAuthenticated() throws Exception {
        host.addon = (IZebraAddon) host.service.onBind(ZebraService.zebraBindIntent);
        SystemManager sink = host.addon.getDisplaySink();
        assertEquals(-2, sink.injectInputEvent(event, 0));

        assertTrue(host.idleUntil(() -> host.addon.getStringList().contains("com.galsario.cap.injectevent")));
        assertEquals(0, sink.injectInputEvent(event, 2));
        assertEquals(-2, sink.injectInputEvent(null, 2));
        assertEquals(Collections.singletonList(event), host.injection.getInjectedEvents());
    }

    @Test
    public void injectionResumesWhenTheInjectionServiceReconnects() throws Exception {
        host.addon = (IZebraAddon) host.service.onBind(ZebraService.zebraBindIntent);
        SystemManager sink = host.addon.getDisplaySink();
        assertTrue(host.idleUntil(() -> platform.getState() == 1));

        // ZebraService binds the injection service first in onCreate.
        ServiceConnection connection = shadowOf(host.app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.zebra.eventinjectionservice", "EventInjectionService");
        connection.onServiceDisconnected(name);
        assertEquals(0, platform.getState());
        assertEquals(-2, sink.injectInputEvent(event, 2));

        connection.onServiceConnected(name, host.injection);
        assertEquals(1, platform.getState());
        assertEquals(0, sink.injectInputEvent(event, 2));
    }

    @Test
    public void platformHostReportsInjectionStateAndInjects() throws Exception {
        List<String> states = new ArrayList<>();
        PlatformProvider provider = platform.connect(new PlatformListener.PlatformListenerStub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void onStateChanged(int state, int capability, int stateMsg, int session) {
                states.add(state + "/" + capability);
            }
        });
        assertEquals(-2, provider.injectEvent(event, 0));

        host.service.onBind(ZebraService.zebraBindIntent);
        assertTrue(host.idleUntil(() -> platform.getState() == 1));
        assertEquals(4, platform.getCapability());
        assertEquals(Arrays.asList("0/0", "1/4"), states);
        assertEquals(0, provider.injectEvent(event, 0));
        assertEquals(Collections.singletonList(event), host.injection.getInjectedEvents());

        assertEquals(-1, provider.getCount());
        assertEquals(-1, provider.lookupDisplayId("main"));
        assertNull(provider.createSurface(640, 480, 160, 0));
    }
}
