/*
 * Lists kite sessions one per row, each with a static map of its spot, three titles built from
 * resources, and a rating bar. getView reads the session at the given position from the caller's
 * own list and recycles row views through a ViewHolder kept in the view tag. addAll and clear
 * modify that list in place without notifying the view, so callers refresh it themselves.
 */
package nl.welderia.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.List;
import java.util.Locale;

import nl.welderia.R;
import nl.welderia.domain.KiteSession;

public class SessionAdapter extends BaseAdapter {

	/*****************
	 * Globals
	 *****************/
	private Context context;

	List<KiteSession> sessions;

	/*****************
	 * Constructors
	 *****************/
	public SessionAdapter(Context context, List<KiteSession> sessions) {
		this.context = context;
		this.sessions = sessions;
	}

	/*****************
	 * Interface methods
	 *****************/
	public int getCount() {
		// This throws when the adapter holds a null list, which addAll and clear tolerate.
		return sessions.size();
	}

	public Object getItem(int index) {
		return sessions.get(index);
	}

	public long getItemId(int position) {
		return position;
	}

	/*****************
	 * Utility methods
	 *****************/
	public void addAll(List<KiteSession> sessions) {
		// A null argument is ignored, and nothing happens when the adapter has no list.
		if (sessions != null && this.sessions != null) {
			this.sessions.addAll(sessions);
		}
	}

	public void clear() {
		if (sessions != null) {
			this.sessions.clear();
		}
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh;

		// Get / create view holder
		if (convertView == null) {
			// Only a fresh row inflates the layout and looks up its five views, including the
			// rating bar. Recycled rows read them back from the tag.
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.session_listitem, null);
			vh.spotImage = (ImageView) convertView.findViewById(R.id.sessionoverview_spotimage);
			vh.sessionTitle = (TextView) convertView.findViewById(R.id.sessionoverview_sessiontitle);
			vh.kiteTitle = (TextView) convertView.findViewById(R.id.sessionoverview_kitetitle);
			vh.windspeedTitle = (TextView) convertView.findViewById(R.id.sessionoverview_windspeedtitle);
			vh.ratingBar = (RatingBar) convertView.findViewById(R.id.sessionoverview_ratingbar_rating);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		KiteSession ks = sessions.get(position);

		/***************************
		 * VIEW: Google maps location
		 ***************************/
		if (ks.getSpot() != null && ks.getSpot().getLocation() != null) {
			// Locale.US forces a dot as the decimal separator in the coordinates, and %.5f rounds
			// each one to five places, so 4.8951234 becomes 4.89512.
			String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%.5f,%.5f&zoom=11&size=80x80&sensor=false",
					ks.getSpot().getLocation().getLatitude(), ks.getSpot().getLocation().getLongitude());
			// icons_spot is shown as the placeholder while the map image loads. When a session has
			// no spot or location, the row shows icons_spot and drops a map still loading for it.
			UrlImageViewHelper.setUrlDrawable(vh.spotImage, url, R.drawable.icons_spot);
		} else {
			UrlImageViewHelper.setUrlDrawable(vh.spotImage, null, R.drawable.icons_spot);
		}

		Resources res = this.context.getResources();

		/***************************
		 * VIEW: Session titles
		 ***************************/
		vh.sessionTitle.setText(ks.getKitesessionTitle(res));
		vh.kiteTitle.setText(ks.getKiteTitle(res));
		vh.windspeedTitle.setText(ks.getWindspeedTitle(res));

		// getRatingid must return a non-null value. Its long value widens to the float that
		// setRating takes, so an id of 4 sets the rating to 4.0.
		vh.ratingBar.setRating(ks.getRatingid().longValue());

		return convertView;
	}

	/*****************
	 * Inner classes
	 *****************/
	public class ViewHolder {
		public ImageView spotImage;

		public TextView sessionTitle;
		public TextView kiteTitle;
		public TextView windspeedTitle;
		public RatingBar ratingBar;
	}

}
