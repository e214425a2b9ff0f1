/*
 * Plays one audio stream URL at a time through a single shared MediaPlayer owned by a lazily
 * created singleton. playPause is the entry point: it stops any current playback and, for a new
 * URL, requests audio focus and prepares asynchronously. Once prepared, it resumes from a
 * remembered position, notifies state listeners and starts a repeating timer for seek listeners.
 * On a player error it falls back once to the alternative URL. The static streamUrl drives the
 * menu, button and seek bar updates, so setContext must be called before playPause or any update
 * method.
 */
package nl.jalsatia.social.radio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.PublishInfoManager;

/**
 * Registered with AudioManager through requestAudioFocus, so focus loss stops playback and a later
 * gain replays the interrupted URL.
 */
public class RadioStreamManager implements AudioManager.OnAudioFocusChangeListener {
	private Context context;
	private MediaPlayer mediaPlayer;
	private List<RadioStreamStateListener> stateListeners = new ArrayList<RadioStreamStateListener>();
	private List<RadioStreamSeekListener> seekListeners = new ArrayList<RadioStreamSeekListener>();
	/**
	 * Last playback position in milliseconds per stream URL; stop() writes it and onPrepared reads
	 * it when the same URL is prepared again.
	 */
	private Hashtable<String, Integer> positions = new Hashtable<String, Integer>();
	private AudioManager audioManager;
	/**
	 * Non-null only between a focus loss and the next gain; while set, stop() keeps the audio
	 * focus instead of abandoning it.
	 */
	private String streamUrlOnAudioFocusLoss;
	private Handler handler = new Handler();
	/**
	 * Built on the first onPrepared and reused afterwards, so removeCallbacks(timer) always
	 * targets the same Runnable.
	 */
	private Runnable timer;

	/**
	 * Static, so every instance sees the current url; destroy() stops playback and clears it.
	 */
	private static String streamUrl;

	private static RadioStreamManager instance = null;

	private RadioStreamManager() {
	}

	/**
	 * Not synchronized. After destroy() the next call builds a fresh instance with no context,
	 * listeners or saved positions.
	 */
	public static RadioStreamManager getInstance() {
		if (RadioStreamManager.instance == null) {
			RadioStreamManager.instance = new RadioStreamManager();
		}
		return RadioStreamManager.instance;
	}

	public void destroy() {
		// Cleared first, so that stop() also abandons the focus kept after a focus loss.
		streamUrlOnAudioFocusLoss = null;
		stop();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		streamUrl = null;
		RadioStreamManager.instance = null;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void addStateChangeListener(RadioStreamStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateChangeListener(RadioStreamStateListener listener) {
		stateListeners.remove(listener);
	}

	public void addSeekChangeListener(RadioStreamSeekListener listener) {
		seekListeners.add(listener);
	}

	public void removeSeekChangeListener(RadioStreamSeekListener listener) {
		seekListeners.remove(listener);
	}

	/**
	 * Resolves the radio URL from the publish info extra, then the "RadioStream" preference; if
	 * both are null the menu item is left unchanged. The stop icon means that URL is current. Both
	 * icons are tinted with headerTextColor, which defaults to black.
	 */
	public void updateMenuItem(MenuItem menuItem) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String radioStreamUrl = PublishInfoManager.getInstance(context).getExtraRadioStream();
		if (radioStreamUrl == null) {
			radioStreamUrl = settings.getString("RadioStream", null);
		}
		if (radioStreamUrl != null) {
			boolean isPlaying = streamUrl != null;
			if (isPlaying && streamUrl.equals(radioStreamUrl)) {
				Drawable d = context.getResources()
						.getDrawable(R.drawable.ic_menu_stop);
				d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")),
						PorterDuff.Mode.SRC_ATOP);
				menuItem.setIcon(d);
			} else {
				Drawable d = context.getResources()
						.getDrawable(R.drawable.ic_menu_play);
				d.setColorFilter(Color.parseColor(settings.getString("headerTextColor", "#000000")),
						PorterDuff.Mode.SRC_ATOP);
				menuItem.setIcon(d);
			}
		}
	}

	public void updateImageView(ImageView buttonImageView, String url, String alternativeUrl) {
		boolean isPlaying = streamUrl != null;
		// Either URL counts, because after an error fallback streamUrl holds the alternative URL.
		if (isPlaying && (streamUrl.equals(url) || streamUrl.equals(alternativeUrl))) {
			Drawable d = context.getResources().getDrawable(R.drawable.ic_button_pause);
			d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			buttonImageView.setImageDrawable(d);
		} else {
			Drawable d = context.getResources().getDrawable(R.drawable.ic_button_play);
			d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			buttonImageView.setImageDrawable(d);
		}
	}

	@SuppressLint("NewApi")
	public void updateSeekBar(final SeekBar seekBar, String url) {
		// Shown only while this exact URL is actually playing. Max and progress are both in
		// milliseconds.
		if (isPlaying(url)) {
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setProgress(mediaPlayer.getCurrentPosition());

			seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

			// SeekBar.getThumb() exists only from API 16, which is why the check and the NewApi
			// suppression are needed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				seekBar.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			}
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeks only when the thumb is released, so dragging does not issue a seek for
					// every step.
					seek(seekBar.getProgress());
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
			});
		} else {
			seekBar.setVisibility(View.GONE);
		}
	}

	// check if player is playing
	public synchronized boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	// check if stream url is playing
	public synchronized boolean isPlaying(String url) {
		return mediaPlayer != null && mediaPlayer.isPlaying() && url != null && url.equals(streamUrl);
	}

	// stop player
	public synchronized void stop() {
		L.d("RadioStreamManager begin stop");
		if (mediaPlayer != null) {
			try {
				// Saves the position before stopping, so replaying the same URL resumes there.
				if (streamUrl != null && mediaPlayer.isPlaying()) {
					positions.put(streamUrl, mediaPlayer.getCurrentPosition());
				}
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				// Reset returns the player to its idle state, which setDataSource in playPause
				// requires.
				mediaPlayer.reset();
				handler.removeCallbacks(timer);

				// Focus is kept while a focus-loss replay is pending; see onAudioFocusChange.
				if (audioManager != null && streamUrlOnAudioFocusLoss == null) {
					audioManager.abandonAudioFocus(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// seek to position
	public synchronized void seek(int position) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
	}

	// toggle play and stop for given url
	public synchronized void playPause(final String url, final String altUrl) {
		if (audioManager == null) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
		// The toggle follows from the condition below. While A plays, playPause(A, B) stops and
		// takes the else branch, which clears streamUrl. playPause(C, D) stops A and starts C. A
		// null url or altUrl also takes the else branch, so nothing plays.
		stop();
		if (url != null && !url.equals(streamUrl) && altUrl != null && !altUrl.equals(streamUrl)) {
			try {
				// Set before preparing so updateImageView shows pause right away, before
				// onPrepared.
				streamUrl = url;
				audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);

				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				mediaPlayer.setDataSource(context, Uri.parse(streamUrl));
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// A saved position is used only if it lies inside the media. For example,
						// a saved 90000 ms with a duration of 60000 ms skips the seek and starts
						// from the beginning.
						if (positions.containsKey(streamUrl)) {
							int pos = positions.get(streamUrl);
							if (pos < mp.getDuration()) {
								seek(pos);
							}
						}
						mp.start();
						for (RadioStreamStateListener listener: stateListeners) {
							listener.streamStateChanged();
						}

						if (timer == null) {
							// periodically notify seek listeners while playing
							timer = new Runnable() {
								@Override
								public void run() {
									if (isPlaying()) {
										for (RadioStreamSeekListener listener: seekListeners) {
											listener.streamSeekChanged();
										}
										// Reposts itself only while playing, so the chain ends
										// once playback stops and the next onPrepared starts it
										// again.
										handler.postDelayed(this, SEEK_UPDATE_INTERVAL);
									}
								}
							};
						}
						// Removing first prevents a second onPrepared, for example after a
						// fallback, from running two parallel tick chains.
						handler.removeCallbacks(timer);
						handler.postDelayed(timer, SEEK_UPDATE_INTERVAL);
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Falls back at most once. The first error switches streamUrl to altUrl
						// and prepares again. An error on altUrl, or a null altUrl, reaches the
						// give-up branch, which releases the player, clears the URL and abandons
						// focus.
						if (altUrl == null || altUrl.equals(streamUrl)) {
							Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();
							mediaPlayer.release();
							mediaPlayer = null;
							streamUrl = null;
							audioManager.abandonAudioFocus(RadioStreamManager.this);
						} else {
							Toast.makeText(context, "Bezig met laden. Dit kan even duren.", Toast.LENGTH_LONG).show();
							streamUrl = altUrl;
							mp.reset();
							try {
								mp.setDataSource(context, Uri.parse(streamUrl));
								mp.prepareAsync();
							} catch (Exception e) {
								Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT)
										.show();
								mediaPlayer.release();
								mediaPlayer = null;
								streamUrl = null;
								audioManager.abandonAudioFocus(RadioStreamManager.this);
								e.printStackTrace();
							}
						}
						for (RadioStreamStateListener listener: stateListeners) {
							listener.streamStateChanged();
						}
						// Returning true marks the error as handled, so MediaPlayer does not go on
						// to call an OnCompletionListener.
						return true;
					}
				});
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Toast.makeText(context, "Stream is op het moment niet beschikbaar", Toast.LENGTH_SHORT).show();
				mediaPlayer.release();
				mediaPlayer = null;
				streamUrl = null;
				audioManager.abandonAudioFocus(this);
				e.printStackTrace();
			}
		} else {
			streamUrl = null;
		}

		// Runs in every branch, before preparation finishes; onPrepared notifies listeners again
		// once playback really starts.
		for (RadioStreamStateListener listener: stateListeners) {
			listener.streamStateChanged();
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.i("Social", "onAudioFocusChange " + focusChange + " " + streamUrl);
		// AUDIOFOCUS_LOSS is -1 and the transient losses are -2 and -3, so this covers permanent,
		// transient and duck losses alike.
		if (focusChange <= AudioManager.AUDIOFOCUS_LOSS) {
			// Recorded before stop() so that stop keeps the focus for the coming replay.
			streamUrlOnAudioFocusLoss = streamUrl;

			stop();
			streamUrl = null;
			for (RadioStreamStateListener listener : stateListeners) {
				listener.streamStateChanged();
			}
		} else {
			// Any gain replays the remembered URL, passing it as both url and altUrl. streamUrl is
			// null by then, so a non-null URL starts playing again; a null one just stops.
			playPause(streamUrlOnAudioFocusLoss, streamUrlOnAudioFocusLoss);
			streamUrlOnAudioFocusLoss = null;
		}
	}

	public interface RadioStreamStateListener {
		void streamStateChanged();
	}
	public interface RadioStreamSeekListener {
		void streamSeekChanged();
	}

	/**
	 * Milliseconds between seek listener notifications while playing.
	 */
	private static final int SEEK_UPDATE_INTERVAL = 2000;
}
