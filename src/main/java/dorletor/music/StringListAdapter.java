package dorletor.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Filterable adapter for plain strings. It does no accent folding and has no long-click listener.
 */
public class StringListAdapter extends RecyclerView.Adapter<StringListAdapter.StringViewHolder> {

    ArrayList<String> items;
    /**
     * Fixed capacity of 2000 flags; entries beyond the constructor's list stay null.
     */
    Boolean[] checkedFlags = new Boolean[2000];

    ArrayList<String> allItems = new ArrayList<>();

    View.OnClickListener clickListener;

    public StringListAdapter(ArrayList<String> items) {
        // filter clears and refills this same list, so the caller sees the change in its own list.
        this.items = items;
        allItems.addAll(items);
        checkedFlags[0] = true;
        for (int i =1; i<items.size();i++) {
            checkedFlags[i] = false;
        }
    }

    @Override
    public StringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist, parent, false);
        return new StringViewHolder(rowView);

    }

    @Override
    public void onBindViewHolder(StringViewHolder holder, int position) {
        holder.titleView.setText(items.get(position));
        // The hidden position text is the index in items, which changes after each filter.
        holder.positionView.setText(String.valueOf(position));

        holder.rowView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void filter(String query) {
        //Convert text into lower string to search
        query = query.toLowerCase(Locale.getDefault());
        //Clear displayed list
        items.clear();
        //Check if query is empty
        if (query.length() == 0) {
            //If empty, add all items back to items
            items.addAll(allItems);
        }
        else  {
            //If not, search list
            for (String item : allItems) {
                if (item.toLowerCase(Locale.getDefault()).contains(query)) {
                    //Add matching items to items
                    items.add(item);
                }
            }
        }
        //Call fire event notifications
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class StringViewHolder extends RecyclerView.ViewHolder {
        //Store item text
        TextView titleView;
        //Store item position
        TextView positionView;

        View rowView;

        public StringViewHolder(View v) {
            super(v);
            rowView = v;
            titleView = (TextView) rowView.findViewById(R.id.songTitle);
            positionView = (TextView) rowView.findViewById(R.id.position);
        }
    }
}
