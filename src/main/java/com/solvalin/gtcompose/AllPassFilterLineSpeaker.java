package com.solvalin.gtcompose;

// all-pass line at the output of the virtual speakers
public class AllPassFilterLineSpeaker extends AllPassFilterLine
{
	AllPassFilterLineSpeaker(int stages)
	{
		super(stages);
	}
}
