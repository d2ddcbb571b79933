package app.service;

import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.InputEvent;
import android.view.Surface;

import app.input.InputHandler;
import app.platform.ipc.PlatformProvider;
import app.platform.ipc.PlatformSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only injectEvent does real work. Every other call returns -1 or null.
 */
public class PlatformProviderImpl extends PlatformProvider.PlatformProviderStub {
    private static final Logger log = LoggerFactory.getLogger("ST-AddOn");
    private InputHandler handler;

    @Override
    public IBinder getServiceBinder(String name, IBinder caller) {
        return null;
    }

    @Override
    public int getLastError() {
        return -1;
    }

    @Override
    public int getCount() {
        return -1;
    }

    @Override
    public int getSessionId(IBinder caller) {
        return -1;
    }

    public void setHandler(InputHandler handler) {
        this.handler = handler;
    }

    @Override
    public int injectEvent(InputEvent event, int displayId) throws RemoteException {
        // Read into a local once, so a concurrent setHandler cannot null it between the check and
        // the use.
        InputHandler current = handler;
        if (current == null) return -2;
        if (current.handleInputEvent(event, displayId)) return 0;
        // Returns -2 both when no handler is set and when the handler declines the event. 0 means
        // handled.
        return -2;
    }

    @Override
    public int lookupDisplayId(String tag) {
        return -1;
    }

    @Override
    public int attachSurface(IBinder token, Surface surface, int displayId) {
        return -1;
    }

    @Override
    public int setSurfaceBounds(IBinder token, int displayId,
                                Rect videoRegion, Rect bounds) {
        return -1;
    }

    @Override
    public PlatformSurface createSurface(int width, int height, int density, int options) {
        return null;
    }
}
