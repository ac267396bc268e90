/*
 * Serves six SQLite tables to content resolvers: kite sessions, favourite and nearby spots,
 * boards, kites and users. onCreate opens one writable database, and every other method shares it
 * through welderiaDatabase. Each call matches its URI against the static UriMatcher and picks a
 * table from the code; id URIs add a where clause on the row's key. query takes a default ordering
 * from getOrderBy, insert notifies observers of the new row's URI, update writes only single
 * kite-session rows, and delete acts only on whole-table URIs, returning 0 for id URIs.
 */
package nl.welderia.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves the app's SQLite tables under the nl.welderia.content authority. Each table has a list URI
 * and a single-row URI, and the matcher codes below tie every method's switch to those paths.
 */
public class WelderiaContentProvider extends ContentProvider {

	private static final String TAG = "WelderiaContentProvider";
	
	/**
	 * Each table has a list code and an _ID code, and every switch below branches on them; the
	 * numbers only need to be distinct.
	 */
	private static final int FAVORITESPOTS = 1;
	private static final int NEARBYSPOTS = 2;
	
	private static final int BOARDS = 3;
	private static final int KITES = 4;
	
	private static final int FAVORITESPOTS_ID = 5;
	private static final int NEARBYSPOTS_ID = 6;
	
	private static final int BOARDS_ID = 7;
	private static final int KITES_ID = 8;
	
	private static final int KITESESSIONS = 9;
	private static final int KITESESSIONS_ID = 10;
	
	private static final int USERS = 11;
	private static final int USERS_ID = 12;
	
	/**
	 * Public list URIs for callers; authority and path must agree with the addURI calls in the
	 * static block.
	 */
	public static final Uri CONTENT_KITESESSION_URI = Uri.parse("content://nl.welderia.content/kitesessions");
	public static final Uri CONTENT_FAVORITESPOTS_URI = Uri.parse("content://nl.welderia.content/favoritespots");
	public static final Uri CONTENT_NEARBYSPOTS_URI = Uri.parse("content://nl.welderia.content/nearbyspots");
	
	public static final Uri CONTENT_BOARDS_URI = Uri.parse("content://nl.welderia.content/boards");
	public static final Uri CONTENT_KITES_URI = Uri.parse("content://nl.welderia.content/kites");
	
	public static final Uri CONTENT_USERS_URI = Uri.parse("content://nl.welderia.content/users");
	
	/**
	 * Built once when the class loads; an unregistered path yields NO_MATCH, which getType,
	 * insert, update and delete reject with IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;

	static{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("nl.welderia.content", "kitesessions", KITESESSIONS);
		// '#' matches only a numeric segment: kitesessions/42 maps to KITESESSIONS_ID, while
		// kitesessions/abc matches nothing.
		uriMatcher.addURI("nl.welderia.content", "kitesessions/#", KITESESSIONS_ID);
		uriMatcher.addURI("nl.welderia.content", "favoritespots", FAVORITESPOTS);
		uriMatcher.addURI("nl.welderia.content", "favoritespots/#", FAVORITESPOTS_ID);
		uriMatcher.addURI("nl.welderia.content", "nearbyspots", NEARBYSPOTS);
		uriMatcher.addURI("nl.welderia.content", "nearbyspots/#", NEARBYSPOTS_ID);
		uriMatcher.addURI("nl.welderia.content", "boards", BOARDS);
		// '*' accepts any single text segment, since boards, kites and users are keyed by text
		// ids; boards/b7 maps to BOARDS_ID.
		uriMatcher.addURI("nl.welderia.content", "boards/*", BOARDS_ID);
		uriMatcher.addURI("nl.welderia.content", "kites", KITES);
		uriMatcher.addURI("nl.welderia.content", "kites/*", KITES_ID);
		uriMatcher.addURI("nl.welderia.content", "users", USERS);
		uriMatcher.addURI("nl.welderia.content", "users/*", USERS_ID);
	}
	
	/**
	 * Opened in onCreate and shared by every query, insert, update and delete; nothing here closes
	 * it.
	 */
	private SQLiteDatabase welderiaDatabase;

	@Override
	public String getType(Uri uri) {
		// dir types describe list URIs and item types single-row URIs, with the table path as
		// suffix.
		switch (uriMatcher.match(uri)) {
		case KITESESSIONS: {
			return "vnd.android.cursor.dir/vnd.welderia.content.kitesessions";
		}
		case KITESESSIONS_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.kitesessions";
		}
		case FAVORITESPOTS: {
			return "vnd.android.cursor.dir/vnd.welderia.content.favoritespots";
		}
		case FAVORITESPOTS_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.favoritespots";
		}
		case NEARBYSPOTS: {
			return "vnd.android.cursor.dir/vnd.welderia.content.nearbyspots";
		}
		case NEARBYSPOTS_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.nearbyspots";
		}
		case BOARDS: {
			return "vnd.android.cursor.dir/vnd.welderia.content.boards";
		}
		case BOARDS_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.boards";
		}
		case KITES: {
			return "vnd.android.cursor.dir/vnd.welderia.content.kites";
		}
		case KITES_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.kites";
		}
		case USERS: {
			return "vnd.android.cursor.dir/vnd.welderia.content.users";
		}
		case USERS_ID: {
			return "vnd.android.cursor.item/vnd.welderia.content.users";
		}
		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		}

	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		// Opening the database writable runs the helper's onCreate on a new file, or its onUpgrade
		// when DATABASE_VERSION has changed, so a version bump wipes the tables here.
		WelderiaDatabaseHelper welderiaDbHelper = new WelderiaDatabaseHelper(context, WelderiaDatabaseConstants.DATABASE_NAME, null, WelderiaDatabaseConstants.DATABASE_VERSION);
		welderiaDatabase = welderiaDbHelper.getWritableDatabase();
		return(welderiaDatabase == null)?false:true;
	}
	
	/**
	 * A non-empty sortOrder is returned unchanged without checking the URI. Otherwise spot, board,
	 * kite and user list URIs get their name column, while kite sessions and every id URI keep the
	 * empty value, leaving SQLite's row order unspecified. Example: querying CONTENT_KITES_URI
	 * with a null sortOrder orders by name. Only the empty case throws for an unknown URI.
	 */
	private String getOrderBy(Uri uri, String sortOrder){
		String result;
		if(TextUtils.isEmpty(sortOrder)){
			switch (uriMatcher.match(uri)) {
			case FAVORITESPOTS: {
				result = WelderiaDatabaseConstants.KEY_SPOT_NAME;			
				break;
			}
			case FAVORITESPOTS_ID: {
				result = sortOrder;	
				break;
			}
			case NEARBYSPOTS: {
				result = WelderiaDatabaseConstants.KEY_SPOT_NAME;		
				break;
			}
			case NEARBYSPOTS_ID: {
				result = sortOrder;	
				break;
			}
			case BOARDS: {
				result = WelderiaDatabaseConstants.KEY_BOARD_NAME;		
				break;
			}
			case BOARDS_ID: {
				result = sortOrder;	
				break;
			}
			case KITES: {
				result = WelderiaDatabaseConstants.KEY_KITE_NAME;		
				break;
			}
			case KITES_ID: {
				result = sortOrder;	
				break;
			}
			case KITESESSIONS: {
				result = sortOrder;		
				break;
			}
			case KITESESSIONS_ID: {
				result = sortOrder;	
				break;
			}
			case USERS: {
				result = WelderiaDatabaseConstants.KEY_USER_NAME;
				break;
			}
			case USERS_ID: {
				result = sortOrder;	
				break;
			}
			default: {
				throw new IllegalArgumentException("Unsupported URI: " + uri);
			}
			}
		} else {
			result = sortOrder;
		}
		return  result;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri _uri;
		
		// SQLiteDatabase.insert returns -1 on failure. Every branch turns a non-positive id into
		// an SQLException, and on success notifies observers of the new row's URI and returns it.
		switch (uriMatcher.match(uri)) {
		case KITESESSIONS: {
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.KITESESSION_TABLE, "kitesession", values);
			if(rowID>0){
				// Kite-session and spot ids are integer primary keys, which SQLite makes aliases
				// of the rowid, so rowID is the row's id and builds its URI.
				_uri = ContentUris.withAppendedId(CONTENT_KITESESSION_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case FAVORITESPOTS: {
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.FAVORITESPOT_TABLE, WelderiaDatabaseConstants.FAVORITESPOT_TABLE, values);
			if(rowID>0){
				_uri = ContentUris.withAppendedId(CONTENT_FAVORITESPOTS_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case NEARBYSPOTS: {
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.NEARBYSPOT_TABLE, WelderiaDatabaseConstants.NEARBYSPOT_TABLE, values);
			if(rowID>0){
				_uri = ContentUris.withAppendedId(CONTENT_NEARBYSPOTS_URI, rowID);
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case BOARDS: {
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.BOARD_TABLE, WelderiaDatabaseConstants.BOARD_TABLE, values);
			if(rowID>0){
				// Boards, kites and users have text keys, so the URI uses the id from values
				// instead of rowID: an id of b7 gives .../boards/b7, which matches BOARDS_ID.
				_uri = Uri.withAppendedPath(CONTENT_BOARDS_URI, values.getAsString(WelderiaDatabaseConstants.KEY_BOARD_ID));
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case KITES: {
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.KITE_TABLE, WelderiaDatabaseConstants.KITE_TABLE, values);
			if(rowID>0){
				_uri = Uri.withAppendedPath(CONTENT_KITES_URI, values.getAsString(WelderiaDatabaseConstants.KEY_KITE_ID));
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		case USERS: {
			
			rowID = welderiaDatabase.insert(WelderiaDatabaseConstants.USER_TABLE, WelderiaDatabaseConstants.USER_TABLE, values);
			if(rowID>0){
				_uri = Uri.withAppendedPath(CONTENT_USERS_URI, values.getAsString(WelderiaDatabaseConstants.KEY_USER_ID));
				getContext().getContentResolver().notifyChange(_uri, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		}

		// Always assigned here, since every branch that does not set _uri throws.
		return _uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// The builder holds the table and any id filter; at query time it ANDs the caller's
		// selection with that filter.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (uriMatcher.match(uri)) {
		case FAVORITESPOTS: {
			qb.setTables(WelderiaDatabaseConstants.FAVORITESPOT_TABLE);
			break;
		}
		case NEARBYSPOTS: {
			qb.setTables(WelderiaDatabaseConstants.NEARBYSPOT_TABLE);
			break;
		}
		case BOARDS: {
			qb.setTables(WelderiaDatabaseConstants.BOARD_TABLE);
			break;
		}
		case KITES: {
			qb.setTables(WelderiaDatabaseConstants.KITE_TABLE);
			break;
		}
		// Path segment 1 is the id: /favoritespots/42 splits into favoritespots and 42. '#'
		// guarantees digits, so the id is appended unquoted.
		case FAVORITESPOTS_ID: {
			qb.setTables(WelderiaDatabaseConstants.FAVORITESPOT_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_SPOT_ID + "=" + uri.getPathSegments().get(1));
			break;
		}
		case NEARBYSPOTS_ID: {
			qb.setTables(WelderiaDatabaseConstants.NEARBYSPOT_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_SPOT_ID + "=" + uri.getPathSegments().get(1));
			break;
		}
		case BOARDS_ID: {
			qb.setTables(WelderiaDatabaseConstants.BOARD_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_BOARD_ID + "=");
			// appendWhereEscapeString quotes the text id, so boards/b7 becomes id='b7' with any
			// quotes inside the id escaped.
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		}
		case KITES_ID: {
			qb.setTables(WelderiaDatabaseConstants.KITE_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_KITE_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		}
		case KITESESSIONS: {
			qb.setTables(WelderiaDatabaseConstants.KITESESSION_TABLE);
			break;
		}
		case KITESESSIONS_ID:{
			qb.setTables(WelderiaDatabaseConstants.KITESESSION_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_KITESESSION_ID + "=" + uri.getPathSegments().get(1));
			break;
		}
		case USERS: {
			qb.setTables(WelderiaDatabaseConstants.USER_TABLE);
			break;
		}
		case USERS_ID:{
			qb.setTables(WelderiaDatabaseConstants.USER_TABLE);
			// limit query to one row at most:
			qb.appendWhere(WelderiaDatabaseConstants.KEY_USER_ID + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		}
		}
		
		// This switch has no default, so with an empty sortOrder an unmatched URI throws here
		// instead.
		sortOrder = this.getOrderBy(uri, sortOrder);
		
		Cursor c = qb.query(welderiaDatabase, projection, selection,
				selectionArgs, null, null, sortOrder);
		
		// The cursor watches the requested URI and its descendants, so a cursor over a list URI
		// hears the notifyChange that insert sends for a new row URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);		
		
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		switch (uriMatcher.match(uri)) {
		// The id comes from segment 1, which '#' limits to digits. A caller selection is wrapped
		// and ANDed on: id 5 with selection ratingid>? gives the where clause id=5 AND
		// (ratingid>?).
		case KITESESSIONS_ID: {
			String segment = uri.getPathSegments().get(1);
					
			if (!TextUtils.isEmpty(selection)) {
				selection = " AND (" + selection + ")";
			} else {
				selection = "";
			}

			count = welderiaDatabase.update(WelderiaDatabaseConstants.KITESESSION_TABLE, values,
					WelderiaDatabaseConstants.KEY_KITESESSION_ID + "=" + segment + selection, selectionArgs);
			// Observers are notified even when no row changed.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		// Known URIs other than a single kite session change nothing and return 0.
		case FAVORITESPOTS:
		case FAVORITESPOTS_ID:
		case NEARBYSPOTS:
		case NEARBYSPOTS_ID:
		case BOARDS:
		case BOARDS_ID:
		case KITES:
		case KITES_ID:
		case KITESESSIONS:
		case USERS:
		case USERS_ID: {
			break;
		}
		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);	
		}
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Without a selection, a where clause of "1" deletes every row of the table and makes
		// delete return the number of rows removed.
		String where = TextUtils.isEmpty(selection) ? "1" : selection;
		switch (uriMatcher.match(uri)) {
		case FAVORITESPOTS: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.FAVORITESPOT_TABLE, where, selectionArgs);
			break;
		}
		case NEARBYSPOTS: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.NEARBYSPOT_TABLE, where, selectionArgs);
			break;
		}
		case BOARDS: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.BOARD_TABLE, where, selectionArgs);
			break;
		}
		case KITES: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.KITE_TABLE, where, selectionArgs);
			break;
		}
		case KITESESSIONS: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.KITESESSION_TABLE, where, selectionArgs);
			break;
		}
		case USERS: {
			count = welderiaDatabase.delete(WelderiaDatabaseConstants.USER_TABLE, where, selectionArgs);
			break;
		}
		// Single-row URIs delete nothing and return 0.
		case KITESESSIONS_ID:
		case FAVORITESPOTS_ID:
		case NEARBYSPOTS_ID:
		case BOARDS_ID:
		case KITES_ID:
		case USERS_ID: {
			break;
		}
		
		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		}
		return count;
	}

	
	/**
	 * Created only in the provider's onCreate; its callbacks run from inside getWritableDatabase.
	 */
	private static class WelderiaDatabaseHelper extends SQLiteOpenHelper{

		public WelderiaDatabaseHelper(Context context, String name,
	            SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a new database file, creating all six tables from the statements in
			// WelderiaDatabaseConstants.
			db.execSQL(WelderiaDatabaseConstants.CREATE_KITESESSION_TABLE);
			db.execSQL(WelderiaDatabaseConstants.CREATE_FAVORITESPOT_TABLE);			
			db.execSQL(WelderiaDatabaseConstants.CREATE_NEARBYSPOT_TABLE);
			db.execSQL(WelderiaDatabaseConstants.CREATE_BOARD_TABLE);
			db.execSQL(WelderiaDatabaseConstants.CREATE_KITE_TABLE);
			db.execSQL(WelderiaDatabaseConstants.CREATE_USER_TABLE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			Log.w(TAG, "Upgrading database from version " + oldVersion +
	                " to " + newVersion + " ,which will detroy all old data.");
	 
			// oldVersion is ignored: every table is dropped and rebuilt through onCreate, and IF
			// EXISTS keeps each drop from failing when a table is absent.
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.KITESESSION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.FAVORITESPOT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.NEARBYSPOT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.BOARD_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.KITE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WelderiaDatabaseConstants.USER_TABLE);
			
			onCreate(db);
			
		}
		
	}

}
