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

/**
 * Screen that lists the songs from SongLoader so the user can send all or only the marked ones
 * back to the caller. A long press returns a single song to play.
 */
public class PlayListActivitySendSong extends Activity {
    RecyclerView recyclerView;

    SongAdapter adapter;

    public ArrayList<SongLoader.Song> songs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_sendsong);
        //Change navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.teal));
        }
        songs = SongLoader.getAllSongs(this);
        //Setting for recycleView start here
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The adapter shares this list as displayedSongs and copies it into allSongs, so the
        // search box never shrinks allSongs.
        adapter = new SongAdapter(songs);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //Adding lines between rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get song position in list
                int position = Integer.valueOf(((TextView)view.findViewById(R.id.position)).getText().toString());
                //Check if the song has been selected or not
                //If not, selected = true, and the title is shown in black
                //If yes, do the opposite
                adapter.displayedSongs.get(position).selected = adapter.displayedSongs.get(position).selected ? false : true;
                // The mark is stored on the Song itself, so sendChosen still finds it after the
                // filter changes.
                adapter.notifyItemChanged(position);
            }
        };
        //Set long click action
        adapter.longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Get song position in list
                int position = Integer.valueOf(((TextView)view.findViewById(R.id.position)).getText().toString());
                //Create intent to pass back the selected song to MainActivityController
                Intent sendBackIntent = new Intent(PlayListActivitySendSong.this,MainActivityController.class);
                //Put data into intent
                SongLoader.Song songToPlay = adapter.displayedSongs.get(position);
                // The extras and code 13 match the delete screen's long press, so the caller
                // handles both with the same code.
                sendBackIntent.putExtra("songTitle", songToPlay.title)
                        .putExtra("songPath", songToPlay.path)
                        .putExtra("autoPlay", true);
                //Set result for this intent call
                setResult(13, sendBackIntent);
                finish();

                return false;
            }
        };
        //Refresh recyclerView
        adapter.notifyDataSetChanged();

        //Search view handle
        EditText searchBox = (EditText)findViewById(R.id.etSearch);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Left blank

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //left blank

            }

            @Override
            public void afterTextChanged(Editable editable) {
                adapter.filter(editable.toString());
            }
        });
    }
    /**
     * Sends every song in allSongs, whatever the search box currently hides, under result code 14.
     */
    public void sendAll(View v) {
        //Create the intent to send playlist back to MainActivityController
        Intent sendPlayList = new Intent(this,MainActivityController.class);
        //Put songs to the intent
        sendPlayList.putExtra("listToSend", adapter.allSongs);
        //Set result for the call to be 14
        setResult(14, sendPlayList);
        finish();
    }

    /**
     * Marked songs are collected in allSongs order, not in the order they were tapped. Songs
     * hidden by the filter are included. With nothing marked, an empty list is still sent.
     */
    public void sendChosen(View v) {
        //Create a new array list for chosen songs
        ArrayList<SongLoader.Song> chosenSongs = new ArrayList<>();
        //Retrieve chosen songs and add them to list
        for (SongLoader.Song song : adapter.allSongs) {
            if (song.selected) {
                chosenSongs.add(song);
            }
        }
        //Create the intent to send playlist back to MainActivityController
        Intent sendPlayList = new Intent(this,MainActivityController.class);
        //Put songs to the intent
        sendPlayList.putExtra("listToSend", chosenSongs);
        //Set result for the call to be 14
        setResult(14, sendPlayList);
        finish();
    }
}
