/*
 * A shorter variant of the spring-and-mass chain, which the caller steps once per sample through
 * getNewVFat. Each section smooths its input with its own last three outputs. It also takes its
 * reference from the previous section's last three outputs instead of its own earlier input.
 * Unlike SmallAcousticRod, its stage differences are divided by 2.2 and both stages are clamped to
 * ±1000.
 */
package com.solvalin.gtcompose;

class SmallFatAcousticRod
{
  double [] _k = null; // CS
  double [] _m = null;      // CM
  double [] _I = null;   // Jcur
  double [] _pendulum = null; // Jpred
  double [] _h1 = null;
  double [] _h2 = null;
  double [] _h3 = null; 
  short [] _delay = null;
  
  /**
   * _rodLen sections out of _count are run on each call.
   */
  int _count = 10, _rodLen = 3;
  
  double _maxV = 39320.4;
  
  SmallFatAcousticRod( boolean isLeftOrRight ) {
    _k = new double [ _count ];
    _m = new double [ _count ];
    _I = new double [ _count ]; _pendulum = new double [ _count ];
    _h1 = new double [ _count ]; _h2 = new double [ _count ]; _h3 = new double [ _count ];
    _delay = new short [ _count ];

    for (int i=0; i<_count; i++) {
    	_k[i] = 0.0001;
    	_m[i] = 0.0001;
    	_delay[i] = 0;
    }
    
    if ( isLeftOrRight == true ) {
        _k[2] = 9.910000000000001e-05;
        _k[4] = 9e-05;
        _m[2] = 9.910000000000001e-05;
        _m[4] = 9.300000000000001e-05;
        _delay[4] = 1;
    } else {
        _k[2] = 9.4e-05;
        _k[4] = 9.6e-05;
        _m[2] = 9e-05;
        _m[4] = 9.900000000000001e-05;
        _delay[2] = 1;
    }
  }

  double getNewVFat( double vin, double stiffkf, double massf )
  {
	  double vout = 0.0;
	  double deltaJ; // F - Jpred
	  double modF; // averaged F + Jcur
	  double preK;
	  double MULTK = 51.0*stiffkf;
	  double MULTM = 50.0*massf;
    
	  // For each section, modF is the mean of the new input and the three stored outputs, plus the
	  // mass force kept from the last call.
	  for (int i=0; i<_rodLen; i++) {
      
		  //
		  // Верхняя пара - 
		  // Пружина
		  //  
		  modF = (_h1[i] + vin + _h2[i] + _h3[i])/4.0 + _I[i];
		  deltaJ = (modF - _pendulum[i]) / 2.2; if (deltaJ > 1000.0) deltaJ = 1000.0; else if (deltaJ < -1000.0) deltaJ = -1000.0;
		  preK = _k[i] * MULTK * deltaJ * deltaJ;
		  if (deltaJ < 0.0) { preK = -preK; if (preK < -8000.0) preK = -8000.0; }
		  else { if (preK > 8000.0) preK = 8000.0; }
		  modF = (modF - preK);

		  //
		  // Нижняя пара - 
		  // Масса
		  // 
		  deltaJ = (vin - modF) / 2.2; if (deltaJ > 1000.0) deltaJ = 1000.0; else if (deltaJ < -1000.0) deltaJ = -1000.0;
		  preK = _m[i] * deltaJ * deltaJ * MULTM;
		  if (deltaJ < 0.0) { preK = -preK; if (preK < -8000.0) preK = -8000.0; }
		  else { if (preK > 8000.0) preK = 8000.0; }
		  _I[i] = preK;
		  vout = modF;
		  if (vout > _maxV) vout = _maxV; else if (vout < -_maxV) vout = -_maxV;

		  // Section i−1 has already been updated during this call, so section i's reference
		  // averages the previous section's newest three outputs.
		  if (i==0)_pendulum[i] = vin;
		  else _pendulum[i] = ( _h1[i-1] + _h2[i-1] + _h3[i-1] )/3.0;

		  _h3[i] = _h2[i];
		  _h2[i] = _h1[i];
		  _h1[i] = vout;

		  // After the shift, _h2 holds the previous call's output, which delays the signal by one
		  // call for flagged sections.
		  if (_delay[i] == 0) vin = vout; else vin = _h2[i];

	  }
	  return vin;
  }
}
