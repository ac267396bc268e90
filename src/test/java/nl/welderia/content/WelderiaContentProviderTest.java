/*
 * Exercises WelderiaContentProvider through the application's ContentResolver. For each table, an
 * insert on the list URI is read back by a query on that URI with the id appended, and a delete of
 * the whole list empties it again. Further tests check that insert returns a URI that queries back
 * the new row, that delete honours a selection, and that a query notifies no observer. They also
 * check that an update of users changes no rows, and that an unknown path is refused for query,
 * insert and delete.
 */
package nl.welderia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelderiaContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication()
			.getContentResolver();

	/**
	 * The users table takes username and the others take name. Ids are stored through toString, so
	 * the integer 12 is queried and compared as "12".
	 */
	private void roundTrip(Uri list, String key, Object id) {
		ContentValues values = new ContentValues();
		values.put(key, id.toString());
		values.put(key.equals("userid") ? "username" : "name", "row " + id);
		resolver.insert(list, values);
		// Appending the id to the list URI selects that one row, so the count must be exactly 1.
		Cursor c = resolver.query(Uri.withAppendedPath(list, id.toString()), null, null, null,
				null);
		assertTrue(list.toString(), c.moveToFirst());
		assertEquals(id.toString(), c.getString(c.getColumnIndex(key)));
		assertEquals(1, c.getCount());
		c.close();
		// Deleting the list URI with no selection removes every row, here the single one just
		// inserted, so the follow-up query on the list finds nothing.
		assertEquals(1, resolver.delete(list, null, null));
		assertEquals(0, resolver.query(list, null, null, null, null).getCount());
	}

	@Test
	public void eachTableKeepsItsRowsUntilTheListIsDeleted() {
		roundTrip(WelderiaContentProvider.CONTENT_USERS_URI, "userid", "u-7");
		// The id contains a quote, and the appended-id query must still find the row.
		roundTrip(WelderiaContentProvider.CONTENT_BOARDS_URI, "id", "b'1");
		roundTrip(WelderiaContentProvider.CONTENT_KITES_URI, "id", "k1");
		roundTrip(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI, "id", 12);
		roundTrip(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI, "id", 13);
		// Sessions are checked apart from roundTrip because their row carries a remark, not a
		// name. Id 44 is queried back through the string "44".
		ContentValues session = new ContentValues();
		session.put("id", 44);
		session.put("remark", "windy");
		resolver.insert(WelderiaContentProvider.CONTENT_KITESESSION_URI, session);
		Cursor c = resolver.query(Uri.withAppendedPath(
				WelderiaContentProvider.CONTENT_KITESESSION_URI, "44"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("windy", c.getString(c.getColumnIndex("remark")));
		assertEquals(1, resolver.delete(WelderiaContentProvider.CONTENT_KITESESSION_URI, null,
				null));
	}

	@Test
	public void insertGivesTheNewRowsUriAndDeleteRemovesOnlyItsSelection() {
		for (String id : new String[] { "b1", "b2" }) {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("name", "board " + id);
			Cursor c = resolver.query(resolver.insert(WelderiaContentProvider.CONTENT_BOARDS_URI, values),
					null, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(id, c.getString(c.getColumnIndex("id")));
			assertEquals(1, c.getCount());
			c.close();
		}
		// The id=? selection with the argument b1 deletes only that row, leaving b2 as the single
		// row.
		assertEquals(1, resolver.delete(WelderiaContentProvider.CONTENT_BOARDS_URI, "id=?",
				new String[] { "b1" }));
		Cursor c = resolver.query(WelderiaContentProvider.CONTENT_BOARDS_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("b2", c.getString(c.getColumnIndex("id")));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void aQueryTellsObserversOfNoChangeAndTheUsersCanBeUpdated() {
		final int[] changes = { 0 };
		resolver.registerContentObserver(WelderiaContentProvider.CONTENT_USERS_URI, true,
				new ContentObserver(null) {
					@Override
					public void onChange(boolean selfChange) {
						changes[0]++;
					}
				});
		// With a null Handler, the observer is called directly on notification, so any notice
		// caused by the query would already be counted here.
		resolver.query(WelderiaContentProvider.CONTENT_USERS_URI, null, null, null, null).close();
		assertEquals(0, changes[0]);
		ContentValues values = new ContentValues();
		values.put("username", "kiter");
		// An update on users is accepted rather than refused, and it reports 0 rows changed.
		assertEquals(0, resolver.update(WelderiaContentProvider.CONTENT_USERS_URI, values, null, null));
	}

	@Test
	public void anUnknownUriIsRefused() {
		// No table matches this path, so every operation must throw IllegalArgumentException.
		// fail() is reached only if a call returns normally.
		Uri unknown = Uri.parse("content://nl.welderia.content/wetsuits");
		try {
			resolver.query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.insert(unknown, new ContentValues());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(unknown, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
