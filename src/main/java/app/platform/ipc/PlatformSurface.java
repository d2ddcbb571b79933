package app.platform.ipc;

import android.os.IInterface;

/**
 * The surface that PlatformProvider.createSurface hands back to the client.
 */
public interface PlatformSurface extends IInterface {
}
