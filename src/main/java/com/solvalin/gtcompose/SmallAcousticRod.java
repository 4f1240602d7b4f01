/*
 * A chain of nonlinear spring-and-mass sections that a caller steps once per sample through
 * getNewV. Each section keeps its own state in parallel arrays indexed by section, and its output
 * becomes the next section's input. The constructor flag chooses one of two coefficient and delay
 * layouts, so two instances built with different flags respond differently to the same input.
 */
package com.solvalin.gtcompose;

class SmallAcousticRod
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
   * Arrays hold _count sections, but getNewV runs only the first _rodLen of them, so _rodLen must
   * not exceed _count.
   */
  int _count = 20;
  int _rodLen = 6;
  
  double _maxV = 39320.4;
  
  SmallAcousticRod( boolean isLeftOrRight ) {
    _k = new double [ _count ];
    _m = new double [ _count ];
    _I = new double [ _count ]; _pendulum = new double [ _count ];
    _h1 = new double [ _count ]; _h2 = new double [ _count ]; _h3 = new double [ _count ];
    _delay = new short [ _count ];
    
    for ( int i=0; i<_count; i++ ) {
    	_k[ i ] = 0.0001;
    	_m[ i ] = 0.0001;
    	_delay[ i ] = 0;
    }
    
    // Each side starts from 0.0001 for every coefficient and changes a few sections to slightly
    // lower values.
    if ( isLeftOrRight == true ) {
    	_k[5] = 9.910000000000001e-05;
    	_k[6] = 9e-05;
    	_k[7] = 9.7e-05;
    	_k[8] = 9.1e-05;
    	_k[15] = 9e-05;
    	_k[17] = 9.300000000000001e-05;
    	_k[19] = 9.900000000000001e-05;
    	_m[5] = 9.910000000000001e-05;
    	_m[6] = 9.300000000000001e-05;
    	_m[7] = 9.7e-05;
    	_m[8] = 9.8e-05;
    	_m[15] = 9e-05;
    	_m[16] = 9.4e-05;
    	_m[19] = 9.900000000000001e-05;
        // A section with a delay flag passes on its output from the previous call instead of the
        // current one.
        _delay[4] = 1;
        _delay[9] = 1;
        _delay[11] = 1;
        _delay[16] = 1;
    } else {
    	_k[5] = 9.4e-05;
    	_k[6] = 9.6e-05;
    	_k[7] = 9.300000000000001e-05;
    	_k[13] = 9.900000000000001e-05;
    	_k[14] = 9.8e-05;
    	_k[16] = 9.1e-05;
    	_k[19] = 9.7e-05;
    	_m[5] = 9e-05;
    	_m[6] = 9.900000000000001e-05;
    	_m[7] = 9.200000000000001e-05;
    	_m[8] = 9.1e-05;
    	_m[15] = 9.8e-05;
    	_m[16] = 9.1e-05;
    	_m[19] = 9.300000000000001e-05;
        _delay[5] = 1;
        _delay[7] = 1;
        _delay[8] = 1;
        _delay[16] = 1;
    }
  }

  /**
   * stiffkf and massf scale every section's spring and mass coefficients, and the return value is
   * the input handed on after the last active section.
   */
  double getNewV( double vin, double stiffkf, double massf )
  {
    double vout = 0;
    double deltaJ; // F - Jpred
    double modF; // F + Jcur
    double preK;
    double MULTK = 51.0*stiffkf;
    double MULTM = 50.0*massf;
    
    for ( int i=0; i<_rodLen; i++ ) {
      //
      // Верхняя пара - 
      // Пружина
      //  
      modF = _I[i] + vin;
      // Both stages apply a signed square of the difference, clamped to ±8000. For example, with
      // stiffkf 0.46 (MULTK 23.46), k 0.0001 and deltaJ 100, preK is 0.0001·23.46·10000, or about
      // 23.46; a deltaJ of −100 gives −23.46.
      deltaJ = (modF - _pendulum[i]) / 3.2; if (deltaJ > 1200.0) deltaJ = 1200.0; else if (deltaJ < -1500.0) deltaJ = -1500.0;
      preK = _k[i] * MULTK * deltaJ * deltaJ;
      if (deltaJ < 0.0) { preK = -preK; if (preK < -8000.0) preK = -8000.0; }
      else { if (preK > 8000.0) preK = 8000.0; }
      modF = (modF - preK);

      //
      // Нижняя пара - 
      // Масса
      // 
      deltaJ = (vin - modF) / 3.2; if (deltaJ > 2000.0) deltaJ = 2000.0; else if (deltaJ < -2000.0) deltaJ = -2000.0;
      preK = _m[i] * deltaJ * deltaJ * MULTM;
      if (deltaJ < 0.0) { preK = -preK; if (preK < -8000.0) preK = -8000.0; }
      else { if (preK > 8000.0) preK = 8000.0; }
      // The mass force is kept for the next call, when it is added to that call's input at the
      // spring stage.
      _I[i] = preK;

      // Выбираем в качестве выхода для очередного участка нижний выход анколированного массой маятника, возвращающий кинетическую энергию
      vout = modF;
      if (vout > _maxV) vout = _maxV; else if (vout < -_maxV) vout = -_maxV;

      // The remembered input is compared with the next call's spring-adjusted force.
      _pendulum[i] = vin;
      _h2[i] = _h1[i];
      _h1[i] = vout;

      // Because _h1 has already been shifted into _h2, _h2 holds this section's output from the
      // previous call.
      if (_delay[i] == 0) vin = vout; else vin = _h2[i];

    }
    return vin;
  }
}
