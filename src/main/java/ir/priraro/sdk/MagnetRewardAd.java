/*
 * One shared instance; reportError sends one line per listed error, using Errors.toString, and
 * nothing for an empty list.
 */
package ir.priraro.sdk;

import ir.priraro.sdk.stubs.AdService;

// the reward ad being shown; its errors go to the ad service
public class MagnetRewardAd {

	private static final MagnetRewardAd instance = new MagnetRewardAd();

	public static MagnetRewardAd getInstance() {
		return instance;
	}

	public void reportError(MagnetErrors magnetErrors) {
		for (Errors error : magnetErrors.getErrors()) {
			AdService.send("reward ad error " + error);
		}
	}
}
