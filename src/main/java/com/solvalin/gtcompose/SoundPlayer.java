package com.solvalin.gtcompose;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.RepeatManager;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

// plays a song: walks it as Midi does, plucks one string model per string, runs the sound through
// the resonator (clean) or the distortion and the speakers, writes it to an AudioTrack from its own thread
public class SoundPlayer implements Runnable {

	public interface StopListener {
		void onStop();
	}

	public interface SelectionPlayListener {
		void saveSelection();
		void restoreSelection();
		void setPlaySelection(int takt, int baseNote, int cvant);
	}

	public static final int SAMPLE_RATE = 44100;
	protected static final int FRAMES = 1024;		// stereo frames in one written block
	protected static final int TAIL = 8192;			// frames played after the last note stops
	protected static final int BEND_DELTA = 20;		// bend step delta, as in Midi
	protected static final int QUARTER = 96;		// ticks per quarter, as in Midi

	protected static final int EV_SELECT = 0;
	protected static final int EV_NOTE = 1;
	protected static final int EV_DEAD = 2;
	protected static final int EV_OFF = 3;
	protected static final int EV_PITCH = 4;

	// MIDI notes of the strings 1..6 for each tunning code, as in Midi.setTunning
	protected static final int[][] TUNNINGS = {
		{ 64, 59, 55, 50, 45, 40 },	// 0
		{ 64, 59, 55, 50, 45, 38 },	// 1
		{ 59, 54, 50, 45, 40, 35 },	// 2
		{ 63, 58, 54, 49, 44, 39 },	// 3
		{ 62, 59, 55, 50, 43, 38 },	// 4
		{ 62, 57, 54, 50, 45, 38 },	// 5
		{ 64, 57, 52, 49, 45, 40 },	// 6
		{ 61, 56, 52, 47, 42, 35 },	// 7
		{ 59, 54, 50, 45, 40, 33 },	// 8
		{ 52, 47, 43, 38, 33, 28 },	// 9
		{ 52, 47, 43, 38, 33, 26 },	// 10
		{ 51, 46, 42, 37, 32, 27 },	// 11
		{ 60, 55, 51, 46, 41, 34 },	// 12
		{ 64, 59, 55, 50, 43, 38 },	// 13
		{ 62, 57, 53, 48, 43, 36 },	// 14
		{ 69, 64, 69, 64, 60, 67 },	// 15
		{ 64, 59, 64, 59, 55, 50 },	// 16
		{ 71, 66, 71, 66, 62, 69 },	// 17
		{ 63, 58, 54, 49, 44, 37 },	// 18
		{ 64, 59, 56, 52, 47, 40 },	// 19
		{ 62, 57, 53, 48, 43, 38 },	// 20
		{ 62, 62, 59, 55, 50, 62 },	// 21
		{ 62, 62, 60, 55, 48, 62 },	// 22
		{ 64, 60, 55, 48, 43, 36 },	// 23
		{ 69, 64, 69, 64, 60, 55 },	// 24
		{ 59, 57, 52, 47, 45, 38 },	// 25
		{ 62, 57, 55, 50, 45, 38 },	// 26
	};

	private StopListener _stopListener = null;
	private SelectionPlayListener _selectionListener = null;
	private WeakReference<Activity> _activity = null;
	private volatile boolean _distOn = false;
	private volatile boolean _stop = false;
	private Thread _thread = null;

	// what to play: events sorted by frame
	private ArrayList<Event> _events = new ArrayList<Event>();
	private long _endFrame = 0;
	private double _framesPerTick = 1.0;
	private int[] _tunning = TUNNINGS[0];

	// walking state, as in Midi
	private RepeatManager _repeatManager = new RepeatManager();
	private Cvant _playedCvant = null;
	private int _deltaCvantStop = 0;
	private boolean _wasTie = false;
	private int _pitchTick = 0;		// tick of the last pitch change
	private int _cvantEvents = 0;	// events of the played cvant start here

	// sound
	private Voice[] _voices = new Voice[6];
	private double _pitch = 0;		// semitones, bends and slides
	private SmallResonator _resonator = null;
	private DistortionBall _ball = null;
	private SpeakerVirtual _speaker = null;
	private SpeakerHiVirtual _speakerHi = null;

	public void setActivity(Activity activity) {
		_activity = new WeakReference<Activity>(activity);
	}

	public void setStopListener(StopListener listener) {
		_stopListener = listener;
	}

	public void setSelectionPLayListener(SelectionPlayListener listener) {
		_selectionListener = listener;
	}

	// distortion on/off, at once while playing
	public void setDistOn(boolean on) {
		_distOn = on;
	}

	// prepares the song from the given bar (-1: from the start)
	public void loadSong(Song song, int startTakt) {
		stop();
		_events.clear();
		_endFrame = 0;
		if (song == null)
			return;

		_distOn = song._dist;
		_framesPerTick = SAMPLE_RATE * 60.0 / (song.getBPM() * QUARTER);
		int tunning = song.getTunning();
		_tunning = TUNNINGS[tunning >= 0 && tunning < TUNNINGS.length ? tunning : 0];

		_repeatManager.clear();
		_playedCvant = null;
		_deltaCvantStop = 0;
		_wasTie = false;
		_pitchTick = 0;
		_cvantEvents = 0;

		int tick = 0;
		int first = startTakt < 0 ? 0 : startTakt;
		int cnt = song.getTaktsCount();
		for (int i = first; i < cnt; ) {
			Takt takt = song.getTakt(i);
			if (takt == null)
				break;
			// a repeat without its start goes back to where playing started
			if (takt._startRepeat || i == first)
				_repeatManager.addStart(i);
			if (takt._endRepeat)
				_repeatManager.addEnd(i);

			tick = walkTakt(i, takt, tick);
			i = _repeatManager.getNextTakt(i);
		}
		stopPrevCvant(tick, _playedCvant);
		_endFrame = frame(tick) + TAIL;

		Collections.sort(_events, new Comparator<Event>() {
			@Override
			public int compare(Event e1, Event e2) {
				return Long.compare(e1._frame, e2._frame);
			}
		});

		Random random = new Random(1);
		for (int i = 0; i < _voices.length; i++)
			_voices[i] = new Voice(random);
		_pitch = 0;
		_resonator = new SmallResonator();
		_ball = new DistortionBall();
		_ball.set(FRAMES * 2);
		_ball._level = 0.3;		// near the level of the clean sound
		_speaker = new SpeakerVirtual();
		_speaker.set(2, SAMPLE_RATE);
		_speakerHi = new SpeakerHiVirtual();
		_speakerHi.set(2, SAMPLE_RATE);
	}

	public void play() {
		stop();
		_stop = false;
		_thread = new Thread(this, "SoundPlayer");
		_thread.start();
	}

	// stops playing and waits for the thread; nothing when not playing
	public void stop() {
		Thread thread = _thread;
		if (thread == null)
			return;
		_stop = true;
		try {
			thread.join(2000);
		} catch (InterruptedException ignore) {
		}
		_thread = null;
	}

	@Override
	public void run() {
		AudioTrack track = null;
		try {
			int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			if (size < FRAMES * 4 * 2)
				size = FRAMES * 4 * 2;
			track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
			post(new Runnable() {
				@Override
				public void run() {
					if (_selectionListener != null)
						_selectionListener.saveSelection();
				}
			});

			double[] buf = new double[FRAMES * 2];
			byte[] out = new byte[FRAMES * 4];
			int ev = 0, evCount = _events.size();
			for (long frame = 0; !_stop && frame < _endFrame; frame += FRAMES) {
				int pos = 0;
				while (pos < FRAMES) {
					while (ev < evCount && _events.get(ev)._frame <= frame + pos)
						apply(_events.get(ev++));
					int n = FRAMES - pos;
					if (ev < evCount && _events.get(ev)._frame - frame - pos < n)
						n = (int) (_events.get(ev)._frame - frame - pos);
					synth(buf, pos, n);
					pos += n;
				}

				if (_distOn) {
					_ball.distBufs(buf, buf.length);
					_speaker.process(buf, buf.length);
					_speakerHi.process(buf, buf.length);
				} else {
					_resonator.process(buf, buf.length);
				}

				for (int i = 0; i < buf.length; i++) {
					double v = buf[i];
					int s = (int) (v > 32767.0 ? 32767.0 : (v < -32767.0 ? -32767.0 : v));
					out[i * 2] = (byte) (s & 0xff);
					out[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
				}
				track.write(out, 0, out.length);
			}
			if (_stop) {
				track.pause();
				track.flush();
			} else {
				track.stop();
			}
		} catch (Throwable tr) {
		} finally {
			if (track != null)
				track.release();
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (_selectionListener != null)
					_selectionListener.restoreSelection();
				if (_stopListener != null)
					_stopListener.onStop();
			}
		});
	}

	private void post(Runnable r) {
		Activity activity = _activity == null ? null : _activity.get();
		if (activity != null)
			activity.runOnUiThread(r);
	}

	private void apply(final Event e) {
		switch (e._type) {
			case EV_SELECT:
				post(new Runnable() {
					@Override
					public void run() {
						if (_selectionListener != null)
							_selectionListener.setPlaySelection(e._a, e._b, e._c);
					}
				});
				break;
			case EV_NOTE:
				_voices[e._a - 1].pluck(e._value, _pitch, e._b, e._c != 0);
				break;
			case EV_DEAD:
				_voices[e._a - 1].mute(e._value, e._b);
				break;
			case EV_OFF:
				_voices[e._a - 1].release();
				break;
			case EV_PITCH:
				_pitch = e._value;
				for (Voice v : _voices)
					v.setPitch(_pitch);
				break;
		}
	}

	private void synth(double[] buf, int pos, int n) {
		for (int i = pos; i < pos + n; i++) {
			double v = 0;
			for (Voice voice : _voices)
				if (voice._env > 0)
					v += voice.next();
			buf[i * 2] = v;
			buf[i * 2 + 1] = v;
		}
	}

	private long frame(int tick) {
		return Math.round(tick * _framesPerTick);
	}

	private void addEvent(int tick, int type, int a, int b, int c, double value) {
		Event e = new Event();
		e._frame = frame(tick);
		e._type = type;
		e._a = a;
		e._b = b;
		e._c = c;
		e._value = value;
		_events.add(e);
	}

	// as Midi.writeTakt
	private int walkTakt(int taktIndex, Takt takt, int tick) {
		int nStep = (takt.getBase() == 1) ? 48 : 96;
		int nCnt = takt.getBaseNotesCount();
		for (int j = 0; j < nCnt; j++) {
			BaseNote note = takt.getBaseNote(j);
			if (note != null)
				walkNote(taktIndex, j, tick, note);
			tick += nStep;
		}
		return tick;
	}

	// as Midi.writeNote, with the highlight of every cell
	private void walkNote(int taktIndex, int noteIndex, int nTime0, BaseNote note) {
		int cvantsCount = note.getCvantsCount();
		int nTime = nTime0;
		int nDelta = getDeltaTime(note.getCvantTime());
		for (int i = 0; i < cvantsCount; i++) {
			Cvant cvant = note.getCvant(i);
			addEvent(nTime, EV_SELECT, taktIndex, noteIndex, i, 0);
			if (cvant != null) {
				if (cvant.hasNote()) {
					boolean bPlayCvantWasChanged = true;
					if (_wasTie && _playedCvant != null) {
						if (cvant.isSameValue(_playedCvant)) {
							bPlayCvantWasChanged = false;
							// continue previous cvant with its effects
							if (_playedCvant.isVibrato())
								vibrato(nDelta, _playedCvant);
							if (nTime >= _deltaCvantStop) {
								_wasTie = cvant.isTie();
								_deltaCvantStop = nTime + getDeltaTime(cvant.getTime());
							}
						}
					}

					if (bPlayCvantWasChanged) {
						stopPrevCvant(nTime, _playedCvant);
						startNewCvant(nTime, cvant, i == 0);

						// apply cvant modifiers: slides, bends, vibrato
						int nCvantValNew = nDelta;
						if (cvant.isSlideUp())
							slide(nDelta, -cvant.getSlideUp());
						else if (cvant.isSlideDown())
							slide(nDelta, cvant.getSlideDown());
						if (cvant.isBendUp()) {
							bend(nCvantValNew, 8192, cvant.getBendUp() == 1 ? 12287 : 16383);
							nCvantValNew -= BEND_DELTA;
						}
						if (cvant.isBendDown() && nCvantValNew > 0) {
							bend(nCvantValNew, cvant.getBendDown() == 1 ? 12287 : 16383, 8192);
							nCvantValNew -= BEND_DELTA;
						}
						if (cvant.isVibrato() && nCvantValNew > 0)
							vibrato(nCvantValNew, cvant);

						_deltaCvantStop = nTime + getDeltaTime(cvant.getTime());
						_wasTie = cvant.isTie();
						_playedCvant = cvant;
					}
				} else {	// cvant only for effects: bend, vibrato...
					if (_wasTie || cvant.isConnected()) {
						if (_playedCvant != null && _playedCvant.isVibrato())
							vibrato(nDelta, _playedCvant);
						if (nTime >= _deltaCvantStop) {
							_wasTie = cvant.isTie();
							_deltaCvantStop = nTime + getDeltaTime(cvant.getTime());
						}
					} else if (nTime >= _deltaCvantStop) {
						// previous cvant's time expired: stop it
						stopPrevCvant(nTime, _playedCvant);
						_deltaCvantStop = 0;
						_playedCvant = null;
						_wasTie = false;
					} else if (_playedCvant != null && _playedCvant.isVibrato()) {
						vibrato(nDelta, _playedCvant);
					}
				}
			} else {	// pause
				stopPrevCvant(nTime, _playedCvant);
				_deltaCvantStop = 0;
				_playedCvant = null;
				_wasTie = false;
			}
			nTime += nDelta;
		}
	}

	private void startNewCvant(int nTime, Cvant cvant, boolean bFirst) {
		_pitchTick = nTime;
		_cvantEvents = _events.size();
		for (int s = 1; s <= 6; s++) {
			int pragche = cvant.getStringPragche(s);
			if (pragche < 0)
				continue;
			if (pragche > Song.MAX_PRAGCHE)		// dead note: a click
				addEvent(nTime, EV_DEAD, s, bFirst ? 0x72 : 0x64, 0, _tunning[s - 1]);
			else
				addEvent(nTime, EV_NOTE, s, bFirst ? 0x72 : 0x64, cvant.isPM() ? 1 : 0, _tunning[s - 1] + pragche);
		}
	}

	private void stopPrevCvant(int nTime, Cvant cvant) {
		if (cvant == null || !cvant.hasNote())
			return;
		// drop pitch changes of the cvant still to come
		long frame = frame(nTime);
		for (int i = _events.size() - 1; i >= _cvantEvents; i--) {
			Event e = _events.get(i);
			if (e._type == EV_PITCH && e._frame >= frame)
				_events.remove(i);
		}
		for (int s = 1; s <= 6; s++) {
			if (cvant.getStringPragche(s) >= 0)
				addEvent(nTime, EV_OFF, s, 0, 0, 0);
		}
		if (cvant.isVibrato() || cvant.isBendUp() || cvant.isBendDown() || cvant.isSlideUp() || cvant.isSlideDown())
			addEvent(nTime, EV_PITCH, 0, 0, 0, 0);
		_pitchTick = nTime;
	}

	// pitch bend value as in Midi (8192 - none, 16383 - two semitones up) at the next tick
	private void pitchChange(int nDelta, int nVal) {
		_pitchTick += nDelta;
		addEvent(_pitchTick, EV_PITCH, 0, 0, 0, (nVal - 8192) / 4096.0);
	}

	// slide into the note from the given semitones away
	private void slide(int nDelta, int from) {
		int s = 8192 + from * 4096;
		pitchChange(0, s);
		int tg = -from * 4096 / 10;
		for (int t = 2; t < nDelta && t <= BEND_DELTA; t += 2) {
			s += tg;
			pitchChange(2, s);
		}
		pitchChange(0, 8192);
	}

	// bend from the value to the value, as Midi.bendup and Midi.benddown
	private void bend(int nDelta, int from, int to) {
		int s = from;
		int tg = (to - from) / 10;
		for (int t = 2; t < nDelta && s != to; t += 2) {
			s += tg;
			if ((tg > 0 && s >= to) || (tg < 0 && s <= to))
				s = to;
			pitchChange(2, s);
		}
	}

	// as Midi.vibrato and Midi.vibratoUp
	private void vibrato(int nDelta, Cvant cvant) {
		boolean up = cvant.isBendUp() && !cvant.isBendDown();
		int low = up ? 16383 - 2048 : 8192;
		int high = up ? 16383 : 8192 + 2048;
		int nPitchShift = up ? 16383 - 682 : 8192 + 682;
		int nPitchDeltaPlus = up ? -682 : 682;
		for (int nStep = 4; nStep < nDelta; nStep += 4) {
			pitchChange(4, nPitchShift);
			nPitchShift += nPitchDeltaPlus;
			if (nPitchShift >= high) {
				nPitchShift = high;
				nPitchDeltaPlus = -682;
			}
			if (nPitchShift <= low) {
				nPitchShift = low;
				nPitchDeltaPlus = +682;
			}
		}
	}

	// ticks of a cvant time, as Midi.getDeltaTime
	private int getDeltaTime(int nCode) {
		switch (nCode) {
			case 8:		return 48;
			case 9:		return 72;
			case 12:	return 32;
			case 16:	return 24;
			case 17:	return 36;
			case 20:	return 19;
			case 24:	return 16;
			case 32:	return 12;
		}
		return 96;
	}

	protected static class Event {
		long _frame;
		int _type;
		int _a, _b, _c;		// select: takt, base note, cvant; notes: string, velocity, palm mute
		double _value;		// notes: MIDI note; pitch: semitones
	}

	// plucked string (Karplus-Strong): a delay line one period long, averaged on its way round
	protected static class Voice {
		double[] _line = new double[4096];
		int _pos = 0;
		double _note = 0;		// MIDI note
		double _delay = 100;	// period in samples, less the half sample of the averaging
		double _gain = 0.996;	// loss of one turn
		double _env = 0;		// output level, 0 - silent
		double _envK = 1.0;		// level change per sample
		double _prev = 0;
		Random _random = null;

		Voice(Random random) {
			_random = random;
		}

		void pluck(double note, double pitch, int velocity, boolean pm) {
			_note = note;
			setPitch(pitch);
			double amp = 12000.0 * velocity / 127.0;
			int len = (int) _delay + 3;
			// noise, smoothed more for a palm mute
			double v = 0;
			double k = pm ? 0.25 : 0.7;
			for (int i = 1; i <= len; i++) {
				v += k * ((_random.nextDouble() * 2.0 - 1.0) * amp - v);
				int p = _pos - i;
				_line[p < 0 ? p + _line.length : p] = v;
			}
			_prev = 0;
			_gain = pm ? 0.96 : 0.996;
			_env = 1.0;
			_envK = 1.0;
		}

		// dead note: a short damped pluck
		void mute(double note, int velocity) {
			pluck(note, 0, velocity, true);
			_envK = 0.997;
		}

		void release() {
			if (_envK > 0.9985)
				_envK = 0.9985;
		}

		void setPitch(double pitch) {
			double freq = 440.0 * Math.pow(2.0, (_note + pitch - 69.0) / 12.0);
			_delay = SAMPLE_RATE / freq - 0.5;
			if (_delay > _line.length - 4)
				_delay = _line.length - 4;
			if (_delay < 2)
				_delay = 2;
		}

		double next() {
			int len = _line.length;
			double rp = _pos - _delay;
			if (rp < 0)
				rp += len;
			int i0 = (int) rp;
			int i1 = i0 + 1 >= len ? 0 : i0 + 1;
			double fr = rp - i0;
			double x = _line[i0] + (_line[i1] - _line[i0]) * fr;
			double y = _gain * 0.5 * (x + _prev);
			_prev = x;
			_line[_pos] = y;
			_pos++;
			if (_pos >= len)
				_pos = 0;
			double out = y * _env;
			_env *= _envK;
			if (_env < 0.0001)
				_env = 0;
			return out;
		}
	}
}
