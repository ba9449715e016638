/*
 * Shows a list of Country objects in a spinner with the platform's simple item and dropdown
 * layouts. Each row's text is the object's toString, which for Country is its name.
 */
package com.ixvoro.freevpn2021.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixvoro.freevpn2021.model.Country;

import java.util.List;

/**
 * The country spinner's adapter. It shows the activity's own list, so changes to that list show
 * after notifyDataSetChanged.
 */
public class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context, List<Country> countries) {
        super(context, android.R.layout.simple_spinner_item, countries);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
