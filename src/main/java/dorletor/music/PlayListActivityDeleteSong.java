package dorletor.music;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Screen that lists the songs saved in the app's "list" file. A tap marks or unmarks a song for
 * deletion. A long press instead returns one song to the caller to play.
 */
public class PlayListActivityDeleteSong extends Activity {
    RecyclerView recyclerView;

    SongAdapter adapter;

    public ArrayList<SongLoader.Song> songs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_delete_song);
        //Change navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.teal));
        }

        //Read song list from the app's "list" file and insert them into variable songs
        // The file holds the song count on its first line, then two lines per song: number
        // first, then title. Any failure to open or parse it shows the empty-list message.
        try (FileInputStream fileIn = openFileInput("list")) {
            BufferedReader readFile = new BufferedReader(new InputStreamReader(fileIn));

            //Read number of songs
            int numberOfSongs = Integer.valueOf(readFile.readLine());
            //Read song list
            for (int i =0; i< numberOfSongs; i++) {
                //Read song number
                String number = readFile.readLine();
                //Read song title
                String title = readFile.readLine();

                songs.add(new SongLoader.Song(title, number));
            }

        }
        catch (Exception error) {
            Toast.makeText(this, getString(R.string.listEmpty), Toast.LENGTH_LONG).show();
            // finish() only asks for the activity to close; the setup below still runs with
            // whatever songs were read before the failure.
            finish();
        }
        //Setting for recycleView start here
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The adapter shows this very list as displayedSongs and keeps a copy as allSongs, so
        // filtering empties and refills songs but never allSongs.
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
                // The selected flag lives on the shared Song object, so a mark survives later
                // filtering and is seen when walking allSongs.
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
                Intent sendBackIntent = new Intent(PlayListActivityDeleteSong.this,MainActivityController.class);
                //Put data into intent
                SongLoader.Song songToPlay = adapter.displayedSongs.get(position);
                // Result code 13 carries title, path and autoPlay; the send screen returns the
                // same code and extras for a long press.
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
                // Every edit rebuilds displayedSongs, so row positions change with each keystroke.
                adapter.filter(editable.toString());
            }
        });
    }

    /**
     * Listen to click action and start the actual delete song function
     */
    public void deleteAll(View v) {
        //Create int array to store position, equal all song list
        ArrayList<Integer> positions = new ArrayList<>();
        // Indices refer to allSongs, so the current filter never narrows "delete all"; with 5
        // songs this sends [0, 1, 2, 3, 4].
        for (int i = 0; i < adapter.allSongs.size(); i++) {
            positions.add(i);
        }
        //Send a question to ask user if they want to delete
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.lauchericon)
                .setTitle("Music")
                .setMessage(getString(R.string.deleteAll))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Send the list of all songs to delete back to MainActivityController for processing, then finish
                        Intent deleteSongs = new Intent(PlayListActivityDeleteSong.this,MainActivityController.class);
                        // Nothing is returned unless OK is pressed; Cancel leaves the screen open
                        // and unchanged.
                        deleteSongs.putExtra("listToDelete", positions);
                        // Result code 16 with "listToDelete" is shared with deleteChosen, so the
                        // caller handles both the same way.
                        setResult(16, deleteSongs);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }

    /**
     * Asks for confirmation, then returns the allSongs indices of every marked song.
     */
    public void deleteChosen(View v) {
        //Create int array to store position, equal all chosen song list
        ArrayList<Integer> positions = new ArrayList<>();
        // Walking allSongs includes marked songs that the current filter hides, in list order.
        // With nothing marked, OK returns an empty list.
        for (int i = 0; i < adapter.allSongs.size(); i++) {
            if (adapter.allSongs.get(i).selected) {
                positions.add(i);
            }
        }
        //Send a question to ask user if they want to delete
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.lauchericon)
                .setTitle("Music")
                .setMessage(getString(R.string.deleteSong_internalOnly))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //Send delete list back to MainActivityController for processing, then finish
                        Intent deleteSongs = new Intent(PlayListActivityDeleteSong.this,MainActivityController.class);
                        deleteSongs.putExtra("listToDelete", positions);
                        setResult(16, deleteSongs);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
    }
}
