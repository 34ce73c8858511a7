/*
 * Home screen that lists the app's ten entries by their resource titles and opens the one tapped.
 * A tap is matched by position to CLASS_NAMES. The two Googleplay names are run through their own
 * objects' runIntent, and any other name is started as an activity of this package by class name.
 * The layout is supplied by overriding setContentView().
 */
package com.ixlerel.dev257677.app807177;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Must stay index-aligned with TITLES: row i shows TITLES[i] and opens CLASS_NAMES[i].
     */
    private static final String[] CLASS_NAMES = {
            "Audioplayer_1593523729_6f4727852d",
            "Audioplayer_1593525414_1418547782",
            "Audioplayer_1593525997_8be0a685a1",
            "Audioplayer_1593526533_db1b83d296",
            "Audioplayer_1593526964_0c89067c19",
            "Audioplayer_1593594357_13203fba15",
            "Audioplayer_1593594635_0fffa8e889",
            "Audioplayer_1595088649_988b9afffc",
            "Googleplay_1593594882_8e849efb93",
            "Googleplay_1593594910_a1afa610b5"
    };

    private static final int[] TITLES = {
            R.string.Audioplayer_1593523729_6f4727852d_activity_title,
            R.string.Audioplayer_1593525414_1418547782_activity_title,
            R.string.Audioplayer_1593525997_8be0a685a1_activity_title,
            R.string.Audioplayer_1593526533_db1b83d296_activity_title,
            R.string.Audioplayer_1593526964_0c89067c19_activity_title,
            R.string.Audioplayer_1593594357_13203fba15_activity_title,
            R.string.Audioplayer_1593594635_0fffa8e889_activity_title,
            R.string.Audioplayer_1595088649_988b9afffc_activity_title,
            R.string.Googleplay_1593594882_8e849efb93_title,
            R.string.Googleplay_1593594910_a1afa610b5_title
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved to strings because ArrayAdapter displays each element's toString().
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // findViewById returns null if the layout has no R.id.list, and the next line would then
        // throw.
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = CLASS_NAMES[position];
        if (name.equals("Googleplay_1593594882_8e849efb93")) {
            new Googleplay_1593594882_8e849efb93().runIntent(this);
        } else if (name.equals("Googleplay_1593594910_a1afa610b5")) {
            new Googleplay_1593594910_a1afa610b5().runIntent(this);
        } else {
            // Example: row 7 starts
            // com.ixlerel.dev257677.app807177.Audioplayer_1595088649_988b9afffc; a class not
            // declared as an activity makes startActivity throw ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, MainActivity.class.getPackage().getName() + "." + name));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }
}
