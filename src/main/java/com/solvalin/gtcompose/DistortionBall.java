/*
 * Applies a distortion to interleaved stereo sample blocks, even indices left and odd indices
 * right, with values clipped to ±32767. set must be called first to size the work buffers.
 * distBufs then runs each block through cascaded integrators into a shared history, cuts each
 * channel into segments where its direction turns, reshapes long segments with distortBufer, and
 * writes them back with amplitude-dependent gain. A final per-sample chain boosts, soft-clips,
 * smooths, mixes in AcousticBox output, subtracts a long moving average and runs an all-pass line
 * before scaling by _level. Half-emitted segments and all filter states persist between calls.
 */
package com.solvalin.gtcompose;

public class DistortionBall
{
	private double [] _resultBuf = null;
	
	private double _maxVal = 0;
	
	public double _level = 1.0;
	
	private int _bufLen = 0;
	
	private double [] _buffer1L =null;
	private double [] _buffer2L =null;
	private double [] _buffer1R =null;
	private double [] _buffer2R =null;
	
	/**
	 * Twice the block length: older samples plus each newly integrated block, shifted left when a
	 * new block would not fit.
	 */
	private double [] _history = null; 
	
	private double [] _smootyL = null;
	private double [] _smootyR = null;
	
	
	private int _bufLOffset = 0;
	private int _bufROffset = 0;
	
	private int _bufLOffsetWork = 0;
	private int _bufROffsetWork = 0;
	
	/**
	 * Set while _buffer2L (or _buffer2R) holds a reshaped segment still being copied out; the
	 * matching work offset is the next index to emit and can carry over into the next distBufs
	 * call.
	 */
	private boolean _bufLFull = false;
	private boolean _bufRFull = false;
	
	private int _historyOffset = 0;
	
	private int _fillOffset = 0;
	
	private int _workBuf = 1;
	
	private int _resultSamples = 0;
	
	public double _d = 0;
	
	public int _oldResultOffset = 0;
	public double _newChange = 0;
	public boolean _mustApplyChange = false;
	
	public double PI = Math.PI;
	
	public boolean _bUp = false;
	
	public double _lastVL = 0;
	
	double _lastVR = 0;
	
    /**
     * Resampling rates for rising (_kUp) and falling (_kDown) segments in distortBufer; _crashLine
     * is the end value a segment must pass, and _pivot is the fraction of the segment read in the
     * first part.
     */
    double _kUp = 1.2;
	double _kDown = 1.23;
	double _crashLine = 300;
	double _pivot = 0.6;
	
	/**
	 * Minimum segment length both for reshaping and for cutting a segment at a direction change.
	 */
	int LIMIT = 18;
	
	double _gain = 0.5;
	double _boost = 0.5;
	
	double _prelimiterK = 0;
	
	double _smootyK = 0.0;
	
	AcousticBox _aboxL = new AcousticBox();
	AcousticBox _aboxR = new AcousticBox();
	
	AcousticBox _aboxLS = new AcousticBox(0.3,1);
	AcousticBox _aboxRS = new AcousticBox( 0.311,2);
	
	private double [] _lowPassL = null;
	private double [] _lowPassR = null;
	private int		_lowPassOffsetL = 0;
	private int		_lowPassOffsetR = 0;
	private double  _lowPassSumL = 0;
	private double  _lowPassSumR = 0;
	
	double _lowPassK = 1.0;
	
	/**
	 * Integrator states, two per channel, carried from one block to the next.
	 */
	double _innerVL1 = 0;
	double _innerVR1 = 0;
	
	double _innerVL2 = 0;
	double _innerVR2 = 0;
	
	AllPassFilterLine _filtersL = new AllPassFilterLine(2);
	AllPassFilterLine _filtersR = new AllPassFilterLine(2);
	
	DistortionBall()
	{
	}
	
	/**
	 * Must precede distBufs: sizes the segment buffers to len and the history to 2*len, and starts
	 * the history fill offset at len so the first block lands in the upper half.
	 */
	void set(int len)
	{
		_bufLen = len;
		
		_resultBuf = new double[_bufLen];
		
		int bufLen = _bufLen;
		
		_buffer1L = new double[bufLen];
		_buffer2L = new double[bufLen];
		
		_buffer1R = new double[bufLen];
		_buffer2R = new double[bufLen];
		
		bufLen += bufLen;
		
		_history = new double[bufLen];
		_historyOffset = _bufLen;
		
		_smootyL = new double[5];
		_smootyR = new double[5];
		
		_lowPassL = new double[1400];
		_lowPassR = new double[1400];
		
		_filtersL.setDelay(0.2);
		_filtersR.setDelay(0.2);
		
		_fillOffset = 0;
		
		_resultSamples = 0;
		
		_d = 0;
		
	}
	
	
	/**
	 * Resamples a segment by linear interpolation with a varying read step, slower than 1 first
	 * and faster later, so the shape is stretched then compressed while the output keeps len
	 * samples. Example with len 100 and a rising segment: bigX is 60, smallX about 26.1, middleX
	 * about 33.9 and kSlow = 1.2/1.4 ≈ 0.857, so the step ramps from 0.857 up to 1.2 between 26.1
	 * and 33.9.
	 */
	void distortBufer(double [] iBuf, double [] oBuf, int len)
	{
		boolean negative = false;
		
		// A segment whose last value is below its first counts as falling and must reach
		// -_crashLine instead.
		if(iBuf[len-1] <  iBuf[0])
		{
			negative = true;
		}
		
		// only waves long enough whose end reaches the crash line are reshaped
		if(len < LIMIT || (negative ? iBuf[len-1] > -_crashLine : iBuf[len-1] < _crashLine))
		{

			for(int i = 0; i < len; i++)
			{
				oBuf[i] = iBuf[i];
			}
			
            return;			
		}
		
		double bigX = _pivot*len;
		
		double smallX = bigX/2.3;
		
		double middleX = smallX + (bigX - smallX*2.0);
		
		double k = _kUp;
		
		if(negative == true) k = _kDown;
		
		// k/(2k-1) is below 1 for any k above 1, so this first stretch reads slower than real
		// time.
		double kSlow = k / (k+k-1);
		
		double kDelta = k - kSlow;
		
		double middleDel = middleX - smallX;
		
		double d = 0;
		
		int op = 0; 
		
		double step = kSlow;
		
		// first part: read slower, then ramp the step up to k
	 	while(d < bigX)
		{
		   int id0 = (int)d;
		   
		   double v0 = iBuf[id0];
		   
		   int id1 = id0 + 1;
		   
		   // At the last sample there is no right neighbour, so its value is held.
		   double deltaV = ((id1 < len) ? iBuf[id1] : v0) - v0;
		   
		   oBuf[op] = v0 + deltaV * (d - id0); 
		   
		   op++;
		   
		   // Output stops at len samples even if d has not yet reached bigX.
		   if(op >= len)
			{
               break;		
			}
		   d +=step;
		   
		   if(d < smallX) step = kSlow;
		   else
			   if(d >= middleX)
			   {
				   step = k;
			   }
			   else step = kSlow + (d - smallX)*kDelta/middleDel;
			   
		}
	 	
	 	double kBack = kSlow - k;
	 	
	 	// Mirror of the first ramp: with len 100, tail ≈ 17.4, tailStart ≈ 77.4 and tailEnd ≈
	 	// 82.6. The step falls from k toward kSlow across that span, using the first part's ramp
	 	// width middleDel as its slope scale.
	 	double tail = (len - bigX)/2.3;
	 	
	 	double tailStart = bigX + tail;
	 	
	 	double tailEnd = tailStart + (len - tailStart - tail);
	 	
	 	// second part: read faster, then ramp the step back down
	 	while(d < len)
		{
		   int id0 = (int)d;
		   
		   double v0 = iBuf[id0];
		   
		   int id1 = id0 + 1;
		   
		   double deltaV = ((id1 < len) ? iBuf[id1] : v0) - v0;
		   
		   oBuf[op] = v0 + deltaV * (d - id0); 
		   
		   op++;
		   
		   if(op >= len)
			{
               break;		
			}
		   d +=step;
		   
		   if(d < tailStart) step = k;
		   else
			   if(d >= tailEnd)
			   {
				   step = kSlow;
			   }
			   else step = k + (d - tailStart)*kBack/middleDel;
			   
		}
	 	
	 	// If the read position passed len before len outputs were written, the remaining outputs
	 	// hold the last input value.
	 	for(int i = op; i < len; i++) oBuf[i] = iBuf[len-1];
	}
	
	/**
	 * Processes one interleaved block in place; len counts the samples of both channels together.
	 */
	void distBufs(double [] buf, int len)
	{
	 
		int lenOfHistory =  _history.length;
		
		// Drops the oldest stepDelta samples by shifting left so the new block fits at the end.
		// For example, with history length 8, offset 8 and len 4, the last four old samples move
		// to the front and writing starts at 4.
		if(_historyOffset+len > lenOfHistory)
		{
			int stepDelta = (_historyOffset+len - (lenOfHistory));
			for(int i = stepDelta; i < _history.length;i++)
			{
				_history[i-stepDelta] = _history[i];
			}
		
			_historyOffset-= stepDelta;
		}
		
		
		double smootyK = 1.0 - _smootyK;
		
		int smootyLen = _smootyL.length;
		
		// feedback of the two cascaded leaky integrators per channel
		double down =  0.48*_gain;
		
		// With the default _gain of 0.5, the feedback is 0.48*0.5*0.8 = 0.192.
		down *=0.8;
		
		for(int i = 0; i < len; i++)
		{
			double vv = buf[i];
			
			if((i%2)==0)
			{
			 
		      _innerVL1 =  vv + (_innerVL1*down);
		      
		      _innerVL2 =  _innerVL1 + (_innerVL2*down);
		      
		      vv =  _innerVL2;
			}
			else
			{
			 
			  _innerVR1 =    vv + (_innerVR1*down); 
			  
			  _innerVR2 =   _innerVR1 + (_innerVR2*down);
		      
		      vv =  _innerVR2;
				
				
			}
			
			// The integrated sample is stored at 0.8 of its value; segment reshaping reads from
			// here, not from buf.
			_history[_historyOffset + i] = vv*(0.8);
			
		}
		
		_historyOffset += len;
 
		int p = 0;
		
		int op = 0;
		
		boolean lastIsUp = false;
		boolean lastIsDown = false;
		
		// Gain for the output shaping below, 1.25 at the default _gain.
		double gainK = _gain*2.5;
		
		// left channel (even samples)
		if(_bufLFull)
		{
			   // A segment left over from the previous call is drained first, and the history scan
			   // then starts at op.
			   for(; _bufLOffsetWork < _bufLOffset && op < len; op+=2)
			   {
				   
				    double v = _buffer2L[_bufLOffsetWork];
				    
				    // The factor falls linearly from 1+gainK at zero to 1 at magnitude 32767, with
				    // the sign kept. For example, v 16383.5 with gainK 1.25 is multiplied by
				    // 1.625.
				    if(v > 0) 
				    {
				    	v = v*(1.0 + gainK*((1.0*32767.0)-v)/(1.0*32767.0));
				    }
				    else 
				    {
				    	double valn = -v;
				    	
				    	v = valn*(1.0 + gainK   *( (32767.0*1.0)-(valn) )/(1.0*32767.0));
				    	
				    	v = -v;
				    
				    } 
				    
				    buf[op] = v; 
				    
				    _bufLOffsetWork++;
			   }
			   
			   if(_bufLOffsetWork >= _bufLOffset)
			   {
				   _bufLOffsetWork = 0;
				   _bufLOffset = 0;
				   _bufLFull = false;
			   }
			   
			   p = op;
		}
		
		// Alternates between collecting history samples into _buffer1L and emitting the reshaped
		// _buffer2L until the even output slots up to len are filled.
		while(op < len)
		{
			if(_bufLFull == false)
			{
				double v = _history[p];
				
				_buffer1L[_bufLOffset] = v;
				_bufLOffset++;
				
				// A segment is cut only when the direction turns after at least LIMIT samples, or
				// when _buffer1L is full. Equal neighbours and a continued direction never cut it
				// early.
				if(v > _lastVL)
				{
					if(lastIsDown)
			 		{
					 
					  if(_bufLOffset >= LIMIT)
				   	   {
						  distortBufer(_buffer1L, _buffer2L, _bufLOffset);
						  _bufLFull = true;
						  _bufLOffsetWork = 0;
						  
				   	   }
			 		}
					else
					{
						if(_bufLOffset >= (_buffer1L.length))
						{
							distortBufer(_buffer1L, _buffer2L, _bufLOffset);
							_bufLFull = true;
							_bufLOffsetWork = 0;
							
					    }	
					}
					
					lastIsDown = false;
					lastIsUp = true;
				}
				else 
					if(v < _lastVL)
				{
					if(lastIsUp)
				   {
						if(_bufLOffset >= LIMIT)
				   		{
						  distortBufer(_buffer1L, _buffer2L, _bufLOffset);
						  _bufLFull = true;
						  _bufLOffsetWork = 0;
				   		}
				   }
					else
					{
						 if(_bufLOffset >= (_buffer1L.length))
						{
							distortBufer(_buffer1L, _buffer2L, _bufLOffset);
							_bufLFull = true;
							_bufLOffsetWork = 0;
					    }
					}
					 lastIsDown = true;
					 lastIsUp = false;
				} 
				else
				{
					if(_bufLOffset >= ( _buffer1L.length))
					{
						distortBufer(_buffer1L, _buffer2L, _bufLOffset);
						_bufLFull = true;
						_bufLOffsetWork = 0;
				    }
				}
				
				_lastVL = v;
				p+=2;
				
				// At the end of the history, an empty segment stops the scan; otherwise whatever
				// was collected is reshaped and then emitted.
				if(p >= lenOfHistory)
				{
					if(_bufLOffset <= 0)
					{
						break;
					}
					
					distortBufer(_buffer1L, _buffer2L, _bufLOffset);
					_bufLFull = true;
					_bufLOffsetWork = 0;
				}
			}
			else
			{
				for(; _bufLOffsetWork < _bufLOffset && op < len; op+=2)
				   {
					   
					    double v = _buffer2L[_bufLOffsetWork];
					    
					    if(v > 0) 
					    {
					    	v = v*(1.0 + gainK*((1.0*32767.0)-v)/(1.0*32767.0));
					    }
					    else 
					    {
					    	double valn = -v;
					    	
					    	v = valn*(1.0 + gainK   *( (32767.0*1.0)-(valn) )/(1.0*32767.0));
					    	
					    	v = -v;
					    
					    } 
					    
					    buf[op] = v; 
					    
					    _bufLOffsetWork++;
				   }
				   
				   if(_bufLOffsetWork >= _bufLOffset)
				   {
					   _bufLOffsetWork = 0;
					   _bufLOffset = 0;
					   _bufLFull = false;
				   }
				   
				   
			}
			
		}
		
		lastIsDown = false;
		lastIsUp = false;
		
		// The right channel repeats the left logic on odd indices with its own buffers. The
		// direction flags start fresh each call, while _lastVR carries over between calls.
		p = 1;
		
		op = 1;
		
		// right channel (odd samples)
		if(_bufRFull)
		{
			 
			   for(; _bufROffsetWork < _bufROffset && op < len; op+=2)
			   {
				   
				    double v = _buffer2R[_bufROffsetWork];
				    
				    if(v > 0) 
				    {
				    	v = v*(1.0 + gainK*((1.0*32767.0)-v)/(1.0*32767.0));
				    }
				    else 
				    {
				    	double valn = -v;
				    	
				    	v = valn*(1.0 + gainK   *( (32767.0*1.0)-(valn) )/(1.0*32767.0));
				    	
				    	v = -v;
				    
				    } 
				    
				    buf[op] = v; 
				    
				    _bufROffsetWork++;
			   }
			   
			   if(_bufROffsetWork >= _bufROffset)
			   {
				   _bufROffsetWork = 0;
				   _bufROffset = 0;
				   _bufRFull = false;
			   }
			   
			   p = op;
		}
		
		while(op < len)
		{
		
			if(_bufRFull == false)
			{
				double v = _history[p];
				
				_buffer1R[_bufROffset] = v;
				_bufROffset++;
				
				if(v > _lastVR)
				{
					if(lastIsDown)
					{
						if(_bufROffset >= LIMIT) 
						{ 
							distortBufer(_buffer1R, _buffer2R, _bufROffset);
							_bufRFull = true;
							_bufROffsetWork = 0;
							
							
						}
					}
					else
					{
						if(_bufROffset >= (_buffer1R.length))
						{
							distortBufer(_buffer1R, _buffer2R, _bufROffset);
							_bufRFull = true;
							_bufROffsetWork = 0;
							
						}
                    }
					lastIsUp = true;
					lastIsDown = false;
				}
				else if(v < _lastVR)
				{
					if(lastIsUp)
					{
						if(_bufROffset >= LIMIT)
					    {
							distortBufer(_buffer1R, _buffer2R, _bufROffset);
							_bufRFull = true;
							_bufROffsetWork = 0;
							
					    }
					}
					else
					{
						if(_bufROffset >= (_buffer1R.length))
						{
							distortBufer(_buffer1R, _buffer2R, _bufROffset);
							_bufRFull = true;
							_bufROffsetWork = 0;
							
						}
                    }
					
					lastIsUp = false;
					lastIsDown = true;
				}
				else
				{
					
				    if(_bufROffset >= (_buffer1R.length))
				    {
				    	distortBufer(_buffer1R, _buffer2R, _bufROffset);
				    
					    _bufRFull = true;
					    _bufROffsetWork = 0;
						
				    }
				}
				
				_lastVR =  v;
				
				p+=2;
								
				if(p >= lenOfHistory)
				{
					if(_bufROffset <= 0)
					{
						break;
					}
					
					distortBufer(_buffer1R, _buffer2R, _bufROffset);
					_bufRFull = true;
					_bufROffsetWork = 0;
				}
				
			}
			else
			{
				for(; _bufROffsetWork < _bufROffset && op < len; op+=2)
				   {
					   
					    double v = _buffer2R[_bufROffsetWork];
					    
					    if(v > 0) 
					    {
					    	v = v*(1.0 + gainK*((1.0*32767.0)-v)/(1.0*32767.0));
					    }
					    else 
					    {
					    	double valn = -v;
					    	
					    	v = valn*(1.0 + gainK   *( (32767.0*1.0)-(valn) )/(1.0*32767.0));
					    	
					    	v = -v;
					    
					    } 
					    
					    buf[op] = v; 
					    
					    _bufROffsetWork++;
				   }
				   
				   if(_bufROffsetWork >= _bufROffset)
				   {
					   _bufROffsetWork = 0;
					   _bufROffset = 0;
					   _bufRFull = false;
				   }
				   
				   
			}
			
			 
		}
		
		if(_prelimiterK == 0) _prelimiterK = 0.010;
		
		for(int i = 0; i < len; i++)
		{
			// Pre-gain; with the default _boost and _gain it is 1.5*3.5 = 5.25.
			double va = buf[i]*(_boost+1.0)*(_gain*5.0+1.0);
			
			double v2 = va;
			
			if(v2 < 0) v2 = -v2;
			
			// above a tenth of full scale, blend in an arctangent soft clip
			if(v2 > 3276.7000000000003)
			{
				// The 29490.3 factors cancel, so dp = (|va| - 3276.7)/42597.1. It reaches 1 at
				// |va| ≈ 45873.8, where va is fully replaced by the arctangent curve; just above
				// 3276.7, only a small share of the curve is blended in.
				double	dp = (v2 - 3276.7000000000003)*29490.3/42597.1/29490.3;
				
				if(dp > 1.0) dp = 1.0;
				
				double valueY = Math.atan(va / 32767.0)*(32767.0)-va;
				
				va = va + valueY*dp;
			}
			
			// Hard clip to ±32767 after the soft blend.
			if(va > 32767.0) va = 32767.0;
			
			if(va < -32767.0) va = -32767.0;
			
			double varp = va;
			
			double superAvg = 0;
			  
			// Five-tap smoothing: the four older taps weigh 2 and the new sample 1, and the sum is
			// divided by 9. smootyK = 1 - _smootyK sets how much of the sample's deviation from
			// that average is kept; at the default of 0 it is all kept.
			if((i%2)==0) 
			{
		   	    for(int k = 1; k < smootyLen; k++)
			    {
			       	_smootyL[k-1] =  _smootyL[k];
			       	
			       	superAvg += 2.0*_smootyL[k-1];
			    }
			   
			    _smootyL[smootyLen-1] = varp;
			       
			    superAvg += _smootyL[smootyLen-1];
			        
			}
			else
			{
				for(int k = 1; k < smootyLen; k++)
			    {
			       	_smootyR[k-1] =  _smootyR[k];
			       	
			       	superAvg += 2.0*_smootyR[k-1];
			    }
			   
			    _smootyR[smootyLen-1] = varp;
			       
			    superAvg += _smootyR[smootyLen-1];
			}
			   
			superAvg/=(smootyLen-1)*2+1;
			varp = superAvg + (varp - superAvg) * smootyK;

			// Keeps 0.8 of the sample and adds the output of the channel's two AcousticBox
			// instances, the second scaled by 0.3.
			if((i%2)==0) varp = varp * 0.8 + (_aboxL.getNewV(varp) + _aboxLS.getNewV(varp)*0.3);
			else 		varp = varp * 0.8 + (_aboxR.getNewV(varp) + _aboxRS.getNewV(varp)*0.3);
			
			   
			   // Subtracts a moving average of this sample and the 1399 before it, with the
			   // previous ones weighted 2 for a total weight of 2799. With _lowPassK 1, the result
			   // is 0.9*(varp - average).
			   if(_lowPassK > 0.1)
			   {
				   
				   int lle = _lowPassL.length;
				 
				   double subout = 0;
				   
				   if((i%2)==0)
				   {
					    // The slot about to be overwritten holds the oldest of 1400 samples.
					    // Removing it before reading the sum leaves 1399 previous samples in
					    // subout.
					    _lowPassSumL -=  _lowPassL[_lowPassOffsetL] * 2.0;
					   
					    subout =  _lowPassSumL;
					    _lowPassSumL += varp*2.0;
					    
					    _lowPassL[_lowPassOffsetL] = varp;
					    
					    _lowPassOffsetL++;
						if(_lowPassOffsetL >= lle) _lowPassOffsetL = 0;
						
						subout += varp;
						
				   }
				   else
				   {
					    _lowPassSumR -=  _lowPassR[_lowPassOffsetR] * 2.0;
					   
					    subout =  _lowPassSumR;
					    _lowPassSumR += varp*2.0;
					    
					    _lowPassR[_lowPassOffsetR] = varp;
					    
					    _lowPassOffsetR++;
						if(_lowPassOffsetR >= lle) _lowPassOffsetR = 0;
						
						subout += varp;
						
				   } 
					
					lle--;
									
					varp = varp -  (subout/(lle*2+1) + (varp-subout/(lle*2+1))*0.1)    * _lowPassK;
					
				
			   }
			   
			   if((i%2)==0) varp = _filtersL.process(varp);
			   else         varp = _filtersR.process(varp);
			   
			   // _level is a public output scale applied last.
			   buf[i] = varp *  _level;
		}
	}
 
}
