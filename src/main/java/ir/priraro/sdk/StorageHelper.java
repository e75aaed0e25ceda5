/*
 * Gives the SDK's art folder, creating it and any missing parents on each call.
 */
package ir.priraro.sdk;

import android.content.Context;

import java.io.File;

public final class StorageHelper {

	private StorageHelper() {
	}

	// the SDK's folder for its art under the app's files
	public static File getDirectory(Context context) {
		File directory = new File(context.getFilesDir(), "magnet");
		directory.mkdirs();
		return directory;
	}
}
