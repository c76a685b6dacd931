/*
 * Reads the parallel resource arrays launcher_titles and launcher_classes and shows the titles in
 * a one-column list built in code. A tap passes the row's position to open. open runs
 * Market36037's intent when that class is named at that position, and otherwise starts the
 * activity whose class name is there. Both arrays must therefore list their entries in the same
 * order, and classes needs at least as many entries as titles.
 */
package syvito.somaligabay;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: a grid of the app's screens by title. Tapping an entry opens that screen,
 * or the store link.
 */
public class MainActivity extends AppCompatActivity {

    private String[] titles;
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are read through a TypedArray, which is recycled once all strings are copied out.
        TypedArray array = getResources().obtainTypedArray(R.array.launcher_titles);
        titles = new String[array.length()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = array.getString(i);
        }
        array.recycle();
        classes = getResources().getStringArray(R.array.launcher_classes);

        DetachingRecyclerView list = new DetachingRecyclerView(this);
        list.setId(android.R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new EntryAdapter());
        setContentView(list);
    }

    void open(int position) {
        // The comparison is by class name string, so the classes array must hold Market36037's
        // fully qualified name for this branch to run.
        if (Market36037.class.getName().equals(classes[position])) {
            new Market36037().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, classes[position]));
        }
    }

    private class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // This is 16 dp in pixels; at density 2.0 the padding is 32 px on every side.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(18);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind, so it follows the
                    // holder's current row.
                    open(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
