package com.solvalin.gtcompose;

// chain of first order all-pass stages: shifts the phase, keeps the level
public class AllPassFilterLine
{
	double [] _zm1 = null;
	double _a1 = 0;
	
	AllPassFilterLine(int stages)
	{
		_zm1 = new double[stages];
	}
	
	// delay: 0.0 .. 1.0 of the half of the sample rate
	void setDelay(double delay)
	{
		_a1 = (1.0 - delay)/(1.0 + delay);
	}
	
	double process(double in)
	{
		for(int i = 0; i < _zm1.length; i++)
		{
			double y = in * -_a1 + _zm1[i];
			_zm1[i] = y * _a1 + in;
			in = y;
		}
		return in;
	}
}
