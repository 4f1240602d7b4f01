package com.solvalin.gtcompose;

// resonance of the cabinet box: a band pass around its own frequency
public class AcousticBox
{
	double _k = 0.15;		// part of the resonance in the output
	double _f = 0.0171;		// 2*sin(PI*120/44100): 120 Hz
	double _damp = 0.3;		// 1/Q
	double _low = 0, _band = 0;
	
	AcousticBox()
	{
	}
	
	// k: part of the resonance in the output, octave: resonance octaves above the box
	AcousticBox(double k, int octave)
	{
		_k = k;
		_f = _f * (1 << octave);
	}
	
	double getNewV(double v)
	{
		_low += _f * _band;
		double high = v - _low - _damp * _band;
		_band += _f * high;
		return _band * _k;
	}
}
