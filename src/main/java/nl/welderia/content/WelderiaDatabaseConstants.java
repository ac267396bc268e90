/*
 * Names the SQLite tables and columns, the CREATE statements run by the provider's database
 * helper, and the database file name and version. The provider routes URIs by the table names,
 * filters single rows by the id columns and sorts list queries by the name columns by default.
 */
package nl.welderia.content;

public class WelderiaDatabaseConstants {
	
	//Database table for the user table
	public static final String USER_TABLE = "users";

	//Database fields for the user table.
	public static final String KEY_USER_ID = "userid";
	/**
	 * Default sort column for the users list URI.
	 */
	public static final String KEY_USER_NAME = "username";
	/**
	 * Only userid and username are columns of CREATE_USER_TABLE; this and the other KEY_USER_
	 * names below have no column in the users table.
	 */
	public static final String KEY_USER_LINK = "link";
	public static final String KEY_USER_EMAIL = "email";
	public static final String KEY_USER_FIRSTNAME = "firstname";
	public static final String KEY_USER_LASTNAME = "lastname";
	public static final String KEY_USER_CITY = "city";
	public static final String KEY_USER_COUNTRYCODE = "countrycode";
	public static final String KEY_USER_COUNTRYCURRENCYCODE = "countrycurrencycode";
	public static final String KEY_USER_BIRTHDAY = "birthday";
	public static final String KEY_USER_GENDERID = "genderid";
	public static final String KEY_USER_SIGNATURE = "signature";
	public static final String KEY_USER_TIMEZONESTRING = "timezonestring";
	public static final String KEY_USER_WEIGHT = "weight";
	public static final String KEY_USER_LENGTH = "length";
	public static final String KEY_USER_STARTSURFINGDATE = "startsurfingdate";
	public static final String KEY_USER_AVATARPICNAME = "avatarpicname";
	public static final String KEY_USER_AVATARPICTYPE = "avatarpictype";
	public static final String KEY_USER_AVATARPICHEIGHT = "avatarpicheight";
	public static final String KEY_USER_AVATARPICWIDTH = "avatarpicwidth";
	
	//Creating the user database table.
	public static final String CREATE_USER_TABLE = 
			"create table "
            + USER_TABLE
            + "("
            + KEY_USER_ID + " text primary key,"
            + KEY_USER_NAME + " text"
            + ");";
	
	//Database table for the kitesession table
	public static final String KITESESSION_TABLE = "kitesessions";

	//Database fields for the kitesession table.
	public static final String KEY_KITESESSION_ID = "id";
	/**
	 * Of the kite-session names, all except KEY_KITESESSION_FACEBOOKPOSTID are columns of
	 * CREATE_KITESESSION_TABLE.
	 */
	public static final String KEY_KITESESSION_ITEMID = "itemid";
	public static final String KEY_KITESESSION_USERID = "userid";

	/**
	 * boardid and kiteid are text, the same type as the text primary keys of the boards and kites
	 * tables.
	 */
	public static final String KEY_KITESESSION_BOARDID = "boardid";
	public static final String KEY_KITESESSION_KITEID = "kiteid";

	public static final String KEY_KITESESSION_ACTIVITYID = "activityid";
	public static final String KEY_KITESESSION_WEATHERID = "weatherid";
	public static final String KEY_KITESESSION_WINDSPEEDMAX = "windspeedmax";
	public static final String KEY_KITESESSION_WINDSPEEDMIN = "windspeedmin";

	public static final String KEY_KITESESSION_RATINGID ="ratingid";
	public static final String KEY_KITESESSION_REMARK ="remark";
	public static final String KEY_KITESESSION_DURATION ="duration";

	public static final String KEY_KITESESSION_CHECKINPICTURELINK ="checkinphotolink";
	public static final String KEY_KITESESSION_SHAREGALLERY ="sharegallery";
	public static final String KEY_KITESESSION_FACEBOOKPOSTID ="KEY_KITESESSION_FACEBOOKPOSTID";
	
	//Creating the kitesession database table.
	public static final String CREATE_KITESESSION_TABLE = 
			"create table "
			+ KITESESSION_TABLE
			+ "("
			+ KEY_KITESESSION_ID + " integer primary key, "
			+ KEY_KITESESSION_ITEMID + " integer, " 
			+ KEY_KITESESSION_USERID + " text, "
			
			+ KEY_KITESESSION_BOARDID +" text, "
			+ KEY_KITESESSION_KITEID +" text, "
			
			+ KEY_KITESESSION_ACTIVITYID +" integer, "
			+ KEY_KITESESSION_WEATHERID +" integer, "
			+ KEY_KITESESSION_WINDSPEEDMAX +" integer, "
			+ KEY_KITESESSION_WINDSPEEDMIN +" integer, "
			
			+ KEY_KITESESSION_RATINGID +" integer, "
			+ KEY_KITESESSION_REMARK +" text, "
			+ KEY_KITESESSION_DURATION +" integer, "
			
			+ KEY_KITESESSION_CHECKINPICTURELINK +" text, "
			+ KEY_KITESESSION_SHAREGALLERY +" integer"
			+ ");";
	
	
	//Database table for the favoritespot table
	public static final String FAVORITESPOT_TABLE = "favoritespots";
	
	/**
	 * Shared by both spot tables, whose columns are identical, so the provider filters either one
	 * by KEY_SPOT_ID and sorts by KEY_SPOT_NAME.
	 */
	public static final String KEY_SPOT_ID = "id";
	public static final String KEY_SPOT_NAME = "name";
	public static final String KEY_SPOT_COUNTRYCODE = "countrycode";
	/**
	 * Declared float, which SQLite stores with REAL affinity.
	 */
	public static final String KEY_SPOT_LAT = "lat";
	public static final String KEY_SPOT_LNG = "lng";
	
	/**
	 * integer primary key makes id an alias of the rowid, so the rowID an insert returns is the
	 * spot's id.
	 */
	public static final String CREATE_FAVORITESPOT_TABLE = 
			"create table "
			+ FAVORITESPOT_TABLE
			+ "("
			+ KEY_SPOT_ID + " integer primary key, "
			+ KEY_SPOT_NAME + " text, "
			+ KEY_SPOT_COUNTRYCODE + " text, "
			+ KEY_SPOT_LAT + " float, "
			+ KEY_SPOT_LNG + " float"
			+ " );";
	
	//Database table for the nearbyspot table
	public static final String NEARBYSPOT_TABLE = "nearbyspots";
	
	/**
	 * Same schema as CREATE_FAVORITESPOT_TABLE under another table name; a column change must be
	 * made in both.
	 */
	public static final String CREATE_NEARBYSPOT_TABLE = 
			"create table "
			+ NEARBYSPOT_TABLE
			+ "("
			+ KEY_SPOT_ID + " integer primary key, "
			+ KEY_SPOT_NAME + " text, "
			+ KEY_SPOT_COUNTRYCODE + " text, "
			+ KEY_SPOT_LAT + " float, "
			+ KEY_SPOT_LNG + " float"
			+ " );";
	
	//Database table for the board table
	public static final String BOARD_TABLE = "boards";

	/**
	 * Equal to KEY_KITE_NAME and KEY_SPOT_NAME; the provider sorts the boards list by it when no
	 * order is given.
	 */
	public static final String KEY_BOARD_NAME = "name";
	public static final String KEY_BOARD_ID = "id";

	public static final String CREATE_BOARD_TABLE =
			"create table "
					+ BOARD_TABLE
					+ "("
					+ KEY_BOARD_ID + " text primary key, "
					+ KEY_BOARD_NAME + " text"
					+ ");";
			
	//Database table for the kite table
	public static final String KITE_TABLE = "kites";
	
	public static final String KEY_KITE_NAME = "name";
	public static final String KEY_KITE_ID = "id";
	
	/**
	 * Same shape as the boards table: a text id and a name, with the same URI and quoting rules.
	 */
	public static final String CREATE_KITE_TABLE =
			"create table "
					+ KITE_TABLE
					+ "("
					+ KEY_KITE_ID + " text primary key, "
					+ KEY_KITE_NAME + " text"
					+ ");";

	/**
	 * The file name the provider passes to its helper.
	 */
	public static final String DATABASE_NAME = "welderia.db";
	/**
	 * SQLiteOpenHelper runs onCreate only for a new file, so a changed CREATE statement reaches
	 * existing installs only when this value changes, and onUpgrade then drops all data.
	 */
	public static final int DATABASE_VERSION = 3;
	
}
