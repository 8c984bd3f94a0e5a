/*
 * Builds the home list from R.array.home_screen_classes. Each class name is turned into its
 * manifest label for display, and the same array is indexed by the tapped position to start that
 * screen, so rows and class names must stay in the same order.
 */
package com.mivorio.dev27966.app200513;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens by title; a tap opens one. It is the parent that
 * R.array.activity_000_classes names.
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener
{
    private String[] screenClasses;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> titles = new ArrayList<>();
        for (String screenClass : screenClasses)
        {
            try
            {
                // loadLabel gives the activity's manifest label and falls back to the
                // application's label when the activity declares none.
                titles.add(packageManager.getActivityInfo(new ComponentName(this, screenClass), 0)
                        .loadLabel(packageManager));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A class missing from the manifest still gets a row, titled by its raw name, so
                // titles keeps exactly one entry per class.
                titles.add(screenClass);
            }
        }
        ListView screens = (ListView) findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        screens.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes screenClasses directly; this works only because the loop above added
        // one title per class in the same order.
        startActivity(new Intent().setClassName(this, screenClasses[position]));
    }
}
