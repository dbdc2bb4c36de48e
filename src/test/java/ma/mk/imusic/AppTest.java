/*
 * Robolectric tests that drive the app end to end. The Songs provider serves a small audio table
 * in place of MediaStore. startMain feeds a real MusicService binder to bindService and skips
 * onboarding. The tests then walk through the welcome, main, search, settings and equalizer
 * screens, checking views, toasts and service state. The main looper is paused, so idle must run
 * before posted broadcasts and tasks take effect.
 */
package ma.mk.imusic;

import static ma.mk.imusic.activities.BaseActivity.serviceInstance;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.*;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import fragments.QuickControlsFragment;
import io.github.inflationx.calligraphy3.TypefaceUtils;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import listeners.PlaybackListener;
import ma.mk.imusic.activities.*;
import onboarding.FirstRunChecker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Fake MediaStore registered under the authority media. It serves an in-memory SQLite audio
	 * table that uses MediaStore's column names.
	 */
	public static class Songs extends SearchRecentSuggestionsProvider {
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, is_music INT)");
			// Rows get ids 1 to 4 in this order. Ring has is_music 0, so music queries return only
			// the first three.
			db.execSQL("INSERT INTO audio (title, is_music) VALUES ('Blue Moon', 1), ('Moon River', 1), ('Yesterday', 1), ('Ring', 0)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			String id = uri.getLastPathSegment();
			// The collection URI ends in media. Any other last segment is read as an id, so
			// .../media/3 gives Yesterday.
			return id.equals("media") ? db.query("audio", columns, selection, args, null, null, order)
					: db.query("audio", columns, "_id = ?", new String[]{id}, null, null, null);
		}
	}

	private WelcomeActivity welcome() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		// Takes the intent this activity last started and builds that activity class with it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	private Activity choose(Activity from, int menuItem) throws Exception {
		shadowOf(from).clickMenuItem(menuItem);
		return next(from).get();
	}

	private ActivityController<MainActivity> startMain() throws Exception {
		Robolectric.setupContentProvider(Songs.class, "media");
		// Every source lasts 1000 ms with no prepare delay, so idle(1000) finishes one track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Runs AsyncTasks inline, so ShowQuickControlsTask completes during setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IBinder binder = Robolectric.setupService(MusicService.class).onBind(null);
		// From now on, binding to MusicService hands this real binder to the connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
		// Makes WelcomeActivity forward straight to MainActivity.
		new FirstRunChecker(app).setFirstRun(false);
		ActivityController<MainActivity> main = next(welcome());
		// Runs main-looper work queued during setup, such as the service connection callback.
		idle(0);
		return main;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static boolean isLight(Activity activity) {
		TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
		return value.data != 0;
	}

	private static boolean hasEqualizer(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Builds the options menu into a fake menu and checks for the equalizer item.
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.action_equalizer) != null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void firstLaunchWalksThroughSlidesToMain() throws Exception {
		WelcomeActivity welcome = welcome();
		LinearLayout dots = welcome.findViewById(R.id.layoutDots);
		int[] active = app.getResources().getIntArray(R.array.array_dot_active);
		// Fresh preferences mean first run, so the first dot has the first active colour.
		assertEquals(active[0], ((TextView) dots.getChildAt(0)).getCurrentTextColor());
		Button next = welcome.findViewById(R.id.btn_next);
		next.performClick();
		next.performClick();
		assertEquals(3, dots.getChildCount());
		// Two clicks reach the third of three slides, whose dot is active and whose button reads
		// Start.
		assertEquals(active[2], ((TextView) dots.getChildAt(2)).getCurrentTextColor());
		assertEquals("Start", text(next));
		next.performClick();
		assertTrue(next(welcome).get() instanceof MainActivity);
		// The last click opens MainActivity and clears the first-run flag.
		assertFalse(new FirstRunChecker(app).isFirstRun());
	}

	@Test
	public void laterLaunchGoesStraightToMain() throws Exception {
		new FirstRunChecker(app).setFirstRun(false);
		WelcomeActivity welcome = welcome();
		assertTrue(welcome.isFinishing());
		assertTrue(next(welcome).get() instanceof MainActivity);
	}

	@Test
	public void fixAsksForStorageAndClosesOnDenial() {
		WelcomeActivity welcome = welcome();
		welcome.findViewById(R.id.btn_next).performClick();
		View fix = welcome.findViewById(R.id.btnFix);
		// 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED. A grant keeps the screen open; a
		// denial closes it.
		for (int answer : new int[]{0, -1}) {
			assertFalse(welcome.isFinishing());
			fix.performClick();
			PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
			assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO}, request.requestedPermissions);
			welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
		}
		assertTrue(welcome.isFinishing());
		// Once WRITE_EXTERNAL_STORAGE is held, the button only shows the already-granted toast.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		fix.performClick();
		assertEquals(app.getString(R.string.storageisalready), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void darkThemeSettingPicksBlackTheme() {
		assertTrue(isLight(welcome()));
		// commit writes synchronously, so the next activity reads the new value when it picks its
		// theme.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
		assertFalse(isLight(welcome()));
	}

	@Test
	public void textUsesTheFontAsset() {
		TextView next = welcome().findViewById(R.id.btn_next);
		// TypefaceUtils caches by path, so getting the same instance shows that the button uses
		// this asset.
		assertSame(TypefaceUtils.load(app.getAssets(), "SFProDisplay-Regular.ttf"), next.getTypeface());
	}

	@Test
	public void mainBindsServiceAndRebindsWhenItIsGone() throws Exception {
		ActivityController<MainActivity> main = startMain();
		IMService service = serviceInstance;
		assertNotNull(service);
		// Fakes a lost connection. Pausing and resuming must bind again, and the shadow hands back
		// the same registered binder.
		main.get().onServiceDisconnected(null);
		main.pause().resume();
		idle(0);
		assertSame(service, serviceInstance);
		main.destroy();
		// MainActivity is its own ServiceConnection; destroying it must unbind and leave the
		// latest wake lock released.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main.get()));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void quickControlsShowTrackAndDrivePlayback() throws Exception {
		MainActivity main = startMain().get();
		View controls = QuickControlsFragment.quickControlsView;
		assertSame(main.findViewById(R.id.quickcontrols_container), controls.getParent());
		// Song id 2 is Moon River; idle(0) delivers the metachanged broadcast to the bar.
		serviceInstance.open(new long[]{2}, 0);
		idle(0);
		assertEquals("Moon River", text(controls.findViewById(R.id.title)));
		View playPause = controls.findViewById(R.id.play_pause);
		// The track is already playing, so the first tap pauses it and the second resumes it.
		playPause.performClick();
		assertEquals("Play", text(playPause));
		playPause.performClick();
		assertTrue(serviceInstance.isPlaying());
		// The panel's private listener is read by reflection. A slide offset of 0.25 must leave
		// the bar at alpha 0.75.
		ReflectionHelpers.<PanelSlideListener>getField(main.findViewById(R.id.sliding_layout), "mPanelSlideListener")
				.onPanelSlide(null, 0.25f);
		assertEquals(0.75f, controls.getAlpha(), 0.001f);
	}

	@Test
	public void shufflePlaysEverySongOnce() throws Exception {
		shadowOf(startMain().get()).clickMenuItem(R.id.action_shuffle);
		idle(100);
		Set<String> played = new HashSet<>();
		// Names are read at 100, 1100 and 2100 ms, once per 1000 ms track. The final idle runs
		// past the end of the queue, so nothing is playing.
		for (int i = 0; i < 3; i++, idle(1000)) played.add(serviceInstance.getTrackName());
		assertEquals(Set.of("Blue Moon", "Moon River", "Yesterday"), played);
		assertFalse(serviceInstance.isPlaying());
	}

	@Test
	public void serviceBroadcastsReachListeners() throws Exception {
		MainActivity main = startMain().get();
		int[] calls = new int[3];
		main.addListener(new PlaybackListener() {
			public void onMetaChanged() { calls[0]++; }
			public void onRefresh() { calls[1]++; }
			public void onPlaylistChanged() { calls[2]++; }
		});
		// Registering the activity itself as a listener must throw.
		assertThrows(UnsupportedOperationException.class, () -> main.addListener(main));
		// Song 3 now fails setDataSource, so playAt skips Yesterday with a trackerror and plays
		// Blue Moon.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("content://media/external/audio/media/3")), new IOException());
		serviceInstance.open(new long[]{3, 1}, 0);
		app.sendBroadcast(new Intent("com.example.timber.refresh"));
		// Delivers the queued broadcasts. The playlist, meta and refresh events each reach the
		// listener once, and the error appears as a toast.
		idle(0);
		assertEquals(app.getString(R.string.error_playing_track, "Yesterday"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[]{1, 1, 1}, calls);
		assertEquals("Blue Moon", serviceInstance.getTrackName());
	}

	@Test
	public void searchListsMatchesAndPlaysTheChoice() throws Exception {
		Activity search = choose(startMain().get(), R.id.action_search);
		((SearchView) search.findViewById(R.id.search_text)).setQuery("moon", false);
		ListView songs = search.findViewById(R.id.songs);
		// setQuery without submit fires onQueryTextChange, and "moon" returns Blue Moon and Moon
		// River in id order.
		assertEquals(2, songs.getCount());
		// Position 1 is Moon River. open runs in-process, so the name is set without idling.
		songs.performItemClick(null, 1, 0);
		assertEquals("Moon River", serviceInstance.getTrackName());
		shadowOf(search).clickMenuItem(android.R.id.home);
		assertTrue(search.isFinishing());
	}

	@Test
	public void settingsSwitchTurnsOnDarkTheme() throws Exception {
		MainActivity main = startMain().get();
		Activity settings = choose(main, R.id.action_settings);
		// Lets the preference list fill. Its first row is expected to be the dark_theme switch, so
		// the click makes screens opened afterwards dark.
		idle(0);
		((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		assertFalse(isLight(choose(main, R.id.action_search)));
	}

	@Test
	public void equalizerOpensEffectPanelOnlyWhenAnAppHandlesIt() throws Exception {
		MainActivity main = startMain().get();
		// At first, no activity resolves the panel intent, so the menu has no equalizer item.
		assertFalse(hasEqualizer(main));
		Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(panel, ShadowResolveInfo.newResolveInfo("fx", "fx", "fx.Panel"));
		assertTrue(hasEqualizer(main));
		shadowOf(main).clickMenuItem(R.id.action_equalizer);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(panel.getAction(), intent.getAction());
		// The panel is started for a result with the service's audio session id.
		assertEquals(serviceInstance.getAudioSessionId(), intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
	}
}
