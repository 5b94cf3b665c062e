/*
 * Builds the launcher screen: reads the class names in R.array.activity_000_classes, turns each
 * one into a title looked up by name, shows the titles in a plain ListView and, on a tap, starts
 * the activity whose class name has the same index.
 */
package com.bellarix.dangdutevie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start (activity 000): lists its screens (R.array.activity_000_classes) by their
 * titles (R.string.<class>_activity_title) and opens the chosen one.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Kept after onCreate so onItemClick can map a tapped row back to its class name.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Drops the package, e.g. "com.bellarix.dangdutevie.Audio611182" gives "Audio611182",
            // so the lookup asks for the string "Audio611182_activity_title".
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string",
                    getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows were built in the same order as classNames, so the row position indexes the class
        // name directly.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
