/*
 * Hosts the playback plumbing shared by the app's activities: on create it binds to the music
 * service, holds a partial wake lock, schedules a repeating one-minute alarm broadcast and sets up
 * a status receiver. While the activity is started, that receiver turns playback broadcasts into
 * calls to onMetaChanged, onRefresh and onPlaylistChanged. Each of these calls is passed on to
 * every registered PlaybackListener. The bound service interface is held in a static field shared
 * by all instances, and onResume rebinds when it is null. It also supplies the common options
 * menu, fade transitions, font wrapping and the sliding panel's effect on the quick controls.
 */
package ma.mk.imusic.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.startapp.sdk.adsbase.StartAppAd;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import listeners.PlaybackListener;
import fragments.QuickControlsFragment;
import base.AppCompatBaseActivity;
import ma.mk.imusic.IMService;
import ma.mk.imusic.MusicManager;
import ma.mk.imusic.MusicService;
import ma.mk.imusic.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import ma.mk.imusic.utils.AppUtils;
import ma.mk.imusic.utils.NavigationUtils;
import ma.mk.imusic.utils.ThemeUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.github.inflationx.viewpump.ViewPump;

public class BaseActivity extends AppCompatBaseActivity implements ServiceConnection, PlaybackListener {
	
	/**
	 * Child listeners that receive the playback callbacks this activity gets; filled by
	 * addListener and emptied in onDestroy.
	 */
	private final ArrayList<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
	PowerManager.WakeLock wakeLock;
	
	private MusicManager.MusicServiceToken playbackToken;
    private PlaybackStatusReceiver receiver;
	/**
	 * Static, so every activity built on this class shares one service handle; set in
	 * onServiceConnected and cleared in onServiceDisconnected.
	 */
	public static IMService serviceInstance;

	@SuppressLint("InvalidWakeLockTag")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPump.init(
				ViewPump.builder().addInterceptor(
						new CalligraphyInterceptor(
								new CalligraphyConfig.Builder()
										.setDefaultFontPath("SFProDisplay-Regular.ttf")
										.setFontAttrId(R.attr.fontPath)
										.build()))
						.build());
		StartAppAd.disableSplash();
		// The returned token is kept so that onDestroy and onResume can unbind this exact binding.
		playbackToken = MusicManager.bind(this, this);
    	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// A partial wake lock keeps the CPU running while the screen is off; it is acquired here
    	// with no timeout and released only in onDestroy.
    	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PowerTag");
    	wakeLock.acquire();
		receiver = new PlaybackStatusReceiver(this);
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Intent i = new Intent(this, MusicService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of
		// creating a second one, so recreating the activity updates the existing intent.
		PendingIntent pintent = PendingIntent.getBroadcast(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Fires first at the current time and then every minute, waking the device; scheduling
		// with a matching PendingIntent replaces any earlier alarm rather than adding another.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, pintent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);
		
		// The equalizer entry is inflated with the menu and then removed when AppUtils reports no
		// equalizer support.
		if(!AppUtils.isEqualizerSupported(this))
			menu.removeItem(R.id.action_equalizer);

		return true;
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // The null check and reset keep a second onDestroy pass from unbinding the same token
        // twice.
        if(playbackToken!=null){
        	MusicManager.unbind(playbackToken);
        	playbackToken = null;
        }
        wakeLock.release();
        // By this point onStop has normally unregistered the receiver already, and unregistering
        // again throws, so the error is swallowed.
        try {
            unregisterReceiver(receiver);
        } catch (Throwable e) {  }
        listeners.clear();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case R.id.action_shuffle:
			// The Handler belongs to the thread running this method, so the shuffle call runs on
			// that thread 80 ms later instead of inline.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MusicManager.shufflePlay(BaseActivity.this);
				}
			}, 80);
			return true;

		case R.id.action_search:
			NavigationUtils.openSearch(this);
			return true;

		case R.id.action_settings:
			NavigationUtils.openSettings(this);
			return true;

		case R.id.action_equalizer:
			NavigationUtils.openEqualizer(this);
			return true;

		// The toolbar's up button acts like back, with the same fade animation as onBackPressed.
		case android.R.id.home:
			super.onBackPressed();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public void onResume() {
		// A null static handle means no binding is currently live, whether it never connected or
		// the service disconnected, so the old token is dropped and a new bind is made before
		// listeners are refreshed.
		if (serviceInstance == null) {
			MusicManager.unbind(playbackToken);
			playbackToken = MusicManager.bind(this, this);
		}
		onMetaChanged();
		super.onResume();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Converts the raw binder into the service interface and immediately pushes a meta update
		// so listeners can show the current track.
		serviceInstance = IMService.Stub.asInterface(service);
		onMetaChanged();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so broadcasts are
        // handled only while the activity is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.timber.playstatechanged");
        filter.addAction("com.example.timber.metachanged");
        filter.addAction("com.example.timber.refresh");
        filter.addAction("com.example.timber.playlistchanged");
        filter.addAction("com.example.timber.trackerror");

		registerReceiver(receiver, filter);

	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
	}

    @Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Static nested class holding only a weak reference, so the registered receiver does not keep
	 * a destroyed activity in memory.
	 */
	private static final class PlaybackStatusReceiver extends BroadcastReceiver {

        private final WeakReference<BaseActivity> activityRef;

        public PlaybackStatusReceiver(final BaseActivity activity) {
        	super();
        	activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // If the activity has already been collected, the broadcast is ignored.
            BaseActivity baseActivity = activityRef.get();
            if (baseActivity != null) {
				if (action.equals("com.example.timber.metachanged")) {
					baseActivity.onMetaChanged();
				} else if (action.equals("com.example.timber.playstatechanged")) {

				} else if (action.equals("com.example.timber.refresh")) {
					baseActivity.onRefresh();
				} else if (action.equals("com.example.timber.playlistchanged")) {
					baseActivity.onPlaylistChanged();
				} else if (action.equals("com.example.timber.trackerror")) {
					// The failing track's name comes from the "trackname" extra and is formatted
					// into the error string.
					Toast.makeText(baseActivity, context.getString(R.string.error_playing_track, intent.getStringExtra("trackname")), Toast.LENGTH_SHORT).show();
				}
			}
        }

    }
	
	/**
	 * Listeners are stored in call order and never deduplicated, so adding the same one twice
	 * makes it receive each callback twice.
	 */
	public void addListener(final PlaybackListener listener) {
		// The activity is itself a PlaybackListener, and registering it would make onMetaChanged
		// call itself without end; subclasses override the callbacks instead.
		if (listener == this)
			throw new UnsupportedOperationException(
					"Override the method, don't add a listener");
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceInstance = null;
	}

	@Override
	public void onMetaChanged() {
		// Fans the callback out in registration order; this is also how the receiver and
		// onServiceConnected reach child fragments.
		for (final PlaybackListener listener : listeners) {
			if (listener != null) {
				listener.onMetaChanged();
			}
		}
	}

	@Override
	public void onRefresh() {
		for (final PlaybackListener listener : listeners) {
			if (listener != null) {
				listener.onRefresh();
			}
		}
	}

	@Override
	public void onPlaylistChanged() {
		for (final PlaybackListener listener : listeners) {
			if (listener != null) {
				listener.onPlaylistChanged();
			}
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context routes view inflation through ViewPump so the font interceptor
		// set up in onCreate is applied.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	//Name of the theme to use for this activity, according to the configuration.
    @Override
    public String getThemeName(){
        return ThemeUtils.getThemeName(this);
    }

    /**
     * Links the sliding panel's position to the opacity of the shared quick controls view, which
     * may be null before that fragment has created it.
     */
    public void attachPanelSlideListener(SlidingUpPanelLayout slidingUpPanelLayout) {

        //Sliding Panel Listener
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Opacity is the inverse of the slide offset, e.g. an offset of 0.25 gives an
				// alpha of 0.75.
				if (QuickControlsFragment.quickControlsView != null)
                    QuickControlsFragment.quickControlsView.setAlpha(1 - slideOffset);
			}

			@Override
			public void onPanelExpanded(View panel) {
				if (QuickControlsFragment.quickControlsView != null)
                    QuickControlsFragment.quickControlsView.setAlpha(1);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				if (QuickControlsFragment.quickControlsView != null)
                    QuickControlsFragment.quickControlsView.setAlpha(0);
			}

			@Override
			public void onPanelAnchored(View panel) {
			}

			@Override
			public void onPanelHidden(View panel) {
			}
		});

    }

    /**
     * Inner rather than static so onPostExecute can reach this activity's fragment manager; the
     * background step does no work and only returns a fixed string.
     */
    public class ShowQuickControlsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
			return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, where replacing the container with a fresh
            // QuickControlsFragment is allowed.
            QuickControlsFragment newFrag = new QuickControlsFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.quickcontrols_container, newFrag)
                    .commit();
        }
    }
}
