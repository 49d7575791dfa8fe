package com.bravevo.radio;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stationhub.StationServer;

/**
 * The start: launches MainActivity under Robolectric as Android does, with the station stand-in
 * running, and prints what the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * This runs as a JUnit test so Robolectric supplies Android. It asserts nothing, so it fails
	 * only if the launch throws.
	 */
	@Test
	public void start() throws Exception {
		StationServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Station: " + ((TextView) activity.findViewById(R.id.stream_status_name)).getText());
		System.out.println("Text: " + ((TextView) activity.findViewById(R.id.stream_status_text)).getText());
		System.out.println("Web page: " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
	}
}
