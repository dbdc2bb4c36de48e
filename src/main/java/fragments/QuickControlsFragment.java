/*
 * Mini player bar that shows the current track title and a play/pause button, reading both from
 * the bound IMService in BaseActivity.serviceInstance. It registers itself with the host activity
 * as a PlaybackListener, so metadata broadcasts refresh it. It also refreshes itself right after
 * each tap.
 */
package fragments;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import listeners.PlaybackListener;
import ma.mk.imusic.IMService;
import ma.mk.imusic.R;
import ma.mk.imusic.activities.BaseActivity;

public class QuickControlsFragment extends Fragment implements PlaybackListener {

	/**
	 * Static so that other code can reach the bar; every onCreateView replaces it.
	 */
	public static View quickControlsView;
	private TextView title;
	private Button playPause;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		quickControlsView = inflater.inflate(R.layout.fragment_quick_controls, container, false);
		title = quickControlsView.findViewById(R.id.title);
		playPause = quickControlsView.findViewById(R.id.play_pause);
		playPause.setOnClickListener(view -> togglePlayback());
		((BaseActivity) requireActivity()).addListener(this);
		// Fills the bar at once instead of waiting for the first broadcast.
		onMetaChanged();
		return quickControlsView;
	}

	private void togglePlayback() {
		IMService service = BaseActivity.serviceInstance;
		try {
			if (service == null) return;
			if (service.isPlaying()) service.pause();
			else service.play();
		} catch (RemoteException ignored) {
		}
		onMetaChanged();
	}

	@Override
	public void onMetaChanged() {
		IMService service = BaseActivity.serviceInstance;
		try {
			if (service == null) return;
			title.setText(service.getTrackName());
			// The label names what a tap will do: Pause while playing, Play otherwise.
			playPause.setText(service.isPlaying() ? R.string.pause : R.string.play);
		} catch (RemoteException ignored) {
		}
	}
}
