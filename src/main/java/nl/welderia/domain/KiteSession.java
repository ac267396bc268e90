/*
 * Bundles one session's user, gear, spot, wind range, weather, rating, remark, picture link and
 * start time, and turns them into display texts and links. Activity and weather are kept as
 * 1-based ids that index string arrays from the app resources, so the message and overview
 * builders need those ids set and in range. The check-in and check-out links fall back to a map
 * image of the spot when no picture link is set. Fields beyond those checked by validate, such as
 * weatherid, must also be set before getCheckOutOverview is called.
 */
package nl.welderia.domain;

import android.app.Activity;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Locale;

import nl.welderia.R;
import nl.welderia.utils.DateUtils;

/**
 * Represents a Kite session user has done.
 */
public class KiteSession {
	
	private Long kitesessionid;
	private User user;
	private Board board;
	private Kite kite;
	private Spot spot;
	/**
	 * A 1-based index into the activity id string array, so 1 selects the first entry.
	 */
	private Long activityid;
	/**
	 * A 1-based index into the weather id string array, used by getCheckOutOverview.
	 */
	private Long weatherid;
	private Long windspeedmin;
	private Long windspeedmax;
	private Long ratingid;
	private Long duration;
	private String remark;
	private boolean shareWelderiaGallery;
	
	/**
	 * When non-empty, getCheckinLink and getCheckoutLink return this instead of the map link.
	 */
	private String checkinPictureLink;
	private Calendar startDate;

	
    public Long getKitesessionid() {
		return kitesessionid;
	}

	public void setKitesessionid(Long kitesessionid) {
		this.kitesessionid = kitesessionid;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Board getBoard() {
		return board;
	}

	public void setBoard(Board board) {
		this.board = board;
	}

	public Kite getKite() {
		return kite;
	}

	public void setKite(Kite kite) {
		this.kite = kite;
	}

	public Spot getSpot() {
		return spot;
	}

	public void setSpot(Spot spot) {
		this.spot = spot;
	}

	public Long getActivityid() {
		return activityid;
	}

	public void setActivityid(Long activityid) {
		this.activityid = activityid;
	}

	public Long getWeatherid() {
		return weatherid;
	}

	public void setWeatherid(Long weatherid) {
		this.weatherid = weatherid;
	}

	public Long getWindspeedmin() {
		return windspeedmin;
	}

	public void setWindspeedmin(Long windspeedmin) {
		this.windspeedmin = windspeedmin;
	}

	public Long getWindspeedmax() {
		return windspeedmax;
	}

	public void setWindspeedmax(Long windspeedmax) {
		this.windspeedmax = windspeedmax;
	}

	public Long getRatingid() {
		return ratingid;
	}

	public void setRatingid(Long ratingid) {
		this.ratingid = ratingid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * Checks that spot, activity and user are set.
	 */
	public boolean validate() {
		return (spot != null && activityid != null && user != null);
	}

	public void setDuration(Long dauration) {
		this.duration = dauration;
	}
	
	public Long getDuration() {
		return this.duration;
	}
		
	public String getCheckInMessage(Activity activity) {
		String checkInMessage = null;
		// A null activity yields null instead of a message; otherwise activityid and spot must be
		// set.
		if (activity != null) {
			String[] activities = activity.getResources().getStringArray(R.array.activitiyid);		
			// "ing" is appended to the activity entry, so an entry "Surf" with the spot "North
			// Beach" gives "Surfing @ North Beach.".
			checkInMessage = String.format("%sing @ %s.", activities[activityid.intValue()-1],
						                                               spot.getName());
		}
		return checkInMessage; 
	}
	
	public String getCheckOutMessage(Activity activity) {
		String checkOutMessage = null;
		if (activity != null) {
			String[] activities = activity.getResources().getStringArray(R.array.activitiyid);
			
			// A non-null remark is added after a space, so an empty remark leaves a trailing
			// space.
			if (remark != null) {
				checkOutMessage = String.format("%sing @ %s. %s", activities[activityid.intValue()-1],
				                                                           spot.getName(),	
				                                                           remark);
			}
			else {
				checkOutMessage = String.format("%sing @ %s.", activities[activityid.intValue()-1],
                                                                         spot.getName());				
			}
		}
		return checkOutMessage;
	}
	
	public String getCheckInOverview(Activity activity) {
		StringBuilder checkInMessage = new StringBuilder(); 

		// The board and kite parts are each optional; with only a kite the text starts with a
		// space, as in " Kite: X".
		if (board != null) {				
			checkInMessage.append("Board: ");
			checkInMessage.append(board.getName());
		}
		if (kite != null) {
			checkInMessage.append(" Kite: ");
			checkInMessage.append(kite.getName());
		}		
		return checkInMessage.toString();
	}
	
	public String getCheckOutOverview(Activity activity) {
		StringBuilder sessionResultMessage = new StringBuilder(); 
		
		if (board != null) {				
			sessionResultMessage.append("Board: ");
			sessionResultMessage.append(board.getName());
		}
		if (kite != null) {
			sessionResultMessage.append(" Kite: ");
			sessionResultMessage.append(kite.getName());
		}		

		// Unlike the check-in builders, this method uses activity without a null check, so it must
		// be non-null.
		String knots = activity.getResources().getString(R.string.knots);
		
		sessionResultMessage.append(" " + knots + " min: ");
		// StringBuilder prints a null wind speed or rating as the text "null".
		sessionResultMessage.append(windspeedmin);
		sessionResultMessage.append(" max: ");
		sessionResultMessage.append(windspeedmax);		
		
		String[] weathers = activity.getResources().getStringArray(R.array.weatherid);

		String weather = activity.getResources().getString(R.string.weather);
		sessionResultMessage.append(" " + weather + ": ");
		// weatherid must be set and lie between 1 and the array length; 2 picks the second weather
		// name.
		sessionResultMessage.append(weathers[weatherid.intValue()-1]);

		String rating = activity.getResources().getString(R.string.rating);
		sessionResultMessage.append(" " + rating + " ");
		sessionResultMessage.append(ratingid);
		
		return sessionResultMessage.toString();
	}
	
	public String getCheckinLink() {
		// An empty string counts as no picture, so the map link is returned instead.
		String link = (checkinPictureLink != null && !checkinPictureLink.equals("")) ? 
				          getCheckinPictureLink() : getMapLink();
		return link;
	}

	public String getCheckoutLink() {
		String link = (checkinPictureLink != null && !checkinPictureLink.equals("")) ? 
				          getCheckinPictureLink() : getMapLink();
		return link;
	}
	
	public String getMapLink() {
		//"https://foursquare.com/mapproxy/<spot_lat>/<spot_long>/map.png"
		double lat = spot.getLocation().getLatitude();
	    double lng = spot.getLocation().getLongitude();
		// Locale.US keeps a dot as the decimal separator whatever the device locale, and %f prints
		// six decimals, so latitude 52.1 becomes "52.100000"; spot and its location must be
		// non-null.
		return String.format(Locale.US, "https://foursquare.com/mapproxy/%f/%f/map.png", lat, lng);				
	}
	
	public String getKiteSessionLink() {
		// %d takes the Long id directly, and a null id is printed as "null".
		return String.format("http://www.kitesessions.example/kitesession/%d", kitesessionid);
	}

	public String getCheckinPictureLink() {
		return checkinPictureLink;
	}

	public void setCheckinPictureLink(String checkInLink) {
		this.checkinPictureLink = checkInLink;
	}
	
	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}
	
	public String getKitesessionTitle(Resources res) {
		String title = "";
		// The title stays empty unless res, spot and startDate are all set. A non-empty country
		// code is placed in brackets between the spot name and the date text from DateUtils.
		if (res != null && spot != null && startDate != null) {
			if (spot.getCountryCode() != null && !spot.getCountryCode().equals("")) {
				title = String.format("%s [%s] %s", spot.getName(), spot.getCountryCode(), DateUtils.toString(startDate)); 
			}
			else {
				title = String.format("%s %s", spot.getName(), DateUtils.toString(startDate));				
			}
		}
		return title;
	}
	
	public String getKiteTitle(Resources res) {
		String title = "";
		// The title is empty when res or kite is null.
		if (res != null && kite != null) {
			title = kite.getName();
		}
		return title;
	}
	
	public String getWindspeedTitle(Resources res) {
		String title = "";
		if (res != null){
			// Wind speeds 12 and 20 give "12 - 20 " followed by the knots resource string.
			title = String.format("%d - %d %s", windspeedmin, windspeedmax, res.getString(R.string.knots));
		}
		return title;
	}

	public boolean isShareWelderiaGallery() {
		return shareWelderiaGallery;
	}

	public void setShareWelderiaGallery(boolean shareWelderiaGallery) {
		this.shareWelderiaGallery = shareWelderiaGallery;
	}
}
