/*
 * Dialog that lets the user pick a time signature with a MetricsSelector. The selector reports
 * each pick through MetricsSelected, which only stores it. OK passes the stored value to the
 * result listener and closes, and Cancel closes without a callback. _metrics starts at the value
 * passed in, so pressing OK with no change returns that value.
 */
package com.solvalin.gtcompose;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.solvalin.gtcompose.theme.Themes;

public class MetricsDialog extends Dialog implements View.OnClickListener, MetricsSelector.MetricsListener {
	
	public interface MetricsDlgResultListener
	{
	    void MetricsSelected(int metrics);
	};
	
	private int _metrics = 0;//节奏
	private MetricsDlgResultListener _listener = null;

	public MetricsDialog(Context context, MetricsDlgResultListener l, int metrics)
	{
		super(context, Themes.dialogtheme);
		_listener = l;
		_metrics = metrics;
	}
	
	private MetricsSelector metrics()
	{
		return (MetricsSelector)findViewById(R.id.metrics);
	}
	
	private Button OKBtn()
	{
		return (Button)findViewById(R.id.metricsokbtn);
	}
	
	private Button CancelBtn()
	{
		return (Button)findViewById(R.id.metricscancelbtn);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The content view must be set first because the button and selector lookups search
			// this layout; any failure here is swallowed.
			setContentView(R.layout.metrics_dialog);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			MetricsSelector mt = metrics();
			mt.setListener(this);
			mt.setMetrics(_metrics);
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
				if(_listener != null)
					_listener.MetricsSelected(_metrics);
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
	
	public void MetricsSelected(int id)
	{
		_metrics = id;
	}
	
	public int getMetrics()
	{
		return _metrics;
	}
}
