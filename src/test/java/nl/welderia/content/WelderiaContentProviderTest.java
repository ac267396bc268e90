package nl.welderia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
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

	private void roundTrip(Uri list, String key, Object id) {
		ContentValues values = new ContentValues();
		values.put(key, id.toString());
		values.put(key.equals("userid") ? "username" : "name", "row " + id);
		resolver.insert(list, values);
		Cursor c = resolver.query(Uri.withAppendedPath(list, id.toString()), null, null, null,
				null);
		assertTrue(list.toString(), c.moveToFirst());
		assertEquals(id.toString(), c.getString(c.getColumnIndex(key)));
		assertEquals(1, c.getCount());
		c.close();
		assertEquals(1, resolver.delete(list, null, null));
		assertEquals(0, resolver.query(list, null, null, null, null).getCount());
	}

	@Test
	public void eachTableKeepsItsRowsUntilTheListIsDeleted() {
		roundTrip(WelderiaContentProvider.CONTENT_USERS_URI, "userid", "u-7");
		roundTrip(WelderiaContentProvider.CONTENT_BOARDS_URI, "id", "b'1");
		roundTrip(WelderiaContentProvider.CONTENT_KITES_URI, "id", "k1");
		roundTrip(WelderiaContentProvider.CONTENT_FAVORITESPOTS_URI, "id", 12);
		roundTrip(WelderiaContentProvider.CONTENT_NEARBYSPOTS_URI, "id", 13);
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
	public void anUnknownUriIsRefused() {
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
