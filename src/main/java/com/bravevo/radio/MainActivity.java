/*
 * Runs a four-station radio screen. At creation it fetches each station's details and up to six
 * stream entries as JSON over the network and copies them into per-station fields.
 * setCurrentStream then copies the chosen station into the shared station_* and json_* fields that
 * the labels, the web view and the player read. Playback runs in AudioPlayerService, which is
 * started with the current station as intent extras and bound through boundServiceConnection,
 * which fills isBound and boundService. A web view shows station pages, and loadWebPage offers to
 * open any other link outside the app.
 */
package com.bravevo.radio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	
	
	//for menu animations
	final Handler menu_handler = new Handler();
	/**
	 * The menu starts hidden, so this starts false. hideMenu and showMenu check it so that each
	 * animation runs only on a real change of state, and the web view's touch listener reads it to
	 * decide whether to take touches.
	 */
	boolean menu_visible = false;
	
	//touch positions for swiping down to hide the menu
	float x1;
	float x2;
	/**
	 * y1 is the height where the finger went down and y2 the height where it lifted. A lift lower
	 * on the screen than the press (y1 < y2) counts as a downward swipe.
	 */
	float y1;
	float y2;

	/**
	 * Only onServiceConnected sets this true; stopPlaying and onServiceDisconnected clear it.
	 * startPlaying, stopPlaying and updateFromLeavingApp check it before using the connection.
	 */
	boolean isBound = false;
	AudioPlayerService boundService;
	

	/**
	 * "play" means the button shows the play icon and nothing is playing; "pause" means a stream
	 * is playing. changeStream restarts the player only in the "pause" state.
	 */
	String play_pause = "play";
	/**
	 * station_selected takes the values "1" to "4", matching the four station buttons.
	 * stream_selected is only ever "1" in this class, which picks the first stream URL.
	 */
	String station_selected = "1"; 
	String stream_selected = "1"; 
	
	/**
	 * The hold values record the selection made by the previous setCurrentStream call, so a
	 * station change can be detected. Both start at "1", so the first call at startup does not
	 * count as a change.
	 */
	String station_selected_hold = "1"; 
	String stream_selected_hold = "1"; 
	
	
	private String station1_name = "";
	private String station1_text = "";
	private String station1_home = "";
	private String station1_color = "";
	private String station1_website = "";
	/**
	 * Station 1's arrays start as six empty slots, while the arrays of stations 2 to 4 start null.
	 * onCreate replaces all of them with copies of the fetched arrays before setCurrentStream
	 * reads them.
	 */
	private String[] station1_streams_urls = new String[6];
	private String[] station1_streams_text = new String[6];
	
	
	private String station2_name = "";
	private String station2_text = "";
	private String station2_home = "";
	private String station2_color = "";
	private String station2_website = "";
	private String[] station2_streams_urls;
	private String[] station2_streams_text;

	private String station3_name = "";
	private String station3_text = "";
	private String station3_home = "";
	private String station3_color = "";
	private String station3_website = "";
	private String[] station3_streams_urls;
	private String[] station3_streams_text;
	
	private String station4_name = "";
	private String station4_text = "";
	private String station4_home = "";
	private String station4_color = "";
	private String station4_website = "";
	private String[] station4_streams_urls;
	private String[] station4_streams_text;

	/**
	 * These are shared scratch arrays. getStationInfo fills them for the station being fetched,
	 * and setCurrentStream later replaces them with a copy of the selected station's arrays.
	 */
	private String[] json_text_array = new String[6];
	private String[] json_urls_array = new String[6];
	
	
	//load webview in main screen
	private WebView mWebView;
	/**
	 * Holds the last URL passed to loadWebPage, so that the dialog's YES handler, which runs
	 * later, opens that same address.
	 */
	private String webview_url = "";
	

	//for volume slider
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;

	
	/**
	 * These are the fields for the current station. getStationInfo writes them during each fetch
	 * and setCurrentStream writes them on each selection; the play intent, the labels and the
	 * toolbar read them.
	 */
	private String station_name = "";
	private String station_text = "";
	private String station_home = "";
	private String station_icon = "";
	private String station_color = "";
	private String station_stream = "";
	private String station_website = "";
	
	ImageButton buttonPlay;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
		this.getWindow().setNavigationBarColor(Color.parseColor("#000000"));


			
		// Sends volume changes to the music stream, the same stream that the slider reads and
		// writes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
	    setContentView(R.layout.main_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
	    setContentView(R.layout.main_activity);


		//volume slider follows the music stream volume
		volumeSeekbar = findViewById(R.id.volume_bar);
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The slider's range equals the device's maximum music volume, so each slider step is one
		// volume index. For example, with a maximum of 15, moving the slider to 7 sets index 7.
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
	            	// Flag 0 shows no system volume panel. Key presses in onKeyDown move the
	            	// slider, which calls this method, so the hardware keys also change the volume
	            	// through here.
	            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		}
			
		});
		
		

		//set play and toolbar buttons to 20% of screen width
		// Get screen width in pixels
		int buttons_size_width = Resources.getSystem().getDisplayMetrics().widthPixels / 5;
		// Each of the five bars gets a fifth of the screen width in pixels; on a 1080-pixel-wide
		// screen that is 216 pixels each.
		View play_button = findViewById(R.id.toolbar_play);
		play_button.getLayoutParams().width = buttons_size_width;
		play_button.requestLayout();
		View button1 = findViewById(R.id.toolbar_button1);
		button1.getLayoutParams().width = buttons_size_width;
		button1.requestLayout();
		View button2 = findViewById(R.id.toolbar_button2);
		button2.getLayoutParams().width = buttons_size_width;
		button2.requestLayout();
		View button3 = findViewById(R.id.toolbar_button3);
		button3.getLayoutParams().width = buttons_size_width;
		button3.requestLayout();
		View button4 = findViewById(R.id.toolbar_button4);
		button4.getLayoutParams().width = buttons_size_width;
		button4.requestLayout();
		
		
		
		//stop playing radio
		stopPlaying();
		
		//hide menu
		menu_visible = false;
		// The menu starts invisible to match menu_visible being false, so the first press of
		// toolbar button 2 runs showMenu.
		View menu = findViewById(R.id.menu_table);
		menu.setVisibility(LinearLayout.INVISIBLE);
		
		
		//relax strict mode so it can read network on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);


		
		//get station details from json file
		getStationInfo("https://www.stationhub.example/apps/hisrt/apis/get_station10.json?tag=android");
		// getStationInfo makes a blocking request on this thread and leaves its results in the
		// shared station_* and json_* fields. Each result must therefore be copied out before the
		// next fetch overwrites it, and the arrays are cloned because the next call writes into
		// the same array objects.
		station1_name=station_name;
		station1_text=station_text;
		station1_home=station_home;
		station1_color=station_color;
		station1_website=station_website;
		station1_streams_text=json_text_array.clone();
		station1_streams_urls=json_urls_array.clone();

		getStationInfo("https://www.stationhub.example/apps/hisr/apis/get_station10.json?tag=android");
		station2_name=station_name;
		station2_text=station_text;
		station2_home=station_home;
		station2_color=station_color;
		station2_website=station_website;
		station2_streams_text=json_text_array.clone();
		station2_streams_urls=json_urls_array.clone();

		getStationInfo("https://www.stationhub.example/apps/hisrp/apis/get_station10.json?tag=android");
		station3_name=station_name;
		station3_text=station_text;
		station3_home=station_home;
		station3_color=station_color;
		station3_website=station_website;
		station3_streams_text=json_text_array.clone();
		station3_streams_urls=json_urls_array.clone();

		getStationInfo("https://www.stationhub.example/apps/hisrz/apis/get_station10.json?tag=android");
		station4_name=station_name;
		station4_text=station_text;
		station4_home=station_home;
		station4_color=station_color;
		station4_website=station_website;
		station4_streams_text=json_text_array.clone();
		station4_streams_urls=json_urls_array.clone();
		
		
		//set to get first station
		setCurrentStream();
		
		
		// get first toolbar link ad add button to buttons buttons
	     LinearLayout toolbarButton1 = findViewById(R.id.toolbar_button1);
	     // Toolbar button 1 loads the current station's home page. It reads station_home at click
	     // time, so it follows later station changes.
	     toolbarButton1.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        		Log.d("TOOLBAR BUTTON PRESSED","button 1 pressed");
	        		//create object for fade and time
	        		Animation fade = new AlphaAnimation(0.7f, 1.00f);
	        		// Each toolbar press fades the button from 70% to full opacity over 300 ms as
	        		// feedback.
	        		fade.setDuration(300);
	        		toolbarButton1.startAnimation(fade);
	        		hideMenu();
	        		loadWebPage(station_home);
	         }
	     });
		
		
     
		// get second toolbar link ad add button to buttons buttons
	     LinearLayout toolbarButton2 = findViewById(R.id.toolbar_button2);
	     toolbarButton2.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        		Log.d("TOOLBAR BUTTON PRESSED","button 2 pressed");
	        		//create object for fade and time
	        		Animation fade = new AlphaAnimation(0.7f, 1.00f);
	        		fade.setDuration(300);
	        		toolbarButton2.startAnimation(fade);
	        		// Button 2 toggles the menu, so repeated presses alternate between showing and
	        		// hiding it.
	        		if (menu_visible == true) {
	        			hideMenu();
	        		} else {
	        			showMenu();
	        		}
	         }
	     });
		
     
		// get thrid toolbar link ad add button to buttons buttons
	     LinearLayout toolbarButton3 = findViewById(R.id.toolbar_button3);
	     toolbarButton3.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        		Log.d("TOOLBAR BUTTON PRESSED","button 3 pressed");
	        		//create object for fade and time
	        		Animation fade = new AlphaAnimation(0.7f, 1.00f);
	        		fade.setDuration(300);
	        		toolbarButton3.startAnimation(fade);
	        		hideMenu();
	        		// Button 3 reloads whatever page the web view currently shows.
	        		mWebView.reload();
	         }
	     });
		
     
		// get fourth toolbar link ad add button to buttons buttons
	     LinearLayout toolbarButton4 = findViewById(R.id.toolbar_button4);
	     toolbarButton4.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        		Log.d("TOOLBAR BUTTON PRESSED","button 4 pressed");
	        		//create object for fade and time
	        		Animation fade = new AlphaAnimation(0.7f, 1.00f);
	        		fade.setDuration(300);
	        		toolbarButton4.startAnimation(fade);
	        		hideMenu();
	        		// Button 4 opens the station's website, which goes to the confirmation dialog
	        		// unless isStationPage accepts it.
	        		loadWebPage(station_website);
	         }
	     });
		
    
     
		//bottom play button - color , press or toggle play/pause depending on current state
		buttonPlay = findViewById(R.id.button_play);
		 
		buttonPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//create object for fade and time
				Animation fade = new AlphaAnimation(0.7f, 1.00f);
				fade.setDuration(300);
				buttonPlay.startAnimation(fade);

				
				// The first press from the "play" state starts the service with the current
				// station and shows the pause icon. The next press stops the service and restores
				// the play icon.
				if (play_pause == "play") {
					startPlaying();
					buttonPlay.setImageResource(R.drawable.button100_pause);
					play_pause = "pause";
				} else {
					stopPlaying();
					buttonPlay.setImageResource(R.drawable.button100_play);
					play_pause = "play";
				}
			}
		});
	     

		//web view for the station pages
		mWebView = findViewById(R.id.web_view);

        
        //enable javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        //enable DOM storage
        mWebView.getSettings().setDomStorageEnabled(true);
        
        //enable zoom
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls (true);
        mWebView.getSettings().setDisplayZoomControls (false);
     
        // Sends every link the page follows through loadWebPage, so a link outside the station
        // pages raises the dialog instead of loading in the view.
        class myWebViewClient extends WebViewClient {
            
           	public void onPageStarted(WebView view, String url) {
            	Log.d("WEBVIEW PAGE STARTED :", url);
           	}
            
        	@Override
            public void onLoadResource(WebView view, String url) {
        		Log.d("WEBVIEW ONLOAD :", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the web view's own navigation, leaving loadWebPage to
                // decide whether the URL loads here.
                String url = request.getUrl().toString();    
                loadWebPage(url);
                return true;
            }
         
            
              @Override
              public void onPageFinished(WebView view, final String url) {
                
                      // Writes cookies to storage after each page, so a session set by the page is
                      // kept if the app is closed.
                      CookieManager.getInstance().flush();
                      
    
                  }
        		
    	}
	    
        mWebView.setWebViewClient(new myWebViewClient());
        
        
        //enable 3rd party cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Lets content from other sites inside the station pages set its own cookies in this web
        // view.
        cookieManager.setAcceptThirdPartyCookies(mWebView,true);


        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setBackgroundColor(Color.parseColor("#000000"));
        
        //load the station home page from the get_station call
        loadWebPage(station_home);
        
        
        
        //swiping down on the web view hides the menu
        
		mWebView.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {

		    	//deal with swiping down on view to remove menu
		    	if  (menu_visible) {	
		    	    // While the menu is shown, every touch is taken and not passed to the page,
		    	    // and a lift below the press point hides the menu. For example, a press at y
		    	    // 300 and a lift at 450 hides it, while a lift at 200 leaves it open. While
		    	    // the menu is hidden, returning false lets the web view scroll and click
		    	    // normally.
		    	    switch (event.getAction()) {
	    	        case MotionEvent.ACTION_DOWN:
	    	            x1 = event.getX();
	    	            y1 = event.getY();
	    	            break;
	    	        case MotionEvent.ACTION_UP:
	    	            x2 = event.getX();
	    	            y2 = event.getY();
	    	  	          if (y1<y2) {
	    			    	    hideMenu();
	    	        		  }
	    	            break;
	    	    }
		    	return true;
		        } else {
		    	return false;
		        }
		    }
		});


        

    }

    

    //ability to user volume buttons to adjust thanks to seekbar listener
    @Override	

    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	
        // The volume keys move the slider by one step. setProgress then calls onProgressChanged,
        // which sets the stream volume, and SeekBar keeps progress inside 0 to max, so pressing
        // down at 0 stays at 0. Returning true stops the system's own volume handling.
        if (keyCode ==  KeyEvent.KEYCODE_VOLUME_UP ) { 
            int progress = volumeSeekbar.getProgress(); 
            volumeSeekbar.setProgress(progress+1); return true; 
        } 

        if (keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN ) { 

            int progress = volumeSeekbar.getProgress(); 
            volumeSeekbar.setProgress(progress-1); return true; 
        } 
        
        
        // Any key other than the two volume keys gets the default handling.
        return super.onKeyDown(keyCode, event);

    }	//check whether this app is the top task
    
    
    /**
     * Asks for one running task and compares the package of its top activity with this app's
     * package. An empty task list gives false.
     */
    protected boolean isRunningInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        String topActivity = tasks.get(0).topActivity.getPackageName();
        Log.e("FOREGROUND","jobs: "+topActivity);
        return topActivity.equalsIgnoreCase(getPackageName());
    	}        

    /**
     * Scans the running services for one whose class name equals the fixed string. It returns true
     * at the first match and false once the whole list has been checked.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.bravevo.blastfm".equals(service.service.getClassName())) {
                Log.e("FOREGROUND","running  = true");

            	return true;
            }
        }
        Log.e("FOREGROUND","running = false");
        return false;
    }

	
	//pass in the url to go to
	public void loadWebPage(String url) {


		//get url to show on dialog alert
		webview_url = url;
		
		//if URL is local, then change, else run alert to see if they want to open outside app
		if(isStationPage(webview_url)) {
			// Station pages load inside the app's web view.
			Log.d("WEBVIEW LOAD PAGE :", webview_url);
			mWebView.loadUrl(webview_url);
		} else {
			Log.d("WEBVIEW SHOW ALERT :", webview_url);
			// Any other URL goes to the confirmation dialog; the content view passed in is not
			// used by the dialog.
			showAlertDialogButtonClicked(findViewById(android.R.id.content));
		}
	}

	/**
	 * Accepts only http or https URLs on the station host or any subdomain of it, with a path
	 * under /radio/ or /apps/. Scheme and host are compared without regard to case, so HTTPS with
	 * an upper-case host and the path /apps/x passes. The path /radio with no trailing slash
	 * fails.
	 */
	private boolean isStationPage(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		// URLs with no scheme, host or path, such as relative links or mailto addresses, are
		// rejected.
		if (scheme == null || host == null || path == null) {
			return false;
		}
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		// Matching either the exact host or a suffix that starts with a dot accepts subdomains. A
		// host that only ends in the same letters without that dot is rejected.
		if (!host.equals("stationhub.example") && !host.endsWith(".stationhub.example")) {
			return false;
		}
		return path.startsWith("/radio/") || path.startsWith("/apps/");
	}

	

	
    /**
     * Builds a dialog showing webview_url. YES hands the URL to any app that can view it, NO just
     * closes the dialog, and if no app handles the URL only a log line is written.
     */
    public void showAlertDialogButtonClicked(View view) {
		// Create an alert builder
    	
    	AlertDialog.Builder builder
    	            = new AlertDialog.Builder(this);
    	builder.setTitle("Open Outside of App?");
    	builder.setMessage(webview_url);

    	// add a button
    	builder
    	  .setPositiveButton(
    	      "YES",
    	      new DialogInterface
    	          .OnClickListener() {

    	          @Override
    	          public void onClick(
    	              DialogInterface dialog,
    	              int which)
    	          {
    	          	    // Reads webview_url at tap time, which is the latest URL passed to
    	          	    // loadWebPage.
    	          	    Uri webpage = Uri.parse(webview_url);
    	        	    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
    	        	    try {
    	        	        startActivity(intent);
    	        	    } catch (ActivityNotFoundException e) {
    	        	        Log.e("WEBVIEW NO APP :", webview_url);
    	        	    }
    	          }
    	      });

    	// add a button
    	builder
    	  .setNegativeButton(
    	      "NO", null);
    	    

    	// create and show the alert dialog
    	AlertDialog dialog
    	        = builder.create();
    	dialog.show();
    	
	    // The size is applied after show(), once the dialog window exists. It is a fixed 800 by
	    // 600 pixels regardless of screen density.
	    dialog.getWindow().setLayout(800, 600);
	    
	    // Center the message and the title of the Dialog.
	    // android.R.id is used to get the system resource ID
	    TextView tv = dialog.findViewById(android.R.id.message);
	    tv.setGravity(Gravity.CENTER);
	    
	    // The title view has no public id constant, so its id is looked up by name in the system
	    // resources at run time.
	    int titleId = getResources().getIdentifier("alertTitle", "id", "android");
	    TextView title = dialog.findViewById(titleId);
	    title.setGravity(Gravity.CENTER);
	    
	    
	    
    }
	
	
	
	
	//if a station band button is pressed, show up and tel player to change to that
	
	public void stationButtonPressed(View v) {
		
		// Maps the pressed button's id to a station number. An id that matches none of the four
		// leaves the selection unchanged, and setCurrentStream then reapplies it.
		if (v.getId() == R.id.button_station1) {
			
			station_selected="1";
			
			}
		if (v.getId() == R.id.button_station2) {
			station_selected="2";
			}
		if (v.getId() == R.id.button_station3) {
			station_selected="3";
			}
		if (v.getId() == R.id.button_station4) {
			station_selected="4";
			}

	    setCurrentStream();
	}
	
	
	
	/**
	 * Leaves stream_selected unchanged and just reapplies the current selection through
	 * setCurrentStream.
	 */
	public void streamButtonPressed(View v) {

		

	    
	    setCurrentStream();
	}
	

	
	
	
	
	/**
	 * Dims all four station buttons and copies the selected station into the current fields, then
	 * brightens that station's button. It then colours the play button, picks the stream URL, sets
	 * the labels, loads the home page after a station change and restarts a playing stream. The
	 * holds are written last, so the change check sees the previous selection.
	 */
	private void setCurrentStream() {
		

    	
	    ImageButton button_station1 = findViewById(R.id.button_station1);
	    ImageButton button_station2 = findViewById(R.id.button_station2);
	    ImageButton button_station3 = findViewById(R.id.button_station3);
	    ImageButton button_station4 = findViewById(R.id.button_station4);
	    
	    ImageButton play_button = findViewById(R.id.button_play);
	    

	    button_station1.setAlpha(0.6f);
	    button_station2.setAlpha(0.6f);
	    button_station3.setAlpha(0.6f);
	    button_station4.setAlpha(0.6f);

	    
	    //highlight the selected station
	    
		if (station_selected == "1") {
			// Only the branch that matches station_selected runs. Cloning gives the json_* arrays
			// their own copies, so writes to them do not alter the stored station arrays.
			station_name=station1_name;
			station_text=station1_text;
			station_home=station1_home;
			station_color=station1_color;
			station_website=station1_website;
			// The icon is a name string, passed to the service with the other details when
			// playback starts.
			station_icon="station1_logo800";
		    button_station1.setAlpha(1.0f);
		    json_text_array=station1_streams_text.clone();
		    json_urls_array=station1_streams_urls.clone();
		    
		}
		
		if (station_selected == "2") {
			station_name=station2_name;
			station_text=station2_text;
			station_home=station2_home;
			station_color=station2_color;
			station_website=station2_website;
			station_icon="station2_logo800";
		    button_station2.setAlpha(1.0f);
		    json_text_array=station2_streams_text.clone();
		    json_urls_array=station2_streams_urls.clone();
			
		}
		
		if (station_selected == "3") {
			station_name=station3_name;
			station_text=station3_text;
			station_home=station3_home;
			station_color=station3_color;
			station_website=station3_website;
			station_icon="station3_logo800";
		    button_station3.setAlpha(1.0f);
		    json_text_array=station3_streams_text.clone();
		    json_urls_array=station3_streams_urls.clone();
			
		}
	    
		if (station_selected == "4") {
			station_name=station4_name;
			station_text=station4_text;
			station_home=station4_home;
			station_color=station4_color;
			station_website=station4_website;
			station_icon="station4_logo800";
			button_station4.setAlpha(1.0f);
		    json_text_array=station4_streams_text.clone();
		    json_urls_array=station4_streams_urls.clone();
			
		}

		// set color to current background; a missing or malformed color, as after a failed fetch,
		// leaves the button's color as it was
		try {
			((GradientDrawable)play_button.getBackground()).setColor(Color.parseColor("#"+station_color));
		} catch (IllegalArgumentException e) {
			Log.e("COLOR", "Not a station color: " + station_color);
		}

		
		
	    //stream buttons 


		if (stream_selected == "1") {
			// If the station's JSON listed no streams, slot 0 still holds the placeholder that
			// getStationInfo wrote before the fetch.
			station_stream=json_urls_array[0];
		}
		
		
	     //station & stream info names
	     TextView t_station_name = findViewById(R.id.stream_status_name);
	     TextView t_station_text = findViewById(R.id.stream_status_text);
	     

	     // The labels take the values just copied, so they show the selected station's name and
	     // text.
	     t_station_name.setText(station_name);
	     t_station_text.setText(station_text);

	     
	     
	     //if using a different station then clear the stream & load station home
	     if (station_selected != station_selected_hold) {
	    	 // On a station change this loads the new home page and blanks the stream hold, so the
	    	 // stream also counts as changed. At startup both holds are "1", so onCreate loads the
	    	 // home page itself.
	    	 loadWebPage(station_home);
	    	 stream_selected_hold = "";
	     }
	     
	     
	     //change stream if playing - stopped, startup, station changed, stream changed
	     changeStream();

	     
	     //reset holders to see if they get changed
	     station_selected_hold=station_selected;
	     // Recording the selection after changeStream means the next call compares against this
	     // selection.
	     stream_selected_hold=stream_selected;

         
	}

	
	
	
	
	/**
	 * Resets all six slots to placeholders, fetches the JSON, then copies the five station fields
	 * and the streams in order from slot 0. For example, with two streams, slots 0 and 1 hold real
	 * entries and slots 2 to 5 keep "button 3" to "button 6" and "url 3" to "url 6".
	 */
	private void getStationInfo(String url){
		
        //holds JSON http GET request
        HashMap<String, String> params = new HashMap<>();
        
        //make an http request to the url
        JSONParser jParser = new JSONParser();
        //get JSON from URL
        JSONObject json = jParser.makeHttpRequest(url, "GET", params);
        
        // The reset before each fetch stops a station with fewer streams from keeping entries left
        // by the previously fetched station.
        for(int i=0; i < 6; i++){
            int t = i + 1;
            json_text_array[i] = "button "+String.valueOf(t);
        	json_urls_array[i] = "url "+String.valueOf(t);
        }
        
        try{
            
             // Each getString throws if its key is missing, which ends parsing there. Fields
             // assigned before that point keep the new values, and later ones keep those of the
             // previous fetch.
             station_name=json.getJSONObject("station").getString("name");
             station_text=json.getJSONObject("station").getString("text");
             station_home=json.getJSONObject("station").getString("home");
             station_color=json.getJSONObject("station").getString("color");
             station_website=json.getJSONObject("station").getString("website");
             
             
             Log.d("JSON", "Station Name: "+station_name);
            JSONArray jsonItems = json.getJSONObject("station").getJSONArray("streams");
            
            for (int i = 0; i < jsonItems.length(); i++){
                
                JSONObject jsonObj = jsonItems.getJSONObject(i);
                String text = jsonObj.getString("stream_text");
                String streamUrl = jsonObj.getString("stream_url");
            	json_text_array[i] = text;
            	json_urls_array[i] = streamUrl;
                }
            }
        catch (JSONException e) {
            Log.e("JSON", "Error getting JSON Array");        
        }
       Log.d("JSON", "json_urls_array = " + Arrays.toString(json_urls_array));
    }
	
	
	
	/**
	 * Acts only when the menu is shown. It plays the slide-out animation and marks the menu
	 * invisible in the same step.
	 */
	private void  hideMenu() {

		if (menu_visible == true) {
			menu_visible = false;
			Animation slide = AnimationUtils.loadAnimation(MainActivity.this, R.anim.hide_menu);
			slide.reset();
			View menu = findViewById(R.id.menu_table);
			menu.startAnimation(slide);
			menu.setVisibility(LinearLayout.INVISIBLE);
		}
			
		

	}

	/**
	 * Acts only when the menu is hidden. clearAnimation cancels a slide-out that may still be
	 * running before the slide-in starts.
	 */
	private void showMenu() {
		if (menu_visible == false) {
				menu_visible = true;
				Animation slide = AnimationUtils.loadAnimation(MainActivity.this, R.anim.show_menu);
				slide.reset();
				View menu = findViewById(R.id.menu_table);
				menu.clearAnimation();
				menu.startAnimation(slide);
				menu.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	

	/**
	 * Restarts playback only while playing, so the service picks up the newly selected station.
	 * When stopped, nothing happens here, and the next press of play uses the new details.
	 */
	private void changeStream(){

		if (play_pause == "pause") {
			stopPlaying();
			startPlaying();	
			}
	}
	
	


	//start the player service with the current station
	 private void  startPlaying() {

		 
		//if already bound to the service, unbind to get a new one and destroy any connections
		if(isBound)
			stopPlaying();

		//request an intent and serialize values to send to bound service
		Intent serviceIntent = new Intent(this, AudioPlayerService.class);
		// The station details go to the service as extras, so setCurrentStream must have set the
		// shared fields before this call. startService keeps the service running apart from the
		// binding, and bindService then delivers the binder to boundServiceConnection.
		serviceIntent.putExtra("stationName", station_name);
		serviceIntent.putExtra("stationText", station_text);
		serviceIntent.putExtra("stationStream", station_stream);
		serviceIntent.putExtra("stationIcon", station_icon);
		

		//start service and keep app running !
		startService(serviceIntent);

		//bind to the service to allow communication
		bindService(serviceIntent, boundServiceConnection, Context.BIND_AUTO_CREATE);

	 }


    /**
     * Stops the service first and then unbinds if a binding exists. isBound is cleared here
     * because onServiceDisconnected runs only when a connection is lost, not on a deliberate
     * unbind.
     */
    private void stopPlaying(){
    	
    	//REALLY STOP PLAYING
    	stopService(new Intent(this, AudioPlayerService.class));

        if(isBound) {
            unbindService(boundServiceConnection);
            isBound = false;
        }
        
        
    }
    
    /**
     * Changes only the icon and the play_pause state, without touching the service, to match a
     * state the service reports.
     */
    private void startPlayingUpdateButton(){
    	
        buttonPlay.setImageResource(R.drawable.button100_pause);
        play_pause = "pause";

    }
    
    private void stopPlayingUpdateButton(){
    	
        buttonPlay.setImageResource(R.drawable.button100_play);
        play_pause = "play";

    }
    


    /**
     * Stores the service instance from the binder and sets isBound, which allows
     * updateFromLeavingApp to query the player state.
     */
    private ServiceConnection boundServiceConnection = new ServiceConnection() {
        
    	public void onServiceConnected(ComponentName className, IBinder service) {
            
    		AudioPlayerService.MyBinder binder = (AudioPlayerService.MyBinder) service;
            boundService = binder.getService();
            
            isBound = true;
            
        }

        public void onServiceDisconnected(ComponentName className) {

        	isBound = false;
            boundService = null;
        }
    };
    
    
    //allow for navigation back for webview vs close on device-back
    public void onBackPressed() {
        // The back key steps back through the web view's history first. Only when no history is
        // left does it stop playback and close the screen.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Let the system handle the back button
        	stopPlaying();
            super.onBackPressed();
        }
    }
    
    
	  @Override

	    public void onResume() {

	    super.onResume();

	    // Each time the screen returns to the front, the play button is synchronised with the
	    // service.
	    updateFromLeavingApp();

	    }
	  
	  
	  //on return to the app, update the play button from the player state
	  public void updateFromLeavingApp() {
	        // Runs only while bound. The update is posted to a handler on the main thread, so it
	        // runs after onResume returns. A state of "playing" shows pause and "paused" shows
	        // play; any other state leaves the button as it was.
	        if(isBound) {
	            Runnable updateTask = new Runnable() {
	                @Override
	                public void run() {
	                    
	                	String playerState = boundService.playerState();

	                    if (playerState=="playing") {
	                        startPlayingUpdateButton();
	                    } 
	                    if (playerState=="paused") {
	                        stopPlayingUpdateButton();
	                    } 
	                }
	            };

	            Handler workHandler = new Handler();

	            workHandler.post(updateTask);
	        }

	    }
	

	
  	@Override
    public void onDestroy() {
        // Stops the service and releases the binding, so the connection does not outlive the
        // activity.
        stopPlaying();
        super.onDestroy();

    }
}
