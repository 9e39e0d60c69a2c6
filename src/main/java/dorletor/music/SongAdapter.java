package dorletor.music;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Adapter that shows a filterable song list. displayedSongs is the caller's own list, while
 * allSongs is a private copy used as the source for every filter.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    //This array list is used for showing
    ArrayList<SongLoader.Song> displayedSongs;
    //This array list is used for storing, equal to displayedSongs
    ArrayList<SongLoader.Song> allSongs = new ArrayList<>();

    /**
     * The first character of each string is the plain letter that every other character in it
     * folds to; for example, any member of the group starting with "a" becomes "a".
     */
    String[] vowelGroups = {"a" + "\u00E1\u00E0\u00E3\u1EA3\u1EA1" + "\u0103\u1EAF\u1EB1\u1EB5\u1EB3\u1EB7" + "\u00E2\u1EA5\u1EA7\u1EAB\u1EA9\u1EAD",
            "e" + "\u00E9\u00E8\u1EBD\u1EBB\u1EB9" + "\u00EA\u1EBF\u1EC1\u1EC5\u1EC3\u1EC7",
            "i" + "\u00ED\u00EC\u0129\u1EC9\u1ECB",
            "o" + "\u00F3\u00F2\u00F5\u1ECF\u1ECD" + "\u00F4\u1ED1\u1ED3\u1ED7\u1ED5\u1ED9" + "\u01A1\u1EDB\u1EDD\u1EDF\u1EE1\u1EE3",
            "u" + "\u00FA\u00F9\u0169\u1EE7\u1EE5" + "\u01B0\u1EE9\u1EEB\u1EEF\u1EED\u1EF1",
            "y" + "\u00FD\u1EF3\u1EF9\u1EF7\u1EF5",
            "d" + "\u0111"};

    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;

    public SongAdapter(ArrayList<SongLoader.Song> songs) {
        // The caller's list is cleared and refilled by filter, so callers see filtering in their
        // own list.
        displayedSongs = songs;
        allSongs.addAll(songs);
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new SongViewHolder(rowView);

    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        holder.titleView.setText(displayedSongs.get(position).title);
        // Click handlers read this text back as the index into displayedSongs.
        holder.positionView.setText(String.valueOf(position));

        //Check if the song has been selected or not
        //If selected, set the text color to black
        //If not, set it to white
        if (displayedSongs.get(position).selected) {
            // Black marks a selected song and white an unselected one; the click handlers flip the
            // flag and rebind.
            holder.titleView.setTextColor(Color.BLACK);
        }
        else {
            holder.titleView.setTextColor(Color.WHITE);
        }

        //Set click listener
        holder.rowView.setOnClickListener(clickListener);
        holder.rowView.setOnLongClickListener(longClickListener);
    }

    public void filter(String text) {
        //Convert text into lower string to search
        text = removeAccents(text.toLowerCase());
        //Clear displayed list
        displayedSongs.clear();
        //Check if query is empty
        if (text.length() == 0) {
            //If empty, add all songs back to displayedSongs
            displayedSongs.addAll(allSongs);
        }
        else  {
            //If not, search list
            for (SongLoader.Song song : allSongs) {
                // Plain substring match on the folded title, kept in allSongs order.
                if (removeAccents(song.title.toLowerCase()).contains(text)) {
                    //Add matching songs to displayedSongs
                    displayedSongs.add(song);
                }
            }
        }
        //Call fire event notifications
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayedSongs.size();
    }

    //Remove accents from string for comparison reason
    String removeAccents(String text) {
        //Create string to house result
        String temp = "";
        //Base on each character in string
        for (int i = 0; i < text.length(); i++)
            //Loop through each, check if it has any accent
            //Add character to temp
            temp = temp + baseLetter("" + text.charAt(i));
        return temp;
    }

    //Remove intonation from character
    public String baseLetter(String letter) {
        //Check if the letter is an underscore "_" or dash "-"
        if (letter.equals("_") || letter.equals("-")) {  return " "; }
        //For all char groups in vowelGroups list, check if letter is there
        for (int i = 0; i < vowelGroups.length; i++) {
            // Groups hold lowercase letters only, so callers lowercase before folding.
            if (vowelGroups[i].contains(letter)) {
                //Return first character in the group
                return "" + vowelGroups[i].charAt(0);
            }
        }
        //Return original
        return letter;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class SongViewHolder extends RecyclerView.ViewHolder {
        //Store song title
        TextView titleView;
        //Store song position
        TextView positionView;

        View rowView;

        public SongViewHolder(View v) {
            super(v);
            rowView = v;
            titleView = (TextView)rowView.findViewById(R.id.songTitle);
            positionView = (TextView)rowView.findViewById(R.id.position);
        }
    }
}
