/*
 * Dialog that lists the given options as full-width buttons under a title and reports the index of
 * the one tapped. A null option array or null title becomes empty, so the dialog then shows no
 * buttons or no title text.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class OptionDialog extends Dialog implements View.OnClickListener {
	public interface OptionsDlgResultListener {
		public void optionSelected(int option_num);
	}
	private OptionsDlgResultListener _listener = null;
	private String[] _options = new String[0];
	private String _title = "";
	public OptionDialog(Context context, OptionsDlgResultListener listener, String[] options, String title) {
		super(context, Themes.dialogtheme);
		_listener = listener;
		if(options != null)
			_options = options;
		if(title != null)
			_title = title;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.optiondlg);
			TextView tt = (TextView) findViewById(R.id.option_title);
			tt.setText(_title);
			tt.setTextColor(Themes.dlgTextColorH);
			LinearLayout list = (LinearLayout) findViewById(R.id.option_list);
			for(int i = 0; i < _options.length; i++) {
				Button b = new Button(getContext());
				b.setText(_options[i]);
				// The index is stored as the tag and read back in onClick, so the listener gets
				// the position in the array given to the constructor.
				b.setTag(i);
				b.setOnClickListener(this);
				list.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		catch (Throwable ex) {
		}
	}
	@Override
	public void onClick(View v) {
		if(v == null) return;
		try {
			// The dialog is dismissed before the listener runs; a view without an Integer tag
			// fails the cast, and the error is ignored.
			dismiss();
			if(_listener != null)
				_listener.optionSelected((Integer) v.getTag());
		}
		catch (Throwable ex) {
		}
	}
}
