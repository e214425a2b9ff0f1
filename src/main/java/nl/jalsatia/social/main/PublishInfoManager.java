/*
 * Reads the "ExtraRadioStream" value from the default shared preferences through one lazily
 * created instance.
 */
package nl.jalsatia.social.main;

import android.content.Context;
import android.preference.PreferenceManager;

public class PublishInfoManager {
	private Context context;

	private static PublishInfoManager instance = null;

	private PublishInfoManager(Context context) {
		this.context = context;
	}

	public static PublishInfoManager getInstance(Context context) {
		if (PublishInfoManager.instance == null) {
			// The first caller's application context is kept, not the activity itself, so the
			// activity can be collected; contexts passed in later calls are ignored.
			PublishInfoManager.instance = new PublishInfoManager(context.getApplicationContext());
		}
		return PublishInfoManager.instance;
	}

	// the extra radio stream published to the app, null when none is
	public String getExtraRadioStream() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("ExtraRadioStream", null);
	}
}
