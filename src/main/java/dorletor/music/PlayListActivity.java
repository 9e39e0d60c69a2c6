/*
 * Shows a searchable copy of MyApplication.songs. The title comes from the "NameOfList" extra, and
 * the list first scrolls to the "index" extra. Tapping a row, or pressing Enter while at least one
 * song is shown, picks a song. Its index in the full list goes back to the caller as "songIndex"
 * with result code 11. Both paths map a displayed row to its full-list index in the same way.
 */
package dorletor.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

// Display songs in selected list on main screen
public class PlayListActivity extends Activity {
    RecyclerView recyclerView;
    EditText searchField;
    SongAdapter adapter;

    /**
     * Replaced in onCreate by a copy of the application's list.
     */
    private ArrayList<SongLoader.Song> songs = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TextView title;

        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // ArrayList.clone is shallow: the list is new, but its Song objects are shared with
        // MyApplication.
        songs = (ArrayList) ((MyApplication) this.getApplication()).songs.clone();
        // Defaults to 0 when the caller passes no index.
        int selectedIndex = intent.getIntExtra("index", 0);
        String capt = intent.getStringExtra("NameOfList");
        setContentView(R.layout.playlist);
        title = (TextView) findViewById(R.id.ActivityTitle);
        title.setText(capt);
        title.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(
                    getResources().getColor(R.color.teal)
            );
        }
        adapter = new SongAdapter(songs);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) { // click
                TextView tv = v.findViewById(R.id.position);
                int position = Integer.valueOf(tv.getText().toString());
                // Maps a filtered row back to its index in the full list. For example, row 0
                // showing the song at full index 7 returns 7. If the same song appears twice,
                // indexOf returns the first match.
                int selectedIndex = adapter.allSongs.indexOf(adapter.displayedSongs.get(position));
                Intent returnIntent = new Intent(getApplicationContext(), MainActivityPlayer.class);
                returnIntent.putExtra("songIndex", selectedIndex);
                // Code 11 tells this result apart from ChooseListActivity's code 12.
                setResult(11, returnIntent);
                finish();
            }
        };
        adapter.clickListener = listener;
        adapter.notifyDataSetChanged();
        // The scroll runs before any filter is applied, so selectedIndex refers to the full list.
        recyclerView.scrollToPosition(selectedIndex);

        searchField = (EditText) findViewById(R.id.etSearch);
        searchField.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // A trailing newline means Enter was typed. The filter is not rerun, so the first
                // displayed song matches the text before Enter. A lone newline (length 1), or Enter
                // while no song is shown, is filtered instead.
                if (s.length() > 1 && s.toString().charAt(s.length() - 1) == '\n'
                        && !adapter.displayedSongs.isEmpty()) {
                    // enter key pressed
                    int selectedIndex = adapter.allSongs.indexOf(adapter.displayedSongs.get(0));
                    // Same return path as a tap, using the first displayed song.
                    Intent returnIntent = new Intent(getApplicationContext(), MainActivityPlayer.class);
                    returnIntent.putExtra("songIndex", selectedIndex);
                    setResult(11, returnIntent);
                    finish();
                } else
                    adapter.filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}
