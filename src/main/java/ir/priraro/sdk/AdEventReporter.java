/*
 * Buffers report lines in a static list shared by all callers. add and flush both lock the class,
 * and flush sends the lines in the order they were added, then clears the list.
 */
package ir.priraro.sdk;

import ir.priraro.sdk.stubs.AdService;

import java.util.ArrayList;
import java.util.List;

// queues the SDK's reports and hands them to the ad service
public final class AdEventReporter {

	private static final List<String> queue = new ArrayList<String>();

	private AdEventReporter() {
	}

	static synchronized void add(String report) {
		queue.add(report);
	}

	public static synchronized void flush() {
		for (String report : queue) {
			AdService.send(report);
		}
		queue.clear();
	}
}
