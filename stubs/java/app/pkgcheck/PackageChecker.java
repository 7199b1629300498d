/*
 * Stand-in for the outside package-info helper, which no registry serves: a small working
 * replacement with the one call the app makes. It asks the package manager with the flags given
 * and, when that call fails with anything but a missing package, asks again with no flags.
 */
package app.pkgcheck;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageChecker {

	private PackageChecker() {
	}

	public static PackageInfo getPackageInfoOrFallback(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		try {
			return pm.getPackageInfo(packageName, flags);
		} catch (RuntimeException e) {
			return pm.getPackageInfo(packageName, 0);
		}
	}
}
