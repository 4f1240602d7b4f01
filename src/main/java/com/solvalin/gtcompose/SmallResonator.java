/*
 * Processes an interleaved stereo buffer in place, with even indices as the left channel and odd
 * indices as the right. Each channel has its own pair of rods, a 220-entry ring of past outputs
 * and a moving-sum filter. For each sample, delayed outputs from the ring are fed back into the
 * input. The input then goes through both rods, and the two results are mixed, scaled,
 * soft-saturated and clamped. Finally the filter's smoothed value, weighted by _lowPassK, is
 * subtracted. Setters change sense, rod length and feedback delay between calls to process.
 */
package com.solvalin.gtcompose;

public class SmallResonator
{
   /**
    * _k and _m go to the long rods as stiffness and mass factors, _resonance scales all feedback,
    * and _xK sets the share of the fat rod in the mix.
    */
   double _k = 0.46,
                       _m = 0.45,
                        _resonance = 0.32,
                        _xK = 0.33,
                        _octaveUpK = 0.2,
                        _bassK = 0;
   
   SmallAcousticRod _rodL = new SmallAcousticRod( true ), _rodR = new SmallAcousticRod( false );
   SmallFatAcousticRod _fatrodL = new SmallFatAcousticRod( true ), _fatrodR = new SmallFatAcousticRod( false );
   
   /**
    * Ring buffers of past mixed outputs, one per channel; each offset is the next slot to write.
    */
   double [] _hL = null, _hR = null;
   int _hLOffset = 0, _hROffset = 0, _resonanceIndex = 190;
   double _sense = 0.05;
   
   /**
    * Moving-sum windows of 1400 entries per channel, each with a running total of doubled entries.
    */
   private double []_lowPassL = null, _lowPassR = null;
   private int _lowPassOffsetL=0, _lowPassOffsetR = 0;
   private double _lowPassSumL = 0.0, _lowPassSumR = 0.0;
   double _lowPassK = 1.0, _smootyK = 0.998;
   
   SmallResonator()
   {
	   _hR = new double [ 220 ]; _hL = new double [ 220 ];
	   _lowPassL = new double [ 1400 ]; _lowPassR = new double [ 1400 ];
   }


   /**
    * Only the long rods change: the length is clamped to 10..20, and the fat rods keep their own
    * length.
    */
   void setLen( int len )
   {
	   if (len < 10) len = 10;
	   if (len > _rodR._count) len = _rodR._count;
	   _rodL._rodLen = len;
	   _rodR._rodLen = len;
   }
   
   /**
    * The range 0..1 maps onto 0.2..1.0, so 0.5 gives 0.6.
    */
   void setSense( double v )
   {
	   if (v<0.0) v = 0.0;
	   if (v>1.0) v = 1.0;
	   _sense = 0.2 + 0.8*v;
   }

   /**
    * The default _sense of 0.05 lies below 0.2, so this returns 0 until setSense is called.
    */
   double getSense() { 

	   double v = (_sense - 0.2)/0.8;
	   if (v<0.0) v = 0; if (v > 1.0) v = 1.0;
	   return v; 
   }

   /**
    * r becomes the feedback delay in frames per channel: 0.5 gives 110 out of 220, and the clamp
    * keeps the delay at 2 or more.
    */
   void setResonanceF( double r ) // r in 0.0 .. 1.0
   {
	   if ( r<0.0 ) r=0.0;
	   if ( r>1.0 ) r=1.0;
	   _resonanceIndex = (int)( _hL.length*r );
	   if ( _resonanceIndex<2 )_resonanceIndex = 2;
   }
   
   void process(double[]buffer, int numSamples)
   {
      double mult = 2.7, Min = -32767.0, Max = 32767.0;
      
      if( numSamples <= 0 )return;

      // With _smootyK at 0.998, 0.2% of the gap between the input and the average is added back to
      // the average.
      double rdS = 1.0-_smootyK;
      
      int resIndex, resIndexH, resIndexQ;

      // The read slot offset+L−R is the same as offset−R modulo L, so it holds the entry written R
      // frames earlier (190 by default). The half index reads R/2 frames back, and offset+10 reads
      // 210 frames back.
      resIndex = _hL.length - _resonanceIndex; resIndexH = _hL.length - _resonanceIndex/2;
    	  
      for (int i = 0; i < numSamples; i++)
      {
         double input, In, v = buffer[ i ];

         input = _sense * 0.55*v; 
         
         if ((i%2)==0)
         {
            int rIndex, rIndexH;
            rIndex = _hLOffset + resIndex;
            if (rIndex >= _hL.length) rIndex -= _hL.length;
            rIndexH = _hLOffset + resIndexH;
            if (rIndexH >= _hL.length) rIndexH -= _hL.length;
            resIndexQ = _hLOffset + 10;
            if (resIndexQ >= _hL.length) resIndexQ -= _hL.length;
            
            // The input subtracts the feedback from R and R/2 frames back and adds the bass term,
            // which is zero while _bassK is 0.
            In = input - _resonance*_hL[rIndex] - _octaveUpK*_resonance*_hL[rIndexH] + _bassK*_resonance*_hL[resIndexQ];

            v = _rodL.getNewV( In, _k, _m );
            In = _fatrodL.getNewVFat( In, 0.16, 0.2 );
            // The mixed result is stored in the ring, so the next passes through this channel feed
            // it back.
            v = (1.0-_xK)*v + _xK*In;

            _hL[_hLOffset] = v; 
            _hLOffset++;
            if (_hLOffset >= _hL.length) _hLOffset = 0;
         }
         else
         {
            int rIndex, rIndexH;
            rIndex = _hROffset + resIndex;
            if (rIndex >= _hR.length) rIndex -= _hR.length;
            rIndexH = _hROffset + resIndexH;
            if (rIndexH >= _hR.length) rIndexH -= _hR.length;
            resIndexQ = _hROffset + 10;
            if (resIndexQ >= _hR.length) resIndexQ -= _hR.length;
            
            In = input - _resonance*_hR[rIndex] - _octaveUpK*_resonance*_hR[rIndexH] + _bassK*_resonance*_hR[resIndexQ];

            v = _rodR.getNewV( In, _k, _m );
            In = _fatrodR.getNewVFat( In, 0.16, 0.2 );
            v = (1.0-_xK)*v + _xK*In;

            _hR[_hROffset] = v; 
            _hROffset++;
            if (_hROffset >= _hR.length) _hROffset = 0;

         }

         // Saturation and clamping work on ±32767 after the fixed gain.
         v *= mult;
         
         In = (v<0.0 ? -v : +v);

         // soft saturation above 10% of full scale
         if (In>3276.7000000000003)
         {
            // The 29490.3 factors cancel, so the blend weight grows by 1/42597.1 per unit above
            // the threshold and caps at 1. At weight 1, v is fully replaced by atan(v/Max)·Max.
            In = (In - 3276.7000000000003)*29490.3/42597.1/29490.3;
            In = (In>1.0 ? 1.0 : In);
            v = v + (Math.atan(v/Max)*Max - v)*In;
         }

         v = (v<Min ? Min : (v>Max? Max : v));
         
         // Low Pass Filtration for cutting extra hi-fr spikes
         In = v*(1.0/_sense);
         // When _lowPassK is 0.1 or less, filtering is skipped and the output is the clamped value
         // divided by _sense.
         if (_lowPassK>0.1 )
         {

        	 int _lowPassLen = _lowPassL.length;
         	 if( (i%2)==0 )
        	 {
        		 // The total stores each entry twice, so removing the oldest and adding the
        		 // current leaves a 2799-weight average over 1400 entries. The current entry
        		 // counts once and the 1399 older ones count twice: 2·1399 + 1 = 2799.
        		 _lowPassSumL -= _lowPassL[_lowPassOffsetL]*2;
                 double sum = _lowPassSumL;
                 _lowPassSumL += 2*In;
                 _lowPassL[_lowPassOffsetL] = In;
                 _lowPassOffsetL++;
                 if( _lowPassOffsetL >= _lowPassLen ) _lowPassOffsetL=0;
                 sum += In;
                 sum /= ((_lowPassLen - 1)*2 + 1); 
                 v = sum + rdS*(In - sum);
        	 }
             else
             {
                 _lowPassSumR -= _lowPassR[_lowPassOffsetR]*2;
                 double sum = _lowPassSumR;
                 _lowPassSumR += 2*In;
                 _lowPassR[_lowPassOffsetR] = In;
                 _lowPassOffsetR++;
                 if( _lowPassOffsetR >= _lowPassLen ) _lowPassOffsetR=0;
                 sum += In;
                 sum /= ((_lowPassLen - 1)*2 + 1); 
                 v = sum + rdS*(In - sum);
             }
             
        	 // The output is the scaled sample minus the smoothed average, weighted by _lowPassK.
        	 In -= _lowPassK * v;
        	 
         }
         
         // Output is written in the buffer's own scale after dividing by _sense, so the input gain
         // is undone.
         buffer[i] = In;
      }
      
   }
}
