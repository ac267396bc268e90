/*
 * Shows the settings layout and wires its GPS button to open the system location settings screen;
 * no result comes back from that screen.
 */
package nl.welderia.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.welderia.R;

/**
 * Settings screen. Its GPS button opens the device's location settings.
 */
public class SettingsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout_* attributes on the root element of the settings layout
		// are not applied.
		View v = inflater.inflate(R.layout.settings, null);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The listener is set on every creation, because a restored view is a new view too.
		View gpsButton = view.findViewById(R.id.settings_gpsbutton);
		gpsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started from the fragment, so the fragment must still be attached to an activity
				// when the button is clicked.
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
	}
}
