/*
 * Shows the offline map regions held by Mapbox's OfflineManager as a list, or a prompt to download
 * a first map when offline maps are off or no region exists. Each listing refills
 * offlineRegionsMap, a list of maps with Name, Latitude, Longitude and ID. The list adapter is
 * built on it once and is only notified after that, while listedRegions keeps the matching region
 * objects for deletion. A tap sends the region's center to the host through OnLocationSelected. A
 * long press opens a dialog that removes the row and deletes the region with the same ID. The host
 * activity is also cast to IActivity and IOperateOnToolbar, so it must implement both.
 */
package org.torvodor.wififinder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.torvodor.inapppurchases.OfflineMapsPurchaseDialog;

public class FragmentOffline extends Fragment {

    ListView listView;

    /**
     * Each region's metadata is decoded with this charset as JSON, and its name is read under
     * JSON_FIELD_REGION_NAME.
     */
    public static final String JSON_CHARSET = "UTF-8";
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    /**
     * True once an adapter is attached to the current listView; later listings then only notify
     * it.
     */
    boolean listViewInitialized = false;
    /**
     * Kept final so the adapter always sees the same list: listings clear and refill it in place
     * instead of replacing it.
     */
    final ArrayList<HashMap<String, Object>> offlineRegionsMap = new ArrayList<>();
    private OfflineManager offlineManager;
    OnLocationSelected mCallback;
    View downloadFirstMapLayout;
    /**
     * Holds the regions from the latest listing, which are searched by ID when a deletion is
     * confirmed.
     */
    OfflineRegion[] listedRegions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offline, container, false);

        listView = rootView.findViewById(R.id.fragment_offline_list);
        // A new view has a list without an adapter, so the next listing sets one up again.
        listViewInitialized = false;
        offlineManager = OfflineManager.getInstance(getActivity());
        // listView is assigned before this request, and onList checks it and the activity for null
        // before touching the list.
        getOfflineRegions();

        downloadFirstMapLayout = rootView.findViewById(R.id.fragment_offline_downloadFirstLayout);
        Button downloadFirstMapButton = rootView.findViewById(R.id.fragment_offline_downloadFirstMap);
        // This button and the toolbar plus button act alike: they open the download view when
        // offline maps are active, and the purchase screen otherwise.
        downloadFirstMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new OfflineMapTools().getOfflineMapsActive(getActivity())) {
                    ((IActivity) getActivity()).startMapDownloadView();
                }
                else {
                    Intent i = new Intent(getActivity(), OfflineMapsPurchaseDialog.class);
                    getActivity().startActivity(i);
                }
            }
        });

        // Sets visibility from the rows held right now; onList repeats this after each listing.
        setupOfflineMode(new OfflineMapTools().getOfflineMapsActive(getActivity()));

        ((IOperateOnToolbar) getActivity()).getPlusButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new OfflineMapTools().getOfflineMapsActive(getActivity())) {
                    ((IActivity) getActivity()).startMapDownloadView();
                }
                else {
                    Intent i = new Intent(getActivity(), OfflineMapsPurchaseDialog.class);
                    getActivity().startActivity(i);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host doesn't implement OnLocationSelected, the exception is only printed and
            // mCallback stays null.
            mCallback = (OnLocationSelected) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        mCallback = null; // => avoid leaking
        super.onDetach();
    }

    private void getOfflineRegions() {

        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // removeAll on itself empties the list while keeping the same object the adapter
                // holds.
                offlineRegionsMap.removeAll(offlineRegionsMap);
                listedRegions = offlineRegions;

                for (OfflineRegion offlineRegionItem : offlineRegions) {

                    HashMap<String, Object> offlineRegionItemMap = new HashMap<String, Object>();

                    String regionName = getRegionName(offlineRegionItem);

                    // Every region is cast to a tile-pyramid definition, and any other definition
                    // type makes this cast throw. A row's coordinates are the center of the
                    // region's bounds.
                    OfflineTilePyramidRegionDefinition def = (OfflineTilePyramidRegionDefinition) offlineRegionItem.getDefinition();
                    LatLng coord = def.getBounds().getCenter();
                    Double lat = coord.getLatitude();
                    Double lon = coord.getLongitude();
                    long ID = offlineRegionItem.getID();

                    offlineRegionItemMap.put("Name", regionName);
                    offlineRegionItemMap.put("Latitude", lat);
                    offlineRegionItemMap.put("Longitude", lon);
                    offlineRegionItemMap.put("ID", ID);

                    offlineRegionsMap.add(offlineRegionItemMap);


                }
                // An adapter is created only after a listing has at least one region. An empty
                // first listing leaves the list with no adapter, and a later non-empty listing
                // then attaches one.
                if ((listViewInitialized) || (offlineRegions.length > 0)) {
                    if ((listView != null) && (getActivity() != null)) {
                        if (!listViewInitialized) {
                            listViewInitialized = true;

                            OfflineListAdapter adapter = new OfflineListAdapter(getActivity(),
                                    offlineRegionsMap);
                            listView.setAdapter(adapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // position indexes offlineRegionsMap, the list given to the
                                    // adapter, and onList stored Latitude and Longitude as Double,
                                    // so these casts match.
                                    mCallback.onLocationSelected((Double) offlineRegionsMap.get(position).get("Latitude"), (Double) offlineRegionsMap.get(position).get("Longitude"));
                                }


                            });

                            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                                    // listedRegions is read when the press happens, so the dialog
                                    // searches the regions of the latest listing.
                                    deleteOfflineItemDialog(offlineRegionsMap, position, listedRegions);
                                    return true;
                                }
                            });

                        } else {
                            // Later listings reuse the existing adapter over the refilled list.
                            BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                setupOfflineMode(new OfflineMapTools().getOfflineMapsActive(getActivity()));
            }

            @Override
            public void onError(String error) {
                Log.e("Offline", "Error: " + error);
            }
        });
    }

    /**
     * Any failure, such as missing metadata, invalid JSON or an absent name key, falls back to
     * "Region " plus the ID; for example, ID 7 gives "Region 7".
     */
    private String getRegionName(OfflineRegion offlineRegion) {
        String regionName;

        try {
            // Get the region name from the offline region metadata
            byte[] metadata = offlineRegion.getMetadata();
            String json = new String(metadata, JSON_CHARSET);

            JSONObject jsonObject = new JSONObject(json);
            regionName = jsonObject.getString(JSON_FIELD_REGION_NAME);
            Log.e("getRegionName", json);
        } catch (Exception e) {
            Log.e("OfflineMap", "Failed to decode metadata: " + e.getMessage());
            regionName = "Region " + offlineRegion.getID();
        }

        return regionName;
    }

    /**
     * location is a row index into offlineRegionsMap, and the region itself is found in
     * offlineRegions by the ID stored in that row.
     */
    public void deleteOfflineItemDialog(final ArrayList<HashMap<String, Object>> offlineRegionsMap, final int location, final OfflineRegion[] offlineRegions) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        Button b_cancel = dialog.findViewById(R.id.delete_dialog_button_cancel);
        b_cancel.setText(R.string.Cancel);
        b_cancel.setVisibility(View.VISIBLE);
        b_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        Button b_yes = dialog.findViewById(R.id.delete_dialog_button_yes);
        b_yes.setVisibility(View.VISIBLE);
        b_yes.setText(R.string.Yes);
        b_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The ID is read before the row is removed, because removal shifts every later row
                // down by one.
                Long ID = (Long) offlineRegionsMap.get(location).get("ID");

                offlineRegionsMap.remove(location);

                // Refresh the list view
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                // If that was the last row, the list is hidden and the download prompt shown.
                setupListViewLayoutIfOfflineActive();

                // The region to delete is matched by ID, not by list position, in the latest
                // listing.
                for (final OfflineRegion offlineRegionItem : offlineRegions) {
                    long regionID = offlineRegionItem.getID();
                    if (regionID == ID) {

                        // The row has already left the list before this callback reports, and an
                        // error is only logged.
                        offlineRegionItem.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                                Toast.makeText(getActivity(), "Region deleted", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(String error) {
                                Log.e("DeleteRegion", "Error: " + error);
                            }
                        });

                    }
                }
                // The dialog closes as soon as the delete is requested, without waiting for its
                // callback.
                dialog.dismiss();
            }

        });

        dialog.show();
    }

    /**
     * With offline maps off, the list is hidden whatever rows it has; with them on, visibility
     * follows whether any rows exist.
     */
    public void setupOfflineMode(Boolean isEnabled) {

        if (isEnabled) {
            setupListViewLayoutIfOfflineActive();
        }

        else {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (downloadFirstMapLayout != null) {
                downloadFirstMapLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Re-runs the listing; once an adapter is in place, this only refreshes it and the visibility.
     */
    public void updateListview(){

        getOfflineRegions();

    }

    /**
     * Shows the list when it has at least one row and the download prompt otherwise, skipping
     * either view if it hasn't been found yet.
     */
    private void setupListViewLayoutIfOfflineActive() {

        if (offlineRegionsMap.size() == 0) {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (downloadFirstMapLayout != null) {
                downloadFirstMapLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (downloadFirstMapLayout != null) {
                downloadFirstMapLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The host activity implements this and receives the center latitude and longitude of the
     * tapped region's bounds.
     */
    public interface OnLocationSelected {
        public void onLocationSelected(Double lat, Double lon);

    }

}
