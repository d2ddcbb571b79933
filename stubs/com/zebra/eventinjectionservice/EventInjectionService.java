/*
 * Stand-in for the device's event-injection service (com.zebra.eventinjectionservice): the
 * service side of InputHandler. A caller authenticates once the EMDK stand-in's AccessMgr allowed
 * its package for com.zebra.eventinjectionservice; events from an authenticated caller are
 * recorded and logged instead of reaching the device's input system.
 */
package com.zebra.eventinjectionservice;

import android.content.Context;
import android.os.Binder;
import android.view.InputEvent;

import com.symbol.emdk.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.input.InputHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventInjectionService extends InputHandler.Stub {
    private static final Logger logger = LoggerFactory.getLogger("MX-Device");

    private final Context context;
    private final Set<Integer> authenticated = new HashSet<>();
    private final List<InputEvent> injected = new ArrayList<>();

    public EventInjectionService(Context context) {
        this.context = context;
    }

    @Override
    public synchronized boolean authenticate() {
        boolean allowed = ProfileManager.isCallerAllowed(context, "com.zebra.eventinjectionservice");
        if (allowed) authenticated.add(Binder.getCallingUid());
        return allowed;
    }

    @Override
    public synchronized boolean handleInputEvent(InputEvent event, int mode) {
        if (event == null || !authenticated.contains(Binder.getCallingUid())) return false;
        injected.add(event);
        logger.info("Injected {} mode:{}", event, mode);
        return true;
    }

    public synchronized List<InputEvent> getInjectedEvents() {
        return new ArrayList<>(injected);
    }
}
