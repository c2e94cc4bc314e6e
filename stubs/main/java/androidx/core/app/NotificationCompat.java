package androidx.core.app;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for androidx.core.app.NotificationCompat (an AAR on Google's Maven, not reachable here):
 * its Builder builds a real android.app.Notification through android.app.Notification.Builder (API 26+).
 */
public final class NotificationCompat {
    public static final int PRIORITY_LOW = -1;
    public static final String CATEGORY_PROGRESS = Notification.CATEGORY_PROGRESS;
    public static class Builder {
        private final Notification.Builder b;
        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setContentTitle(CharSequence t) { b.setContentTitle(t); return this; }
        public Builder setContentText(CharSequence t) { b.setContentText(t); return this; }
        public Builder setOngoing(boolean o) { b.setOngoing(o); return this; }
        public Builder setOnlyAlertOnce(boolean o) { b.setOnlyAlertOnce(o); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { b.setProgress(max, progress, indeterminate); return this; }
        /** On API 26+ the channel's importance rules; the priority is kept for older systems only. */
        @SuppressWarnings("deprecation")
        public Builder setPriority(int p) { b.setPriority(p); return this; }
        public Builder setCategory(String c) { b.setCategory(c); return this; }
        public Notification build() { return b.build(); }
    }
}
