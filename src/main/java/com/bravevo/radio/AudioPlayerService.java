/*
 * Runs radio playback as a service that is both started and bound. Each start command reads the
 * station extras, posts a low-importance foreground notification, and replaces any current
 * MediaPlayer with a fresh one that prepares the stream asynchronously and starts itself once
 * ready. A bound activity reaches this instance through the binder to poll playerState. The player
 * field is the only mutable state: onStartCommand sets it, and releasePlayer clears it, including
 * from onDestroy.
 */
package com.bravevo.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class AudioPlayerService extends Service {

	/**
	 * The channel and the builder must use this same id, or the notification has no channel to
	 * post to.
	 */
	private static final String CHANNEL_ID = "radio";

	private final IBinder binder = new MyBinder();
	/**
	 * Null before the first start and after any release; playerState reports "paused" in both
	 * cases.
	 */
	private MediaPlayer player;

	//lets the bound activity reach the service
	public class MyBinder extends Binder {
		AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Shows the station in the foreground notification and plays its stream; a new start replaces
	 * the stream that plays.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Extras are read without defaults, so a missing extra gives null.
		String stationName = intent.getStringExtra("stationName");
		String stationText = intent.getStringExtra("stationText");
		String stationStream = intent.getStringExtra("stationStream");
		String stationIcon = intent.getStringExtra("stationIcon");

		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(
				new NotificationChannel(CHANNEL_ID, "Radio", NotificationManager.IMPORTANCE_LOW));
		// getIdentifier resolves the drawable by its name and returns 0 if there is none; for
		// example, "station1_logo800" gives R.drawable.station1_logo800.
		Notification notification = new Notification.Builder(this, CHANNEL_ID)
				.setContentTitle(stationName)
				.setContentText(stationText)
				.setSmallIcon(getResources().getIdentifier(stationIcon, "drawable", getPackageName()))
				.build();
		// Every start uses id 1, so a new station replaces the notification rather than adding a
		// second one.
		startForeground(1, notification);

		// The previous player is released first so that only one stream plays; switching from rock
		// to pop stops the rock stream here.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		try {
			player.setDataSource(stationStream);
			//start once the stream is ready
			player.setOnPreparedListener(MediaPlayer::start);
			// prepareAsync returns at once, and isPlaying stays false until the prepared listener
			// starts playback, so playerState says "paused" in the meantime.
			player.prepareAsync();
		} catch (IOException e) {
			// On failure the new player stays unprepared, so playerState keeps reporting "paused".
			Log.e("PLAYER", "Cannot play " + stationStream + ": " + e);
		}
		return START_NOT_STICKY;
	}

	//"playing" or "paused", compared with == by MainActivity
	public String playerState() {
		// It returns literals, so each state is a single interned instance; that is why identity
		// comparison works.
		if (player != null && player.isPlaying()) {
			return "playing";
		}
		return "paused";
	}

	private void releasePlayer() {
		if (player != null) {
			// Nulling the field after release stops later calls from touching a released player.
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// STOP_FOREGROUND_REMOVE also takes the notification down.
		stopForeground(STOP_FOREGROUND_REMOVE);
		super.onDestroy();
	}
}
