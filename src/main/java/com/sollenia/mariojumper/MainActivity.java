/*
 * Turns phone shakes and screen touches into game sound effects while a background theme plays.
 * onCreate registers the accelerometer listener, loads effects into a shared SoundPool keyed by
 * small integers, and starts one of two themes chosen at random. The listener calls shakeDetected,
 * which reads the touch-held flag kept by onTouchEvent to choose a coin sound or a jump sound. The
 * options menu changes the thresholds the listener compares against. Pausing plays a closing sound
 * and, when it ends, releases the player, sensor listener and sound pool and finishes the
 * activity.
 */
package com.sollenia.mariojumper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class MainActivity extends Activity {

	/**
	 * Static, so it is shared across instances; the completion handler in onPause releases it and
	 * then sets it to null.
	 */
	private static SoundPool mSoundPool;
	private static HashMap<Integer, Integer> mSoundPoolMap;
	private SensorManager mySensorManager;
	private float last_x; private float last_y;
	float last_z;
	private long lastCall;
	/**
	 * Minimum milliseconds between two reported shakes; the settings menu switches it between 500
	 * and 440.
	 */
	private float CALL_THRESHOLD = 500;
	private long time;
	private boolean isScreenHeldTouched = false;
	private MediaPlayer mp;
	private Dialog dialog;
	/**
	 * Minimum rise in the y acceleration between two consecutive readings that counts as a shake.
	 */
	private float SHAKE_THRESHOLD = 2.5f;
	/**
	 * Sensitivity step cycled by the settings menu item: 0 is medium, 1 is high, and it is set to
	 * -1 after low so the next increment wraps back to 0.
	 */
	private int currentSensIndex = 0;
	private WebView web;
	private boolean onpause;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setUpDialog();
		new AdView(this,AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		 web = findViewById(R.id.webView1);
		 web.getSettings().setJavaScriptEnabled(true);
		 web.setBackgroundColor(Color.TRANSPARENT);
		 String custom_html = "<html><body style='margin:0;padding:0;'><script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script></body></html>";
			web.loadData(custom_html, "text/html", "utf-8");
		
		 mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	     mySensorManager.registerListener(mySensorEventListener,
	    		 mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	    		 SensorManager.SENSOR_DELAY_GAME);
	   
	     // Up to 17 streams may play at once on the music stream.
	     mSoundPool = new SoundPool(17, AudioManager.STREAM_MUSIC, 0);
	     mSoundPoolMap = new HashMap<Integer, Integer>();
	     
	     // Keys 1 and 2 are the small and the super jump; a shake picks either at random.
	     mSoundPoolMap.put(1, mSoundPool.load(getApplicationContext(), R.raw.jumpsmall, 1));
	     mSoundPoolMap.put(2, mSoundPool.load(getApplicationContext(), R.raw.jumpsuper, 1));
	     mSoundPoolMap.put(3, mSoundPool.load(getApplicationContext(), R.raw.coinsound, 1));
	     mSoundPoolMap.put(4, mSoundPool.load(getApplicationContext(), R.raw.fireball, 1));
	     mSoundPoolMap.put(5, mSoundPool.load(getApplicationContext(), R.raw.mariodie, 1));
	     

	     Random rand = new Random();
	     if(rand.nextInt(2) == 0) {
	    	 mp = MediaPlayer.create(getApplicationContext(), R.raw.supermariomaintheme);
	     } else {
	    	 mp = MediaPlayer.create(getApplicationContext(), R.raw.oldsong);
	     }
	     
	     try {
			mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	        mp.start();
	     
	}
	SensorEventListener mySensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
		    float y = se.values[1];
		    // The first reading seeds last_y so it is not compared against the zero default; a
		    // real reading of exactly 0 also reseeds it, giving a delta of 0.
		    if (last_y == 0)
		    {
		    	last_y = y;
		    }
		    // Only a rise counts: y going from 1.0 to 4.0 gives 3.0, above the default 2.5, so a
		    // shake fires if more than 500 ms have passed since the last one; going from 4.0 to
		    // 1.0 gives -3.0 and is ignored.
		    float delta_y = y - last_y;
			if(delta_y > SHAKE_THRESHOLD && Math.abs(System.currentTimeMillis() - lastCall) > CALL_THRESHOLD) {
				shakeDetected();
				lastCall = System.currentTimeMillis();
			}
			// Updated on every event, so the delta measures change between consecutive samples,
			// not from a resting baseline.
			last_y = y;
			last_x = x;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_music) {
			if(mp.isPlaying()) {
				mp.pause();
			} else {
				mp.start();
			}
			
		}else if (item.getItemId() == R.id.menu_settings) {
			// From 0, the first tap gives 1 (high: 1.5 and 440 ms), the second gives 2 (else
			// branch: low, 3.2, reset to -1), and the third gives 0 (medium: 2.5 and 500 ms).
			currentSensIndex++;
			String sensString = "";
			if(currentSensIndex == 0) {
				sensString = getString(R.string.menu_sens_medel);
				SHAKE_THRESHOLD = 2.5f;
				CALL_THRESHOLD = 500;
			} else if(currentSensIndex == 1) {
				sensString = getString(R.string.menu_sens_high);
				SHAKE_THRESHOLD = 1.5f;
				CALL_THRESHOLD = 440;
			} else {
				sensString = getString(R.string.menu_sens_low);
				SHAKE_THRESHOLD = 3.2f;
				currentSensIndex = -1;
				CALL_THRESHOLD = 500;
			}
			Toast.makeText(getApplicationContext(), sensString, Toast.LENGTH_LONG).show();
		}
		else {
			// Any item other than music and settings shows the info dialog built once in
			// setUpDialog.
			dialog.show();
			
		}
		return super.onOptionsItemSelected(item);
	}
	private void setUpDialog() {
	        dialog = new Dialog(this, R.style.Theme_D1NoTitleDim);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.setCancelable(true);
	        dialog.setContentView(R.layout.info_layout);
	        dialog.getWindow().addFlags(LayoutParams.FLAG_BLUR_BEHIND);
	        

	        final Window window = dialog.getWindow();
	        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        window.setGravity(Gravity.CENTER);
	    }

	protected void shakeDetected() {
		// The flag is true between ACTION_DOWN and ACTION_UP, so shaking while a finger rests on
		// the screen plays the coin sound (key 3).
		if(isScreenHeldTouched) {
			mSoundPool.play(mSoundPoolMap.get(3), 1, 1, 1, 0, 1f);
		} else if(!isScreenHeldTouched){
			Random rand = new Random();
			int snd = rand.nextInt(2) + 1;
			mSoundPool.play(mSoundPoolMap.get(snd), 1, 1, 1, 0, 1f);
		}  

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			time = System.currentTimeMillis();
			isScreenHeldTouched = true;
			Log.d("jumper", "Action down!");
			
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			isScreenHeldTouched = false;
			Log.d("jumper", "Action up!");
			Log.d("jumper", System.currentTimeMillis() - time +"");
			// A press released within 500 ms, for example down at t and up at t+300, plays the
			// fireball sound (key 4); longer holds play nothing on release.
			if( (System.currentTimeMillis() - time) < 500) {
				Log.d("jumper", "Short press");
				mSoundPool.play(mSoundPoolMap.get(4), 1, 1, 1, 0, 1f);
			}
			
		} else {
			Log.d("jumper", "Changed press state: " + isScreenHeldTouched);

			// Moves and other actions are reported as unhandled, and the held flag keeps its
			// value.
			return false;
		}
		return true;
	}
	
	/**
	 * Any pause stops and releases the theme, plays the die sound and then finishes the activity
	 * once that sound ends.
	 */
	@Override
	protected void onPause() {
		
		mp.stop();
		mp.release();
		mp = MediaPlayer.create(getApplicationContext(), R.raw.mariodie);
		mp.start();
		// The listener runs only after the closing sound finishes, so cleanup and finish wait for
		// it; its mp parameter is the finished player and shadows the field.
		mp.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				 // Unregistering first stops sensor events from reaching shakeDetected once the
				 // SoundPool below is released and nulled.
				 mySensorManager.unregisterListener(mySensorEventListener);
				 Log.d("jumper", "Sensor");

				mp.release();
				 Log.d("jumper", "mp");
			     mSoundPool.release();
			     Log.d("jumper", "soundpool");

			     mSoundPool = null;
			     Log.d("jumper", "soundpool nulll");
			     mSoundPoolMap.clear();
			     Log.d("jumper", "soundmap");
			     Log.d("jumper", "Finishing, all resources released!");

				finish();
			}
		});
		
		
		super.onPause();
	}
	

}
