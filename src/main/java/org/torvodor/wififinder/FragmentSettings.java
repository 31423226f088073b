/*
 * Builds the settings screen and wires each row's behaviour. Row visibility comes from boolean
 * resources and from purchase state in the "Features" preferences. Clicks open the tutorial, an
 * email chooser, rating, purchase dialogs, key validation or a spot-database download. The
 * telemetry switch persists its state straight to preferences. updateSpotsDownloadDate can be
 * called again from outside to refresh the date label, but it does nothing until onCreateView has
 * set that label and the fragment is added.
 */
package org.torvodor.wififinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.torvodor.advertisement.GeneralAdvertisementInfos;
import org.torvodor.inapppurchases.ComputerBild;
import org.torvodor.inapppurchases.OfflineMapsPurchaseDialog;
import org.torvodor.inapppurchases.RemoveAdsDialog;
import org.torvodor.tutorial.TutorialActivity;

public class FragmentSettings extends Fragment {
    /**
     * Replaced with a freshly inflated layout on every onCreateView call.
     */
    View rootView;
    /**
     * Kept as a field so updateSpotsDownloadDate can refresh it after onCreateView returns; it
     * stays null before the first inflation.
     */
    TextView updateWifiDatabaseDate;
    final GeneralAdvertisementInfos generalAdvertisementInfos = GeneralAdvertisementInfos.INSTANCE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // set tutorial button
        final View settingButtonTutorial = rootView.findViewById(R.id.setting_tutorial);
        // The tutorial row is shown and clickable only when this resource flag is true; otherwise
        // it takes no space.
        if (getResources().getBoolean(R.bool.settingsButtonTutorial)) {
            settingButtonTutorial.setVisibility(View.VISIBLE);
            settingButtonTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), TutorialActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        } else {
            settingButtonTutorial.setVisibility(View.GONE);
        }

        // feedback-link
        final View settingsContact = rootView.findViewById(R.id.setting_contact);
        settingsContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the address stored under "emailAndroid" in the "Settings" preferences,
                // falling back to the support-email string resource when none is stored.
                String email = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("emailAndroid", getResources().getString(R.string.settingsSupportEmail));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.settingsSupportEmailSubject));
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // A chooser with an empty title lets the user pick which app sends the message.
                startActivity(Intent.createChooser(intent, ""));
            }
        });

        // use Google play rating
        final View settingsRate = rootView.findViewById(R.id.setting_rate);
        settingsRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                   new AskToRate().rate(getActivity());
            }
        });

        // hide view if setting is false
        if (!getResources().getBoolean(R.bool.settingsButtonRate)) {
            settingsRate.setVisibility(View.GONE);
        }

        // set remove ads button
        boolean allProductsActive = false;
        // Without an activity the flag keeps its default of false, so the rows below are decided
        // only by their other conditions.
        if (getActivity() != null) {
            allProductsActive = getActivity().getSharedPreferences("Features", Context.MODE_PRIVATE).getBoolean("AllActive", false);
        }

        final View removeAdsButton = rootView.findViewById(R.id.setting_removeAds);
        if (getResources().getBoolean(R.bool.settingsButtonRemoveAds)) {
            // The remove-ads row needs all three: the resource flag, no AllActive purchase and
            // active advertisement; for example flag true, AllActive false and ads active shows
            // it, while any one failing hides it.
            if (!allProductsActive && generalAdvertisementInfos.advertisementActive(getActivity())) {
                removeAdsButton.setVisibility(View.VISIBLE);
                removeAdsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), RemoveAdsDialog.class);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                removeAdsButton.setVisibility(View.GONE);
            }
        } else {
            removeAdsButton.setVisibility(View.GONE);
        }

        // set offlineMaps button
        final View offlineMapsButton = rootView.findViewById(R.id.setting_offlineMaps);

        // Short-circuit evaluation skips the offline-maps query when everything is already
        // unlocked; either condition hides the purchase row.
        if (allProductsActive || new OfflineMapTools().getOfflineMapsActive(getActivity())) {
            offlineMapsButton.setVisibility(View.GONE);
        } else {
            offlineMapsButton.setVisibility(View.VISIBLE);
            offlineMapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // opening the purchase dialog
                    Intent intent = new Intent(getActivity(), OfflineMapsPurchaseDialog.class);
                    getActivity().startActivity(intent);
                }
            });
        }


        // set computerBild button
        final View computerBildButton = rootView.findViewById(R.id.setting_computerBild);
        // This row depends only on the AllActive flag, not on any resource switch.
        if (allProductsActive) {
            computerBildButton.setVisibility(View.GONE);
        } else {
            computerBildButton.setVisibility(View.VISIBLE);
            computerBildButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ComputerBild().askForKeyAndValidate(getActivity());
                }
            });
        }


        // Get reloadDatabaseButton
        final Button updateWifiDatabaseButton = rootView.findViewById(R.id.setting_reloadDatabase_button);
        final ProgressBar updateWifiDatabaseProgress = rootView.findViewById(R.id.setting_reloadDatabase_progress_bar);
        updateWifiDatabaseDate = rootView.findViewById(R.id.setting_reloadDatabase_date);

        // update the date
        if (new SpeedSpots().getSpotsUpdateDateInMillis(getActivity()) == 0) {
            updateWifiDatabaseDate.setVisibility(View.GONE);
        } else {
            updateSpotsDownloadDate();
        }

        // reload Database button click
        updateWifiDatabaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hide download button, show progress indicator
                updateWifiDatabaseButton.setVisibility(View.GONE);
                // Progress is reset before the bar is shown so a value left from an earlier
                // download does not flash up.
                updateWifiDatabaseProgress.setProgress(0);
                updateWifiDatabaseProgress.setVisibility(View.VISIBLE);

                // download now
                new SpeedSpots().downloadSpots(getActivity(), updateWifiDatabaseButton, updateWifiDatabaseProgress, null, updateWifiDatabaseDate, false);
            }
        });
        // get status
        boolean mapboxTelemetryEnabled = getActivity().getSharedPreferences("MapboxSharedPreferences", Context.MODE_PRIVATE).getBoolean("mapboxTelemetryEnabled", true);

        // set visible status
        Switch mapboxTelemetryEnabledSwitch = rootView.findViewById(R.id.setting_telemetry_switch);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write back.
        mapboxTelemetryEnabledSwitch.setChecked(mapboxTelemetryEnabled);

        // set setting if switch changes
        mapboxTelemetryEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() commits asynchronously, so the click does not block on disk I/O.
                getActivity().getSharedPreferences("MapboxSharedPreferences", Context.MODE_PRIVATE).edit().putBoolean("mapboxTelemetryEnabled", isChecked).apply();
            }
        });
        return rootView;
    }

    /**
     * Fills the date label from the stored spot-update time; the guard makes the call a no-op when
     * the fragment is detached or its view has not been created yet.
     */
    public void updateSpotsDownloadDate() {
        // set the date
        if(isAdded() && updateWifiDatabaseDate != null) {
            Long mapActualizationDate = new SpeedSpots().getSpotsUpdateDateInMillis(getActivity());
            updateWifiDatabaseDate.setVisibility(View.VISIBLE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mapActualizationDate);
            // Locale.ENGLISH keeps the digits ASCII; day 5 with zero-based month 2, hour 9 and
            // minute 7 renders as "05-03-… 09:07" after the LastUpdated text.
            updateWifiDatabaseDate.setText(String.format(Locale.ENGLISH, "%s %02d-%02d-%04d %02d:%02d",
                    getResources().getString(R.string.LastUpdated),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    // Calendar.MONTH is zero-based
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE)));
        }
    }

}
