/*
 * Stand-in for B4A's runtime, which no registry serves: only the members this library calls.
 * It is left out of the library's jar, as B4A brings its own.
 */
package anywheresoftware.b4a;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class BA {

	// set by the app before it uses the library
	public static Context applicationContext;

	private final Object eventTarget;

	// events raised through this BA call the public methods (the subs) of eventTarget
	public BA(Object eventTarget) {
		this.eventTarget = eventTarget;
	}

	public static void Log(String Message) {
		Log.i("B4A", Message);
	}

	public static void LogInfo(String Message) {
		Log.i("B4A", Message);
	}

	public static void LogError(String Message) {
		Log.e("B4A", Message);
	}

	// calls the sub named event (any case) with params and returns what it returns
	public Object raiseEvent(Object sender, String event, Object... params) {
		for (Method sub : eventTarget.getClass().getMethods()) {
			if (sub.getName().equalsIgnoreCase(event)) {
				try {
					return sub.invoke(eventTarget, params);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		// A missing sub throws in this stub, whereas B4A's runtime returns null and ignores an
		// event the app defines no sub for.
		throw new RuntimeException("sub " + event + " not found");
	}

	public @interface ShortName {
		String value();
	}

	public @interface Version {
		float value();
	}

	public @interface Author {
		String value();
	}

	public @interface Hide {
	}
}
