/*
 * A BaseAdapter over the shared list of maps. The count and items come straight from that list,
 * the item id is the position, and each row is the platform's one-line layout showing the entry's
 * Name.
 */
package org.torvodor.wififinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the "Name" of each offline map. The list is shared with FragmentOffline, which changes it
 * in place and then notifies this adapter.
 */
public class OfflineListAdapter extends BaseAdapter {

    Context context;
    ArrayList<HashMap<String, Object>> offlineRegionsMap;

    public OfflineListAdapter(Context context, ArrayList<HashMap<String, Object>> offlineRegionsMap) {
        this.context = context;
        this.offlineRegionsMap = offlineRegionsMap;
    }

    @Override
    public int getCount() {
        return offlineRegionsMap.size();
    }

    @Override
    public Object getItem(int position) {
        return offlineRegionsMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when entries are removed and do not stay stable across
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced. A new row is inflated only when
        // none is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) offlineRegionsMap.get(position).get("Name"));
        return convertView;
    }
}
