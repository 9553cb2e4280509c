/*
 * Shows a list of screens named in the string array activity_000_screens, each entry a fully
 * qualified activity class name, and starts the activity of the tapped row. Titles and classes are
 * added in the same loop, so row position i always maps to screens.get(i).
 */
package com.cyrevik.kissass_anbya2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the playlist screens by title and opens the one tapped. */
public class Activity000 extends AppCompatActivity {

    final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        for (String name : getResources().getStringArray(R.array.activity_000_screens)) {
            String simpleName = name.substring(name.lastIndexOf('.') + 1);
            // For an entry a.b.Foo the title comes from the string resource Foo_activity_title; a
            // missing resource gives identifier 0, and getString then throws.
            titles.add(getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName())));
            try {
                screens.add(Class.forName(name));
            } catch (ClassNotFoundException e) {
                // A name that does not load as a class aborts onCreate rather than leaving a row
                // with no target.
                throw new IllegalStateException(e);
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(Activity000.this, screens.get(position)));
            }
        });
        setContentView(list);
    }
}
