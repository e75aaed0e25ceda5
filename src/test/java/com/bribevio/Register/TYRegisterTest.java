package com.bribevio.Register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevio.LibraryTest;

import org.junit.Before;
import org.junit.Test;

public class TYRegisterTest extends LibraryTest {

	private TYRegister register;

	@Before
	public void initialize() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		register = new TYRegister();
		register.Initialize(ba, APP_ID, "register");
	}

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
		assertTrue(service.requests("register").isEmpty());
	}
}
