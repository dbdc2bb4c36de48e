package listeners;

public interface PlaybackListener {
	void onMetaChanged();

	void onRefresh();

	void onPlaylistChanged();
}
