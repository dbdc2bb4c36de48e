package ma.mk.imusic.activities;

import android.os.Bundle;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ma.mk.imusic.R;

public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		attachPanelSlideListener((SlidingUpPanelLayout) findViewById(R.id.sliding_layout));
		new ShowQuickControlsTask().execute();
	}
}
