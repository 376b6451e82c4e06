/*
 * Shows an HTML message with tappable links in the custom alert layout and offers two buttons: one
 * starts a caller-supplied Intent, the other closes the dialog. The text and Intent travel in the
 * fragment arguments and are read back in onCreateDialog, so the dialog can be rebuilt after the
 * fragment is recreated. Both show overloads ignore an IllegalStateException, which the support
 * library raises when a transaction is committed after the activity state is saved, so such a late
 * show is dropped instead of crashing.
 */
package se.lorsania.faktum.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import se.lorsania.faktum.android.R;

public class FaktumWarningDialogFragment extends DialogFragment {
	
	String errorCode;
	String errorText;
	Intent intent; 

	public FaktumWarningDialogFragment(){}
	
	public FaktumWarningDialogFragment(String code, String text, Intent intent) {
		errorCode = code;
		errorText = text;
		this.intent = intent;
		// Arguments survive a recreation through the empty constructor, fields do not.
		Bundle args = new Bundle();
		args.putString("errorText", text);
		args.putParcelable("intent", intent);
		setArguments(args);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Values set by the three-argument constructor are overwritten from the arguments here, so
		// only the Bundle contents count; errorCode is not stored there.
		errorText = getArguments().getString("errorText");
		intent = getArguments().getParcelable("intent");
		// HTML is turned into spans first, then Linkify marks web addresses, phone numbers and
		// similar text, and LinkMovementMethod below makes those spans respond to taps.
		SpannableString sp = new SpannableString(Html.fromHtml(errorText));
		Linkify.addLinks(sp, Linkify.ALL);
		
		View faktum_view = getActivity().getLayoutInflater().inflate(R.layout.faktum_alert, null);
		TextView msg = (TextView) faktum_view.findViewById(R.id.fa_message);
		msg.setText(sp);
	    msg.setLinkTextColor(Color.parseColor("#FFEC008C"));
	    msg.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(faktum_view);
        builder.setPositiveButton("Forts\u00e4tt", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	startActivity(intent);
            }
        });
        builder.setNegativeButton("Avbryt", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dismiss();
            }
        });
     
        return builder.create();
    }

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Stays -1 in place of a transaction id when the show was rejected.
		int transactionId = -1;
		try {
			transactionId = super.show(transaction, tag);
		}
		catch(IllegalStateException ex){
		}
		return transactionId;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		}
		catch(IllegalStateException ex){
		}
	}
}
