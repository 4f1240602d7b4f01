/*
 * Models one beat of tablature as an array of equal-length time slots (Cvant), whose slot size
 * (_cvanttime) and count depend on _base. It also keeps a cursor (_position) into the slots.
 * setCvantTime re-grids the existing slots when the slot size changes, keeping sounding notes and
 * rescaling the cursor. getNeededCvantsFromNextNote and takeTimeFromNote let a note that runs past
 * the end of this beat mark the leading slots of a following BaseNote as connected. Durations are
 * compared by numeric Cvant time values, where a larger value is a finer slot.
 */
package com.solvalin.gtcompose.tabs;

public class BaseNote {
	
	/**
	 * Slot size of this beat's grid; getCvantCountByTime may replace it with a value it supports.
	 */
	protected int _cvanttime = Cvant.TIME_8;
	/**
	 * Slots of the beat; null until createCvants runs, and most accessors assume it is built.
	 */
	protected Cvant[] _cvants = null;
	
	protected int _base = 0;
	
	/**
	 * Cursor slot index; the constructors leave it at 0, including the copy constructor.
	 */
	protected int _position = 0;
	
	/**
	 * Builds empty slots right away, so _cvanttime may already differ from iTime afterwards (for
	 * example, TIME_t8 becomes TIME_8 when iBase is not Takt.BASE_4).
	 */
	public BaseNote( int iTime, int iBase ) {
		_base = iBase;
		_cvanttime = iTime;
		createCvants();
	}
	
	/**
	 * Deep-copies each non-null slot through Cvant's copy constructor; the cursor is not copied.
	 */
	public BaseNote( BaseNote second ) {
		_base = second._base;
		_cvanttime = second._cvanttime;
		_cvants = null;
		if ( second._cvants == null ) {
			return;
		}
		int cnt = second._cvants.length;
		_cvants = new Cvant[ cnt ];
		for ( int i = 0; i<cnt; i++ ) {
			if ( second._cvants[ i ] != null ) {
				_cvants[ i ] = new Cvant( second._cvants[ i ] );
			} else {
				second._cvants[ i ] = null;
			}
		}
	}
	
	/**
	 * Rebuilds fresh empty slots with the current time, but only when slots already exist; any
	 * exception is swallowed.
	 */
	public void clear() {
		if ( _cvants == null ) {
			return;
		}
		try {
			createCvants();
			
		} catch( Throwable th ) {}
	}

	public int getCvantTime() {
		return _cvanttime;
	}
	/**
	 * Re-grids the beat to a new slot size and moves the existing slot contents and the cursor
	 * onto the new grid.
	 */
	public void setCvantTime( int iTime ) {
		int curTime = _cvanttime;
		// Dotted times are not grid sizes, so they map to the next finer grid: TIME_8_TOCHKA
		// becomes TIME_16 and TIME_16_TOCHKA becomes TIME_32; on base 8, TIME_4 is raised to
		// TIME_8.
		switch( iTime ) {
			case Cvant.TIME_8_TOCHKA:
				_cvanttime = Cvant.TIME_16;
				break;
			case Cvant.TIME_16_TOCHKA:
				_cvanttime = Cvant.TIME_32;
				break;
			default:
				_cvanttime = iTime;
				if ( _base == Takt.BASE_8 ) {
					if ( _cvanttime < Cvant.TIME_8 ) _cvanttime = Cvant.TIME_8;
				}
				break;
		}
		
		if ( _cvants == null ) {
			createCvants();
			return;
		}

		// With the cursor past the start, the grid may not become coarser than any used slot
		// before it, so the requested time is replaced by the finest time found there.
		if ( _position > 0 ) {
			int iMinTime = getMinUsedCvantTimeBeforeActivePos( curTime );
			_cvanttime = iMinTime;
		}

		int iNewCnt = getCvantCountByTime();
		Cvant[] tmpCvs = new Cvant[ iNewCnt ];
		
		// Used only when the cursor's old slot is never reached in the loop below; for example,
		// going from TIME_8 to TIME_16 gives 2.0, so old slot 1 becomes new slot 2.
		float koef = getTimeDifK( curTime, _cvanttime );
		
		boolean bConnected = false;
		boolean bPosSet = false;
		
		int iOldI = 0;
		
		// nValues counts the new slots still covered by the last copied note. For example, TIME_8
		// to TIME_16 with [A(8th), empty] gives A at 0, filler at 1 (which consumes the old empty
		// slot), and fillers at 2 and 3. Going coarser, old slots beyond the new count are
		// dropped.
		for ( int i = 0, nValues = 0; i<iNewCnt; i++ ) {
			
			// slots still covered by the previous note are filled with empty cvants
			if ( _cvants == null || iOldI >= _cvants.length || nValues > 0 ) {
				tmpCvs[ i ] = new Cvant();
				tmpCvs[ i ].setTime( _cvanttime );
				if ( bConnected ) {
					tmpCvs[ i ].setIsConnected( true );
				}
				nValues--;
				
				// An empty, unconnected old slot is absorbed by the filler instead of being copied
				// into a later position.
				if ( iOldI < _cvants.length ) {
					Cvant cv = _cvants[ iOldI ];
					if ( cv == null || ( cv.hasNote() == false && cv.isConnected() == false ) ) {
						iOldI++;
					}
				}
				
				
				continue;
			}
			// The cursor follows its old slot when that slot is copied across, rather than being
			// scaled.
			if ( !bPosSet && iOldI == _position ) {
				_position = i;
				bPosSet = true;
			}
			
			Cvant old = _cvants[ iOldI ];
			if ( old == null ) {
				tmpCvs[ i ] = new Cvant();
				tmpCvs[ i ].setTime( _cvanttime );
				nValues--;
				bConnected = false;
				iOldI++;
				continue;
			}
			
			tmpCvs[ i ] = old;
			
			// Sounding or connected slots reserve extra new slots according to their duration; for
			// example, a quarter copied into a TIME_16 grid reserves 3 fillers after it.
			if ( old.hasNote() || old.isConnected() ) {
				nValues = getCvantsCountTaken( old, curTime ) - 1;
			} else {
				nValues = 0;
			}
			bConnected = ( nValues > 0 && old.isConnected() );
			
			// Only silent slots take the new slot time; sounding strings keep their own durations.
			if ( old.hasNote() == false ) {
				old.setTime( _cvanttime );
			}
			iOldI++;
		}
		
		_cvants = tmpCvs;
		// Example: cursor 3 was never matched while going from TIME_16 to TIME_8, so 3 × 0.5
		// truncates to 1, then it is clamped to the last slot.
		if ( !bPosSet ) {
			_position = (int)( _position * koef );
		}
		if ( _position > iNewCnt-1 ) {
			_position = iNewCnt-1;
		}
		
		System.gc();
	}

	// number of slots of the current size occupied by the given cvant
	public int getCvantsCountTaken( Cvant old, int curTime ) {
		if ( old == null ) return 0;
		int t;
		
		// A slot with a sounding string uses its shortest-valued string time (see Cvant.getTime);
		// otherwise curTime is used.
		t = old.getTime();
		if ( t > 0 ) curTime = t;
		// Returns how many slots of the current grid the duration fills: for example, a dotted 8th
		// in a TIME_16 grid takes 3 and a quarter in a TIME_32 grid takes 8. Durations finer than
		// one slot are rewritten to the slot time and count as 1.
		switch( _cvanttime ) {
			case Cvant.TIME_8:
				if ( curTime <= Cvant.TIME_4 ) {
					return 2;
				}
				return 1;
				
			case Cvant.TIME_4:
				return 1;
				
			case Cvant.TIME_16:
				if ( curTime > Cvant.TIME_4 ) {
					if ( curTime == Cvant.TIME_8_TOCHKA ) {
						return 3;
					}
					if ( curTime > Cvant.TIME_8 ) {
						old.setTime( _cvanttime );
						return 1;
					}
					return 2;
				}
				return 4;
				
			case Cvant.TIME_32:
				if ( curTime > Cvant.TIME_4 ) {
					if ( curTime == Cvant.TIME_8_TOCHKA ) {
						return 6;
					}
					if ( curTime > Cvant.TIME_8 ) {
						if ( curTime == Cvant.TIME_16 ) {
							return 2;
						}
						if ( curTime == Cvant.TIME_16_TOCHKA ) {
							return 3;
						}
						old.setTime( _cvanttime );
						return 1;
					}
					return 4;
				}
				return 8;
				
			case Cvant.TIME_t8:
				if ( curTime > Cvant.TIME_4 ) {
					old.setTime( _cvanttime );
					return 1;
				}
				return 3;
				
			case Cvant.TIME_t16:
				if ( curTime > Cvant.TIME_4 ) {
					if ( curTime == Cvant.TIME_t8 ) {
						return 2;
					}
					// On a triplet-16th grid, a plain 8th is rewritten as a triplet 8th and takes
					// 2 slots.
					if ( curTime == Cvant.TIME_8 ) {
						old.setTime( Cvant.TIME_t8 );
						return 2;
					}
					old.setTime( _cvanttime );
					return 1;
				}
				return 6;
				
			case Cvant.TIME_8_TUPLET_5:
				if ( curTime > Cvant.TIME_4 ) {
					old.setTime( _cvanttime );
					return 1;
				}
				return 5;
				
			default:
				return 1;
		}
	}

	/**
	 * Connected or tied slots without a sounding string still count as empty.
	 */
	public boolean isEmpty() {
		if ( _cvants == null ) {
			return true;
		}
		for ( int i = 0, n = _cvants.length; i<n; i++ ) {
			Cvant cv = _cvants[ i ];
			if ( cv == null ) continue;
			if ( cv.hasNote() ) return false;
		}
		return true;
	}
	
	/**
	 * Like isEmpty, but a note on the cursor slot is allowed.
	 */
	public boolean canChangeNoteMetrics() {
		if ( _cvants == null ) {
			return true;
		}
		for ( int i = 0, n = _cvants.length; i<n; i++ ) {
			Cvant cv = _cvants[ i ];
			if ( cv == null ) continue;
			if ( i == _position ) {
				continue;
			}
			if ( cv.hasNote() ) return false;
		}
		return true;
	}
	
	/**
	 * Out-of-range indexes give null; the slots must already be built.
	 */
	public Cvant getCvant( int index ) {
		if ( index < 0 ) {
			return null;
		}
		if ( index >= _cvants.length ) {
			return null;
		}
		return _cvants[ index ];
	}
	
	// slot count for the current time; may adjust _cvanttime to a supported value
	private int getCvantCountByTime() {
		
		int iCount;
		
		// Returns slots per beat, which halve when _base is not Takt.BASE_4 (TIME_16 gives 4 or
		// 2). Tuplet times and TIME_4 fall back to straight times on other bases, and unknown
		// times fall back to TIME_8 with 2 slots.
		switch( _cvanttime ) {
			case Cvant.TIME_t16:
				if ( _base != Takt.BASE_4 ) {
					iCount = 2;
					_cvanttime = Cvant.TIME_16;
				} else {
					iCount = 6;
				}
				break;
				
			case Cvant.TIME_8_TUPLET_5:
				if ( _base != Takt.BASE_4 ) {
					iCount = 2;
					_cvanttime = Cvant.TIME_16;
				} else {
					iCount = 5;
				}
				break;
				
			case Cvant.TIME_t8:
				if ( _base != Takt.BASE_4 ) {
					iCount = 1;
					_cvanttime = Cvant.TIME_8;
				} else {
					iCount = 3;
				}
				break;
				
			case Cvant.TIME_32:
				if ( _base != Takt.BASE_4 ) {
					iCount = 4;
				} else {
					iCount = 8;
				}
				break;
				
			case Cvant.TIME_16:
				if ( _base != Takt.BASE_4 ) {
					iCount = 2;
				} else {
					iCount = 4;
				}
				break;
				
			case Cvant.TIME_8:
				if ( _base != Takt.BASE_4 ) {
					iCount = 1;
				} else {
					iCount = 2;
				}
				break;

			case Cvant.TIME_4:
				if ( _base != Takt.BASE_4 ) {
					iCount = 2;
					_cvanttime = Cvant.TIME_8;
				} else {
					iCount = 1;
				}
				break;

			default:
				_cvanttime = Cvant.TIME_8;
				iCount = 2;
				break;
		} 
		return iCount;
	}
	
	/**
	 * Replaces every slot with a new empty Cvant; the cursor is not reset or clamped here.
	 */
	private void createCvants() {
		int iCount = getCvantCountByTime();
		
		_cvants = new Cvant[ iCount ];
		
		for ( int i = 0; i < iCount; i++ ) {
			_cvants[ i ] = new Cvant();
		}
	}
	
	public int getCvantsCount() {
		return _cvants.length;
	}

	public int getPosition() {
		return _position;
	}
	public boolean canMoveLeft() {
		if ( _position > 0 ) {
			return true;
		}
		return false;
	}
	public boolean canMoveRight() {
		if ( _position < _cvants.length-1 ) {
			return true;
		}
		return false;
	}
	
	public void moveLeft() {
		if ( _position <= 0 ) {
			return;
		}
		_position--;
	}
	public void moveRight() {
		if ( _position >= _cvants.length-1 ) {
			return;
		}
		_position++;
	}

	public Cvant getActiveCvant() {
		return _cvants[ _position ];
	}
	public int getActiveCvantIndex() {
		return _position;
	}
	
	public void setActiveCvantToEnd() {
		_position = _cvants.length - 1;
	}
	public void setActiveCvantToStart() {
		_position = 0;
	}
	
	/**
	 * Clamps the index into [0, length-1]; with an empty array this gives -1.
	 */
	public void setActiveCvant( int iIndex ) {
		if ( iIndex < 0 ) {
			iIndex = 0;
		}
		if ( iIndex >= _cvants.length ) {
			iIndex = _cvants.length - 1;
		}
		_position = iIndex;
	}
	
	/**
	 * Computes the finest time that setCvantTime may use. It starts from the requested _cvanttime
	 * and raises it for used slots before the cursor, and for unused slots there using the old
	 * time iCurTime. When no slot in the beat is used at all, the requested time is returned
	 * unchanged.
	 */
	private int getMinUsedCvantTimeBeforeActivePos( int iCurTime ) {
		
		int iResCvantTime = _cvanttime;
		
		// stays true while no used cvant has been found
		boolean bEnableRecycle = true;
		
		if ( _cvants == null ) {
			return iResCvantTime;
		}
		
		int iRetainedType = iResCvantTime;
		
		int iPosEnd = _cvants.length;
		if ( iPosEnd > _position ) {
			iPosEnd = _position;
		}
		
		for ( int i = 0; i< iPosEnd; i++ ) {
			Cvant cv = _cvants[ i ];
			if ( cv == null || cv.isUsed() == false ) {
				if ( cv.hasNote() == false ) {
					iResCvantTime = getMinCvantTime( iResCvantTime, iCurTime );
				}
				continue;
			}
			// A connected slot without a sounding note has no time of its own (getTime gives 0),
			// so the old grid time stands in for it.
			int t = cv.getTime();
			if ( cv.hasNote() == false ) {
				t = iCurTime;
			}
			iRetainedType = getMinCvantTime( iRetainedType, t );
			iResCvantTime = getMinCvantTime( iResCvantTime, iRetainedType );
			bEnableRecycle = false;
		}
		
		// Slots after the cursor only decide whether the unused-slot adjustments are kept; their
		// times are never read.
		if ( bEnableRecycle ) {
			for ( int i = iPosEnd, n = _cvants.length; i<n; i++ ) {
				Cvant cv = _cvants[ i ];
				if ( cv == null ) continue;
				if ( cv.isUsed() ) {
					bEnableRecycle = false;
					break;
				}
			}
		}
		if ( bEnableRecycle == false ) {
			iResCvantTime = getMinCvantTime( iRetainedType, iResCvantTime );
		} else {
			iResCvantTime = iRetainedType;
		}
		return iResCvantTime;
	}

	/**
	 * Returns how many slots the last sounding note spills past the end of this beat, after
	 * subtracting the trailing empty slots. For example, with four TIME_16 slots and a quarter at
	 * index 2, it reserves 3, one empty slot follows, so the result is 2.
	 */
	public int getNeededCvantsFromNextNote() {
		
		int iCnt = 0;
		int iRes = 0;
		
		for ( int i = _cvants.length-1; i>=0; i-- ) {
			Cvant cv = _cvants[ i ];
			if ( cv == null || cv.hasNote() == false ) {
				iCnt++;
				continue;
			}
			iRes = getCvantsCountTaken( cv, _cvanttime ) - 1;
			break;
		}
		if ( iCnt >= iRes ) {
			return 0;
		}
		return iRes - iCnt;
	}

	/**
	 * Marks the first slots of this beat as the continuation of a preceding note that spills
	 * iHowMuch slots of time iSmallCvantTime. A finer time first re-grids this beat, and any
	 * exception is swallowed.
	 */
	public void takeTimeFromNote( int iSmallCvantTime, int iHowMuch ) {
		if ( iHowMuch <= 0 ) return;
		
		try {
			if ( iSmallCvantTime > _cvanttime ) {
				setCvantTime( iSmallCvantTime );
			}
			
			// convert the count into slots of the current size
			if ( iSmallCvantTime < _cvanttime ) {
				// Converts the count into slots of the current grid: for example, 2 slots of
				// TIME_8 in a TIME_16 grid become 4. Straight times never convert into triplet
				// grids, and such cases return without marking.
				switch( iSmallCvantTime ) {
					case Cvant.TIME_8:
						if ( _cvanttime == Cvant.TIME_16 ) {
							iHowMuch *= 2;
							break;
						}
						if ( _cvanttime == Cvant.TIME_32 ) {
							iHowMuch *= 4;
							break;
						}
						if ( _cvanttime == Cvant.TIME_t8 || _cvanttime == Cvant.TIME_t16 ) {
							return;
						}
						break;
					case Cvant.TIME_16:
						if ( _cvanttime == Cvant.TIME_32 ) {
							iHowMuch *= 2;
							break;
						}
						if ( _cvanttime == Cvant.TIME_t8 || _cvanttime == Cvant.TIME_t16 ) {
							return;
						}
						break;
					case Cvant.TIME_32:
						if ( _cvanttime == Cvant.TIME_t8 || _cvanttime == Cvant.TIME_t16 ) {
							return;
						}
						break;
					case Cvant.TIME_t8:
						if ( _cvanttime == Cvant.TIME_t16 ) {
							iHowMuch *= 2;
							break;
						}
						return;
					default:
						return;
					case Cvant.TIME_4:
						if ( _cvanttime == Cvant.TIME_8 ) {
							iHowMuch *= 2;
							break;
						}
						if ( _cvanttime == Cvant.TIME_16 ) {
							iHowMuch *= 4;
							break;
						}
						if ( _cvanttime == Cvant.TIME_32 ) {
							iHowMuch *= 8;
							break;
						}
						if ( _cvanttime == Cvant.TIME_t8 ) {
							iHowMuch *= 3;
							break;
						}
						if ( _cvanttime == Cvant.TIME_t16 ) {
							iHowMuch *= 6;
							break;
						}
						break;
				}
				
				if ( iHowMuch <= 0 ) return;
			}
			
			// The spill is capped at this beat's length, and any remainder is ignored here.
			int iCnt = iHowMuch;
			if ( iCnt > _cvants.length ) {
				iCnt = _cvants.length;
			}
			for ( int i = 0; i<iCnt; i++ ) {
				Cvant cv = _cvants[ i ];
				if ( cv == null ) {
					cv = new Cvant();
					_cvants[ i ] = cv;
				}
				// Each covered slot loses its notes and effects, takes the grid time, and is
				// flagged as connected.
				cv.clear();
				cv.setTime( _cvanttime );
				cv.setIsConnected( true );
			}
		} catch( Throwable th ) {}
	}

	/**
	 * Clears the connected flag on consecutive slots from iPosStart, stopping at the first slot
	 * that is not connected. Null slots are skipped, a negative start is treated as 0, and
	 * exceptions are swallowed.
	 */
	public void clearTakenFlagForCvantsAtPos( int iPosStart ) {
		if ( _cvants == null ) {
			return;
		}
		int iCount = _cvants.length;
		if ( iPosStart >= iCount ) {
			return;
		}
		if ( iPosStart < 0 ) iPosStart = 0;
		try {
			while( iPosStart < iCount ) {
				Cvant cv = _cvants[ iPosStart ];
				if ( cv != null ) {
					if ( cv._isConnected == false ) {
						break;
					}
					cv.setIsConnected( false );
				}
				iPosStart++;
			}
		} catch( Throwable th ) {}
	}

	// returns the shorter duration (the larger time value); dotted times use the next smaller slot
	private int getMinCvantTime( int cur, int time ) {
		int val = time;
		
		switch( time ) {
			case Cvant.TIME_8_TOCHKA:
				val = Cvant.TIME_16;
				break;
			case Cvant.TIME_16_TOCHKA:
				val = Cvant.TIME_32;
				break;
		}

		// Example: cur TIME_8 and time TIME_8_TOCHKA give val 16, so the result is 16.
		if ( val > cur ) {
			return val;
		}
		return cur;
	}
	
	// factor to rescale a slot position when switching from time op1 to time op2
	private float getTimeDifK( int op1, int op2 ) {
		// The factor is the ratio of slots per quarter between the two grids: TIME_16 to TIME_t8
		// gives 4 → 3, or 0.75. Pairs that are not listed, including same-time pairs, give 1.0.
		switch( op1 ) {
			case Cvant.TIME_4:
				switch( op2 ) {
					case Cvant.TIME_8:	return 2.0f;
					case Cvant.TIME_16:	return 4.0f;
					case Cvant.TIME_32:	return 8.0f;
					case Cvant.TIME_t8:	return 3.0f;
					case Cvant.TIME_t16:return 6.0f;
					case Cvant.TIME_8_TUPLET_5:return 5.0f;
				}
				return 1.0f;
			case Cvant.TIME_8:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.5f;
					case Cvant.TIME_16:	return 2.0f;
					case Cvant.TIME_32:	return 4.0f;
					case Cvant.TIME_t8:	return 1.5f;
					case Cvant.TIME_t16:return 3.0f;
					case Cvant.TIME_8_TUPLET_5:return 2.5f;
				}
				return 1.0f;
			case Cvant.TIME_16:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.25f;
					case Cvant.TIME_8:	return 0.5f;
					case Cvant.TIME_32:	return 2.0f;
					case Cvant.TIME_t8:	return 0.75f;
					case Cvant.TIME_t16:return 1.5f;
					case Cvant.TIME_8_TUPLET_5:return 1.25f;
				}
				return 1.0f;
			case Cvant.TIME_32:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.125f;
					case Cvant.TIME_8:	return 0.25f;
					case Cvant.TIME_16:	return 0.5f;
					case Cvant.TIME_t8:	return 0.375f;
					case Cvant.TIME_t16:return 0.75f;
					case Cvant.TIME_8_TUPLET_5:return 0.625f;
				}
				return 1.0f;
			case Cvant.TIME_t8:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.33333334f;
					case Cvant.TIME_t16:return 2.0f;
				}
				return 1.0f;
			case Cvant.TIME_t16:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.16666667f;
					case Cvant.TIME_t8:	return 0.5f;
				}
				return 1.0f;
			case Cvant.TIME_8_TUPLET_5:
				switch( op2 ) {
					case Cvant.TIME_4:	return 0.2f;
				}
				return 1.0f;
		}
		
		return 1.0f;
	}
}
