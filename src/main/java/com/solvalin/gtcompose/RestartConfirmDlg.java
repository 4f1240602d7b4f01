package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class RestartConfirmDlg extends Dialog implements View.OnClickListener
{
	
	public interface RestartSaveListener
	{
		void saveAndRestart();
		void donotSaveAndRestart();
	}
	
	private RestartSaveListener _listener  = null;
	
	private String _msg = "";
	
	public RestartConfirmDlg(Context context, RestartSaveListener listener, String msg)
	{
		super(context, Themes.dialogtheme);
		
		_listener = listener;
		
		if(msg != null) _msg = msg;
	}
	
	private TextView infoText()
	{
		return (TextView)findViewById(R.id.restart_text1);
	}
	
	private Button SaveBtn()
	{
		return (Button)findViewById(R.id.saveRestartBtn);
	}
	private Button RestartBtn()
	{
		return (Button)findViewById(R.id.restartBtn);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		try
		{
		 
			this.setContentView(R.layout.restartdlg);
			
			SaveBtn().setOnClickListener(this);
			RestartBtn().setOnClickListener(this);
			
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
		  if(v == SaveBtn())
		  {
			  if(_listener != null) _listener.saveAndRestart();
			  
			  dismiss();
		  }
		  else if(v == RestartBtn())
		  {
			  if(_listener != null) _listener.donotSaveAndRestart();
			  
			  dismiss();
		  }
		}
		catch (Throwable th)
		{
			
		}
		
		
	}
	
 

}
