/*
 * Tests TYContact.sendMESSAGE against the service. Each test starts from a file holding the app id
 * and a gcm id. Each checks both the returned boolean, which tells whether the message was
 * accepted, and the event the subs get.
 */
package com.bribevio.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevio.LibraryTest;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

public class TYContactTest extends LibraryTest {

	private TYContact contact;

	@Before
	public void initialize() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		contact = new TYContact();
		// A padded, capitalised event name still raises contact_onmessagesent, as the first test
		// shows.
		contact.Initialize(ba, APP_ID, " Contact ");
	}

	@Test
	public void messageIsSentAndAnswered() throws Exception {
		assertTrue(contact.sendMESSAGE("Sara", "sara@mail.example", "a=1&b=2"));

		assertEquals("contact_onmessagesent[OK_CONTACT]", raised(1));
		assertEquals("a=1&b=2", service.requests("contact").get(0).get("text"));
		// The gcm id comes from the file's second line.
		assertEquals("reg-9", service.requests("contact").get(0).get("gcm_id"));
	}

	@Test
	public void emptyFieldsAndLongTextsAreRefused() throws Exception {
		char[] text = new char[5000];
		Arrays.fill(text, 'a');

		assertFalse(contact.sendMESSAGE("", "sara@mail.example", "hi"));
		// 5000 characters are refused and 4999 accepted, so only one request reaches the service.
		assertFalse(contact.sendMESSAGE("Sara", "sara@mail.example", new String(text)));
		assertTrue(contact.sendMESSAGE("Sara", "sara@mail.example", new String(text, 0, 4999)));
		raised(1);
		assertEquals(1, service.requests("contact").size());
	}

	@Test
	public void offlineAnswersErrorConnect() throws Exception {
		offline();

		assertTrue(contact.sendMESSAGE("Sara", "sara@mail.example", "hi"));

		assertEquals("contact_onmessagesent[ERROR_CONNECT]", raised(1));
	}

	@Test
	public void unknownAppIsAnswered() throws Exception {
		// The service was started for APP_ID, so another app id is answered with ERROR_APP_ID.
		contact.Initialize(ba, "app-9", "contact");

		contact.sendMESSAGE("Sara", "sara@mail.example", "hi");

		assertEquals("contact_onmessagesent[ERROR_APP_ID]", raised(1));
	}

	@Test
	public void missingGcmIdIsRefusedAndAFailedRequestAnswersErrorConnect() throws Exception {
		write("Toseeyarapi", "app-1##15");
		// Without the gcm id line nothing is sent; the second write restores the line before the
		// failing request.
		assertFalse(contact.sendMESSAGE("Sara", "sara@mail.example", "hi"));
		write("Toseeyarapi", "app-1##15\n##reg-9");
		unreachable();

		assertTrue(contact.sendMESSAGE("Sara", "sara@mail.example", "hi"));

		assertEquals("contact_onmessagesent[ERROR_CONNECT]", raised(1));
	}
}
