/*
 * Sends debug messages to Android's log under the "Social" tag.
 */
package nl.jalsatia.social.helper;

import android.util.Log;

public class L {
	public static void d(String message) {
		Log.d("Social", message);
	}
}
