/*
 * Robolectric tests that drive MainActivity through its lifecycle, a fake accelerometer, touch
 * events and its options menu, then check the sounds it plays through shadows of SoundPool and
 * MediaPlayer. The setup method registers media hooks and the sensor before building the activity,
 * so each MediaPlayer the activity creates lands in players in creation order: index 0 is the
 * theme and index 1 is the die sound. The tilt, jumps and touch helpers keep the tests short. Time
 * guards are crossed by idling the main looper rather than by waiting.
 */
package com.sollenia.mariojumper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ShadowSoundPool pool;

	@Before
	public void launch() {
		// Every media source reports a 60000 ms duration with no preparation delay, so a started
		// player keeps playing for 60 seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// This listener must be in place before setup() runs, or the theme player created at
		// launch would not be recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		// The sensor is added before the activity is built so the activity can find an
		// accelerometer when it registers its listener.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The pool lives in a static field of the activity, so it is read by reflection only after
		// setup() has created it.
		pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(MainActivity.class, "mSoundPool"));
		// Past the first shake guard.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Sends one reading with only the y axis set and x and z at zero.
	 */
	private void tilt(float y) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, y, 0}).build());
	}

	/**
	 * Sums both jump sounds, so one shake counts as one jump whichever sound it picks.
	 */
	private int jumps() {
		return pool.getResourcePlaybacks(R.raw.jumpsmall).size()
				+ pool.getResourcePlaybacks(R.raw.jumpsuper).size();
	}

	/**
	 * Both event times are 0, so the length of a press comes from idling the looper between calls
	 * and not from the events themselves.
	 */
	private boolean touch(int action) {
		return activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void launchLoadsTheAdStripListensAndPlaysATheme() {
		WebView web = activity.findViewById(R.id.webView1);
		// The web view is expected to have loaded data that mentions this script name.
		assertTrue(shadowOf(web).getLastLoadData().data.contains("show_app_ad.js"));
		assertTrue(sensors.hasListener(activity.mySensorEventListener, accelerometer));
		int theme = shadowOf(players.get(0)).getSourceResId();
		// Either track is accepted as the launch theme.
		assertTrue(theme == R.raw.supermariomaintheme || theme == R.raw.oldsong);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void shakeJumpsOnlyOnARiseOutsideTheGuard() {
		tilt(9.8f); // the first reading, phone still and upright
		assertEquals(0, jumps());
		// A rise from 9.8 to 12.5 (2.7) counts as a shake once the guard has passed.
		tilt(12.5f);
		assertEquals(1, jumps());
		tilt(9.8f);
		tilt(12.5f); // inside the guard time
		assertEquals(1, jumps());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		tilt(9.8f);
		// A rise of only 1.2, from 9.8 to 11, is expected to play nothing.
		tilt(11f); // a rise under the threshold
		assertEquals(1, jumps());
		// Repeated shakes play both the small and the super jump.
		for (int i = 0; i < 40 && !(pool.wasResourcePlayed(R.raw.jumpsmall)
				&& pool.wasResourcePlayed(R.raw.jumpsuper)); i++) {
			// Each round idles a second so every shake clears the guard, and the loop stops early
			// once both sounds have played, after at most 40 shakes.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			tilt(9.8f);
			tilt(12.5f);
		}
		assertTrue(pool.wasResourcePlayed(R.raw.jumpsmall));
		assertTrue(pool.wasResourcePlayed(R.raw.jumpsuper));
	}

	@Test
	public void holdAndShakePlaysTheCoin() {
		// While a finger is held down, a shake is expected to play the coin instead of a jump.
		touch(MotionEvent.ACTION_DOWN);
		tilt(9.8f);
		tilt(12.5f);
		assertTrue(pool.wasResourcePlayed(R.raw.coinsound));
		assertEquals(0, jumps());
	}

	@Test
	public void onlyAQuickTapThrowsAFireball() {
		assertTrue(touch(MotionEvent.ACTION_DOWN));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(touch(MotionEvent.ACTION_UP));
		touch(MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP);
		// Only the 100 ms press throws a fireball; the 600 ms press adds none.
		assertEquals(1, pool.getResourcePlaybacks(R.raw.fireball).size());
		assertFalse(touch(MotionEvent.ACTION_MOVE));
	}

	@Test
	public void optionsMenuHoldsItsThreeItems() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertNotNull(menu.findItem(R.id.menu_music));
		assertNotNull(menu.findItem(R.id.menu_settings));
		assertNotNull(menu.findItem(R.id.menu_help));
	}

	@Test
	public void musicItemPausesThenResumesTheTheme() {
		shadowOf(activity).clickMenuItem(R.id.menu_music);
		assertFalse(players.get(0).isPlaying());
		shadowOf(activity).clickMenuItem(R.id.menu_music);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void settingsItemCyclesHighLowMediumAndToastsTheLevel() {
		int[] levels = {R.string.menu_sens_high, R.string.menu_sens_low, R.string.menu_sens_medel, R.string.menu_sens_high};
		// The arrays line up by index with levels: the third click, for example, expects medel
		// with a shake of 2.5 and a guard of 500, and the fourth click wraps back to high.
		float[] shake = {1.5f, 3.2f, 2.5f, 1.5f};
		float[] guard = {440, 500, 500, 440};
		for (int i = 0; i < levels.length; i++) {
			shadowOf(activity).clickMenuItem(R.id.menu_settings);
			assertEquals(activity.getString(levels[i]), ShadowToast.getTextOfLatestToast());
			// The delta of 0 demands an exact float match.
			assertEquals(shake[i], (float) ReflectionHelpers.getField(activity, "SHAKE_THRESHOLD"), 0);
			assertEquals(guard[i], (float) ReflectionHelpers.getField(activity, "CALL_THRESHOLD"), 0);
		}
	}

	@Test
	public void helpItemOpensTheInfoDialog() {
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.textView3));
	}

	@Test
	public void leavingPlaysTheDieSoundThenReleasesAndFinishes() {
		MediaPlayer theme = players.get(0);
		// Pausing is expected to release the theme and start the die sound as the second player
		// created.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
		MediaPlayer die = players.get(1);
		assertEquals(R.raw.mariodie, shadowOf(die).getSourceResId());
		assertTrue(die.isPlaying());
		// Sixty-one seconds runs past the 60000 ms duration set at setup, so the die sound
		// completes before the teardown checks below.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertFalse(sensors.hasListener(activity.mySensorEventListener));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(die).getState());
		assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "mSoundPool"));
		assertTrue(activity.isFinishing());
	}
}
