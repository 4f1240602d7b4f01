/*
 * Reuses the exit-confirmation dialog as a restart prompt. Its save callback maps to
 * saveAndRestart and its exit callback to donotSaveAndRestart. After the parent's onCreate, the
 * save and exit buttons are relabelled with restart texts, and any failure while doing so is
 * ignored.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

public class RestartConfirmDlg extends ExitConfirmDlg
{
	
	public interface RestartSaveListener
	{
		void saveAndRestart();
		void donotSaveAndRestart();
	}
	
	public RestartConfirmDlg(Context context, final RestartSaveListener listener, String msg)
	{
		super(context, new SaveExitListener()
		{
			@Override
			public void save()
			{
				listener.saveAndRestart();
			}
			
			@Override
			public void exit()
			{
				listener.donotSaveAndRestart();
			}
		}, msg);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			((Button)findViewById(R.id.saveBtn)).setText(R.string.editor_save_restart);
			((Button)findViewById(R.id.exitBtn)).setText(R.string.editor_restart);
		}
		catch (Throwable th)
		{
		}
	}

}
