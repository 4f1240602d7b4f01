package com.solvalin.gtcompose;

// all-pass stages with feedback for interleaved stereo: t is the sample index, even - left, odd - right
public class AllPassFilterSpeaker
{
	double [][] _zm1 = null;
	double [] _last = new double[2];
	double _a1 = 0;
	
	AllPassFilterSpeaker(int stages)
	{
		_zm1 = new double[2][stages];
	}
	
	// delay: resonance frequency / sample rate
	void setDelay(double delay)
	{
		_a1 = (1.0 - delay)/(1.0 + delay);
	}
	
	double process(double in, int t, double feedback)
	{
		int ch = t % 2;
		double [] zm1 = _zm1[ch];
		in += _last[ch] * feedback;
		for(int i = 0; i < zm1.length; i++)
		{
			double y = in * -_a1 + zm1[i];
			zm1[i] = y * _a1 + in;
			in = y;
		}
		_last[ch] = in;
		return in;
	}
}
