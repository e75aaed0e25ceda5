/*
 * Plain stand-in for the ad service, which is not rebuilt here: it takes each report the SDK sends
 * and writes it to the log, and serves its placeholder art (art/ beside this file) into the SDK's
 * folder. It is left out of the library's jar.
 */
package ir.priraro.sdk.stubs;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class AdService {

	public static final String TAG = "AdService";

	private AdService() {
	}

	public static void send(String report) {
		Log.i(TAG, report);
	}

	// copies close, replay, magnetLogo and shadow.9.png into the SDK's folder; run from the project's root
	public static void storeArt(File directory) throws IOException {
		for (File art : new File("stubs/ir/priraro/sdk/stubs/art").listFiles()) {
			Files.copy(art.toPath(), new File(directory, art.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
