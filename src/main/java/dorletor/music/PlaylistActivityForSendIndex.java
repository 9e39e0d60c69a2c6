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
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Screen for picking one song. It returns that song's index in allSongs, never an index into the
 * filtered view.
 */
public class PlaylistActivityForSendIndex extends Activity {
    RecyclerView recyclerView;

    SongAdapter adapter;

    public ArrayList<SongLoader.Song> songs = new ArrayList<>();

    EditText searchBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses the shared playlist layout and only makes its title visible with this screen's
        // text.
        setContentView(R.layout.playlist);

        //Change layout title
        TextView title = (TextView)findViewById(R.id.ActivityTitle);
        title.setText(getString(R.string.chooseSong));
        title.setVisibility(View.VISIBLE);

        //Change navigation bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.teal));
        }

        //Read song list from the app's "list" file and insert them into variable songs
        //Open file list
        try (FileInputStream fileIn = openFileInput("list")) {
            // Same file format as the delete screen: a count line, then number and title lines per
            // song. On any failure the screen shows the empty-list message and finishes.
            BufferedReader readFile = new BufferedReader(new InputStreamReader(fileIn));

            //Read number of songs
            int numberOfSongs = Integer.valueOf(readFile.readLine());
            //Read song list
            for (int i = 0; i< numberOfSongs; i++) {
                //Read song number
                String number = readFile.readLine();
                //Read song title
                String songTitle = readFile.readLine();

                songs.add(new SongLoader.Song(songTitle, number));
            }
        }
        catch (Exception error) {
            Toast.makeText(this, getString(R.string.listEmpty), Toast.LENGTH_LONG).show();
            finish();
        }

        //Setting for recycleView start here
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        adapter = new SongAdapter(songs);
        recyclerView.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //Adding lines between rows
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        //Set click action
        adapter.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get song position in displayedSongs
                int posInDisplay = Integer.valueOf(((TextView)view.findViewById(R.id.position)).getText().toString());
                //Get song position in allSongs
                int posInAll = adapter.allSongs.indexOf(adapter.displayedSongs.get(posInDisplay));
                //Create intent
                Intent intent = new Intent(getApplicationContext(), MainActivityController.class);
                //Put song position into the intent, then pass it back to MainActivityController
                intent.putExtra("songIndex", posInAll);
                // Result code 15 carries the song's index and title.
                intent.putExtra("songTitle", adapter.allSongs.get(posInAll).title);
                setResult(15, intent);
                finish();
            }
        };
        //Refresh recyclerView
        adapter.notifyDataSetChanged();

        //Find the search box
        searchBox = (EditText)findViewById(R.id.etSearch);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Left blank
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //left blank
            }

            // A trailing newline picks the first shown song. The length check means a lone newline
            // is filtered as ordinary text instead.
            @Override
            public void afterTextChanged(Editable editable) {
                //A new line picks the first song shown
                if (editable.length() > 1 && editable.toString().charAt(editable.length()-1) == '\n'
                        && !adapter.displayedSongs.isEmpty()) {
                    //Get song position in list
                    int posInAll = adapter.allSongs.indexOf(adapter.displayedSongs.get(0));
                    // Unlike a tap, this result carries only songIndex, with no songTitle.
                    Intent intent = new Intent(getApplicationContext(), MainActivityPlayer.class);
                    //Put song position into the intent, then pass it back to the caller
                    intent.putExtra("songIndex", posInAll);
                    setResult(15, intent);
                    finish();
                    // Returning here skips filtering on text that still ends in the newline.
                    return;
                }
                adapter.filter(editable.toString());
            }
        });
    }
}
