/*
 * Shows a themed dialog with a message and two buttons, reports the chosen action (save or exit)
 * to a SaveExitListener, and then closes. onCreate inflates the layout and wires both buttons to
 * onClick, which tells them apart by comparing the clicked view with the looked-up buttons.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class ExitConfirmDlg extends Dialog implements View.OnClickListener
{
	
	public interface SaveExitListener
	{
		void save();
		void exit();
	}
	
	private SaveExitListener _listener  = null;
	
	private String _msg = "";
	
	public ExitConfirmDlg(Context context, SaveExitListener listener, String msg)
	{
		super(context, Themes.dialogtheme);
		
		_listener = listener;
		
		// A null message leaves the text empty.
		if(msg != null) _msg = msg;
	}
	
	private TextView infoText()
	{
		return (TextView)findViewById(R.id.msg_text1);
	}
	
	private Button SaveBtn()
	{
		return (Button)findViewById(R.id.saveBtn);
	}
	private Button ExitBtn()
	{
		return (Button)findViewById(R.id.exitBtn);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// Any Throwable while building the view is caught and ignored.
		try
		{
		 
			this.setContentView(R.layout.saveexitdlg);
			
			SaveBtn().setOnClickListener(this);
			ExitBtn().setOnClickListener(this);
			
			TextView tv = infoText();
			
			tv.setText(_msg);
			
			tv.setTextColor(Themes.dlgTextColor);
		    
		}
		catch (Throwable th)
		{
		}
	}


	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		
		try
		{
		  // The listener is optional; the dialog is dismissed whether or not one was given.
		  if(v == SaveBtn())
		  {
			  if(_listener != null) _listener.save();
			  
			  dismiss();
		  }
		  else if(v == ExitBtn())
		  {
			  if(_listener != null) _listener.exit();
			  
			  dismiss();
		  }
		}
		catch (Throwable th)
		{
			
		}
		
		
	}
	
 

}
