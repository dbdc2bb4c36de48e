/*
 * Playback service. The IMService binder replaces the queue, starts, pauses and reports state,
 * while playAt loads one MediaStore track into the single MediaPlayer. When a track completes,
 * playback moves on to position + 1. Each change is broadcast under an action named after the
 * event, carrying the current track name.
 */
package ma.mk.imusic;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

public class MusicService extends Service {

	private final MediaPlayer player = new MediaPlayer();
	private long[] list = {};
	/**
	 * Index of the current track; it equals list.length once the queue has run out.
	 */
	private int position;
	private String trackName;

	private final IMService.Stub binder = new IMService.Stub() {
		@Override
		public void open(long[] songs, int start) {
			list = songs;
			notifyChange("playlistchanged");
			playAt(start);
		}

		@Override
		public void play() {
			// After the queue has ended, only the broadcast is sent.
			if (position < list.length) player.start();
			notifyChange("playstatechanged");
		}

		@Override
		public void pause() {
			player.pause();
			notifyChange("playstatechanged");
		}

		@Override
		public boolean isPlaying() {
			return player.isPlaying();
		}

		@Override
		public String getTrackName() {
			return trackName;
		}

		@Override
		public int getAudioSessionId() {
			return player.getAudioSessionId();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		player.setOnCompletionListener(mediaPlayer -> playAt(position + 1));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}

	private void playAt(int index) {
		player.reset();
		position = index;
		// Past the end, the player stays reset and trackName keeps the last title; index must not
		// be negative.
		if (index >= list.length) return;
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, list[index]);
		// Set before preparing, so a trackerror broadcast carries the name of the track that
		// failed.
		trackName = null;
		try (Cursor cursor = getContentResolver().query(uri,
				new String[]{MediaStore.Audio.Media.TITLE}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) trackName = cursor.getString(0);
		}
		try {
			player.setDataSource(this, uri);
			player.prepare();
			player.start();
			notifyChange("metachanged");
		} catch (Exception e) {
			notifyChange("trackerror");
			// Skips a bad track; the recursion stops once index passes the end of the list.
			playAt(index + 1);
		}
	}

	private void notifyChange(String what) {
		sendBroadcast(new Intent("com.example.timber." + what).putExtra("trackname", trackName));
	}
}
