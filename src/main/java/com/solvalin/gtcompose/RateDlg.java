/*
 * Shows a themed dialog with three buttons and passes the choice to an optional listener as a
 * code: 2 for rate now, 1 for never and 0 for later. The dialog closes after a choice is reported.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class RateDlg extends Dialog implements View.OnClickListener {
	public interface RateDlgResultListener {
		// 2 rate now, 1 never, 0 later
		public void onrated(int rate);
	}
	private RateDlgResultListener _listener = null;
	private CharSequence _title = "";
	public RateDlg(Context context, RateDlgResultListener listener) {
		super(context, Themes.dialogtheme);
		_listener = listener;
	}
	private TextView titleText() {
		return (TextView) findViewById(R.id.rate_title);
	}
	private Button RateBtn() {
		return (Button) findViewById(R.id.rateBtn);
	}
	private Button NeverBtn() {
		return (Button) findViewById(R.id.neverBtn);
	}
	private Button LaterBtn() {
		return (Button) findViewById(R.id.laterBtn);
	}
	// the dialog theme has no title bar: the title is shown in the layout
	@Override
	public void setTitle(CharSequence title) {
		// Before onCreate has set the layout, titleText finds no view, so the text is kept in
		// _title and applied in onCreate.
		_title = title;
		TextView tt = titleText();
		if(tt != null)
			tt.setText(title);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while building the layout is swallowed, so the dialog can show without click
		// handlers or theme colors.
		try {
			setContentView(R.layout.ratedlg);
			RateBtn().setOnClickListener(this);
			NeverBtn().setOnClickListener(this);
			LaterBtn().setOnClickListener(this);
			TextView tt = titleText();
			tt.setText(_title);
			tt.setTextColor(Themes.dlgTextColorH);
			((TextView) findViewById(R.id.rate_text)).setTextColor(Themes.dlgTextColor);
		}
		catch (Throwable ex) {
		}
	}
	@Override
	public void onClick(View v) {
		if(v == null) return;
		try {
			// -1 marks a view that is none of the three buttons; such clicks return early and
			// leave the dialog open.
			int rate = -1;
			if(v == RateBtn())
				rate = 2;
			else if(v == NeverBtn())
				rate = 1;
			else if(v == LaterBtn())
				rate = 0;
			if(rate < 0)
				return;
			if(_listener != null)
				_listener.onrated(rate);
			// Dismisses only after the listener has run, and also when there is no listener.
			dismiss();
		}
		catch (Throwable ex) {
		}
	}
}
