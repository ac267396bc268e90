/*
 * Shows a user's spots, each row with a static map image, the spot name and a delete button.
 * Pressing delete first tells every registered SpotAdapterListener which spot was chosen, then
 * removes that spot from the list and refreshes the view. The list is the caller's own reference,
 * shared with addAll and clear, which change it without refreshing the view.
 */
package nl.welderia.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.welderia.R;
import nl.welderia.content.listeners.SpotAdapterListener;
import nl.welderia.domain.Spot;

public class SpotAdapter extends BaseAdapter {

	/*****************
	 * Globals
	 *****************/
	private List<SpotAdapterListener> listeners = new ArrayList<SpotAdapterListener>();
	private Context context;

	List<Spot> spots;

	/*****************
	 * Constructors
	 *****************/
	public SpotAdapter(Context context, List<Spot> spots) {
		this.context = context;
		this.spots = spots;
	}

	public void addListener(SpotAdapterListener listener) {
		if (listener != null)
			this.listeners.add(listener);
	}

	public void removeListener(SpotAdapterListener listener) {
		if (listener != null)
			this.listeners.remove(listener);
	}

	/*****************
	 * Interface methods
	 *****************/
	public int getCount() {
		return spots.size();
	}

	public Object getItem(int index) {
		return spots.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	/*****************
	 * Utility methods
	 *****************/
	public void addAll(List<Spot> spots) {
		// A null argument is ignored, as is a call while the adapter holds no list.
		if (spots != null && this.spots != null) {
			this.spots.addAll(spots);
		}
	}

	public void clear() {
		if (spots != null) {
			this.spots.clear();
		}
	}

	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolder vh;

		if (view == null) {
			vh = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.spot_listitem, null);
			vh.menuImage = (ImageView) view.findViewById(R.id.spot_image);
			vh.menuText = (TextView) view.findViewById(R.id.spot_title);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		/***************************
		 * Set correct menuImage and menuText
		 ****************************/
		final Spot spot = spots.get(position);
		// No null check is made here, so every spot must have a location. Locale.US keeps a dot as
		// the decimal separator in the URL's coordinates.
		String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%.5f,%.5f&zoom=11&size=80x80&sensor=false",
				spot.getLocation().getLatitude(), spot.getLocation().getLongitude());
		UrlImageViewHelper.setUrlDrawable(vh.menuImage, url, R.drawable.icons_spot);
		vh.menuText.setText(spot.getName());

		/* Set delete button */
		vh.menuButton = (Button) view.findViewById(R.id.spot_deletebutton);
		// A new listener is attached on every bind because recycled rows serve other positions. It
		// captures this call's position and spot, so a click acts on the row as it was last bound.
		vh.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (SpotAdapterListener listener : listeners) {
					listener.onDeleteSpotClick(spot);
				}
				// Listeners run before the removal, so they still find the spot in the list.
				// notifyDataSetChanged then rebinds the visible rows, giving each one a listener
				// with its position in the shortened list.
				spots.remove(position);
				notifyDataSetChanged();
			}
		});

		return view;
	}

	/*****************
	 * Inner classes
	 *****************/
	public class ViewHolder {
		public ImageView menuImage;
		public TextView menuText;

		public Button menuButton;
	}

}
