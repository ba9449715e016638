/*
 * Shows a list of VpnServer objects in a spinner with the platform's simple item and dropdown
 * layouts. Each row's text is the object's toString, which is the host name.
 */
package com.ixvoro.freevpn2021.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixvoro.freevpn2021.network.model.VpnServer;

import java.util.List;

/**
 * The server spinner's adapter. It shows the activity's own list, so changes to that list show
 * after notifyDataSetChanged.
 */
public class VpnAdapter extends ArrayAdapter<VpnServer> {

    public VpnAdapter(Context context, List<VpnServer> servers) {
        super(context, android.R.layout.simple_spinner_item, servers);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
