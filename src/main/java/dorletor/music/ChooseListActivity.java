/*
 * Lets the user pick one of the playlists held in MyApplication. The names go into a
 * StringListAdapter, which the search field filters as the text changes. Tapping a row maps its
 * displayed position back to the list's original index and stores it in selectedIndex. It then
 * opens a dialog with that playlist's songs. cancel closes the dialog, and setList returns
 * selectedIndex to the caller as "listIndex" with result code 12.
 */
package dorletor.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChooseListActivity extends Activity {
    public ArrayList<String> playlistNames;
    public ArrayList<ArrayList<SongLoader.Song>> playlists;

    StringListAdapter playlistAdapter;
    Dialog showDialog;
    /**
     * Holds the original index of the playlist tapped last. It stays 0 until a row is tapped, so
     * setList called before any tap returns 0.
     */
    int selectedIndex;
    RecyclerView songList;

    public ChooseListActivity() {
    }

    /**
     * Builds a fresh dialog with its own SongAdapter on each call. Nothing is cached between
     * calls.
     */
    public void showSongs(ArrayList<SongLoader.Song> items) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.showlist, null);

        RecyclerView recyclerView;
        SongAdapter adapter;
        LinearLayoutManager layoutManager;
        DividerItemDecoration dividerItemDecoration;

        Dialog showDialog = new Dialog(this);
        // The newest dialog is stored so cancel can dismiss it.
        this.showDialog = showDialog;
        showDialog.setContentView(layout);
        showDialog.show();

        recyclerView = (RecyclerView) layout.findViewById(R.id.showList);
        adapter = new SongAdapter(items);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Takes its context from songList, so onCreate must have set songList before any row can
        // call this.
        dividerItemDecoration = new DividerItemDecoration(songList.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter.notifyDataSetChanged();
    }

    /**
     * showDialog is set only by showSongs, so this relies on a song dialog having been opened
     * first.
     */
    public void cancel(View view) {
        showDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EditText searchField;
        TextView title;
        LinearLayoutManager layoutManager;
        DividerItemDecoration dividerItemDecoration;
        View.OnClickListener listener;

        super.onCreate(savedInstanceState);

        MyApplication myApp = (MyApplication) this.getApplication();
        // The names are copied, as filtering refills the adapter's list; the lists are shared with
        // MyApplication. Name i must belong to list i, and both must be set before this activity starts.
        playlistNames = new ArrayList<>(myApp.playlistNames);
        playlists = myApp.playlists;

        setContentView(R.layout.playlist);
        // setNavigationBarColor exists only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(
                    getResources().getColor(R.color.teal)
            );
        }
        title = (TextView) findViewById(R.id.ActivityTitle);
        title.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.chooseList));

        // Initialize recycler view and set the adapter
        songList = (RecyclerView) findViewById(R.id.recycleView);
        playlistAdapter = new StringListAdapter(playlistNames);
        songList.setAdapter(playlistAdapter);

        // Add line dividers
        layoutManager = new LinearLayoutManager(this.getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        songList.setLayoutManager(layoutManager);
        dividerItemDecoration = new DividerItemDecoration(songList.getContext(),
                layoutManager.getOrientation());
        songList.addItemDecoration(dividerItemDecoration);


        listener = new View.OnClickListener() {
            public void onClick(View v) { // click
                TextView tv = v.findViewById(R.id.position);
                // The row's hidden position text indexes the filtered items list, not the full
                // one.
                int position = Integer.valueOf(tv.getText().toString());
                // Maps the filtered row back to its index in the full list. For example, if "Rock"
                // is filtered to position 0 and allItems is [Jazz, Rock], selectedIndex becomes 1.
                // With duplicate names, indexOf returns the first match.
                selectedIndex = playlistAdapter.allItems.indexOf(playlistAdapter.items.get(position));
                showSongs(playlists.get(selectedIndex));
            }
        };
        playlistAdapter.clickListener = listener;
        playlistAdapter.notifyDataSetChanged();

        searchField = (EditText) findViewById(R.id.etSearch);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The filter runs again on every edit, using the whole current text.
                playlistAdapter.filter(s.toString());
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {}
        });
    }

    public void setList(View view) {
        Intent returnIntent = new Intent(getApplicationContext(), MainActivityPlayer.class);
        returnIntent.putExtra("listIndex", selectedIndex);
        // Code 12 tells this result apart from PlayListActivity's code 11 when MainActivityPlayer
        // handles it.
        setResult(12, returnIntent);
        finish();
    }
}
