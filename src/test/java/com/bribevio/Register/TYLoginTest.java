/*
 * Tests TYLogin against the local users server. Each result arrives as an event named with the
 * "login" prefix plus its parameters, and raised(n) reads the nth one. A successful login keeps
 * the user in a file named by its id, and the VIP calls require that file.
 */
package com.bribevio.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevio.LibraryTest;

import org.junit.Before;
import org.junit.Test;

public class TYLoginTest extends LibraryTest {

	private TYLogin login;

	@Before
	public void registerSara() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		TYRegister register = new TYRegister();
		register.Initialize(ba, APP_ID, "register");
		register.REGISTER("Sara Ahmadi", "sara", "sara@mail.example", "0912", "secret", "", "", "");
		// raised(1) consumes the registration's event. Deleting file 1 then leaves the user
		// registered on the server as id 1, but not logged in here.
		raised(1);
		file("1").delete();
		login = new TYLogin();
		login.Initialize(ba, APP_ID, "login");
	}

	@Test
	public void rightPasswordLogsInAndKeepsTheUser() throws Exception {
		assertTrue(login.LOGIN("sara", "secret"));

		assertEquals("login_loginresult[OK_LOGIN, 1, ]", raised(2));
		assertTrue(file("1").exists());
	}

	@Test
	public void wrongPasswordAndSuspendedUserAreAnswered() throws Exception {
		login.LOGIN("sara", "guess");
		assertEquals("login_loginresult[ERROR_LOGIN, 0, ]", raised(2));

		service.suspend("sara", "spam");
		login.LOGIN("sara", "secret");
		assertEquals("login_loginresult[ERROR_SUSPEND, 0, spam]", raised(3));
		assertFalse(file("1").exists());
	}

	@Test
	public void emptyFieldIsRefusedAndOfflineAnswersErrorConnect() throws Exception {
		assertFalse(login.LOGIN("sara", ""));
		offline();

		// LOGIN returns true once the call is made, so the offline failure comes only through the
		// event.
		assertTrue(login.LOGIN("sara", "secret"));

		assertEquals("login_loginresult[ERROR_CONNECT, 0, ]", raised(2));
	}

	@Test
	public void vipIsSetAndReadForALoggedInUser() throws Exception {
		login.LOGIN("sara", "secret");
		raised(2);
		// 0 means the server holds no vip mark for the user. setVIP sets that mark, so the next
		// read gives 1.
		login.getUserType("1");
		assertEquals("login_ongetusertype[0]", raised(3));

		assertTrue(login.setVIP("1"));
		assertEquals("login_onsetvip[OK_VIP]", raised(4));
		login.getUserType("1");
		assertEquals("login_ongetusertype[1]", raised(5));
	}

	@Test
	public void vipCallsForAUserNotLoggedInHereAreRefused() throws Exception {
		assertFalse(login.setVIP("1"));
		assertFalse(login.getUserType("1"));
		settle();
		assertTrue(service.requests("vip").isEmpty());
	}

	@Test
	public void passwordWithFormSeparatorsArrivesWholeAndAFailedRequestAnswersErrorConnect() throws Exception {
		login.LOGIN("sara", "se&cret=1 +");
		raised(2);
		// The server decodes form fields. An unencoded '&' would cut the password at "se", and '+'
		// would decode to a space.
		assertEquals("se&cret=1 +", service.requests("login").get(0).get("password"));
		unreachable();

		login.LOGIN("sara", "secret");

		assertEquals("login_loginresult[ERROR_CONNECT, 0, ]", raised(3));
	}
}
