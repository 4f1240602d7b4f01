/*
 * Holds one time slot of six-string tablature: for each string, a Value with an on flag, a
 * _pragche number and a duration, plus slot-wide flags for connection, tie, bends, slides, vibrato
 * and _pm. BaseNote reads hasNote, isUsed and getTime to decide how many slots a slot spans, and
 * uses setTime, clear and setIsConnected to re-grid slots or mark them as the continuation of a
 * note.
 */
package com.solvalin.gtcompose.tabs;

public class Cvant {
	
	// note durations; a larger value means a shorter note
	static public final int TIME_4 = 4;
	static public final int TIME_8 = 8;
	static public final int TIME_16 = 16;
	static public final int TIME_32 = 32;
	/**
	 * The dotted values sit one above their plain value; BaseNote maps them onto the next finer
	 * grid (16 and 32) whenever a grid size is needed.
	 */
	static public final int TIME_8_TOCHKA = 9;
	static public final int TIME_16_TOCHKA = 17;
	static public final int TIME_t8 = 12;
	static public final int TIME_t16 = 24;
	static public final int TIME_8_TUPLET_5 = 20;

	/**
	 * String slots 1 to 6, reached by index through getStringValue; each one exists from
	 * construction, so the methods never see null here.
	 */
	protected Value _string1 = new Value();
	protected Value _string2 = new Value();
	protected Value _string3 = new Value();
	protected Value _string4 = new Value();
	protected Value _string5 = new Value();
	protected Value _string6 = new Value();
	
	/**
	 * Set when this slot continues a note begun in an earlier slot; BaseNote uses it to count the
	 * slot as used and to carry a spill across beats.
	 */
	protected boolean _isConnected = false;
	
	protected boolean _tie = false;
	
	/**
	 * These byte fields are stored from ints by casting, so values outside -128 to 127 wrap; the
	 * getters report any non-positive value as 0.
	 */
	public byte _bendUp = 0;
	public byte _bendDown = 0;
	
	public byte _slideUp = 0;
	public byte _slideDown = 0;
	
	protected boolean _vibrato = false;
	public boolean _pm = false;
	
	/**
	 * Field initializers run before this body, so clear() acts on fresh Values before every string
	 * and flag is copied from src, which must not be null.
	 */
	public Cvant( Cvant src ) {
		clear();
		
		_isConnected = src._isConnected;
		_tie = src._tie;
		
		_string1.set( src._string1 );
		_string2.set( src._string2 );
		_string3.set( src._string3 );
		_string4.set( src._string4 );
		_string5.set( src._string5 );
		_string6.set( src._string6 );
		
		_bendUp = src._bendUp;
		_bendDown = src._bendDown;
		
		_slideUp = src._slideUp;
		_slideDown = src._slideDown;
		_vibrato = src._vibrato;
		_pm = src._pm;
	}
	/**
	 * Copies only the on flag and _pragche of each string, keeping this slot's durations and every
	 * slot-wide flag; a null src changes nothing.
	 */
	public void copyValuesFrom( Cvant src ) {
		if ( src == null ) return;
		_string1.setPragcheOnly( src._string1 );
		_string2.setPragcheOnly( src._string2 );
		_string3.setPragcheOnly( src._string3 );
		_string4.setPragcheOnly( src._string4 );
		_string5.setPragcheOnly( src._string5 );
		_string6.setPragcheOnly( src._string6 );
	}
	
	public Cvant() {
		clear();
	}
	/**
	 * Resets strings, bends, slides, vibrato and _pm, but leaves _isConnected and _tie untouched;
	 * takeTimeFromNote sets the connected flag itself after clearing.
	 */
	public void clear() {
		_string1.clear();
		_string2.clear();
		_string3.clear();
		_string4.clear();
		_string5.clear();
		_string6.clear();
		_bendUp = _bendDown = 0;
		
		_slideUp = _slideDown = 0;
		_vibrato = false;
		_pm = false;
	}
	
	/**
	 * Returns the smallest duration value among the sounding strings, which is the longest note,
	 * or 0 when none sounds. For example, strings at 8 and 16 give 8. The 1000 start value works
	 * as the "nothing found" marker.
	 */
	public int getTime() {
		int iTime = 1000;
		if ( _string1._on == true ) {
			if ( iTime > _string1._timeLen ) {
				iTime = _string1._timeLen;
			}
		}
		if ( _string2._on == true ) {
			if ( iTime > _string2._timeLen ) {
				iTime = _string2._timeLen;
			}
		}
		if ( _string3._on == true ) {
			if ( iTime > _string3._timeLen ) {
				iTime = _string3._timeLen;
			}
		}
		if ( _string4._on == true ) {
			if ( iTime > _string4._timeLen ) {
				iTime = _string4._timeLen;
			}
		}
		if ( _string5._on == true ) {
			if ( iTime > _string5._timeLen ) {
				iTime = _string5._timeLen;
			}
		}
		if ( _string6._on == true ) {
			if ( iTime > _string6._timeLen ) {
				iTime = _string6._timeLen;
			}
		}
		return iTime < 1000 ? iTime : 0;
	}

	public boolean hasNote() {
		if ( _string1._on ) return true;
		if ( _string2._on ) return true;
		if ( _string3._on ) return true;
		if ( _string4._on ) return true;
		if ( _string5._on ) return true;
		if ( _string6._on ) return true;
		return false;
	}
	/**
	 * A slot is used when it sounds, continues an earlier note, or is tied, which is broader than
	 * hasNote.
	 */
	public boolean isUsed() {
		if ( _isConnected ) return true;
		if ( _tie ) return true;
		if ( hasNote() ) {
			return true;
		}
		return false;
	}

	public boolean isConnected() {
		return _isConnected;
	}
	public boolean isTie() {
		return _tie;
	}
	
	protected Value getStringValue( int index ) {
		switch( index ) {
			case 1: return _string1;
			case 2: return _string2;
			case 3: return _string3;
			case 4: return _string4;
			case 5: return _string5;
			case 6: return _string6;
		}
		return null;
	}
	
	public int getStringPragche( int index ) {
		Value value = getStringValue( index );
		if ( value == null ) return -1;
		if ( value._on == false ) {
			return -1;
		}
		return value._pragche;
	}
	
	/**
	 * Gives null for an index outside 1 to 6 or for a silent string, and "X" when _pragche exceeds
	 * Song.MAX_PRAGCHE.
	 */
	public String getStringValueText( int index ) {
		Value value = getStringValue( index );
		if ( value == null ) return null;
		if ( value._on == false ) {
			return null;
		}
		if ( value._pragche > Song.MAX_PRAGCHE ) {
			return "X";
		}
		return "" + value._pragche;
	}

	/**
	 * Same as getStringValueText, except string 6 with _pragche of 5 or less is shown as "0".
	 */
	public String getStringValueTextBanjo( int index ) {
		Value value = getStringValue( index );
		if ( value == null ) return null;
		if ( value._on == false ) {
			return null;
		}
		if ( value._pragche > Song.MAX_PRAGCHE ) {
			return "X";
		}
		if ( index == 6 && value._pragche <= 5 ) {
			return "0";
		}
		return "" + value._pragche;
	}


	/**
	 * Negative pr and indexes outside 1 to 6 are ignored; writing a note clears the connected
	 * flag, so the slot no longer counts as a continuation.
	 */
	public void setValue( int index, int pr, int time ) {
		if ( pr < 0 ) return;
		Value value = getStringValue( index );
		if ( value == null ) return;
		value.set( pr, time );
		
		_isConnected = false;
	}
	
	/**
	 * Silent strings also receive the time, so the next setValue or BaseNote.getTime sees a
	 * consistent duration on every string.
	 */
	public void setTime( int time ) {
		Value 	value;
		value = getStringValue( 1 );
		if ( value != null ) {
			value.setTime( time );
		}
		value = getStringValue( 2 );
		if ( value != null ) {
			value.setTime( time );
		}
		value = getStringValue( 3 );
		if ( value != null ) {
			value.setTime( time );
		}
		value = getStringValue( 4 );
		if ( value != null ) {
			value.setTime( time );
		}
		value = getStringValue( 5 );
		if ( value != null ) {
			value.setTime( time );
		}
		value = getStringValue( 6 );
		if ( value != null ) {
			value.setTime( time );
		}
	}
	
	public void removeValue( int index ) {
		Value value = getStringValue( index );
		if ( value == null ) return;
		value.clear();
	}

	public void setIsConnected( boolean b ) {
		_isConnected = b;
		
	}
	public void setTie( boolean b ) {
		_tie = b;

	}
	public void setVibrato( boolean b ) {
		_vibrato = b;
	}
	public boolean isVibrato() {
		return _vibrato;
	}
	
	public void setBendUp( int iBendUp ) {
		_bendUp = (byte)iBendUp;
	}
	public boolean isBendUp() {
		return _bendUp > 0 ? true : false;
	}
	public int getBendUp() {
		return _bendUp <= 0 ? 0 : _bendUp;
	}

	public void setBendDown( int iBendDown ) {
		_bendDown = (byte)iBendDown;
	}
	public boolean isBendDown() {
		return _bendDown > 0 ? true : false;
	}
	public int getBendDown() {
		return _bendDown <= 0 ? 0 : _bendDown;
	}

	public boolean isPM() {
		return _pm;
	}
	
	public void setPM( boolean pm ) {
		_pm = pm;
	}
	
	/**
	 * Compares only the _pragche of each string, with silent strings counted as -1, so durations,
	 * ties and effects do not affect equality.
	 */
	public boolean isSameValue( Cvant cv ) {
		if ( cv == null ) return false;
		
		if ( getStringPragche( 1 ) != cv.getStringPragche( 1 ) ) {
			return false;
		}
		if ( getStringPragche( 2 ) != cv.getStringPragche( 2 ) ) {
			return false;
		}
		if ( getStringPragche( 3 ) != cv.getStringPragche( 3 ) ) {
			return false;
		}
		if ( getStringPragche( 4 ) != cv.getStringPragche( 4 ) ) {
			return false;
		}
		if ( getStringPragche( 5 ) != cv.getStringPragche( 5 ) ) {
			return false;
		}
		if ( getStringPragche( 6 ) != cv.getStringPragche( 6 ) ) {
			return false;
		}
		
		return true;
	}
	
	
	public static class Value {
		protected boolean _on = false;
		protected int _pragche = 0;
		/**
		 * Defaults to an 8th, the same value that clear() restores.
		 */
		protected int _timeLen = TIME_8;
		
		public void set( Value newValue ) {
			if ( newValue == null ) return;
			_on = newValue._on;
			_pragche = newValue._pragche;
			_timeLen = newValue._timeLen;
		}
		public void setPragcheOnly( Value newValue ) {
			if ( newValue == null ) return;
			_on = newValue._on;
			_pragche = newValue._pragche;
		}

		public void clear() {
			_on = false;
			_pragche = 0;
			_timeLen = TIME_8;
		}

		public boolean isON() {
			return _on;
		}
		
		/**
		 * Any call to this setter turns the string on; clear() is the only way to silence it
		 * again.
		 */
		public void set( int pr, int timeLen ) {
			_pragche = pr;
			_timeLen = timeLen;
			_on = true;
		}
		public void setTime( int time ) {
			_timeLen = time;
		}
	}


	/**
	 * Up and down slides exclude each other: setting one zeroes the other.
	 */
	public void setSlideUp( int iSlideUp ) {
		_slideDown = 0; 
		_slideUp = (byte)iSlideUp;
	}
	public boolean isSlideUp() {
		return _slideUp > 0 ? true : false;
	}
	public int getSlideUp() {
		return _slideUp <= 0 ? 0 : _slideUp;
	}

	public void setSlideDown( int iSlideDown ) {
		_slideUp = 0; 
		_slideDown = (byte)iSlideDown;
	}
	public boolean isSlideDown() {
		return _slideDown > 0 ? true : false;
	}
	public int getSlideDown() {
		return _slideDown <= 0 ? 0 : _slideDown;
	}
	
	public void clearBends() {
		_bendUp = _bendDown = 0;
	}

	public void clearSlides() {
		_slideDown = _slideUp = 0;
	}
	
}
