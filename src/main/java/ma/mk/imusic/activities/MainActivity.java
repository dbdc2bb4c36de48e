/*
 * Main screen. After the base setup, it loads activity_main, attaches the sliding panel listener
 * and starts ShowQuickControlsTask.
 */
package ma.mk.imusic.activities;

import android.os.Bundle;

import ma.mk.imusic.R;

public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		attachPanelSlideListener(findViewById(R.id.sliding_layout));
		new ShowQuickControlsTask().execute();
	}
}
