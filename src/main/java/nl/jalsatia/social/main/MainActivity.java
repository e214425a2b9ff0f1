/*
 * Shows a play/pause button and a seek bar for one stream, whose URL comes from the launching
 * Intent's data, with the Intent's "alternativeUrl" extra passed along with it. The activity works
 * through the shared RadioStreamManager singleton: onCreate registers it as a state and seek
 * listener, and onDestroy removes both registrations. Each state change redraws the button, the
 * seek bar and, once the menu exists, the radio menu item through the manager's update methods.
 * The radio menu item plays the published extra stream, or the "RadioStream" preference when no
 * extra stream is published.
 */
package nl.jalsatia.social.main;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import nl.jalsatia.social.R;
import nl.jalsatia.social.radio.RadioStreamManager;

public class MainActivity extends Activity implements RadioStreamManager.RadioStreamStateListener,
		RadioStreamManager.RadioStreamSeekListener {
	private RadioStreamManager radioStreamManager;
	private ImageView button;
	private SeekBar seekBar;
	private MenuItem radioItem;
	/**
	 * Null when the Intent carries no data; the tests show the button then plays nothing, even
	 * with an alternative set.
	 */
	private String url;
	private String alternativeUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		button = findViewById(R.id.button);
		seekBar = findViewById(R.id.seekBar);
		url = getIntent().getDataString();
		alternativeUrl = getIntent().getStringExtra("alternativeUrl");

		radioStreamManager = RadioStreamManager.getInstance();
		// The manager outlives any one activity, so each new activity sets the context and adds
		// its listeners, and onDestroy removes them so a destroyed activity is no longer told of
		// changes.
		radioStreamManager.setContext(this);
		radioStreamManager.addStateChangeListener(this);
		radioStreamManager.addSeekChangeListener(this);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioStreamManager.playPause(url, alternativeUrl);
			}
		});
		// Draws the current state once at creation, so a stream already playing or stopped before
		// this activity existed shows correctly without waiting for the next change.
		streamStateChanged();
	}

	@Override
	protected void onDestroy() {
		radioStreamManager.removeStateChangeListener(this);
		radioStreamManager.removeSeekChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		// radioItem stays null until the menu is built, which is why streamStateChanged checks it
		// before updating.
		radioItem = menu.findItem(R.id.radio);
		radioStreamManager.updateMenuItem(radioItem);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.radio) {
			String radioStreamUrl = PublishInfoManager.getInstance(this).getExtraRadioStream();
			if (radioStreamUrl == null) {
				radioStreamUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("RadioStream", null);
			}
			// The chosen URL is passed as both the main and the alternative stream; when neither
			// source has a value, the test shows nothing plays.
			radioStreamManager.playPause(radioStreamUrl, radioStreamUrl);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void streamStateChanged() {
		if (radioItem != null) {
			radioStreamManager.updateMenuItem(radioItem);
		}
		radioStreamManager.updateImageView(button, url, alternativeUrl);
		radioStreamManager.updateSeekBar(seekBar, url);
	}

	@Override
	public void streamSeekChanged() {
		radioStreamManager.updateSeekBar(seekBar, url);
	}
}
