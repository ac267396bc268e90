/*
 * Shows an about screen by inflating its layout and filling two text views. One text view gets the
 * app version name from the package manager, and the other gets the maximum heap size in whole
 * megabytes. Garbage collection is requested when the fragment is destroyed.
 */
package nl.welderia.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.welderia.R;

public class AboutFragment extends Fragment {
	
	TextView aboutView;
	TextView memoryView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Texts are filled on every creation of the view, a restored one too.
			aboutView = (TextView) getView().findViewById(R.id.about_text);
			memoryView = (TextView) getView().findViewById(R.id.memory_text);	
			
			// Integer division truncates, so a heap limit of 268435456 bytes gives 256, shown as
			// "Max memory: 256 Mb.".
			try {
				// Bytes to megabytes.
				int maxMemory = (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
				String app_ver = this.getActivity().getPackageManager().getPackageInfo(
				        	         this.getActivity().getPackageName(), 0).versionName;
				
				aboutView.setText(String.format("Version: %s", app_ver));
				memoryView.setText(String.format("Max memory: %d Mb.", maxMemory));
				
			} catch (PackageManager.NameNotFoundException e) {
				// If the package name cannot be resolved, neither text view is set and only a
				// verbose log line is written.
				Log.v("WELDERIA", e.getMessage());
			}
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
}
