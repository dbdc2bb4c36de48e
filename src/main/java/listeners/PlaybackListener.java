/*
 * Playback broadcast callback; onMetaChanged is required, and the others default to no-ops.
 */
package listeners;

public interface PlaybackListener {
	void onMetaChanged();

	default void onRefresh() {
	}

	default void onPlaylistChanged() {
	}
}
