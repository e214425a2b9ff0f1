/*
 * Drives MainActivity under Robolectric, with shadow media players that play only URLs registered
 * with a duration, and checks the button image, seek bar, menu icon, toasts and audio focus as the
 * stream plays, stops, fails and resumes. setUp stores the shadow of each newly created player in
 * player, so assertions look at the latest one. leaveStopped resets the shared singletons so that
 * no test sees another's state. The helpers build the activity from an Intent, advance the main
 * looper's clock and read which drawable resource an image came from.
 */
package nl.jalsatia.social.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import nl.jalsatia.social.R;
import nl.jalsatia.social.radio.RadioStreamManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String URL = "http://localhost/a.mp3";
	private static final String ALT = "http://localhost/b.mp3";
	private MainActivity activity;
	private ImageView button;
	private SeekBar seekBar;
	private ShadowMediaPlayer player;

	@Before
	public void setUp() {
		// Overwritten on each creation, so after a fallback or a reopen player points at the
		// newest MediaPlayer.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
		// 60000 ms long with a 0 ms preparation delay; an unregistered URL fails to open, which
		// failedOpenShowsStopped relies on.
		playable(URL, 60000);
		playable(ALT, 60000);
	}

	@After
	public void leaveStopped() throws Exception {
		// Stops whatever the test left playing, then destroy releases the player and audio focus,
		// so the next test starts from a stopped singleton.
		RadioStreamManager.getInstance().playPause(null, null);
		RadioStreamManager.getInstance().destroy();
		// the next test runs in a new application, whose preferences the old instance can't see
		Field publishInfoManager = PublishInfoManager.class.getDeclaredField("instance");
		// The field is private and static, so reflection clears it, and getInstance then builds a
		// new instance from the next application's context.
		publishInfoManager.setAccessible(true);
		publishInfoManager.set(null, null);
	}

	private static void playable(String url, int duration) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(duration, 0));
	}

	private void start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (url != null) {
			intent.setData(Uri.parse(url));
		}
		intent.putExtra("alternativeUrl", ALT);
		// setup() drives the activity to resumed and visible, so the options menu has been created
		// and radioItem() can find the item.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		button = activity.findViewById(R.id.button);
		seekBar = activity.findViewById(R.id.seekBar);
	}

	private static void idleFor(int ms) {
		// The main looper runs posted tasks only when idled: idleFor(0) runs what is due now,
		// while a larger value also moves the clock, so the playback position advances.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click() {
		button.performClick();
		// Runs what the click posted, such as a zero-delay preparation, before the caller asserts.
		idleFor(0);
	}

	private static int image(Drawable drawable) {
		// Drawables are compared by the resource id they were loaded from, because each load gives
		// a new object.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private AudioManager audioManager() {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private MenuItem radioItem() {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.radio);
	}

	@Test
	public void startsStopped() {
		start(URL);
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
		assertEquals(View.GONE, seekBar.getVisibility());
		assertEquals(R.drawable.ic_menu_play, image(radioItem().getIcon()));
	}

	@Test
	public void buttonPlaysAndStops() {
		start(URL);
		click();
		assertTrue(RadioStreamManager.getInstance().isPlaying(URL));
		assertSame(RadioStreamManager.getInstance(), shadowOf(audioManager()).getLastAudioFocusRequest().listener);
		assertEquals(R.drawable.ic_button_pause, image(button.getDrawable()));
		assertEquals(View.VISIBLE, seekBar.getVisibility());
		// The maximum equals the 60000 ms duration registered in setUp.
		assertEquals(60000, seekBar.getMax());

		click();
		assertFalse(RadioStreamManager.getInstance().isPlaying());
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
		assertEquals(View.GONE, seekBar.getVisibility());
		assertSame(RadioStreamManager.getInstance(), shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void resumesWhereItStopped() {
		start(URL);
		click();
		// After 5000 ms of play, a stop and a replay must resume at 5000 ms or later.
		idleFor(5000);
		click();
		click();
		assertTrue(player.getCurrentPositionRaw() >= 5000);

		click();
		// Shortening the URL to 4000 ms puts the saved position past the end, so the next play
		// must start below 1000 ms.
		playable(URL, 4000);
		click();
		assertTrue(player.getCurrentPositionRaw() < 1000);
	}

	@Test
	public void fallsBackToTheAlternative() {
		// A negative preparation delay keeps preparation from finishing, so the test raises the
		// error by hand.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, -1));
		start(URL);
		click();
		// The first error, with an alternative available, shows the loading toast and moves to
		// ALT; the second, on ALT, shows the unavailable toast and leaves the play image.
		player.invokeErrorListener(1, 0);
		assertEquals("Bezig met laden. Dit kan even duren.", ShadowToast.getTextOfLatestToast());
		idleFor(0);
		assertTrue(RadioStreamManager.getInstance().isPlaying(ALT));
		assertEquals(R.drawable.ic_button_pause, image(button.getDrawable()));

		player.invokeErrorListener(1, 0);
		assertEquals("Stream is op het moment niet beschikbaar", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
	}

	@Test
	public void failedOpenShowsStopped() {
		// Never registered, so opening fails at once; registering it afterwards shows that a later
		// click tries again.
		String missing = "http://localhost/missing.mp3";
		start(missing);
		click();
		assertEquals("Stream is op het moment niet beschikbaar", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
		assertFalse(RadioStreamManager.getInstance().isPlaying(missing));
		assertSame(RadioStreamManager.getInstance(), shadowOf(audioManager()).getLastAbandonedAudioFocusListener());

		playable(missing, 60000);
		click();
		assertTrue(RadioStreamManager.getInstance().isPlaying(missing));
	}

	@Test
	public void seekBarFollowsAndSeeksWhilePlaying() {
		// An array so the lambda can count: one call is expected after 2000 ms of play, and two
		// after the stop and 4000 ms more.
		int[] told = {0};
		start(URL);
		RadioStreamManager.getInstance().addSeekChangeListener(() -> told[0]++);
		click();
		idleFor(2000);
		assertEquals(1, told[0]);
		assertTrue(seekBar.getProgress() >= 2000);

		seekBar.setProgress(30000);
		// setProgress alone doesn't end a touch, so the test calls onStopTrackingTouch to act as a
		// user letting go at 30000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idleFor(2000);
		assertTrue(seekBar.getProgress() > 30000);

		click();
		idleFor(4000);
		assertEquals(2, told[0]);
	}

	@Test
	public void radioItemPlaysThePublishedOrPreferredStream() {
		// No Intent data and neither preference set, so the first tap plays nothing.
		start(null);
		activity.onOptionsItemSelected(radioItem());
		assertFalse(RadioStreamManager.getInstance().isPlaying());

		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("RadioStream", URL).commit();
		activity.onOptionsItemSelected(radioItem());
		idleFor(0);
		assertTrue(RadioStreamManager.getInstance().isPlaying(URL));
		assertEquals(R.drawable.ic_menu_stop, image(radioItem().getIcon()));

		// With both preferences set, the published "ExtraRadioStream" wins and playback moves from
		// URL to ALT; a further tap on the item stops it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ExtraRadioStream", ALT).commit();
		activity.onOptionsItemSelected(radioItem());
		idleFor(0);
		assertTrue(RadioStreamManager.getInstance().isPlaying(ALT));
		assertEquals(R.drawable.ic_menu_stop, image(radioItem().getIcon()));

		activity.onOptionsItemSelected(radioItem());
		assertFalse(RadioStreamManager.getInstance().isPlaying());
		assertEquals(R.drawable.ic_menu_play, image(radioItem().getIcon()));
	}

	@Test
	public void audioFocusLossStopsAndGainResumes() {
		start(URL);
		click();
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
		// A transient loss stops playback but keeps focus (nothing abandoned), and the later gain
		// resumes the same URL.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(RadioStreamManager.getInstance().isPlaying());
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
		assertNull(shadowOf(audioManager()).getLastAbandonedAudioFocusListener());

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idleFor(0);
		assertTrue(RadioStreamManager.getInstance().isPlaying(URL));
	}

	@Test
	public void destroyReleasesThePlayerAndTheFocus() {
		start(URL);
		click();
		RadioStreamManager manager = RadioStreamManager.getInstance();
		// destroy must abandon focus both when playback was stopped by a focus loss and when it is
		// playing; in the second case it must also end the player.
		manager.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		manager.destroy();
		assertSame(manager, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());

		start(URL);
		click();
		manager = RadioStreamManager.getInstance();
		manager.destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertSame(manager, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
		start(URL);
		// A fresh activity after destroy shows the play image.
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
	}

	@Test
	public void buttonWithoutUrlPlaysNothing() {
		// The Intent still carries ALT, so this shows that the alternative alone is not played
		// when the main URL is null.
		start(null);
		click();
		assertFalse(RadioStreamManager.getInstance().isPlaying());
		assertEquals(R.drawable.ic_button_play, image(button.getDrawable()));
	}
}
