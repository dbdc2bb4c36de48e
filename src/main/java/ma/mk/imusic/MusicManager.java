/*
 * Static glue between the UI and MusicService. bind starts and binds the service and returns a
 * token for unbind. The play helpers read song ids from MediaStore cursors and hand them to the
 * service bound in BaseActivity.serviceInstance.
 */
package ma.mk.imusic;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.Random;

import ma.mk.imusic.activities.BaseActivity;

public class MusicManager {

	public static final class MusicServiceToken {
		private final Context context;
		private final ServiceConnection connection;

		private MusicServiceToken(Context context, ServiceConnection connection) {
			this.context = context;
			this.connection = connection;
		}
	}

	public static MusicServiceToken bind(Context context, ServiceConnection connection) {
		Intent intent = new Intent(context, MusicService.class);
		// Starting the service before binding keeps it running after the last client unbinds.
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		return new MusicServiceToken(context, connection);
	}

	public static void unbind(MusicServiceToken token) {
		token.context.unbindService(token.connection);
	}

	public static void shufflePlay(Context context) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{BaseColumns._ID}, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
		// With no cursor, nothing is played.
		if (cursor == null) return;
		long[] songs = songIds(cursor);
		cursor.close();
		Random random = new Random();
		// Fisher-Yates shuffle. For 3 songs, i=2 swaps with a random j in 0..2, then i=1 swaps
		// with a j in 0..1, so every order is equally likely. An empty list skips the loop and
		// queues nothing.
		for (int i = songs.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			long song = songs[i];
			songs[i] = songs[j];
			songs[j] = song;
		}
		playAll(songs, 0);
	}

	public static long[] songIds(Cursor cursor) {
		long[] ids = new long[cursor.getCount()];
		// moveToPosition returns false past the end, so the loop fills exactly getCount slots in
		// cursor order. It throws if the cursor lacks the _id column.
		for (int i = 0; cursor.moveToPosition(i); i++) {
			ids[i] = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
		}
		return ids;
	}

	public static void playAll(long[] songs, int position) {
		try {
			// Does nothing until a service is bound; remote errors are dropped.
			if (BaseActivity.serviceInstance != null) BaseActivity.serviceInstance.open(songs, position);
		} catch (RemoteException ignored) {
		}
	}
}
