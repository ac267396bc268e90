/*
 * Converts between content-provider rows and the domain objects for kite sessions, spots, boards,
 * kites and users, in both directions. Each cursor parser moves to the first row and reads columns
 * by name. Single-object parsers return null when the cursor has no rows, and list parsers loop
 * with moveToNext and return an empty list. The Activity-taking kite session parsers issue further
 * queries by id and hand those cursors to the single-row parsers. The ContentValues overloads map
 * object fields back to the same column names for insert or update.
 */
package nl.welderia.content;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import nl.welderia.domain.Board;
import nl.welderia.domain.Kite;
import nl.welderia.domain.KiteSession;
import nl.welderia.domain.Spot;
import nl.welderia.domain.User;

/**
 * Has no fields, so every method works only on its arguments and keeps no state between calls.
 */
public class WelderiaContentProcessor {

	// -------------------------------
	// Query from content provider
	// --------------------------------

	/**
	 * Parses cursor and converts it to KiteSession object
	 * 
	 * Note: Activity is needed it inside content processor to request query
	 * from content provider. For example, getting user, board, kite object
	 * inside kite session cursor.
	 * 
	 * Note: cursor needs to be type of kite session cursor
	 * 
	 * @param act
	 * @param c
	 * @return KiteSession object
	 */
	public static KiteSession parseKiteSession(Activity act, Cursor c)
			throws Exception {
		// Stays null when the cursor has no rows, so callers must handle a null session.
		KiteSession ks = null;

		// The Activity is required here because every linked object is fetched through its
		// managedQuery.
		if ((act == null) || (c == null))
			throw new NullPointerException();

		try {

			// Only the first row is read; any further rows in the cursor are ignored.
			if (c.moveToFirst()) {
				ks = new KiteSession();

				// Kite Session
				long kiteSessionId = c.getLong(c.getColumnIndex("id"));
				ks.setKitesessionid(kiteSessionId);

				// User
				String userId = c.getString(c.getColumnIndex("userid"));
				// Builds an item URI by appending the id, for example the users URI plus "/" plus
				// "42". managedQuery hands the returned cursor's lifecycle to the Activity, so
				// this method does not close it.
				Uri resUri = Uri.parse(WelderiaContentProvider.CONTENT_USERS_URI
						.toString() + "/" + userId);
				Cursor resCur = act.managedQuery(resUri, null, null, null, null);

				// parseUser returns null if the lookup finds no row, so the session's user can be
				// null.
				User usr = WelderiaContentProcessor.parseUser(resCur);
				ks.setUser(usr);

				// Spot
				long spotId = c.getLong(c.getColumnIndex("itemid"));
				// The spot id is read as a long and turned back into text for the URI, and it is
				// looked up under the favourite spots URI.
				resUri = Uri
						.parse(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI
								.toString().concat("/") + String.valueOf(spotId));
				resCur = act.managedQuery(resUri, null, null, null, null);
				Spot spt = WelderiaContentProcessor.parseSpot(resCur);
				ks.setSpot(spt);

				// Kite
				String kiteId = c.getString(c.getColumnIndex("kiteid"));
				resUri = Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI
						.toString() + "/" + kiteId);
				resCur = act.managedQuery(resUri, null, null, null, null);
				Kite kite = WelderiaContentProcessor.parseKite(resCur);
				ks.setKite(kite);

				// Board
				String boardId = c.getString(c.getColumnIndex("boardid"));
				resUri = Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI
						.toString() + "/" + boardId);
				resCur = act.managedQuery(resUri, null, null, null, null);
				Board brd = WelderiaContentProcessor.parseBoard(resCur);
				ks.setBoard(brd);

				// Activity
				long activityId = c.getLong(c.getColumnIndex("activityid"));
				ks.setActivityid(activityId);

				// windspeed min
				long windspeedMin = c.getLong(c.getColumnIndex("windspeedmin"));
				ks.setWindspeedmin(windspeedMin);

				// windspeed max
				long windspeedMax = c.getLong(c.getColumnIndex("windspeedmax"));
				ks.setWindspeedmax(windspeedMax);

				// Weather
				long weatherId = c.getLong(c.getColumnIndex("weatherid"));
				ks.setWeatherid(weatherId);

				// Remark
				String remark = c.getString(c.getColumnIndex("remark"));
				ks.setRemark(remark);

				// Rating
				long ratingId = c.getLong(c.getColumnIndex("ratingid"));
				ks.setRatingid(ratingId);

				// Duration
				long duration = c.getLong(c.getColumnIndex("duration"));
				ks.setDuration(duration);

				// Check in picture link
				String checkinPictureLink = c.getString(c.getColumnIndex("checkinphotolink"));
				ks.setCheckinPictureLink(checkinPictureLink);

				// Is Shared with Welderia gallery
				int shareGallery = c.getInt(c.getColumnIndex("sharegallery"));
				// Any stored value above zero counts as shared; zero or a negative value gives
				// false.
				ks.setShareWelderiaGallery((shareGallery > 0) ? true : false);
			}

		} catch (Exception e) {
			throw e;
		}

		return ks;
	}

	/**
	 * For each row this resolves the user, kite and board with one query each, so n rows cost 3n
	 * extra queries. The spot is not set here.
	 */
	public static List<KiteSession> parseKiteSessionList(Activity act, Cursor cu)
			throws Exception {

		if (cu == null)
			throw new NullPointerException();

		List<KiteSession> lstKiteSes = new ArrayList<KiteSession>();

		try {

			// An empty cursor skips the loop and yields an empty list rather than null.
			if (cu.moveToFirst())
				do {
					// A fresh object per row keeps list entries independent of each other.
					KiteSession ks = new KiteSession();

					// Kite Session
					long kiteSessionId = cu.getLong(cu.getColumnIndex("id"));
					ks.setKitesessionid(kiteSessionId);

					// User
					String userId = cu.getString(cu.getColumnIndex("userid"));
					Uri resUri = Uri
							.parse(WelderiaContentProvider.CONTENT_USERS_URI
									.toString() + "/" + userId);
					Cursor resCur = act.managedQuery(resUri, null, null, null,
							null);

					User usr = WelderiaContentProcessor.parseUser(resCur);
					ks.setUser(usr);

					// Kite
					String kiteId = cu.getString(cu.getColumnIndex("kiteid"));
					resUri = Uri.parse(WelderiaContentProvider.CONTENT_KITES_URI
							.toString() + "/" + kiteId);
					resCur = act.managedQuery(resUri, null, null, null, null);
					Kite kite = WelderiaContentProcessor.parseKite(resCur);
					ks.setKite(kite);

					// Board
					String boardId = cu.getString(cu.getColumnIndex("boardid"));
					resUri = Uri.parse(WelderiaContentProvider.CONTENT_BOARDS_URI
							.toString() + "/" + boardId);
					resCur = act.managedQuery(resUri, null, null, null, null);
					Board brd = WelderiaContentProcessor.parseBoard(resCur);
					ks.setBoard(brd);

					// Activity
					long activityId = cu.getLong(cu.getColumnIndex("activityid"));
					ks.setActivityid(activityId);

					// windspeed min
					long windspeedMin = cu.getLong(cu.getColumnIndex("windspeedmin"));
					ks.setWindspeedmin(windspeedMin);

					// windspeed max
					long windspeedMax = cu.getLong(cu.getColumnIndex("windspeedmax"));
					ks.setWindspeedmax(windspeedMax);

					// Weather
					long weatherId = cu.getLong(cu.getColumnIndex("weatherid"));
					ks.setWeatherid(weatherId);

					// Remark
					String remark = cu.getString(cu.getColumnIndex("remark"));
					ks.setRemark(remark);

					// Rating
					long ratingId = cu.getLong(cu.getColumnIndex("ratingid"));
					ks.setRatingid(ratingId);

					// Duration
					long duration = cu.getLong(cu.getColumnIndex("duration"));
					ks.setDuration(duration);

					// Check in picture link
					String checkinPictureLink = cu.getString(cu
							.getColumnIndex("checkinphotolink"));
					ks.setCheckinPictureLink(checkinPictureLink);

					// Is Shared with Welderia gallery
					int shareGallery = cu.getInt(cu.getColumnIndex("sharegallery"));
					ks.setShareWelderiaGallery((shareGallery > 0) ? true : false);

					lstKiteSes.add(ks);

				} while (cu.moveToNext());

		} catch (Exception e) {
			throw e;
		}

		return lstKiteSes;

	}

	/**
	 * Reads only the first row and returns null when the cursor is empty.
	 */
	public static Spot parseSpot(Cursor c) throws Exception {
		Spot spt = null;

		if (c == null)
			throw new NullPointerException();

		try {

			if (c.moveToFirst()) {
				spt = new Spot();

				long itemId = c.getLong(c.getColumnIndex("id"));
				spt.setItemId(itemId);

				String name = c.getString(c.getColumnIndex("name"));
				spt.setName(name);

				String countryCode = c.getString(c.getColumnIndex("countrycode"));
				spt.setCountryCode(countryCode);

				// The Location gets an empty provider name and carries only latitude and
				// longitude.
				Location lc = new Location("");
				// Coordinates are read as float, so only about seven significant digits survive
				// before widening to the double that Location stores.
				float coordinate = c.getFloat(c.getColumnIndex("lat"));
				lc.setLatitude(coordinate);

				coordinate = c.getFloat(c.getColumnIndex("lng"));
				lc.setLongitude(coordinate);
				spt.setLocation(lc);

			}

		} catch (Exception e) {
			throw e;
		}

		return spt;
	}

	/**
	 * Uses the same column mapping as parseSpot, applied to every row in order.
	 */
	public static List<Spot> parseSpotList(Cursor cu) throws Exception {

		if (cu == null)
			throw new NullPointerException();

		// Returned empty rather than null when the cursor has no rows.
		List<Spot> lstSpot = new ArrayList<Spot>();

		try {

			if (cu.moveToFirst())
				do {
					Spot spt = new Spot();

					long itemId = cu.getLong(cu.getColumnIndex("id"));
					spt.setItemId(itemId);

					String name = cu.getString(cu.getColumnIndex("name"));
					spt.setName(name);

					String countryCode = cu.getString(cu.getColumnIndex("countrycode"));
					spt.setCountryCode(countryCode);

					Location lc = new Location("");
					float coordinate = cu.getFloat(cu.getColumnIndex("lat"));
					lc.setLatitude(coordinate);

					coordinate = cu.getFloat(cu.getColumnIndex("lng"));
					lc.setLongitude(coordinate);
					spt.setLocation(lc);

					lstSpot.add(spt);

				} while (cu.moveToNext());

		} catch (Exception e) {
			throw e;
		}

		return lstSpot;
	}

	/**
	 * Board ids are read as text, unlike the numeric spot and session ids.
	 */
	public static Board parseBoard(Cursor c) throws Exception {
		Board br = null;

		if (c == null)
			throw new NullPointerException();

		try {

			if (c.moveToFirst()) {
				br = new Board();

				// The same local is reused for the id and then the name.
				String value = c.getString(c.getColumnIndex("id"));
				br.setId(value);

				value = c.getString(c.getColumnIndex("name"));
				br.setName(value);
			}

		} catch (Exception e) {
			throw e;
		}

		return br;
	}

	/**
	 * Same mapping as parseBoard, one Board per row in cursor order.
	 */
	public static List<Board> parseBoardList(Cursor cu) throws Exception {

		if (cu == null)
			throw new NullPointerException();

		List<Board> lstBrd = new ArrayList<Board>();

		try {

			if (cu.moveToFirst())
				do {

					Board br = new Board();

					String value = cu.getString(cu.getColumnIndex("id"));
					br.setId(value);

					value = cu.getString(cu.getColumnIndex("name"));
					br.setName(value);

					lstBrd.add(br);

				} while (cu.moveToNext());

		} catch (Exception e) {
			throw e;
		}

		return lstBrd;

	}

	/**
	 * Kite ids are read as text; returns null when there is no row.
	 */
	public static Kite parseKite(Cursor c) throws Exception {
		Kite ki = null;

		if (c == null)
			throw new NullPointerException();

		try {

			if (c.moveToFirst()) {
				ki = new Kite();

				String value = c.getString(c.getColumnIndex("id"));
				ki.setId(value);

				value = c.getString(c.getColumnIndex("name"));
				ki.setName(value);
			}

		} catch (Exception e) {
			throw e;
		}

		return ki;

	}

	/**
	 * Same mapping as parseKite, one Kite per row in cursor order.
	 */
	public static List<Kite> parseKiteList(Cursor cu) throws Exception {

		if (cu == null)
			throw new NullPointerException();

		List<Kite> lstKite = new ArrayList<Kite>();

		try {
			if (cu.moveToFirst())
				do {

					Kite ki = new Kite();

					String value = cu.getString(cu.getColumnIndex("id"));
					ki.setId(value);

					value = cu.getString(cu.getColumnIndex("name"));
					ki.setName(value);

					lstKite.add(ki);

				} while (cu.moveToNext());

		} catch (Exception e) {
			throw e;
		}

		return lstKite;
	}

	/**
	 * Reads the userid and username columns, the same keys that parseUser(User) writes.
	 */
	public static User parseUser(Cursor c) throws Exception {
		User usr = null;

		if (c == null)
			throw new NullPointerException();

		try {

			if (c.moveToFirst()) {
				usr = new User();

				String value = c.getString(c.getColumnIndex("userid"));
				usr.setUserId(value);

				value = c.getString(c.getColumnIndex("username"));
				usr.setUserName(value);

			}

		} catch (Exception e) {
			throw e;
		}

		return usr;

	}

	/**
	 * Same mapping as parseUser(Cursor), one User per row in cursor order.
	 */
	public static List<User> parseUserList(Cursor cu) throws Exception {

		if (cu == null)
			throw new NullPointerException();

		List<User> lstUsr = new ArrayList<User>();

		// Declared outside the loop and overwritten for each column of each row.
		String value;

		try {
			// Get the content

			if (cu.moveToFirst())
				do {

					User usr = new User();

					value = cu.getString(cu.getColumnIndex("userid"));
					usr.setUserId(value);

					value = cu.getString(cu.getColumnIndex("username"));
					usr.setUserName(value);

					lstUsr.add(usr);

				} while (cu.moveToNext());

		} catch (Exception e) {
			throw e;
		}

		return lstUsr;
	}

	// ----------------------------------------------
	// Update/insert kite session objects to table
	// ----------------------------------------------

	public static ContentValues parseKiteSession(KiteSession kiteSession) {
		// Spot and user must be set, because their getters are dereferenced without a check.
		ContentValues cv = new ContentValues();

		cv.put("id", kiteSession.getKitesessionid());

		// Writes the spot's id under itemid, the column the cursor parser reads to look the spot
		// up again.
		cv.put("itemid", kiteSession.getSpot().getItemId());

		cv.put("userid", kiteSession.getUser().getUserId());

		// Board and kite are optional
		if (kiteSession.getBoard() != null)
			cv.put("boardid", kiteSession.getBoard().getId());

		// When board or kite is null its key is left out of the values entirely rather than stored
		// as null.
		if (kiteSession.getKite() != null)
			cv.put("kiteid", kiteSession.getKite().getId());

		cv.put("activityid", kiteSession.getActivityid());

		cv.put("ratingid", kiteSession.getRatingid());

		cv.put("remark", kiteSession.getRemark());

		cv.put("weatherid", kiteSession.getWeatherid());

		cv.put("windspeedmax", kiteSession.getWindspeedmax());

		cv.put("windspeedmin", kiteSession.getWindspeedmin());

		cv.put("duration", kiteSession.getDuration());

		cv.put("checkinphotolink", kiteSession.getCheckinPictureLink());

		// The cursor parsers read this column back as an int and treat values above zero as true.
		cv.put("sharegallery", kiteSession.isShareWelderiaGallery());

		return cv;

	}

	// --------------------------------------------------------
	// Update the other (non primary tables)
	// --------------------------------------------------------

	public static ContentValues parseUser(User user) {
		// Uses the column names parseUser(Cursor) reads, so a row written here parses back to the
		// same fields.
		ContentValues cv = new ContentValues();

		cv.put("userid", user.getUserId());
		cv.put("username", user.getUserName());

		return cv;
	}

	/**
	 * The spot's Location must be set, since latitude and longitude are taken from it without a
	 * check.
	 */
	public static ContentValues parseSpot(Spot spot) {
		ContentValues cv = new ContentValues();

		cv.put("id", spot.getItemId());
		cv.put("name", spot.getName());
		cv.put("countrycode", spot.getCountryCode());
		// Latitude and longitude are written as doubles but read back as floats, so a round trip
		// can lose precision.
		cv.put("lat", spot.getLocation().getLatitude());
		cv.put("lng", spot.getLocation().getLongitude());

		return cv;
	}

	public static ContentValues parseBoard(Board board) {
		ContentValues cv = new ContentValues();

		// Board ids are written as text, matching parseBoard(Cursor), which reads them with
		// getString.
		cv.put("id", board.getId());
		cv.put("name", board.getName());

		return cv;

	}

	public static ContentValues parseKite(Kite kite) {
		ContentValues cv = new ContentValues();

		// Mirrors parseKite(Cursor) with the same id and name keys.
		cv.put("id", kite.getId());
		cv.put("name", kite.getName());
		return cv;
	}

}
