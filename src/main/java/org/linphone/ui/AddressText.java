package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The address (number or SIP URI) to call. */
public class AddressText extends EditText {
	public AddressText(Context context) {
		super(context);
	}

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
