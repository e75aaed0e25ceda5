/*
 * Tests TYRegister against the local users server. REGISTER returns false when it refuses to send
 * and true otherwise. The outcome arrives as a register_onregisterresult event carrying the result
 * and the new user id, or 0 on failure. After the first registration, file 1 holds 1.
 */
package com.bribevio.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevio.LibraryTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class TYRegisterTest extends LibraryTest {

	private TYRegister register;

	@Before
	public void initialize() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		register = new TYRegister();
		register.Initialize(ba, APP_ID, "register");
	}

	/**
	 * Only the username and the phone vary, so calls can repeat the fixed email.
	 */
	private Boolean registerSara(String username, String phone) {
		return register.REGISTER("Sara Ahmadi", username, "sara@mail.example", phone, "secret", "a", "b", "c");
	}

	@Test
	public void newUserIsRegisteredAndKept() throws Exception {
		assertTrue(registerSara("sara", "0912"));

		assertEquals("register_onregisterresult[OK_REGISTER, 1]", raised(1));
		assertEquals("1", read("1"));
		assertEquals("reg-9", service.requests("register").get(0).get("gcm_id"));
	}

	@Test
	public void takenUsernameAndEmailAreAnswered() throws Exception {
		registerSara("sara", "0912");
		raised(1);

		// The server checks username, email and phone in that order and answers with the first one
		// that is taken. Here the username is taken; sara2 then passes that check but repeats the
		// email.
		registerSara("sara", "0935");
		assertEquals("register_onregisterresult[ERROR_USERNAME, 0]", raised(2));
		registerSara("sara2", "0935");
		assertEquals("register_onregisterresult[ERROR_EMAIL, 0]", raised(3));
	}

	@Test
	public void emptyFieldIsRefusedAndOfflineAnswersErrorConnect() throws Exception {
		assertFalse(registerSara("", "0912"));
		offline();

		assertTrue(registerSara("sara", "0912"));

		assertEquals("register_onregisterresult[ERROR_CONNECT, 0]", raised(1));
		// The refused call raised no event, and the offline call never reached the server.
		assertTrue(service.requests("register").isEmpty());
	}

	@Test
	public void valuesWithFormSeparatorsArriveWhole() throws Exception {
		register.REGISTER("Sara & Ali", "sara", "sara@mail.example", "+98912", "a=b&c", "a", "b", "c");

		assertEquals("register_onregisterresult[OK_REGISTER, 1]", raised(1));
		Map<String, String> request = service.requests("register").get(0);
		assertEquals("Sara & Ali", request.get("fullname"));
		// Unencoded, '+' would decode to a space, and '&' or '=' would split the field.
		assertEquals("+98912", request.get("phone"));
		assertEquals("a=b&c", request.get("password"));
	}

	@Test
	public void missingGcmIdIsRefusedAndAFailedRequestAnswersErrorConnect() throws Exception {
		write("Toseeyarapi", "app-1##15");
		assertFalse(registerSara("sara", "0912"));
		write("Toseeyarapi", "app-1##15\n##reg-9");
		unreachable();

		assertTrue(registerSara("sara", "0912"));

		assertEquals("register_onregisterresult[ERROR_CONNECT, 0]", raised(1));
	}
}
