/*
 * Tempo picker dialog. A slider limited to MIN_BPM..MAX_BPM edits _bpm and the text shows it; OK
 * passes the last value to the listener, and Cancel just closes. The slider calls onValueSelected
 * on each change, which is the only place _bpm and the text are updated after construction.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvalin.gtcompose.theme.Themes;

public class BPMDialog extends Dialog implements View.OnClickListener, SliderNumberSelector.Listener {
	
	public interface BPMDlgResultListener
	{
	    void BPMSelected(int bpm);
	};
	
	//range accepted by SongParser
	public static final int MIN_BPM = 40;
	public static final int MAX_BPM = 250;
	
	private int _bpm = 120;
	private BPMDlgResultListener _listener = null;

	public BPMDialog(Context context, BPMDlgResultListener l, int currentBPM)
	{
		super(context, Themes.dialogtheme);
		_listener = l;
		// The value is taken as given; no range check is made here.
		_bpm = currentBPM;
	}
	
	private SliderNumberSelector slider()
	{
		return (SliderNumberSelector)findViewById(R.id.bpmslider);
	}
	
	private TextView BPMText()
	{
		return (TextView)findViewById(R.id.bpmtext);
	}
	
	private Button OKBtn()
	{
		return (Button)findViewById(R.id.bpmokbtn);
	}
	
	private Button CancelBtn()
	{
		return (Button)findViewById(R.id.bpmcancelbtn);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			setContentView(R.layout.bpm_dialog);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			BPMText().setTextColor(Themes.dlgTextColor);
			SliderNumberSelector sl = slider();
			sl.setMin(MIN_BPM);
			sl.setMax(MAX_BPM);
			sl.setValue(_bpm);
			sl.setListener(this);
			// Called once directly so the text shows the starting tempo before any slider change.
			onValueSelected(_bpm);
		}
	   catch(Throwable ex)
	   {
		   
	   }
	}
	
	@Override
	public void onClick(View view) 
	{
		if(view == null)return;
		try
		{
			if(view == OKBtn())
			{
				// The listener is called before dismiss with the last value the slider reported,
				// for example 120 if the slider was never moved from a starting value of 120.
				if(_listener != null)
					_listener.BPMSelected(_bpm);
				dismiss();
			}
			else if(view == CancelBtn())
			{
				dismiss();
			}
		}
		catch(Throwable ex)
		{
		}
	}
	
	public void onValueSelected(int val)
	{
		_bpm = val;
		BPMText().setText(_bpm + " BPM");
	}
}
