/*
 * A confirmation dialog shows a message with OK and Cancel buttons. OK passes the action code
 * given at construction to the listener and closes the dialog; Cancel only closes it. The button
 * and text lookups search the view tree on every call, so they find nothing until onCreate has set
 * the layout.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class ConfirmDlg extends Dialog implements View.OnClickListener {
	public interface ConfirmDlgResultListener {
		public void actionConfirmed(int action);
	}
	private ConfirmDlgResultListener _listener = null;
	private int _action = 0;
	private String _msg = "";
	public ConfirmDlg(Context context, ConfirmDlgResultListener listener, int action, String msg) {
		super(context, Themes.dialogtheme);
		_listener = listener;
		_action = action;
		// A null message leaves the empty default, so setText always gets a non-null string.
		if(msg != null)
			_msg = msg;
	} 
	private TextView infoText() {
		return (TextView) findViewById(R.id.info_text1);
	}
	private Button OKBtn() {
		return (Button) findViewById(R.id.okBtn);
	}
	private Button CancelBtn() {
		return (Button) findViewById(R.id.cancelBtn);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while inflating or wiring the layout is swallowed, so the dialog still shows
		// whatever was set up before the failure.
		try {
			setContentView(R.layout.confirmdlg);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			TextView it = infoText();
			it.setText(_msg);
			it.setTextColor(Themes.dlgTextColor);
		}
		catch (Throwable ex) {
		}		
	}
	@Override
	public void onClick(View v) {
		if(v == null) return;
		try {
			// Views are matched by reference against the buttons found in the layout, not by id.
			if(v == OKBtn()) { 
				// The OK button confirms the action.
				if(_listener != null) {
					// The listener runs before dismiss, so it sees the dialog still showing.
					_listener.actionConfirmed(_action);
				}
				this.dismiss();
			} else if(v == CancelBtn()) { 
				this.dismiss();
			}
		}
		catch (Throwable ex) {
		}		
	}
}
