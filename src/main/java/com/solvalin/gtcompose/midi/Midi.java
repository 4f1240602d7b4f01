package com.solvalin.gtcompose.midi;

import android.os.Environment;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.RepeatManager;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Midi {
    private Song _song=null;

    private Header _header=new Header();        // MIDI file header
    private RandomAccessFile  _rf=null;         // file to write
    private byte[]  _numBuf=new byte[4];        // buffer for numbers writing
    private byte[]  _tmpBuf=new byte[8];        // buffer for events writing
    private String  _filePath=null;             // path to save MIDI file just created
    private int     _trackLenPos=0;             // position where to write track overall length
    private int     _trackLen=0;                // current track length
    /**
     * This is the absolute tick where the current base note starts. It only moves forward, by the
     * base step.
     */
    private int     _deltaCounter=0;            // current delta counter rate
    /**
     * This is the absolute tick of the last event written. Every event's delta is its target tick
     * minus this value, so each writer must either set it or advance it by the ticks it wrote.
     */
    private int     lastUsedDelta=0;            // delta of the last written event
    private int _oldMetric=-1;                  // old taktrastr value to change it by need
    /**
     * This is the span, in ticks, taken away from the effect budget after each bend.
     */
    protected static final int BEND_DELTA=20;   // bend step delta

    //basic notes
    protected int  _string1_note = 64;         // e4 (high e)
    protected int  _string2_note = 59;         // b3
    protected int  _string3_note = 55;         // g3
    protected int  _string4_note = 50;         // d3
    protected int  _string5_note = 45;         // a2
    protected int  _string6_note = 40;         // e2  (low e)

    private Cvant   _playedCvant=null;      // current cvant being played
    /**
     * This is the absolute tick at which the sounding cvant's duration ends. 0 means nothing is
     * pending.
     */
    private int      _deltaCvantStop=0;      // at this delta current cvant should be stopped
    private boolean _wasTie=false;          // whether tie was
    private RepeatManager _repeatManager= new RepeatManager();           // repeat manager 

    /**
     * create midi with specified song
     * @param   song    song to export
     */
    private Midi( Song song )  {
        _song=song;
    }
    /**
     * craete MIDI file specified song
     * @param   song    song to export
     * @return  created file path, null on any error (memory can be not enough)
     */
    public static String export( Song song )  {
    	if( song==null )
    		return null;

        String sRet;
        try  {
            Midi m= new Midi(song);
            sRet=m.write();
        }
        catch( Throwable e )  {
            return null;
        }
        System.gc();

        return sRet;
    }
    /**
     * write MIDI file
     * @return  created file path, null on any error
     */
    public String write() throws IOException {
		if( _song==null )
			return null;
        // prepare RandomAccessFile
        RandomAccessFile  rFileForSave= 
                                getRFileForSave( getSongMidiFileName(_song) );
        if( rFileForSave==null )
    		return null;
    	try  {

	        _rf= rFileForSave;
	
	        // rewind to file start
	        _rf.seek( 0 );
	
	        // write header
	        writeHeader();
	
	        // write track
	        writeTrack();

    	}
	    catch( Throwable e ) {
            // Any failure while writing makes write() return null.
            _filePath=null;
			e.printStackTrace();
    	}
    	
        // close the file
        _rf.close();
        _rf=null;
        return _filePath;
    }
    /**
     * write 4-byte integer to current file position (Big-endian regime)
     * @param   i   int to write
     */
    protected void writeIntBigEndian( int i )  throws IOException {
        // Most significant byte first: 0x12345678 is written as 12 34 56 78.
        _numBuf[0]=(byte)((i>>24)&0x000000FF);
        _numBuf[1]=(byte)((i>>16)&0x000000FF);
        _numBuf[2]=(byte)((i>>8)&0x000000FF);
        _numBuf[3]=(byte)(i&0x000000FF);
        _rf.write( _numBuf );
    }
    /**
     * write 2-byte short to current file position (Big-endian regime)
     * @param   i   shot to write
     */
    protected void writeShortBigEndian( int i )  throws IOException {
        // Only the low 16 bits are written, high byte first.
        _numBuf[0]=(byte)((i>>8)&0x000000FF);
        _numBuf[1]=(byte)(i&0x000000FF);
        _rf.write( _numBuf, 0, 2 );
    }
    /**
     * write specified int as variable length number
     * @param   i   int to write
     * @return  bytes written
     */
    protected int writeVarLenNum( int i )  throws IOException {
        // A variable-length number holds 7 bits per byte, most significant group first, and every
        // byte but the last has bit 0x80 set. Leading zero groups are skipped, but never the last
        // one, so 0 is written as the single byte 0x00. For example, 200 = 1*128 + 72 gives groups
        // 0,0,1,72, and the bytes written are 0x81 0x48. Only 28 bits fit, so values up to
        // 0x0FFFFFFF are encoded as given.
        _numBuf[0]=(byte)((i>>21)&0x0000007F);
        _numBuf[1]=(byte)((i>>14)&0x0000007F);
        _numBuf[2]=(byte)((i>>7)&0x0000007F);
        _numBuf[3]=(byte)(i&0x0000007F);

        int zeroes=0;
        for( int j=0; j<3 && _numBuf[j]==0; j++ )
            zeroes++;
        for( int j=0; j<3; j++ )
            _numBuf[j]|=0x80;
        _rf.write( _numBuf, zeroes, 4-zeroes );
        return 4-zeroes;
    }
    /**
     * get file name for sepcified song
     * @param   song    song to get file name
     * @return  file name
     */
    private String  getSongMidiFileName( Song song )  {
        try{
            String sArt=song.getArtist();
            if( sArt==null )
                sArt="";
            String sTitle=song.getTitle();
            if( sTitle==null )
                sTitle="";
    
            // An empty or null title becomes "Unknown". An empty artist still leaves the leading
            // "_" separator, so artist "" and title "My Song" give "_My_Song.mid".
            if( sTitle.length()<=0 )
                sTitle="Unknown";
            StringBuilder sbRes= new StringBuilder();
    
            int nLen=sArt.length();
            char ch;
            for( int i=0; i<nLen; i++ )  {
                ch=sArt.charAt(i);
                if( isCharValidFileName(ch) )
                     sbRes.append( ch );
                else  if( Character.isWhitespace(ch) )
                    sbRes.append("_");
            }
            sbRes.append("_");
            nLen=sTitle.length();
            // In the title, only letters and digits are kept, whitespace becomes "_", and
            // everything else is dropped.
            for( int i=0; i<nLen; i++ )  {
                ch=sTitle.charAt(i);
                if( Character.isLetterOrDigit(ch) )
                    sbRes.append(ch);
                else  if( Character.isWhitespace(ch) )
                    sbRes.append("_");
            }
            sbRes.append(".mid");
            return sbRes.toString();
        }
        catch( Throwable e )  {
            // Any failure while building the name falls back to a fixed name, so the same file is
            // overwritten.
            return "unknown.mid";
        }
    }
    /**
     * get RandomAccessFile to save song in midi
     * @param   sFn MIDI file name 
     * @return  access file to write MIDI
     */
    private RandomAccessFile getRFileForSave( String sFn )  throws IOException {
        // external storage must be mounted
        if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
            return null;

        String sPath=Environment.getExternalStorageDirectory().getAbsolutePath();
        sPath+="/GuitarTabsX";
        File f= new File(sPath);
        // mkdir creates one level only, so the parent folder must be created before exported_midi.
        if( !f.exists() )
            f.mkdir();

        sPath+="/exported_midi";
        f= new File(sPath);
        if( !f.exists() )
            f.mkdir();

        if (!sPath.endsWith("/"))
            sPath+="/";
        sPath+= sFn;

        f=new File(sPath);
        // The path is recorded before the file is created. write() returns it unless the writing
        // itself fails.
        _filePath=sPath;

        // A song with the same artist and title replaces the earlier export.
        if( f.exists() )
            f.delete();
        f.createNewFile();

        return new RandomAccessFile(f,"rw");
    }
    /**
     * write file header to current position (by Big-endian)
     */
    private void writeHeader() throws IOException  {
        _rf.write( _header._name );       	// write name
        writeIntBigEndian( _header._len );       // write length
        writeShortBigEndian( _header._format );  // write format
        writeShortBigEndian( _header._tracksNum );   // write tracks num
        writeShortBigEndian( _header._delta );   // write delta value
    }
    /**
     * write file track to current position (calc and rewrite track length)
     */
    private void  writeTrack()  throws IOException {
        // This must be 0 before writeTrackStart: that value is written as the length placeholder,
        // and only bytes written after the length field are counted.
        _trackLen=0;

        // write track start
        writeTrackStart();

        // write data
        writeSong();

        // write end of track meta event
        _trackLen+=writeVarLenNum( 0 );
        // End-of-track meta event (delta 0, FF 2F 00). It must be the last event in the track.
        _tmpBuf[0]=(byte)0xff;
        _tmpBuf[1]=(byte)0x2f;
        _tmpBuf[2]=(byte)0x00;
        _rf.write( _tmpBuf, 0, 3 );
        _trackLen+=3;

        // overwrite track length
        _rf.seek( _trackLenPos );
        // The seek moves the file pointer back to the placeholder, so this must stay the last
        // write. The length excludes the track id and the length field itself.
        writeIntBigEndian( _trackLen );
    }
    /**
     * set instrument on specified delta value (channel at current position)
     * @param   delta   delta value
     */
    private void guitarToChannel1( int delta )  throws IOException {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xc0;
        _tmpBuf[1]=(byte)0x1f;
        _rf.write( _tmpBuf, 0, 2 );
        _trackLen+=2;
    }
    private void bassToChannel1( int delta )  throws IOException {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xc0;
        _tmpBuf[1]=(byte)0x23;
        _rf.write( _tmpBuf, 0, 2 );
        _trackLen+=2;
    }
    private void ukuleleToChanel1( int delta )  throws IOException {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xc0;
        _tmpBuf[1]=(byte)0x19;
        _rf.write( _tmpBuf, 0, 2 );
        _trackLen+=2;
    }
    private void banjoToChanel1( int delta )  throws IOException {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xc0;
        _tmpBuf[1]=(byte)0x69;
        _rf.write( _tmpBuf, 0, 2 );
        _trackLen+=2;
    }
    /**
     * set tempo on specified delta value (write track info meta event)
     * @param   delta   delta value      
     * @param   bpm     beats in minute (tempo)
     */
    private void  tempo( int delta, double bpm )  throws IOException {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xff;
        _tmpBuf[1]=(byte)0x51;
        _tmpBuf[2]=(byte)0x03;

        // delta of microseconds per one quater (*6*10^7)
        int quarterDelta=(int)(6.0E7/bpm);
        _tmpBuf[3]=(byte)((quarterDelta>>16)&0x000000ff);
        _tmpBuf[4]=(byte)((quarterDelta>>8)&0x000000ff);
        _tmpBuf[5]=(byte)(quarterDelta&0x000000ff);
        _rf.write( _tmpBuf, 0, 6 );
        _trackLen+=6;

        // store last delta
        lastUsedDelta=delta;
    }
    /**
     * set time signature on specified delta value (write track info meta event)
     * @param   delta   delta value      
     * @param   num     numerator
     * @param   denom   denominator
     */
    private void  timeSignature( int delta, int num, int denom )  
                        throws IOException  {
        // calc delta from last used
        int nDelta=delta-lastUsedDelta;

        // write delta
        _trackLen+=writeVarLenNum( nDelta );

        // write command
        _tmpBuf[0]=(byte)0xff;
        _tmpBuf[1]=(byte)0x58;
        _tmpBuf[2]=(byte)0x04;

        // numerator
        _tmpBuf[3]=(byte)num;
        // denominator
        int nDenomPart=0x02;
        // The denominator is written as a power of two: 4→2, 8→3, 16→4. Any other value falls back
        // to 2, which means a quarter.
        switch( denom )  {
            case 4:
                    nDenomPart=0x02; 
            break;
            case 8:
                    nDenomPart=0x03; 
            break;
            case 16:
                    nDenomPart=0x04; 
            break;
        }
        _tmpBuf[4]=(byte)nDenomPart;
        // These are the standard time signature fields: MIDI clocks per metronome click (24) and
        // 32nd notes per quarter (8).
        _tmpBuf[5]=(byte)0x18;
        _tmpBuf[6]=(byte)0x08;
        _rf.write( _tmpBuf, 0, 7 );
        _trackLen+=7;

        // store last delta
        lastUsedDelta=delta;
    }
    /**
     * write track initial sequence to current position: time signature, tempo, program
     */
    private void writeTrackStart()  throws IOException  {
        // write track chunk id (MTrk)
        byte[] bTrackName= { 0x4d, 0x54, 0x72, 0x6b };
        _rf.write( bTrackName );
        // Header size 14 plus the 4-byte track id gives 18, which is where the track length field
        // sits.
        _trackLenPos=_header.getSize()+bTrackName.length; 

        // write track length mark place (must be overwritten finally)
        writeIntBigEndian( _trackLen );

        Takt takt=_song.getTakt(0);
        // A null first takt writes no time signature here.
        taktMetric(takt);
        // write tempo
        double bpm=_song.getBPM();
        tempo( _deltaCounter, bpm );

        //write instrument: 1 - bass, 2 - ukulele, 3 - banjo, others - guitar
        int nInstrument= _song.getInstrument();
        // Exactly one program change is written. Any unlisted instrument value is written as
        // guitar.
        if (nInstrument == Song.BASS){
            bassToChannel1(_deltaCounter);
        } else if (nInstrument == Song.UKULELE){
            ukuleleToChanel1(_deltaCounter);
        }
        else if (nInstrument == Song.BANJO){
            banjoToChanel1(_deltaCounter);
        }
        else {
            guitarToChannel1(_deltaCounter);
        }
    }
    /**
     * set takt metric if needed (takt metric has changed)
     * @param   takt        takt information
     */
    private void taktMetric( Takt takt )  throws IOException  {
        if( takt==null )
            return;

        int nNewMetr= takt.getMetric();
        // A time signature is written only when the metric differs from the last one. _oldMetric
        // starts at -1, so the first takt with a metric always writes one. The second call for
        // takt 0 from writeTakt writes nothing.
        if( nNewMetr==_oldMetric )
            return;
        _oldMetric=nNewMetr;

        // use or need to change metric - set new metric by it
        int nNumerator=4;
        int nDenominator=4;
        // Unlisted metric values are written as 4/4.
        switch( _oldMetric )  {
            case Takt.METRIC_34: // 3/4
                    nNumerator=3;
                    nDenominator=4; 
            break;
            case Takt.METRIC_24: // 2/4
                    nNumerator=2;
                    nDenominator=4; 
            break;
            case Takt.METRIC_54: // 5/4
                    nNumerator=5;
                    nDenominator=4; 
            break;
            case Takt.METRIC_64: // 6/4
                    nNumerator=6;
                    nDenominator=4; 
            break;
            case Takt.METRIC_58: // 5/8
                    nNumerator=5;
                    nDenominator=8; 
            break;
            case Takt.METRIC_78: // 7/8
                    nNumerator=7;
                    nDenominator=8; 
            break;
            case Takt.METRIC_98: // 9/8
                    nNumerator=9;
                    nDenominator=8; 
            break;
            case Takt.METRIC_128: // 12/8
                    nNumerator=12;
                    nDenominator=8; 
            break;
        }
        timeSignature( _deltaCounter, nNumerator, nDenominator );
    }
    /**
     * write song track content to current position
     */
    private void writeSong()  throws IOException  {
        // The repeat state must not carry over from an earlier write.
        _repeatManager.clear();

        // set tunning of the song
        setTunning(_song.getTunning());

        int nCnt = _song.getTaktsCount();
        _playedCvant=null;
        _wasTie=false;
        Takt takt;
        for( int i=0; i< nCnt; ) {
            // write one takt
            takt= _song.getTakt(i);
            if( takt._startRepeat )
                _repeatManager.addStart( i );
            if( takt._endRepeat )
                _repeatManager.addEnd( i );

            // set metric and write takt data itself
            writeTakt(takt);
            // The next index comes from the repeat manager, not i+1, so takts inside repeats are
            // written again. The loop ends only when it returns an index of nCnt or more.
            i=_repeatManager.getNextTakt( i );
        }
        // Closes the note still sounding after the last takt, before the end-of-track event.
        stopPrevCvant( _deltaCounter, _playedCvant );
    }
    /**
     * write takt information to current position
     * @param takt  takt to write
     */
    private void  writeTakt( Takt takt )  throws IOException  {
        int nTime0=_deltaCounter;

        // set metric
        taktMetric(takt);

        // walk for base nodes
        int type = takt.getBase();
        // One base note lasts 48 ticks for BASE_8 and 96 ticks for any other base.
        int nStep=(type==Takt.BASE_8)?48:96;
        BaseNote note;
        int nCnt= takt.getBaseNotesCount();
        for( int j=0; j<nCnt; j++ ) {
            note = takt.getBaseNote(j);
            int nBaseNoteStart=_deltaCounter;
            if( note!=null )
                writeNote( nBaseNoteStart, note );

            // The grid advances from the base note's start, not from where writeNote stopped. A
            // null base note still uses up its step as silence.
            _deltaCounter=nBaseNoteStart+nStep; // shift to next base note position
        }
    }
    /**
     * write some base note
     * @param nTime0    delta the base note starts at
     * @param note      the base note to write
     */
    private void writeNote( int nTime0, BaseNote note )  throws IOException  {
        int cvantsCount=note.getCvantsCount();
        Cvant cvant;
        int nDelta, nTime, nCvantValNew;
        boolean bPlayCvantWasChanged;   // did current cvant was another to previous
        nTime=nTime0;
        // The spacing between the cvants of this base note is the same for all of them.
        nDelta= getDeltaTime( note.getCvantTime() );
        for( int i=0; i<cvantsCount; i++ )  {
            cvant=note.getCvant(i);
            if( cvant!=null )  {
                if( cvant.hasNote() ) {    // when cvant with some value to play
                    bPlayCvantWasChanged= true;
                    // A tie into a cvant with the same value writes no new note-on. The sounding
                    // note is kept and only its vibrato is continued.
                    if( _wasTie  &&  _playedCvant!=null )  {    // when same value was just played
                        if( cvant.isSameValue(_playedCvant) )  {
                            bPlayCvantWasChanged= false;

                            // continue previous cvant with its effects
                            if( _playedCvant.isVibrato() )  {
                                if( _playedCvant.isBendUp() && !_playedCvant.isBendDown() )
                                    vibratoUp( nDelta );
                                else    // only DOWN bends or both bends
                                    vibrato( nDelta );
                            }
                            // The stop tick is moved on only once the previous duration has run
                            // out, so a tied cvant inside a longer note does not shorten it.
                            if( nTime>=_deltaCvantStop )  {
                                _wasTie= cvant.isTie();
                                _deltaCvantStop=nTime+ getDeltaTime(cvant.getTime());
                            }
                        }
                    }

                    if( bPlayCvantWasChanged )  {
                        stopPrevCvant( nTime, _playedCvant );
                        // The first cvant of a base note is written louder (see startNote).
                        if( i==0 )  {
                            startNewCvant( nTime, cvant, true );
                        }
                        else
                            startNewCvant( nTime, cvant, false );

                        // apply cvant modifiers: bends, vibrato...
                        nCvantValNew=nDelta;
                        if( cvant.isBendUp() )  {
                            bendup( nCvantValNew, cvant.getBendUp() );
                            nCvantValNew-=BEND_DELTA;
                        }

                        if( cvant.isBendDown()  &&  nCvantValNew>0 )  {
                            benddown( nCvantValNew, cvant.getBendDown() );
                            nCvantValNew-=BEND_DELTA;
                        }
                        if( cvant.isVibrato()  &&  nCvantValNew>0 )  {
                            if( cvant.isBendUp() && !cvant.isBendDown() )
                                vibratoUp( nCvantValNew );
                            else    // only DOWN bends or both bends
                                vibrato( nCvantValNew );
                        }

                        // The stop tick comes from the cvant's own duration, which may be longer
                        // or shorter than the spacing nDelta between cvants.
                        _deltaCvantStop= nTime+getDeltaTime( cvant.getTime() );
                        _wasTie= cvant.isTie();
                        _playedCvant=cvant;
                    }
                }
                else  {         // when cvant only for effects: bend, vibrato...
                	// A cvant with no note only carries effects. If it is tied or connected, it
                	// extends the sounding note. Otherwise the note is stopped once its time has
                	// expired, or its vibrato goes on until then.
                	if( _wasTie  ||  cvant.isConnected() ) {
	                    if( _playedCvant!=null  &&  _playedCvant.isVibrato() )  {
	                        if( _playedCvant.isBendUp() && !_playedCvant.isBendDown() )
	                            vibratoUp( nDelta );
	                        else    // only DOWN bends or both bends
	                            vibrato( nDelta );
	                    }
	                    if( nTime>=_deltaCvantStop )  {
	                    	// need to change previous cvant cause one's time has expired
	                        _wasTie= cvant.isTie();
	                        _deltaCvantStop=nTime+ getDeltaTime(cvant.getTime());
	                    }
                	}
                    else if( nTime>=_deltaCvantStop )  {
                    	// previous cvant's time expired and
                    	// current cvant doesn't need to continue previous cvant: stop it
                    	stopPrevCvant( nTime, _playedCvant );
                        // This resets state after the stop so a later effects-only cvant has
                        // nothing to continue.
                        _deltaCvantStop=0;
                        _playedCvant=null;
                        _wasTie=false;
                    }
                    else if( _playedCvant!=null  &&  _playedCvant.isVibrato() )  {
                            if( _playedCvant.isBendUp() && !_playedCvant.isBendDown() )
                                vibratoUp( nDelta );
                            else    // only DOWN bends or both bends
                                vibrato( nDelta );
                    }
                }
            }
            else  {     // when cvant is for pause 
                // A null cvant is a rest. The sounding note is stopped and all tie state is reset,
                // so the next note always starts fresh.
                stopPrevCvant( nTime, _playedCvant );
                _deltaCvantStop=0;
                _playedCvant=null;
                _wasTie=false; // initial false
            }
            
            // nTime moves by the fixed spacing whatever each cvant's duration is.
            nTime+=nDelta;
        }
    }
    /**
     * start new cvant with specified delta value
     * @param   nDelta delta value to write
     * @param   cvant cvant to start
     * @param   bFirst whether it is first played cvabnt
     */
    private void startNewCvant( int nDelta, Cvant cvant, boolean bFirst ) 
    										throws IOException {
        if( cvant==null  ||  !cvant.hasNote() )
            return;

        // Only the first note event of the chord carries the elapsed ticks. lastUsedDelta moves to
        // nDelta at once, because the note events themselves do not update it.
        int nCurDelta=nDelta-lastUsedDelta;
        lastUsedDelta=nDelta;   // reset counter
        int nCurStringPitch;

        // start one note - write standart delta
        nCurStringPitch=cvant.getStringPragche(1);
        // Values outside 0..24 mean the string is not played. After the first played string, the
        // delta becomes 0, so all strings of the chord sound at the same tick.
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string1_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
        // start second note
        nCurStringPitch=cvant.getStringPragche(2);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string2_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
        // start third note
        nCurStringPitch=cvant.getStringPragche(3);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string3_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
        // start fourth note
        nCurStringPitch=cvant.getStringPragche(4);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string4_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
        // start fifth note
        nCurStringPitch=cvant.getStringPragche(5);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string5_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
        // start sixth note
        nCurStringPitch=cvant.getStringPragche(6);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            startNote( nCurDelta, _string6_note+nCurStringPitch, bFirst );
            nCurDelta=0;
        }
    }
    /**
     * stop previous given cvant with specified delta value
     * @param   nDelta delta value to write
     * @param   cvant cvant to stop
     */
    private void stopPrevCvant( int nDelta, Cvant cvant ) 
    							throws IOException {
        if( cvant==null  ||  !cvant.hasNote() )
            return;

        int nCurDelta=nDelta-lastUsedDelta;
        lastUsedDelta=nDelta;   // reset counter
        int nCurStringPitch;

        // stop one note - write standart delta
        nCurStringPitch=cvant.getStringPragche(1);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string1_note+nCurStringPitch );
            nCurDelta=0;
        }
        // stop second note
        nCurStringPitch=cvant.getStringPragche(2);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string2_note+nCurStringPitch );
            nCurDelta=0;
        }
        // stop third note
        nCurStringPitch=cvant.getStringPragche(3);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string3_note+nCurStringPitch );
            nCurDelta=0;
        }
        // stop fourth note
        nCurStringPitch=cvant.getStringPragche(4);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string4_note+nCurStringPitch );
            nCurDelta=0;
        }
        // stop fifth note
        nCurStringPitch=cvant.getStringPragche(5);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string5_note+nCurStringPitch );
            nCurDelta=0;
        }
        // stop sixth note
        nCurStringPitch=cvant.getStringPragche(6);
        if( nCurStringPitch>=0  &&  nCurStringPitch<25 )  {
            stopNote( nCurDelta, _string6_note+nCurStringPitch );
            nCurDelta=0;
        }
        if( _playedCvant.isVibrato()  ||  
            _playedCvant.isBendUp()  ||  _playedCvant.isBendDown() )
            restorePitch();
        
    }
    /**
     * stop one note with specified delta value
     * @param   nDelta delta value to write
     * @param   nNoteVal note value to stop
     */
    private void stopNote( int nDelta, int nNoteVal )  throws IOException {
        _trackLen+=writeVarLenNum( nDelta );

        // write note stop event
        _tmpBuf[0]=(byte)0x80;
        _tmpBuf[1]=(byte)nNoteVal;
        // This is a note-off on channel 1 with release velocity 0x40 (64).
        _tmpBuf[2]=(byte)0x40;
        _rf.write( _tmpBuf, 0, 3 );
        _trackLen+=3;
    }
    /**
     * start one note with specified delta value
     * @param   nDelta delta value to write
     * @param   nNoteVal note value to start
     * @param   bFirst whether it is first cvant of base note
     */
    private void startNote( int nDelta, int nNoteVal, boolean bFirst )  
    											throws IOException {
        _trackLen+=writeVarLenNum( nDelta );

        // write note start event
        _tmpBuf[0]=(byte)0x90;
        _tmpBuf[1]=(byte)nNoteVal;
        // Velocity 0x72 (114) accents the first cvant of a base note, and 0x64 (100) is used
        // otherwise.
        if( bFirst )
            _tmpBuf[2]=(byte)0x72;  // louder
        else
            _tmpBuf[2]=(byte)0x64;  // quiter
        _rf.write( _tmpBuf, 0, 3 );
        _trackLen+=3;
    }
    /**
     * set tunning to use
     * @param   nCode tunning code
     */
    public void setTunning( int nCode )  {
        // Every call first resets to the standard six-string values. An unknown code therefore
        // gives standard tuning, and nothing is left over from an earlier call.
        _string1_note = 64;         // e4 (high e)
        _string2_note = 59;         // b3
        _string3_note = 55;         // g3
        _string4_note = 50;         // d3
        _string5_note = 45;         // a2
        _string6_note = 40;         // e2  (low e)

        switch( nCode )  {
            case Song.TUNNING_DROPPED_D:     _string6_note = 38;         // d2
            break;
            case Song.TUNNING_BARITONE:     _string1_note = 59;         // b3
                        _string2_note = 54;         // gb3 (f#)
                        _string3_note = 50;         // d3
                        _string4_note = 45;         // a2
                        _string5_note = 40;         // e2
                        _string6_note = 35;         // b1
            break;
            case Song.TUNNING_DOWN_HALF:     _string1_note = 63;         // eb4
                        _string2_note = 58;         // bb3
                        _string3_note = 54;         // gb3 (f#)
                        _string4_note = 49;         // db3 (c#) 
                        _string5_note = 44;         // ab2
                        _string6_note = 39;         // eb2
            break;
            case Song.TUNNING_OPEN_G:     _string1_note = 62;         // d4
                        _string2_note = 59;         // b3
                        _string3_note = 55;         // g3
                        _string4_note = 50;         // d3
                        _string5_note = 43;         // g2
                        _string6_note = 38;         // d2
            break;
            case Song.TUNNING_OPEN_D:     _string1_note = 62;         // d4
                        _string2_note = 57;         // a3
                        _string3_note = 54;         // gb3 (f#)
                        _string4_note = 50;         // d3
                        _string5_note = 45;         // a2
                        _string6_note = 38;         // d2
            break;
            case Song.TUNNING_OPEN_A:     _string1_note = 64;         // e4
                        _string2_note = 57;         // a3
                        _string3_note = 52;         // e3
                        _string4_note = 49;         // db3 (c#)
                        _string5_note = 45;         // a2
                        _string6_note = 40;         // e2
            break;
            case Song.TUNNING_DROPPED_B:     _string1_note = 61;         // c#4 (db4)
                        _string2_note = 56;         // g#3 (ab3)
                        _string3_note = 52;         // e3
                        _string4_note = 47;         // b2
                        _string5_note = 42;         // gb2 (f#)
                        _string6_note = 35;         // b1
            break;
            case Song.TUNNING_DROPPED_A:     _string1_note = 59;         // b3
                        _string2_note = 54;         // gb3 (f#)
                        _string3_note = 50;         // d3
                        _string4_note = 45;         // a2
                        _string5_note = 40;         // e2
                        _string6_note = 33;         // a1
            break;
            case Song.TUNNING_STANDARD_BASS:     _string1_note = 52;         // e3
                        _string2_note = 47;         // b2
                        _string3_note = 43;         // g2
                        _string4_note = 38;         // d2
                        _string5_note = 33;         // a1
                        _string6_note = 28;         // e1
            break;
            case Song.TUNNING_DROPPED_D_BASS:    _string1_note = 52;         // e3
                        _string2_note = 47;         // b2
                        _string3_note = 43;         // g2
                        _string4_note = 38;         // d2
                        _string5_note = 33;         // a1
                        _string6_note = 26;         // d1
            break;
            case Song.TUNNING_DOWN_HALF_BASS:    _string1_note = 51;         // eb3
                        _string2_note = 46;         // bb2
                        _string3_note = 42;         // gb2 (f#)
                        _string4_note = 37;         // db2 (c#)
                        _string5_note = 32;         // ab1 (g#)
                        _string6_note = 27;         // eb1
            break;
            case Song.TUNNING_DROPPED_A_DIEZ:    _string1_note = 60;         // c4
                        _string2_note = 55;         // g3
                        _string3_note = 51;         // eb3
                        _string4_note = 46;         // bb2
                        _string5_note = 41;         // f2
                        _string6_note = 34;         // bb1
            break;
            case Song.TUNNING_DROPPED_DG:    _string1_note = 64;         // e4
                        _string2_note = 59;         // b3
                        _string3_note = 55;         // g3
                        _string4_note = 50;         // d3
                        _string5_note = 43;         // g2
                        _string6_note = 38;         // d2
            break;
            case Song.TUNNING_DROPPED_C:    _string1_note = 62;         // d4
                        _string2_note = 57;         // a3
                        _string3_note = 53;         // f3 (e#)
                        _string4_note = 48;         // c3
                        _string5_note = 43;         // g2
                        _string6_note = 36;         // c2
            break;
            case Song.TUNNING_STANDARD_UKE:    _string1_note = 69;         // a4
                        _string2_note = 64;         // e4
                        _string3_note = 69;         // a4
                        _string4_note = 64;         // e4
                        _string5_note = 60;         // c4
                        _string6_note = 67;         // g4
            break;
            case Song.TUNNING_BARITONE_UKE:    _string1_note = 64;         // e4
                        _string2_note = 59;         // b3
                        _string3_note = 64;         // e4
                        _string4_note = 59;         // b3
                        _string5_note = 55;         // g3
                        _string6_note = 50;         // d3
            break;
            case Song.TUNNING_D_UKE:    _string1_note = 71;         // b4
                        _string2_note = 66;         // gb4 (f#)
                        _string3_note = 71;         // b4
                        _string4_note = 66;         // gb4 (f#)
                        _string5_note = 62;         // d4
                        _string6_note = 69;         // a4
            break;
            case Song.TUNNING_DROPPED_C_DIEZ:    _string1_note = 63;         // eb4
                        _string2_note = 58;         // bb3
                        _string3_note = 54;         // gb3 (f#)
                        _string4_note = 49;         // db3 (c#) 
                        _string5_note = 44;         // ab2
                        _string6_note = 37;         // db2 (c#)
            break;
            case Song.TUNNING_OPEN_E:    _string1_note = 64;         // e4
                        _string2_note = 59;         // b3
                        _string3_note = 56;         // ab3 (g#)
                        _string4_note = 52;         // e3
                        _string5_note = 47;         // b2
                        _string6_note = 40;         // e2
            break;
            case Song.TUNNING_DOWN_ONE:    _string1_note = 62;         // d4
                        _string2_note = 57;         // a3
                        _string3_note = 53;         // f3 (e#)
                        _string4_note = 48;         // c3
                        _string5_note = 43;         // g2
                        _string6_note = 38;         // d2
            break;
            case Song.TUNNING_OPEN_G_BANJO:    _string1_note = 62;         // d4
                        _string2_note = 62;         // d4
                        _string3_note = 59;         // b3
                        _string4_note = 55;         // g3
                        _string5_note = 50;         // d3
                        _string6_note = 62;         // d4
            break;
            case Song.TUNNING_DOUBLE_C_BANJO:    _string1_note = 62;         // d4
                        _string2_note = 62;         // d4
                        _string3_note = 60;         // c4 (b#)
                        _string4_note = 55;         // g3
                        _string5_note = 48;         // c3
                        _string6_note = 62;         // d4
            break;
            case Song.TUNNING_OPEN_C:    _string1_note = 64;         // e4
                        _string2_note = 60;         // c4   (b#)
                        _string3_note = 55;         // g3
                        _string4_note = 48;         // c3
                        _string5_note = 43;         // g2
                        _string6_note = 36;         // c2
            break;
            case Song.TUNNING_LOWG_UKE:    _string1_note = 69;         // a4
                        _string2_note = 64;         // e4
                        _string3_note = 69;         // a4
                        _string4_note = 64;         // e4
                        _string5_note = 60;         // c4
                        _string6_note = 55;         // g3
            break;
            case Song.TUNNING_PORTO:    _string1_note = 59;         // b3
                        _string2_note = 57;         // a3
                        _string3_note = 52;         // e3
                        _string4_note = 47;         // b2
                        _string5_note = 45;         // a2
                        _string6_note = 38;         // d2
            break;
            case Song.TUNNING_DADGAD:    _string1_note = 62;         // d4
                        _string2_note = 57;         // a3
                        _string3_note = 55;         // g3
                        _string4_note = 50;         // d3
                        _string5_note = 45;         // a2
                        _string6_note = 38;         // d2
            break;
        }
    }
    /**
     * write vibrato with specified delta value
     * @param   nDelta delta value to write
     */
    private void vibrato( int nDelta )  throws IOException {
        int nPitchShift=8192+682;   // pitch bend value
        int nPitchDeltaPlus=682;    // pitch bend step
        int nStep=4;
        // One pitch bend event every 4 ticks, swinging between 8192 (centre) and 10240 in steps of
        // 682, so the pitch only rises above the note. The first value is 8874, then 9556 and
        // 10238, and the next is clamped to 10240 and turns back down. For nDelta=48, nStep runs
        // 4..44, which gives 11 events covering 44 ticks.
        while( nStep<nDelta )  {
            pitchChange( 4, nPitchShift );

            nPitchShift+=nPitchDeltaPlus;
            if( nPitchShift>=(8192+2048) )  {
                nPitchShift= 8192+2048;
                nPitchDeltaPlus=-682;
            }
            if( nPitchShift<=8192 )  {
                nPitchShift= 8192;
                nPitchDeltaPlus=+682;
            }

            nStep+=4;
            // The pitch events carry their own fixed deltas, so the running absolute position must
            // be advanced here. Without this, the next event's delta (target - lastUsedDelta)
            // would count these ticks twice.
            lastUsedDelta+=4;
        }
    }
    /**
     * write up-vibrato with specified delta value
     * @param   nDelta delta value to write
     */
    private void vibratoUp( int nDelta )  throws IOException {
        int nPitchShift= 16383-682;   // pitch bend value
        int nPitchDeltaPlus=-682;    // pitch bend step
        int nStep=4;
        // This is the same swing as vibrato, but it runs between 14335 and 16383, the top of the
        // bend range. It is used for a note that is held bent up, so the vibrato stays around the
        // raised pitch.
        while( nStep<nDelta )  {
            pitchChange( 4, nPitchShift );

            nPitchShift+=nPitchDeltaPlus;
            if( nPitchShift>=(16383) )  {
                nPitchShift= 16383;
                nPitchDeltaPlus=-682;
            }
            if( nPitchShift<=(16383-2048) )  {
                nPitchShift= 16383-2048;
                nPitchDeltaPlus=+682;
            }

            nStep+=4;
            lastUsedDelta+=4;
        }
    }
    /**
     * restore pitch - turn off vibrato and bends
     * after seveal vibratos or bends we must turn off pitch impulse 
     */
    private void restorePitch()  throws IOException {
        // The delta is 0, so the reset sounds at the same tick as the note-offs and does not move
        // lastUsedDelta.
        pitchChange( 0, 8192 );
    }
    /**
     * write string bend UP with specified delta value
     * @param   nDelta delta value to write
     * @param   nBendHalf bend type (1:half bend, others:full bend)
     */
    private void bendup( int nDelta, int nBendHalf )  throws IOException  {
        // The pitch bend range is 0..16383 with 8192 as the centre. A half bend (nBendHalf==1)
        // stops at 12287; any other value goes to 16383.
        int s=8192;
    	int nFin= 16383;
    	if( nBendHalf==1 )
    		nFin=12287;
        // The bend is split into ten steps, one event every 2 ticks. For a full bend the step is
        // (16383-8192)/10 = 819, and ten steps reach 16382, so an 11th event clamps to 16383. For
        // a half bend the step is 409, and it ends at 12287 the same way. Fewer events are written
        // if nDelta runs out first.
        int tg=(nFin-8192)/10;
        int t=2;
        while( t<nDelta  &&  s<nFin )  {
            s+=tg;
            if( s>=nFin )
                s= nFin;

            pitchChange( 2, s );
            t+=2;
            lastUsedDelta+=2;
            if( s>=nFin )
                break;
        }
    }
    /**
     * write string bend DOWN with specified delta value
     * @param   nDelta delta value to write
     * @param   nBendHalf bend type (1:half bend, others:full bend)
     */
    private void benddown( int nDelta, int nBendHalf )  throws IOException  {
        int s= 16383;
    	if( nBendHalf==1 )
    		s=12287;
    	
        // This walks down from the bent value to the centre 8192 in tenths: the step is -819 for a
        // full bend and -409 for a half bend. The first event written is already one step below
        // the top (15564 for a full bend).
        int tg=-((s-8192)/10);
        int t=2;
        while( t<nDelta  &&  s>8192 )  {
            s+=tg;
            if( s<=8192 )
                s= 8192;

            pitchChange( 2, s );
            t+=2;
            lastUsedDelta+=2;
            if( s<=8192 )
                break;
        }
    }
    /**
     * write pitch change event
     * @param   nDelta delta value to write
     * @param   nVal pitch value
     */
    private void pitchChange( int nDelta, int nVal )  throws IOException {
        _trackLen+=writeVarLenNum( nDelta );

        // write pitch bend event
        _tmpBuf[0]=(byte)0xE0;
        // A 14-bit bend value is sent low 7 bits first, then high 7 bits. For example, 8192
        // (centre) is sent as 0x00 0x40. Values outside 0..16383 are masked.
        _tmpBuf[1]=(byte)(nVal&0x7f);
        _tmpBuf[2]=(byte)((nVal>>7)&0x7f);
        _rf.write( _tmpBuf, 0, 3 );
        _trackLen+=3;
    }
    /**
     * get delta time for given cvant value
     * @param   nCode cvant value
     */
    private int getDeltaTime( int nCode )  {
        // The ticks assume the header's 96 ticks per quarter. 96 is the default for any unlisted
        // code, 48 is half of that, and 72 is 1.5 × 48. 32 is 96/3, 24 is a quarter of 96, and 36
        // is 1.5 × 24. 19 is 96/5 rounded down, so five such steps make 95 ticks, not 96. 16 is
        // 96/6 and 12 is 96/8.
        int nRet=96;
        switch( nCode )  {
            case   Cvant.TIME_8:
                        nRet=48;
            break;
            case   Cvant.TIME_8_TOCHKA:
                        nRet=72;
            break;
            case   Cvant.TIME_t8:
                        nRet=32;
            break;
            case   Cvant.TIME_16:
                        nRet=24;
            break;
            case   Cvant.TIME_16_TOCHKA:
                        nRet=36;
            break;
            case   Cvant.TIME_8_TUPLET_5:
                        nRet=19;
            break;
            case   Cvant.TIME_t16:
                        nRet=16;
            break;
            case   Cvant.TIME_32:
                        nRet=12;
            break;
        }
        return nRet;
    }
    /**
     * check whether given character valie for file name
     * @param   ch chatacter to check
     * @return  true if char valid\can be as symbol in file name
     */
    private boolean isCharValidFileName( char ch )  {
         // Returns false only for the listed characters. Every other character, including
         // non-ASCII letters, is accepted.
         switch( ch )  {
            case '\\':
            case '&':
            case ';':
            case '!':
            case '\'':
            case '"':
            case '.':
            case ':':
            case '*':
            case '?':
            case '/':
            case '<':
            case '>':
            case '{':
            case '}':
            case 0x0a:
            case ')':
            case '(':
                            return false;
        }
        return true;
    }

    //
    // internal class to hold MIDI header information
    //
    protected static class Header  {
        protected byte[] _name = { 0x4d, 0x54, 0x68, 0x64 };
        protected  int _len = 6;
        /**
         * Format 0 means a single track, which matches _tracksNum and the one writeTrack call.
         */
        protected short _format = 0;
        protected short _tracksNum = 1;
        
        /**
         * All tick constants in this class (48, 96, getDeltaTime, bend and vibrato steps) assume
         * this resolution.
         */
        protected short _delta = 96;   // ticks per quarter note
        
        public int  getSize()  {
            // The header is 14 bytes in total: the 6 data bytes plus 4 for the id and 4 for the
            // length.
            return _len+8; // 4 for name and 4 for value length itself
        }
    }
}
