/*
 * About dialog that shows a title and the app name with its version, styled with the theme's
 * dialog colours, and closes on OK. The title can be set before or after the layout exists: it is
 * kept in _title and applied in onCreate.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briberel.android.comm.utils.AppUtils;
import com.solvalin.gtcompose.theme.Themes;

public class AboutDlg extends Dialog implements View.OnClickListener {
	private CharSequence _title = "";
	public AboutDlg(Context context) {
		super(context, Themes.dialogtheme);
	}
	private TextView titleText() {
		return (TextView) findViewById(R.id.about_title);
	}
	private TextView infoText() {
		return (TextView) findViewById(R.id.about_text);
	}
	private Button OKBtn() {
		return (Button) findViewById(R.id.okBtn);
	}
	// the dialog theme has no title bar: the title is shown in the layout
	@Override
	public void setTitle(CharSequence title) {
		// The title is stored because titleText returns null before onCreate has set the layout.
		_title = title;
		TextView tt = titleText();
		if(tt != null)
			tt.setText(title);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.aboutdlg);
			OKBtn().setOnClickListener(this);
			TextView tt = titleText();
			tt.setText(_title);
			tt.setTextColor(Themes.dlgTextColorH);
			Context c = getContext();
			String version = AppUtils.getAppVersion(c);
			TextView it = infoText();
			// When no version is found, this reads as the app name followed by a trailing space.
			it.setText(c.getString(R.string.app_name) + " " + version);
			it.setTextColor(Themes.dlgTextColor);
		}
		catch (Throwable ex) {
		}
	}
	@Override
	public void onClick(View v) {
		if(v == OKBtn())
			dismiss();
	}
}
