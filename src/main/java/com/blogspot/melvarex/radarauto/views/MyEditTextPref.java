/*
 * Edit-text preference whose show method opens its edit dialog from code, with no saved dialog
 * state passed in.
 */
package com.blogspot.melvarex.radarauto.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class MyEditTextPref extends EditTextPreference {
	public MyEditTextPref(Context context) {
		super(context);
	}

	public MyEditTextPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void show() {
		showDialog(null);
	}
}
