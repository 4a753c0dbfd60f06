/*
 * Shows each string of the given list as one row of the platform's one-line text layout, which
 * ArrayAdapter fills with the item's toString.
 */
package com.bribero.microphonemicannouncer;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row a file name in My Recordings.
 */
public class COM_BRIBERO_ExtraAdapter extends ArrayAdapter<String> {

    public COM_BRIBERO_ExtraAdapter(Context context, ArrayList<String> filename) {
        super(context, android.R.layout.simple_list_item_1, filename);
    }
}
