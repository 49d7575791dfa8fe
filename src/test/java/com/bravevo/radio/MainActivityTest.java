/*
 * Exercises MainActivity under Robolectric against the records served by StationServer. Before
 * each test, launch starts the activity fresh, with both stream URLs registered in
 * ShadowMediaPlayer. Tests then act through views, the WebView client, key events or reflection,
 * and assert on screen state, service intents, the foreground notification and the player's data
 * source. Robolectric does not run services by itself, so pressPlay and startNextService build
 * AudioPlayerService, wire its binder for bindService, and hand the recorded start intent to
 * startCommand. Started and stopped service intents queue up in the shadow application, so helpers
 * must take them in order; the main looper is idled after each action so that posted work runs.
 */
package com.bravevo.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stationhub.StationServer;

/** Each feature from the launched screen, with the station stand-in's records (stubs/stations) as input. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These equal the stationStream extras the activity sends for Hub Rock and Hub Pop, as the
	 * tests assert.
	 */
	private static final String ROCK_STREAM = "https://stream.stationhub.example/rock-128.mp3";
	private static final String POP_STREAM = "https://stream.stationhub.example/pop-128.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Stays null until pressPlay builds it, so tests that never press play must not call
	 * startNextService or playingStream.
	 */
	private ServiceController<AudioPlayerService> service;

	@Before
	public void launch() throws Exception {
		// start returns at once when the server is already running, so calling it before every
		// test is harmless.
		StationServer.start();
		for (String stream : new String[] {ROCK_STREAM, POP_STREAM}) {
			// MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so prepareAsync
			// completes on the next looper idle and playerState then reports "playing".
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// setup runs create, start and resume, which includes the station fetch from the server.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// onCreate stops any earlier player
		assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs the work the click posted to the main thread, so assertions see its effects.
		shadowOf(getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String loadedPage() {
		return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	private int playImage() {
		// getCreatedFromResId shows which drawable the button displays, either button100_play or
		// button100_pause.
		return shadowOf(((ImageButton) activity.findViewById(R.id.button_play)).getDrawable()).getCreatedFromResId();
	}

	/** Presses play and does the host's part: starts the service the activity asked for and binds it. */
	private Intent pressPlay() {
		// The service is built before the click so that its binder exists when the activity binds.
		service = Robolectric.buildService(AudioPlayerService.class).create();
		// Robolectric then answers the activity's bindService for this component with this
		// service's binder, so the activity can reach it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
		click(R.id.button_play);
		return startNextService();
	}

	private Intent startNextService() {
		// Robolectric only records startService; the test delivers the intent itself below.
		Intent intent = shadowOf(app).getNextStartedService();
		// bindService records the same intent again
		assertEquals(intent, shadowOf(app).getNextStartedService());
		// Flags 0 and start id 1; the service ignores both.
		service.withIntent(intent).startCommand(0, 1);
		// Idling lets the shadow player finish preparing, which fires the listener that starts
		// playback.
		shadowOf(getMainLooper()).idle();
		return intent;
	}

	private DataSource playingStream() {
		// Read by reflection because the field is private.
		MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
		return shadowOf(player).getDataSource();
	}

	/** The station's name, text and colour on screen, its button highlighted and the others dimmed, its home page loaded. */
	private void assertStationShown(String name, String text, String color, int button, String home) {
		assertEquals(name, text(R.id.stream_status_name));
		assertEquals(text, text(R.id.stream_status_text));
		GradientDrawable playBackground = (GradientDrawable) activity.findViewById(R.id.button_play).getBackground();
		// Compares the play button background's fill with the station colour, for example #C62828
		// for Hub Rock.
		assertEquals(Color.parseColor(color), playBackground.getColor().getDefaultColor());
		for (int station : new int[] {R.id.button_station1, R.id.button_station2, R.id.button_station3, R.id.button_station4}) {
			// Alpha is compared exactly (delta 0): 1.0 for the chosen station and 0.6 for each of
			// the other three.
			assertEquals(station == button ? 1.0f : 0.6f, activity.findViewById(station).getAlpha(), 0);
		}
		assertEquals(home, loadedPage());
	}

	private static WebResourceRequest link(String url) {
		// The proxy answers every WebResourceRequest method with the parsed Uri, so only getUrl is
		// meaningful; any method with another return type would throw ClassCastException.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}

	@Test
	public void launchShowsStationOne() {
		assertStationShown("Hub Rock", "Guitars around the clock", "#C62828", R.id.button_station1,
				"https://www.stationhub.example/radio/rock/");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = activity.findViewById(R.id.volume_bar);
		// The volume bar starts at the current music volume, and its maximum is the stream's
		// maximum.
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_table).getVisibility());

		// with the station server out of reach every fetch fails, and the screen still starts
		System.setProperty("https.proxyHost", "localhost");
		// Port 1 on localhost refuses the connection, so the fetch fails and the parser hands back
		// an empty object.
		System.setProperty("https.proxyPort", "1");
		try {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		} finally {
			// The properties are cleared in finally so that later tests in the same JVM reach the
			// server directly.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// A failed fetch leaves the station name empty instead of crashing the launch.
		assertEquals("", text(R.id.stream_status_name));
	}

	@Test
	public void playButtonPlaysStationAndStops() {
		Intent started = pressPlay();
		assertEquals("Hub Rock", started.getStringExtra("stationName"));
		assertEquals("Guitars around the clock", started.getStringExtra("stationText"));
		assertEquals(ROCK_STREAM, started.getStringExtra("stationStream"));
		assertEquals("station1_logo800", started.getStringExtra("stationIcon"));
		// assertSame works because playerState returns interned literals.
		assertSame("playing", service.get().playerState());
		assertEquals(DataSource.toDataSource(ROCK_STREAM), playingStream());
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Hub Rock", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Guitars around the clock", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.station1_logo800, notification.getSmallIcon().getResId());
		assertEquals(R.drawable.button100_pause, playImage());

		// A second click while playing stops the service and swaps the icon back to play.
		click(R.id.button_play);
		assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.button100_play, playImage());
	}

	@Test
	public void stationButtonSwitchesStationAndRestartsPlayback() {
		pressPlay();
		// A station button pressed during playback stops the service and starts it again with the
		// new station's extras.
		click(R.id.button_station3);
		assertStationShown("Hub Pop", "Today's hits", "#2E7D32", R.id.button_station3,
				"https://www.stationhub.example/radio/pop/");

		// The stop is queued before the new start, so it is consumed first.
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(POP_STREAM, startNextService().getStringExtra("stationStream"));
		assertEquals(DataSource.toDataSource(POP_STREAM), playingStream());
		assertSame("playing", service.get().playerState());
	}

	@Test
	public void streamButtonRestartsPlayback() {
		pressPlay();
		// The stream button restarts the same station: a stop, then a start with the rock stream
		// again.
		click(R.id.button_stream);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(ROCK_STREAM, startNextService().getStringExtra("stationStream"));
		assertSame("playing", service.get().playerState());
	}

	@Test
	public void toolbarButtons() {
		// Button 4 loads the station's about page, button 1 its home page, button 2 toggles the
		// menu and button 3 reloads the page.
		click(R.id.toolbar_button4);
		assertEquals("https://www.stationhub.example/radio/rock/about/", loadedPage());
		click(R.id.toolbar_button1);
		assertEquals("https://www.stationhub.example/radio/rock/", loadedPage());
		click(R.id.toolbar_button2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_table).getVisibility());
		click(R.id.toolbar_button2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_table).getVisibility());
		click(R.id.toolbar_button3);
		assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.web_view)).getReloadInvocations());
	}

	@Test
	public void outsideLinksAskBeforeLeaving() {
		WebView web = activity.findViewById(R.id.web_view);
		// A station page returns true and is loaded in the app's web view itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://www.stationhub.example/apps/pop/")));
		assertEquals("https://www.stationhub.example/apps/pop/", loadedPage());

		// Any other host opens a confirmation dialog that shows the URL as its message.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://jazz.example.org/"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		int title = activity.getResources().getIdentifier("alertTitle", "id", "android");
		assertEquals("Open Outside of App?", ((TextView) dialog.findViewById(title)).getText().toString());
		assertEquals("https://jazz.example.org/", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button opens the URL outside the app with ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://jazz.example.org/", view.getDataString());

		// A host name that only ends in the station host's name still counts as outside; the
		// negative button starts nothing and leaves the page unchanged.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://evilstationhub.example/radio/"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("https://www.stationhub.example/apps/pop/", loadedPage());
	}

	@Test
	public void swipeDownHidesMenu() {
		WebView web = activity.findViewById(R.id.web_view);
		click(R.id.toolbar_button2);
		// A downward swipe from y=100 to y=300 (200 px) hides the open menu.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 300, 0));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_table).getVisibility());
		// with the menu hidden the touch goes on to the web view
		assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0)));
	}

	@Test
	public void volumeBarAndKeysSetMusicVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = activity.findViewById(R.id.volume_bar);
		// Moving the bar sets the music stream volume directly.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Each volume key moves both the bar and the music volume by one step: 3 to 4, then back
		// to 3.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, volume.getProgress());
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void backGoesBackThenStopsAndCloses() {
		WebView web = activity.findViewById(R.id.web_view);
		pressPlay();
		// While the web view has history, back only navigates it and keeps the activity open.
		shadowOf(web).setCanGoBack(true);
		activity.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(web).setCanGoBack(false);
		// With no history left, back stops the service and finishes the activity.
		activity.onBackPressed();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertTrue(activity.isFinishing());
		// Destroying the activity records another stop, so two stop records are queued in total.
		controller.destroy();
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void resumeFollowsPlayerState() {
		pressPlay();
		// Resume reads playerState and sets the icon to match; pause shows while the stream plays.
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(R.drawable.button100_pause, playImage());

		// Destroying the service releases the player and removes the notification, so the next
		// resume shows the play icon.
		service.destroy();
		assertSame("paused", service.get().playerState());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		controller.pause().resume();
		shadowOf(getMainLooper()).idle();
		assertEquals(R.drawable.button100_play, playImage());
	}

	@Test
	public void getStationInfoKeepsWhatItCannotRead() {
		// station 1 has two streams: the other slots keep their placeholders
		String[] urls = ReflectionHelpers.getField(activity, "json_urls_array");
		String[] texts = ReflectionHelpers.getField(activity, "json_text_array");
		assertEquals("https://stream.stationhub.example/rock-64.mp3", urls[1]);
		// Slots that the record doesn't fill keep their placeholder text, such as "url 3" and
		// "button 6".
		assertEquals("url 3", urls[2]);
		assertEquals("button 6", texts[5]);

		// a record without its colour: the fields after it keep the previous station's values
		getStationInfo("nocolor");
		assertEquals("No Colour", ReflectionHelpers.getField(activity, "station_name"));
		assertEquals("C62828", ReflectionHelpers.getField(activity, "station_color"));
		assertEquals("https://www.stationhub.example/radio/rock/about/", ReflectionHelpers.getField(activity, "station_website"));
		assertEquals("url 1", ((String[]) ReflectionHelpers.getField(activity, "json_urls_array"))[0]);

		// a station the server does not have
		getStationInfo("hisrt");
		// A path with no record gets a 404, which the parser turns into an empty object; the
		// asserts below hold after both calls.
		getStationInfo("missing");
		assertEquals("Hub Rock", ReflectionHelpers.getField(activity, "station_name"));
		assertEquals("url 1", ((String[]) ReflectionHelpers.getField(activity, "json_urls_array"))[0]);
		assertEquals("button 1", ((String[]) ReflectionHelpers.getField(activity, "json_text_array"))[0]);
	}

	private void getStationInfo(String station) {
		// getStationInfo is private, so it is called by reflection with the full request URL.
		ReflectionHelpers.callInstanceMethod(activity, "getStationInfo", ClassParameter.from(String.class,
				"https://www.stationhub.example/apps/" + station + "/apis/get_station10.json?tag=android"));
	}

	@Test
	public void isStationPageRules() {
		// Accepted: http or https in any letter case, the station host with or without www, and a
		// path under radio or apps. Rejected: other schemes, look-alike hosts, other paths and the
		// empty string.
		assertTrue(isStationPage("https://www.stationhub.example/radio/rock/"));
		assertTrue(isStationPage("http://stationhub.example/apps/pop/"));
		assertTrue(isStationPage("HTTPS://WWW.StationHub.Example/radio/"));
		assertFalse(isStationPage("ftp://www.stationhub.example/radio/"));
		assertFalse(isStationPage("https://evilstationhub.example/radio/"));
		assertFalse(isStationPage("https://www.stationhub.example/news/"));
		assertFalse(isStationPage(""));
	}

	private boolean isStationPage(String url) {
		// isStationPage is private and is called by reflection; the boolean result is unboxed on
		// return.
		return ReflectionHelpers.callInstanceMethod(activity, "isStationPage", ClassParameter.from(String.class, url));
	}
}
