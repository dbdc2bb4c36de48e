/*
 * Search screen. Each change of the query text reruns a MediaStore title search and swaps the
 * resulting cursor into a one-line list. Tapping a row queues every current match and starts at
 * the tapped one.
 */
package ma.mk.imusic.activities;

import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import ma.mk.imusic.MusicManager;
import ma.mk.imusic.R;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Starts with no cursor; rows appear on the first query change.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[]{MediaStore.Audio.Media.TITLE}, new int[]{android.R.id.text1}, 0);
		ListView songs = findViewById(R.id.songs);
		songs.setAdapter(adapter);
		songs.setOnItemClickListener(this);
		((SearchView) findViewById(R.id.search_text)).setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String text) {
		// changeCursor also closes the previous cursor.
		adapter.changeCursor(getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[]{BaseColumns._ID, MediaStore.Audio.Media.TITLE},
				MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.TITLE + " LIKE ?",
				new String[]{"%" + text + "%"}, null));
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Returning false leaves submit to SearchView's default handling.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes the id array built from the same cursor, so the tapped song
		// plays first and the later matches follow.
		MusicManager.playAll(MusicManager.songIds(adapter.getCursor()), position);
	}
}
