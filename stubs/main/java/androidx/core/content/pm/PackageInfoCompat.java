package androidx.core.content.pm;

import android.content.pm.PackageInfo;

/** Stand-in for androidx.core.content.pm.PackageInfoCompat (an AAR on Google's Maven, not reachable here). */
public final class PackageInfoCompat {
    private PackageInfoCompat() {}
    public static long getLongVersionCode(PackageInfo info) { return info.getLongVersionCode(); }
}
