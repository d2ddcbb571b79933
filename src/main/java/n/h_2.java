package n;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Notification builder: f title, e text, d content intent, h ongoing, i priority, k when,
 * j small icon, a build. The channel id applies from API 26.
 */
public class h_2 {
    private final Notification.Builder builder;

    @SuppressWarnings("deprecation")
    public h_2(Context context, String channelId) {
        builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
    }

    public h_2 f(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public h_2 e(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public h_2 d(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public h_2 h(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    @SuppressWarnings("deprecation")
    public h_2 i(int priority) {
        builder.setPriority(priority);
        return this;
    }

    public h_2 k(long when) {
        builder.setWhen(when);
        return this;
    }

    public h_2 j(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
