package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.ErasmoExternalAbo;
import com.obnomex.p4p.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The menu's form login to the subscription server (Erasmo with user name and password), and the logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MenuLoginFragmentTest.FormLoginAZApp.class, qualifiers = "de-rDE")
public class MenuLoginFragmentTest {

	/** the AZ app as a flavour with the form login (the AZ app logs in by web page) */
	public static class FormLoginAZApp extends AZApp {
		/**
		 * The abo restored from the cache is also an Erasmo abo, the same kind the form login
		 * makes.
		 */
		@Override
		public BaseExternalAbo createExternalAboFromCache() {
			return new ErasmoExternalAbo();
		}

		@Override
		public BaseExternalAbo createExternalAbo(String aLogin, String aPassword) {
			return new ErasmoExternalAbo(aLogin, aPassword);
		}
	}

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	private static void login(MainActivity a, String aUser, String aPassword) {
		((TextView) a.findViewById(R.id.login_loginEditText)).setText(aUser);
		((TextView) a.findViewById(R.id.login_passwordEditText)).setText(aPassword);
		AZProgram.click(a.findViewById(R.id.login_loginBtn));
	}

	private static boolean access(int aDocId) {
		return App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(aDocId));
	}

	@Test
	public void aKnownUserUnlocksTheTitleAndAWrongPasswordIsRefused() {
		MainActivity a = AZProgram.start(201); // the probe abo of the first start grants the latest issues only
		assertFalse(access(20103));
		AZProgram.menu(a, R.id.menu_loginBtn);
		login(a, "leser@az.invalid", "falsch");
		assertEquals("Benutzername oder Passwort sind falsch.", AZProgram.popup());
		// A refused login grants nothing.
		assertFalse(access(20103));

		login(a, "leser@az.invalid", "zeitung");
		assertEquals("Sie sind jetzt angemeldet.", AZProgram.popup());
		assertTrue(access(20103));
		assertTrue(access(20202)); // the entitlement is for all titles of the AZ e-paper
		// Closes the success popup before the button is read.
		AZProgram.popupButton(DialogInterface.BUTTON_NEUTRAL);
		Button button = a.getMenuFragment().getView().findViewById(R.id.menu_loginBtn);
		// The same menu button now logs out.
		assertEquals("Abmelden", button.getText().toString());

		AZProgram.menu(a, R.id.menu_loginBtn);
		// Logging out asks for confirmation first.
		assertEquals("Möchten Sie sich abmelden?", AZProgram.popup());
		AZProgram.popupButton(DialogInterface.BUTTON_POSITIVE);
		// Access is taken away as soon as the reader logs out.
		assertFalse(access(20103));
		assertEquals("Anmelden", button.getText().toString());
	}
}
