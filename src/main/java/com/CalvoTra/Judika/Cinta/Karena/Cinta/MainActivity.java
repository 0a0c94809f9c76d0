/*
 * Shows the launcher list. onCreate turns TITLES into strings for a simple ArrayAdapter, and a tap
 * uses the row's position to pick the class in SCREENS. Both arrays must therefore stay the same
 * length and in the same order.
 */
package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen (R.array.activity_000_classes names it as the screens' Up parent): lists the
 * screens by title and opens the one picked.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Index i here must be the screen whose title is TITLES[i]; position 2 opens Audio619879.
	 */
	private static final Class<?>[] SCREENS = { Audio548754.class, Audio548762.class, Audio619879.class, Html148278.class };
	private static final int[] TITLES = { R.string.Audio548754_activity_title, R.string.Audio548762_activity_title,
			R.string.Audio619879_activity_title, R.string.Html148278_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position always lies within SCREENS, since the list has exactly one row per TITLES
		// entry.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
