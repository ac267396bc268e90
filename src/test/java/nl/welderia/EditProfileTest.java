/*
 * Checks the profile edit screen against the test backend. Each test opens the app and goes to
 * menu item 0. It then changes values either on the backend through editOnBackend or on the screen
 * through type and spinner selections, saves with the edit button, and reopens the screen to read
 * back what was stored. text and selected read field contents straight from the activity's views.
 */
package nl.welderia;

import static nl.welderia.WelderiaBaseActivityTest.choose;
import static nl.welderia.WelderiaBaseActivityTest.open;
import static nl.welderia.WelderiaBaseActivityTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import nl.welderia.content.ProfileManager;
import nl.welderia.net.RestClient;

public class EditProfileTest extends AppTest {

	WelderiaBaseActivity a;

	/** Sets profile fields on the backend, as another device would. */
	static void editOnBackend(String... keysAndValues) throws Exception {
		// keysAndValues alternates key and value, and an odd count throws
		// ArrayIndexOutOfBoundsException at the last key. The userid comes from the user that
		// ProfileManager holds, so the app must be open first.
		Map<String, String> form = new HashMap<String, String>();
		form.put("userid", ProfileManager.instance().getCurrentUser().getUserId());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		RestClient.formPost("http://kiteapp.example/api/user/edit/", form);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String selected(int id) {
		// The label is the selected item's toString; an empty spinner returns null here and throws
		// NullPointerException.
		return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	void type(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	void save() {
		a.findViewById(R.id.editbtn).performClick();
		settle();
	}

	/** Leaves the profile for the next menu item and opens it again. */
	void reopen() {
		choose(a, 1);
		choose(a, 0);
	}

	@Test
	public void theProfileTheBackendHoldsFillsEveryField() throws Exception {
		a = open();
		// The backend is edited after the app has opened but before the profile screen is chosen,
		// so these values can only reach the fields through the screen's own load.
		editOnBackend("firstname", "Kees", "lastname", "Wind", "city", "Tarifa", "countrycode",
				"ES", "countrycurrencycode", "GBP", "genderid", "2", "length", "1.8", "weight",
				"75", "birthdate", "17-05-1990", "startedsurfingdate", "01-06-2005", "website",
				"http://kees.example", "signature", "Hang loose");
		choose(a, 0);
		assertEquals("Kees", text(R.id.editprofile_firstname));
		assertEquals("Wind", text(R.id.editprofile_lastname));
		// The email was never edited; it is the one that register built from the user name.
		assertEquals("kiter@mail.example", text(R.id.editprofile_email));
		assertEquals("Tarifa", text(R.id.editprofile_city));
		assertEquals("1.8", text(R.id.editprofile_length));
		// Weight 75 comes back as "75.0" while length keeps "1.8", which is the text form of a
		// double.
		assertEquals("75.0", text(R.id.editprofile_weight));
		assertEquals("http://kees.example", text(R.id.editprofile_link));
		assertEquals("Hang loose", text(R.id.editprofile_signature));
		assertEquals("17-05-1990", text(R.id.editprofile_birthday));
		assertEquals("01-06-2005", text(R.id.editprofile_startsurfingdate));
		assertEquals("FEMALE", selected(R.id.editprofile_gender));
		assertEquals("Spain", selected(R.id.editprofile_country));
		assertEquals("British pound", selected(R.id.editprofile_currency));
	}

	@Test
	public void savedChangesShowWhenTheScreenOpensAgain() throws Exception {
		a = open();
		choose(a, 0);
		type(R.id.editprofile_firstname, "Kees");
		type(R.id.editprofile_city, "Workum");
		type(R.id.editprofile_length, "1.9");
		((Spinner) a.findViewById(R.id.editprofile_gender)).setSelection(1);
		((Spinner) a.findViewById(R.id.editprofile_country)).setSelection(2);
		((Spinner) a.findViewById(R.id.editprofile_currency)).setSelection(2);
		a.findViewById(R.id.editprofile_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 4 is May, shown as 17-05-1990.
		picker.updateDate(1990, 4, 17);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		settle();
		save();
		reopen();
		assertEquals("Kees", text(R.id.editprofile_firstname));
		assertEquals("Workum", text(R.id.editprofile_city));
		assertEquals("1.9", text(R.id.editprofile_length));
		assertEquals("17-05-1990", text(R.id.editprofile_birthday));
		// Positions 1 and 2 in these spinners select FEMALE, Germany and US dollar.
		assertEquals("FEMALE", selected(R.id.editprofile_gender));
		assertEquals("Germany", selected(R.id.editprofile_country));
		assertEquals("US dollar", selected(R.id.editprofile_currency));
		// the lists are not filled a second time
		assertEquals(a.getResources().getStringArray(R.array.countries_codes).length,
				((Spinner) a.findViewById(R.id.editprofile_country)).getCount());
	}

	@Test
	public void lengthAndWeightAreSavedWithAPointInADutchLocale() throws Exception {
		Locale before = Locale.getDefault();
		// In Dutch number formatting the decimal separator is a comma, yet the values must still
		// come back with a point.
		Locale.setDefault(new Locale("nl", "NL"));
		try {
			a = open();
			choose(a, 0);
			type(R.id.editprofile_length, "1.9");
			type(R.id.editprofile_weight, "75.5");
			save();
			reopen();
			assertEquals("1.9", text(R.id.editprofile_length));
			assertEquals("75.5", text(R.id.editprofile_weight));
		} finally {
			// Restores the default so that later tests run under the locale they started with.
			Locale.setDefault(before);
		}
	}

	@Test
	public void aNewPasswordTravelsOverHttps() throws Exception {
		a = open();
		choose(a, 0);
		// Cut only after the profile is open, so only the save itself and the login below depend
		// on HTTPS.
		plainHttpDown();
		type(R.id.editprofile_password, "newsecret");
		type(R.id.editprofile_confirm, "newsecret");
		save();
		Map<String, String> form = new HashMap<String, String>();
		form.put("username", "kiter");
		form.put("password", "newsecret");
		// A login with the new password over HTTPS succeeds only if the save changed it.
		assertEquals("true", RestClient.formPost("https://kiteapp.example/api/kitesession/login/", form).getString("success"));
	}

	@Test
	public void aPasswordMismatchIsRefused() throws Exception {
		a = open();
		choose(a, 0);
		type(R.id.editprofile_password, "newsecret");
		// The confirmation differs from the password by two swapped letters.
		type(R.id.editprofile_confirm, "newsecrte");
		save();
		assertEquals(a.getString(R.string.editprofile_error_password), alertMessage());
	}

	@Test
	public void aProfileWithoutEmailIsRefused() throws Exception {
		a = open();
		// The backend email is emptied before the screen loads, so the save is refused without the
		// user touching the field.
		editOnBackend("email", "");
		choose(a, 0);
		save();
		assertEquals(a.getString(R.string.editprofile_error_required), alertMessage());
	}

	@Test
	public void aClearedEmailIsRefusedAndATypedOneSaves() throws Exception {
		a = open();
		choose(a, 0);
		type(R.id.editprofile_email, "");
		save();
		assertEquals(a.getString(R.string.editprofile_error_required), alertMessage());
		reopen();
		// The refused save left the stored email unchanged.
		assertEquals("kiter@mail.example", text(R.id.editprofile_email));
		type(R.id.editprofile_email, "kees@mail.example");
		save();
		reopen();
		assertEquals("kees@mail.example", text(R.id.editprofile_email));
	}

	@Test
	public void anEmptyLengthAndAWeightWithACommaSave() throws Exception {
		a = open();
		choose(a, 0);
		type(R.id.editprofile_length, "");
		type(R.id.editprofile_weight, "72,5");
		save();
		reopen();
		// An empty length is saved as 0 and shown as "0.0"; the comma in "72,5" is taken as a
		// decimal point.
		assertEquals("0.0", text(R.id.editprofile_length));
		assertEquals("72.5", text(R.id.editprofile_weight));
	}
}
