/*
 * Runs the onboarding flow: a three-slide pager with a dot indicator and a next button that turns
 * into the start action on the last slide. If the first run has already happened, or the device
 * runs API level M or lower, it goes straight to MainActivity instead. The second slide's fix
 * button begins storage permission handling. Depending on the SDK level and AppUtils'
 * scoped-storage check, that asks for media or storage permissions and, on API level R, can send
 * the user to all-files-access settings. Opening the main screen clears the first-run flag, so the
 * slides appear only once.
 */
package ma.mk.imusic.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.startapp.sdk.adsbase.StartAppAd;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import permissions.PermissionCallback;
import permissions.PermissionUtils;
import theme.ThemeProvider;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.github.inflationx.viewpump.ViewPump;
import onboarding.FirstRunChecker;
import ma.mk.imusic.R;
import ma.mk.imusic.utils.AppUtils;

/**
 * Extends BaseActivity, so the service binding, wake lock and alarm setup run here too before the
 * welcome-specific code.
 */
public class WelcomeActivity extends BaseActivity implements ThemeProvider {

	private ViewPager viewPager;
    private SlidePagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] slideLayouts;
    private Button skipButton, nextButton, fixButton;
    private boolean darkTheme;
    private FirstRunChecker firstRunChecker;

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
		PermissionUtils.init(this);
		firstRunChecker = new FirstRunChecker(this);
		// finish() does not end onCreate, so the layout and pager setup below still run before the
		// activity closes.
		if (!firstRunChecker.isFirstRun()){
			openMain();
			finish();
		} else {
			// Even on a first run, devices at or below API level M never see the slides.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				openMain();
				finish();
			}
		}
		setContentView(R.layout.activity_welcome);
		darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false);
		viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);
        // Button text is forced to black instead of depending on the theme that getAppTheme
        // chooses.
        nextButton.setTextColor(getResources().getColor(android.R.color.black));
        skipButton.setTextColor(getResources().getColor(android.R.color.black));
        skipButton.setVisibility(View.GONE);
        slideLayouts = new int[]{
				R.layout.slide1,
                R.layout.slide2,
                R.layout.slide3
        };
        updateDots(0);
        pagerAdapter = new SlidePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // With three slides, a limit of 2 keeps every slide inflated whichever page is current,
        // which the lookup in onPageSelected depends on.
        viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(pageChangeListener);
		skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				openMain();
			}
        });
		nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// From the last slide, index 2, next is 3, which equals the slide count, so the
				// button opens the main screen instead of paging.
				int next = nextPageIndex(1);
				if (next < slideLayouts.length) {
					viewPager.setCurrentItem(next);
				} else {
					openMain();
				}
			}
        });
	}

	private void openMain() {
		// The flag is cleared before leaving, so later launches take the early openMain path in
		// onCreate.
		firstRunChecker.setFirstRun(false);
		startActivity(new Intent(this, MainActivity.class));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public int getAppTheme() {
		// Reads the same "dark_theme" preference as onCreate, defaulting to the light style when
		// it is unset.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
				? R.style.AppThemeNormalBlack : R.style.AppThemeNormalLight;
	}

	/**
	 * Pager adapter whose page keys are the inflated views themselves, so isViewFromObject is an
	 * identity test and destroyItem removes that same view.
	 */
	public class SlidePagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public SlidePagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated from the layout ID at its position and attached to the
            // container by the adapter itself, as PagerAdapter requires.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

	/**
	 * Rebuilds every indicator dot on each call rather than recoloring the existing ones.
	 */
	private void updateDots(int currentPage) {
        dots = new TextView[slideLayouts.length];
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Both color arrays are indexed by the current page, not by the dot, so they need at
            // least one entry per slide; on page 1 all dots take inactive color 1, then dot 1
            // takes active color 1.
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // The length check guards the indexed write if the slide list were empty.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateDots(position);
			// Finding the fix button depends on the pager's second child being the slide that
			// contains btnFix; its click handler is attached only when page 1 is selected.
			View slide2 = viewPager.getChildAt(1);
			fixButton = slide2.findViewById(R.id.btnFix);
			if (position == 1) {
				fixButton.setOnClickListener(view -> onFixClicked(view));
			}
			// On the last slide the next button shows the start label, and on the others the next
			// label; the skip button stays hidden in both cases.
			if (position == (slideLayouts.length - 1)) {
				nextButton.setText(getString(R.string.start));
				skipButton.setVisibility(View.GONE);
			} else {
				nextButton.setText(getString(R.string.next));
				skipButton.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		private void onFixClicked(View view) {
			// Below API level M there is no runtime permission, so the click does nothing;
			// otherwise write permission already held only produces a notice.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					Log.v("tag", "Permission is granted");
					Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.storageisalready),
							Toast.LENGTH_SHORT).show();
				} else {
					checkStorageAccess();
				}
			}
		}
	};

	private int nextPageIndex(int offset) {
		return viewPager.getCurrentItem() + offset;
	}

	private void requestStoragePermission() {
		// Asks only when any of the three permissions is missing; whether a rationale is needed is
		// judged from READ_EXTERNAL_STORAGE alone.
		if (!PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
			|| !PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			|| !PermissionUtils.hasPermission(Manifest.permission.READ_MEDIA_AUDIO)){
			if (PermissionUtils.shouldShowRationale(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// The indefinite snackbar stays until dismissed, and the request is made only when
				// its action is tapped.
				Snackbar.make(findViewById(android.R.id.content), R.string.need_read_external, Snackbar.LENGTH_INDEFINITE)
						.setAction("", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// From API level S onward only READ_MEDIA_AUDIO is requested; earlier
						// levels request read and write storage together.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							PermissionUtils.requestPermissions(WelcomeActivity.this, new String[] {
									Manifest.permission.READ_MEDIA_AUDIO
							}, permissionCallback);
						} else {
							PermissionUtils.requestPermissions(WelcomeActivity.this, new String[] {
									Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, permissionCallback);
						}
					}
				}).show();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					PermissionUtils.requestPermissions(WelcomeActivity.this, new String[] {
							Manifest.permission.READ_MEDIA_AUDIO
					}, permissionCallback);
				} else {
					PermissionUtils.requestPermissions(WelcomeActivity.this, new String[] {
							Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, permissionCallback);
				}
			}
		}
	}

	private final PermissionCallback permissionCallback = new PermissionCallback() {

		@Override
		public void onDenied() {
			// Refusing the permission closes the welcome screen without opening the main screen.
			finish();
		}
		@Override
		public void onGranted() {
			// permission granted
		}
	};

	public void checkStorageAccess() {
		// When AppUtils reports scoped storage, the runtime permissions are requested first;
		// otherwise only an informational snackbar is shown.
		if (AppUtils.isScopedStorageEnabled()) {
			requestStoragePermission();
			// Only on API level R exactly, and only without all-files access, is the user also
			// offered the settings screen.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !Environment.isExternalStorageManager()){
				Snackbar.make(findViewById(android.R.id.content), getString(R.string.need_read_external), Snackbar.LENGTH_INDEFINITE)
						.setAction("Settings", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Opens the all-files-access page for this package; if starting it
							// throws, the catch opens the general all-files-access list instead.
							Uri uri = Uri.parse("package:ma.mk.imusic");
							Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
							startActivity(intent);
						}
						catch (Exception e) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
							startActivity(intent);
						}
					}
				}).show();
			}
		} else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.need_read_external), Snackbar.LENGTH_INDEFINITE).show();
		}
	}
}
