/*
 * Compile-only stand-in for the framework's PackageManager, as a handset vendor's build extends
 * it with getCSCPackageItemIcon. It holds only the members that the widget calls, is put ahead of
 * android-all for the main compile alone, and is never on a test or run class path: there the
 * stock class is used, so the vendor call throws NoSuchMethodError and the widget falls back to
 * the app's own icon.
 */
package android.content.pm;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AndroidException;

public abstract class PackageManager {
    public static class NameNotFoundException extends AndroidException {
        public NameNotFoundException() {
        }

        public NameNotFoundException(String name) {
            super(name);
        }
    }

    public abstract ApplicationInfo getApplicationInfo(String packageName, int flags)
            throws NameNotFoundException;

    public abstract Resources getResourcesForApplication(ApplicationInfo app)
            throws NameNotFoundException;

    public abstract ResolveInfo resolveActivity(Intent intent, int flags);

    /** The vendor's icon for a package or component, or null when it has none. */
    public abstract Drawable getCSCPackageItemIcon(String name);
}
