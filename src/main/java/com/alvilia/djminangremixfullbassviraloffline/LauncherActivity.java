/*
 * Shows the labels of R.array.launcher_entries as a grid, with a column count from an integer
 * resource. Each cell's click passes the cell's current adapter position to open. Position 0
 * starts the first audio player and position 1 the second. Any other position runs the Google Play
 * entry's intent.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: a grid of the app's screens, the two audio players and the Google Play link.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView entries = findViewById(R.id.entries);
        entries.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.launcher_columns)));
        entries.setAdapter(new EntryAdapter(getResources().getStringArray(R.array.launcher_entries)));
    }

    /** Opens the screen of entry position, in the order of R.array.launcher_entries. */
    void open(int position) {
        // The branches depend on the order of the string array. Every position from 2 up, and
        // RecyclerView.NO_POSITION (-1) for a tap during a change, falls to the last branch.
        if (position == 0) {
            startActivity(new Intent(this, Audioplayer_1614844373_718cae5126.class));
        } else if (position == 1) {
            startActivity(new Intent(this, Audioplayer_1614844374_635147ced4.class));
        } else {
            new Googleplay_1614844374_17a4b1b1c8().runIntent(this);
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] labels;

        EntryAdapter(String[] labels) {
            this.labels = labels;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass. The entry layout's root
            // must be a TextView, because onBindViewHolder casts it.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.launcher_entry, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(labels[position]);
            // The position is read when the click happens, not captured at bind time, so it stays
            // correct after items move.
            holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            // One cell for each label.
            return labels.length;
        }
    }
}
