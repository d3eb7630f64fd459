/*
 * Fills the list from home_screen_titles. On a tap it starts the activity named at the same
 * position in home_screen_classes, so the two arrays must line up item for item.
 */
package com.mivorio.dev758665.app890630;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens by title and starts the one chosen.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // No ThemeResourceId extra is passed, so MivorioActivity leaves the started screen on its
        // manifest theme.
        intent.setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]);
        startActivity(intent);
    }
}
