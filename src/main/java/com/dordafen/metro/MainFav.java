/*
 * Lists the saved favorites in a RecyclerView through FavoritesAdapter. Swiping a row left or
 * right removes the favorite named by that row view's tag from MyApplication.favorites, saves the
 * list's string form under "favs" and notifies the adapter of the removed position. The up arrow
 * returns RESULT_OK with an empty "fav" extra.
 */
package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.bangkok.R;

public class MainFav extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FavoritesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fav);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.favorites);

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FavoritesAdapter(this);
        recyclerView.setAdapter(adapter);

        // Zero drag directions means rows cannot be dragged, so onMove never reorders anything.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }


            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                //Remove swiped item from list and notify the RecyclerView
                int position = viewHolder.getAdapterPosition();

                // The tag holds the favorite's key; notifyItemRemoved below relies on the
                // adapter's data having already lost this entry.
                MyApplication.favorites.remove(viewHolder.itemView.getTag().toString());
                MyApplication.prefsEditor.putString("favs", MyApplication.favorites.toString());
                // commit writes synchronously, so the stored list matches before the row
                // disappears.
                MyApplication.prefsEditor.commit();

                adapter.notifyItemRemoved(position);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == android.R.id.home) {

            // The empty "fav" extra tells the caller no favorite was chosen.
            Intent intent = new Intent();
            intent.putExtra("fav", "");
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
