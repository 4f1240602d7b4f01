/*
 * Keeps an in-memory list of beats sorted case-insensitively by name, each paired with the file it
 * came from or will be written to. reload clears the list, adds preloaded beats and then reads the
 * storage folder, passing each entry to loadBeat. loadBeat feeds the file's lines to a BeatReader
 * state machine and inserts the resulting loop through addBeat. saveBeat and removeBeat change
 * storage and then call reload, so the list mirrors the folder. Exceptions are swallowed
 * throughout, so failures show only as missing entries or a false return.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class DataManager {
	
	/**
	 * Subdirectory of the external storage root used while media is mounted; otherwise beat files
	 * live in the app's private files directory.
	 */
	private static final String FOLDER = "SoundGenerator";
	public static final String FILE_EXT = ".snd.txt";
	
	/**
	 * Pairs a loop with its display name and storage file name; the name is read once at
	 * construction, so later changes to the loop's name do not change this entry.
	 */
	public static class BeatData {
		
		public BeatData(Player.EditLoop beat) {
			_beat = beat;
			_name = _beat.getName();
			String fileName = generateFileName();
			_fileName = fileName;
		}
		
		public void setFileName(String fileName) {
			_fileName = fileName;
		}
		
		public String getFileName() {
			return _fileName;
		}
		
		public String getName() {
			return _name;
		}
		
		/**
		 * Lowercases with the US locale so results do not depend on the device language, and
		 * replaces spaces, newlines and tabs with underscores, e.g. "My Beat" becomes
		 * "my_beat.snd.txt"; returns null when there is no name.
		 */
		public String generateFileName() {
			String name = getName();
			if(name == null)
				return null;
			
			name = name.toLowerCase(Locale.US);
			name = name.replace(' ', '_');
			name = name.replace('\n', '_');
			name = name.replace('\t', '_');
			
			return name + FILE_EXT;
		}
		
		protected String _fileName = null; // filename
		protected String _name = null; // name ("name:")
		protected Player.EditLoop _beat = null;
		
		// return 0 if equal
		// negative if this is less than other
		// positive if this is greater than other
		public int compare(BeatData other) {
			String name1 = getName();
			String name2 = other.getName();
			if(name1 == null)
				return 1;
			if(name2 == null)
				return -1;
			
			return name1.compareToIgnoreCase(name2);
		}
	}
	
	// beats sorted by name
	private ArrayList<BeatData> _data = new ArrayList<BeatData>();
	
	/**
	 * Preloaded beats go in first, then stored ones, with addBeat keeping the combined list sorted
	 * and letting a stored beat replace a same-named preloaded one.
	 */
	public void reload(Context ct) {
		_data.clear();
		
		addPreloadedBeats();
		
		loadBeats(ct);
	}
	
	public void loadBeats(Context ct) {
		try {
			String folderName  = getFilesFolder();
			
			File folder = null;
			// Only one folder is scanned: the external one when media is mounted, else the private
			// files directory; if that folder does not exist, nothing is loaded.
			if(folderName != null)
				folder = new File(folderName);
			else
				folder = ct.getFilesDir();
			
			// check for missed folder
			if(folder == null)
				return;
			if(!folder.exists())
				return;
			
			// list files in folder
			String[] files = folder.list();
			if(files == null)
				return;
			
			// iterate over files
			int cnt = files.length;
			for(int i = 0; i < cnt; i++) {
				// Entries are bare names; loadBeat resolves each again through getStreamForLoad,
				// and an entry that fails is skipped by its own catch.
				String file2Load = files[i];
				loadBeat(ct, file2Load);
			}
			
		}
		catch(Throwable ex) {
		}
	}
	
	public void loadBeat(Context ct, String file2Load) {
		if(file2Load == null)
			return;
		
		try {
			InputStream stream = getStreamForLoad(ct, file2Load);
			
			InputStreamReader streamR = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamR);
			
			try {
				
				String line = reader.readLine();
				
				// A fresh reader per file keeps the name and bar state from carrying over between
				// files.
				BeatReader beatRdr = new BeatReader();
				
				while(line != null) {
					
					beatRdr.handleLine(line);
					
					line = reader.readLine();
				}
				// A bar is otherwise closed only when the next "Bar:" line arrives, so the final
				// one is flushed here. A file that yields no loop is not added, and the real file
				// name is kept so later saves and removes hit this same file.
				beatRdr.finalizeBar(); // last bar;
				if(beatRdr._beat != null)
					addBeat(beatRdr._beat, file2Load);
				
			}
			finally {
				reader.close();
				streamR.close();
			}
			
		}
		catch(Throwable ex) {
		}
		
		return;
		
	}
	
	/**
	 * Returns false for a null beat or when any step throws; true once the file is written and the
	 * list reloaded.
	 */
	public boolean saveBeat(Context ct, Player.EditLoop beat2save) {
		if(beat2save == null)
			return false;
		
		// check if is in list
		try {
			int idx = findBeatIndex(beat2save);
			BeatData data = null;
			// An existing entry with the same name (ignoring case) keeps the file name it already
			// holds, so saving overwrites that file; a new beat gets the name-derived file name.
			if(idx < 0) { // not in list yet - add
				data = new BeatData(beat2save);
			}
			else {
				data = _data.get(idx);
				data._beat = beat2save;
				data.generateFileName();
			}
			
			OutputStream stream = getStreamForSave(ct, data.getFileName());
			
			if(stream != null) {
				
				OutputStreamWriter streamW = null;
				try {
					streamW = new OutputStreamWriter(stream);
					
					
					// The file begins with an empty line; BeatReader ignores lines that match no
					// prefix.
					streamW.write("\n");
					writeBeatData(streamW, beat2save);
					
				}
				finally {
					try {
						streamW.flush();
						streamW.close();
					}
					finally {
						stream.close();
					}
				}
				
				// Rebuilding from storage, rather than patching the entry in memory, keeps the
				// list in step with what is on disk.
				reload(ct);
				return true;
			}
		}
		catch(Throwable ex) {
		}
		
		return false;
	}
	
	/**
	 * Line prefixes shared by the writer and BeatReader; the five instrument labels are each
	 * padded to eight characters so step columns line up.
	 */
	protected static final String CMD_NAME = "Name:";
	protected static final String CMD_BAR = "Bar:";
	protected static final String CMD_KICK = "KICK  : ";
	protected static final String CMD_SNARE = "SNARE : ";
	protected static final String CMD_HIHAT = "HI-HAT: ";
	protected static final String CMD_CRASH = "CRASH : ";
	protected static final String CMD_RIDE = "RIDE  : ";
	
	private void writeBeatData(OutputStreamWriter writer, Player.EditLoop beat) throws IOException {
		
		// header
		writer.write(CMD_NAME + beat.getName() + "\n");
		writer.write("\n");
		
	}
	
	private void writeTakt(OutputStreamWriter writer, Player.EditTakt bar, String name) throws IOException {
		if(bar == null)
			return;
		
		// A null bar name is written as nothing after the prefix.
		writer.write(CMD_BAR + (name == null ? "" : name) + "\n");
		final int len = bar._taktLen;
		
		writer.write("\n");
	}
	
	// retun idx < 0 - if it could not be found
	public int findBeatIndex(Player.EditLoop beat) {
		if(beat == null)
			return -1;
		
		try {
			
			BeatData data = new BeatData(beat);
			
			int cnt = _data.size();
			for(int i = 0; i < cnt; i++) {
				BeatData _data2 = _data.get(i);
				if(_data2 == null)
					continue;
				
				int res = _data2.compare(data);
				if(res == 0)
					return i;
				
			}
			
		}
		catch(Throwable ex) {
		}
		return -1;
	}
	
	/**
	 * Inserts before the first entry that compares greater, or appends. E.g. with alpha and delta,
	 * adding Charlie stops at delta and goes to index 1. A nameless beat gets -1 from every named
	 * entry, so it is appended.
	 */
	public void addBeat(Player.EditLoop beat, String fileName) {
		if(beat == null)
			return;
		
		try {
			
			BeatData data = new BeatData(beat);
			if(fileName != null)
				data.setFileName(fileName);
			
			int curIdx = -1;
			
			int cnt = _data.size();
			for(int i = 0; i < cnt; i++) {
				BeatData _data2 = _data.get(i);
				if(_data2 == null)
					continue;
				
				int res = _data2.compare(data);
				// The existing entry keeps its position and displayed name but takes the new loop,
				// and the new file name when one is given.
				if(res == 0) { // equal names
					// replace
					_data2._beat = data._beat;
					if(fileName != null)
						_data2.setFileName(fileName);
					return;
				}
				if(res > 0) {
					curIdx = i;
					break;
				}
			}
			
			if(curIdx < 0)
				_data.add(data);
			else
				_data.add(curIdx, data);
			
		}
		catch(Throwable ex) {
		}
		
	}
	
	/**
	 * Out-of-range indices return null instead of throwing.
	 */
	public Player.EditLoop getBeat(int beatIdx) {
		
		if(beatIdx < 0)
			return null;
		if(_data == null)
			return null;
		if(beatIdx >= _data.size())
			return null;
		
		BeatData data = _data.get(beatIdx);
		if(data == null)
			return null;
		
		return data._beat;
	}
	
	public int getBeatsCount() {
		if(_data == null)
			return 0;
		
		return _data.size();
	}
	
	/**
	 * Out-of-range indices give an empty string, but a stored entry without a name still returns
	 * null.
	 */
	public String getBeatName(int beatIdx) {
		if(beatIdx < 0)
			return "";
		if(_data == null)
			return "";
		if(beatIdx >= _data.size())
			return "";
		
		BeatData data = _data.get(beatIdx);
		if(data == null)
			return "";
		
		return data.getName();
	}
	
	/**
	 * Unlike the other lookups, the name must match exactly, including case; with no match nothing
	 * is deleted and the list is not reloaded.
	 */
	public void removeBeat(Context ct, String beatName) {
		if(beatName == null)
			return;
		try {
			
			String fileName = null;
			
			int cnt = _data.size();
			for(int i = 0; i < cnt; i++) {
				BeatData data = _data.get(i);
				if(data == null)
					continue;
				
				if(beatName.compareTo(data.getName()) == 0) {
					fileName = data.getFileName();
					break;
				}
				
			}
			
			if(fileName == null)
				return;
			
			// Falls back to private storage when external media is not mounted, the same place
			// loadBeats reads from in that state.
			String filePath = getFilePath(ct, fileName);
			if(filePath == null)
				filePath = new File(ct.getFilesDir(), fileName).getPath();
			
			File file = new File(filePath);
			if(file.exists()) {
				file.delete();
			}
			
			reload(ct);
			
		}
		catch(Throwable ex) {
		}
		
	}
	
	/**
	 * Gives the full external path of a beat file, or null when media is not mounted; callers
	 * treat null as the cue to use private storage.
	 */
	private String getFilePath(Context ct, String fileName) {
		String path = null;
		
		if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // we can read and write the media    
			
			path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/" + FOLDER + "/";
			
			path = path + fileName;
		}
		
		return path;
		
	}
	
	private String getFilesFolder() {
		try {
			String path = null;
			
			if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // we can read and write the media    
				
				path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + FOLDER + "/";
			}
			
			return path;
			
		}
		catch(Throwable ex) {
		}
		return null;
		
	}
	
	/**
	 * Opens the external file when it exists; otherwise, or when media is unmounted, opens the
	 * same name in private storage, which throws if it is missing there too.
	 */
	private InputStream getStreamForLoad(Context ct, String file2Load) throws IOException {
		
		String path = getFilePath(ct, file2Load);
		
		InputStream stream = null;
		
		if(path != null) {
			File file = new File(path);
			if(file.exists()) {
				file.createNewFile(); // just in case
				
				stream = new FileInputStream(file);
				
			}
			else {
				stream = ct.openFileInput(file2Load);
			}
		}
		else {
			stream = ct.openFileInput(file2Load);
		}
		
		return stream;
	}
	
	/**
	 * Any existing file is deleted first so the new content fully replaces it; on external storage
	 * the folder is created when missing, otherwise the file opens in private mode.
	 */
	private OutputStream getStreamForSave(Context ct, String file2Save) throws IOException {
		String path = null;
		
		OutputStream stream = null;
		
		if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // we can read and write the media    
			
			path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/" + FOLDER;
			File folder = new File(path);
			
			if(!folder.exists()) {
				folder.mkdir();
			}
			
			path = path + "/" + file2Save;
			File file = new File(path);
			if(file.exists()) {
				file.delete();
			}
			
			file.createNewFile();
			stream =
				new FileOutputStream(file);
			
		}
		else {
			try {
				ct.deleteFile(file2Save);
			}
			catch(Throwable e) {
			}
			
			stream = ct.openFileOutput(file2Save, Context.MODE_PRIVATE);
		}
		
		return stream;
	}
	
	//Add some preloaded beats here
	public void addPreloadedBeats() {
	}
	
	/**
	 * Line-driven state machine that starts in BASE, where Name: lines set the loop name, and
	 * switches to BAR at the first Bar: line, never returning to BASE. Each later Bar: line closes
	 * the pending bar.
	 */
	protected static class BeatReader {
		
		protected static final int BASE = 0;
		protected static final int BAR = 1;
		
		protected int _taktLen = 16;
		protected boolean _taktLenSet = false;
		
		protected Player.EditLoop _beat = null;
		protected int _values[] = new int[16];
		protected Player.EditTakt _takt = null;
		protected String _name = null;
		protected String _barName = null;
		
		protected int _state = BASE;
		
		
		public void handleLine(String line) {
			
			if(line == null)
				return;
			
			if(_state == BASE) {
				handleBaseLine(line);
			}
			else if(_state == BAR) {
				handleBarLine(line);
			}
		}
		
		protected void handleBaseLine(String line) {
			if(line.startsWith(CMD_NAME)) { // beat name
				// Text after the prefix is trimmed, and a later Name: line overwrites an earlier
				// one, e.g. "Name:  Funk " gives "Funk".
				_name = line.substring(CMD_NAME.length(), line.length());
				_name = _name.trim();
				return;
			}
			else if(line.startsWith(CMD_BAR)) { // new bar starts
				_state = BAR;
				// The first Bar: line is passed on so it is handled exactly like later ones.
				handleBarLine(line);
				return;
			}
			
			return;
		}
		
		/**
		 * The loop is created from the first pending bar, sized by that bar's step count and named
		 * with the name read so far. Bars whose name starts with "i" become intro bars, others
		 * regular bars, and clearing the pending bar stops a repeat call from adding it twice.
		 */
		protected void finalizeBar() {
			
			
			if(_takt != null) {
				if(_beat == null) {
					_beat = new Player.EditLoop(_takt.getStepsCount());
					_beat.setName(_name);
				}
				
				if(_barName.startsWith("i"))
					_beat.addIntro(_takt);
				else
					_beat.addTakt(_takt);
			}
			
			_takt = null;
			
		}
		
		protected void handleBarLine(String line) {
			
			if(line.startsWith(CMD_BAR)) { // new bar starts
				
				finalizeBar();
				
				_barName = line.substring(CMD_BAR.length(), line.length());
					
				return;
			}
		}
		
		/**
		 * '-' and any unrecognised character give 0; digits '1' to '4' give their own value.
		 */
		private int getValueByChar(char c) {
			if(c == '-') {
				return 0;
			}
			if(c == '1') {
				return 1;
			}
			if(c == '2') {
				return 2;
			}
			if(c == '3') {
				return 3;
			}
			if(c == '4') {
				return 4;
			}
			
			return 0;
		}
	}
	
}
