/*
 * Records each text as a phone and text pair; lastText throws IndexOutOfBoundsException before any
 * send.
 */
package se.lorsania.faktum.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SMS gateway the shop server texts through: it records and prints each text.
 * A test or a run delivers a text to the phone as an SMS_RECEIVED broadcast.
 */
public class SmsGateway {

	public final List<String[]> sent = new ArrayList<String[]>();

	public synchronized void send(String phone, String text) {
		sent.add(new String[] { phone, text });
		System.out.println("SMS to " + phone + ": " + text);
	}

	public synchronized String lastText() {
		return sent.get(sent.size() - 1)[1];
	}
}
