/*
 * Pulls a PIN out of incoming texts. getInstance keeps one shared receiver, setSteg2act names the
 * screen that gets the PIN, and onReceive parses each PDU of the broadcast and passes every match
 * on.
 */
package se.lorsania.faktum.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The single receiver that Steg2 registers for SMS_RECEIVED. It takes the PIN out of the shop's
 * text, "Din PIN-kod: 4711", and hands it to Steg2.updatePin.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final Pattern PIN = Pattern.compile("PIN-kod: (\\d+)");
	private static SmsReceiver instance;

	Steg2 steg2act;

	public static SmsReceiver getInstance() {
		if(instance == null)
			instance = new SmsReceiver();
		return instance;
	}

	public void setSteg2act(Steg2 steg2act) {
		this.steg2act = steg2act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Messages are dropped until setSteg2act has given a non-null screen.
		if(extras == null || steg2act == null)
			return;

		Object[] pdus = (Object[])extras.get("pdus");
		for(Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[])pdu, extras.getString("format"));
			Matcher m = PIN.matcher(sms.getMessageBody());
			// find searches the whole body, and each matching PDU calls updatePin, so one
			// broadcast can call it more than once.
			if(m.find())
				steg2act.updatePin(m.group(1));
		}
	}
}
