package com.solvalin.gtcompose;

import android.app.Activity;

import java.util.ArrayList;

public class Player {
	
	// plays the song of the editor
	public SoundPlayer _sound = new SoundPlayer();
	
	public Player() {
	}
	
	public void init(Activity activity) {
		_sound.setActivity(activity);
	}
	
	// plays the song given to _sound.loadSong
	public void playSound() {
		_sound.play();
	}
	
	// stops playing, nothing when not playing
	public void stopSound() {
		_sound.stop();
	}
	
	// one bar of a beat loop
	public static class EditTakt {
		public int _taktLen = 16;	// steps in the bar
		
		public int getStepsCount() {
			return _taktLen;
		}
	}
	
	// beat loop: intro bars, then the bars repeated
	public static class EditLoop {
		protected String _name = null;
		protected int _steps = 16;
		protected ArrayList<EditTakt> _intro = new ArrayList<EditTakt>();
		protected ArrayList<EditTakt> _takts = new ArrayList<EditTakt>();
		
		public EditLoop(int steps) {
			_steps = steps;
		}
		
		public String getName() {
			return _name;
		}
		
		public void setName(String name) {
			_name = name;
		}
		
		public void addIntro(EditTakt takt) {
			_intro.add(takt);
		}
		
		public void addTakt(EditTakt takt) {
			_takts.add(takt);
		}
	}
}
