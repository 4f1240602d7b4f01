/*
 * Serializes a Song into an XML tab file. writeSong picks a file name from the artist, title and
 * instrument, and opens a stream on external storage when it is mounted, or in app-private storage
 * otherwise. It then drives an XmlWrite through a song, takt, note, cvant and string element tree.
 * The writer sits in _xml during one writeSong call and every private write method uses it; each
 * element is written as startTag, attributes, closeTag, children, endTag, because XmlWrite ignores
 * attributes once a start tag is closed. The mapper methods turn the model's int constants into
 * the XmlTags texts stored in the file.
 */
package com.solvalin.gtcompose.save;

import android.content.Context;
import android.os.Environment;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 将 «Song» 类的实例写入 *.xtab 文件。
 */

public class SongWriter
{
    /**
     * Writer for the save in progress; recreated by each writeSong call, and null before the first
     * call or after an early false return.
     */
    private XmlWrite _xml = null;
    /**
     * Full path of the last file saved on external storage; it stays null when the file goes to
     * app-private storage or the song is null, so getSongPath callers must handle null.
     */
    private String _songPath = null;

    /** 写入歌曲文件扩展名  */
    public static final String FILE_EXT = ".xtab";
    /** 歌曲文件夹名称 */
    public static final String FOLDER = "GuitarTabsX";

    public SongWriter() {

    }

    /**
     * Returns false without writing when song is null or no stream comes back, and true once the
     * tree is written and the streams are closed. Write failures that XmlWrite recorded are
     * rethrown by checkError as IOException. The nested finally blocks close the raw stream even
     * if flush or close of the buffer throws. Exceptions from opening the file also propagate.
     */
    public boolean writeSong(Context activity, Song song) throws IOException {
        // Both fields are reset first so an early return never leaves the previous song's path
        // behind.
        _xml = null;
        _songPath = null;
        if (song == null) {
            return false;
        }

        String songFileName = getSongFileName(song);

        OutputStream os = getStreamForSave(activity, songFileName);
        if (os == null) {
            return false;
        }

        // Buffering groups the many small per-fragment writes that XmlWrite makes.
        BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            _xml = new XmlWrite(bos);
            // The declaration has to come before the root element.
            _xml.writeHeader();

            writeSongTab(song);
            // Must run after the whole tree is written, since XmlWrite carries on after a failed
            // write and only records the exception.
            _xml.checkError();
        }finally {
            try {
                bos.flush();
                bos.close();
            } finally {
                os.close();
            }
        }
        return true;
    }

    public String getSongPath() {
        return _songPath;
    }

    /**
     * Writes the root element: instrument, title, optional artist and tab author, bpm, tuning only
     * when not standard, and distortion=1 only when set. The takts follow as children before the
     * closing tag.
     */
    private void writeSongTab(Song song) {
        _xml.startTag(XmlTags.SONG);

        String title = song.getTitle();
        String artist = null;
        if (title == null) {
            // Only null is replaced; an empty title is kept and then dropped by addAttribute,
            // which skips empty values.
            title = "Untitled Song";
        }
        String instrument = getInstrumentString(song.getInstrument());
        _xml.addAttribute(XmlTags.INSTRUMENT, instrument);
        _xml.addAttribute(XmlTags.TITLE, title);

        artist = song.getArtist();
        if (artist != null) {
            _xml.addAttribute(XmlTags.ARTIST, artist);
        }
        artist = song.getTabAuthor();
        if (artist != null) {
            _xml.addAttribute(XmlTags.AUTHOR, artist);
        }

        // If getBPM returns a fraction, the cast truncates it toward zero, e.g. 120.9 is stored as
        // bpm="120".
        int bpm = (int)song.getBPM();
        _xml.addAttribute(XmlTags.BPM, bpm);

        int tt = song.getTunning();
        // Standard tuning is expressed by leaving the attribute out; getTunningText turns values
        // it does not list into the standard text.
        if (tt != Song.TUNNING_STANDARD) {
            String tunning = getTunningText(tt);
            if (tunning != null) {
                _xml.addAttribute(XmlTags.TUNNING, tunning);
            }
        }
        if (song._dist) {
            _xml.addAttribute(XmlTags.DIST, 1);
        }

        // This ends the attribute phase; the takts become content, and endTag then closes song,
        // the top of XmlWrite's tag stack.
        _xml.closeTag();
        writeTakts(song);

        _xml.endTag();
    }

    /**
     * Takts go out in index order; writeTakt skips null entries.
     */
    private void writeTakts(Song song) {
        int cnt = song.getTaktsCount();
        for (int i=0; i < cnt; i++) {
            Takt takt = song.getTakt(i);
            writeTakt(takt);
        }
    }

    /**
     * metrics is always written, and unknown metrics fall back to 4_4; the repeat markers are
     * written as 1 only when set.
     */
    private void writeTakt(Takt takt) {
        if (takt == null) {
            return;
        }
        _xml.startTag(XmlTags.TAKT);

        String metrics = getTaktMetricsValue(takt);
        _xml.addAttribute(XmlTags.METRICS, metrics);

        if (takt.isStartRepeat()) {
            _xml.addAttribute(XmlTags.START_REPEAT, 1);
        }
        if (takt.isEndRepeat()) {
            _xml.addAttribute(XmlTags.END_REPEAT, 1);
        }

        _xml.closeTag();

        // Notes must be written between closeTag and endTag so that they nest inside the takt.
        int notesCount = takt.getBaseNotesCount();
        for (int i=0; i < notesCount; i++) {
            BaseNote note = takt.getBaseNote(i);
            writeNote(note);
        }
        _xml.endTag();
    }

    /**
     * Writes a note with its duration and one cvant child per entry, skipping null cvants.
     */
    private void writeNote(BaseNote note) {
        if (note == null) {
            return;
        }
        _xml.startTag(XmlTags.NOTE);
        String cvantTimeText = getCvantTime(note.getCvantTime());
        _xml.addAttribute(XmlTags.CVANT_TIME, cvantTimeText);
        _xml.closeTag();

        int cvantsCount = note.getCvantsCount();
        for (int i=0; i < cvantsCount; i++) {
            Cvant c = note.getCvant(i);
            writeCvant(c);
        }

        _xml.endTag();
    }

    /**
     * Writes a cvant: its duration, flags as 1 when set, bend and slide amounts, and then one
     * child per string that has a position.
     */
    private void writeCvant(Cvant cvant) {
        if (cvant == null) {
            return;
        }
        _xml.startTag(XmlTags.CVANT);
        String cvantTimeText = getCvantTime(cvant.getTime());
        _xml.addAttribute(XmlTags.CVANT_TIME, cvantTimeText);

        if (cvant.isConnected()) {
            _xml.addAttribute(XmlTags.CONNECTED, 1);
        }
        if (cvant.isTie()) {
            _xml.addAttribute(XmlTags.TIE, 1);
        }

        // A bend or slide is saved only when its flag is on and its amount is above zero; with
        // amount 0 the flag is not saved.
        if (cvant.isBendUp()) {
            int bndUp = cvant.getBendUp();
            if (bndUp > 0) {
                _xml.addAttribute(XmlTags.BEND_UP, bndUp);
            }
        }
        if (cvant.isBendDown()) {
            int bndDwn = cvant.getBendDown();
            if (bndDwn > 0) {
                _xml.addAttribute(XmlTags.BEND_DOWN, bndDwn);
            }
        }
        if (cvant.isVibrato()) {
            _xml.addAttribute(XmlTags.VIBRATO, 1);
        }
        if (cvant.isPM()) {
            _xml.addAttribute(XmlTags.PM, 1);
        }
        if (cvant.isSlideUp()) {
            int slideUp = cvant.getSlideUp();
            if (slideUp > 0) {
                _xml.addAttribute(XmlTags.SLIDE_UP, slideUp);
            }
        }
        if (cvant.isSlideDown()) {
            int slideDown = cvant.getSlideDown();
            if (slideDown > 0) {
                _xml.addAttribute(XmlTags.SLIDE_DOWN, slideDown);
            }
        }
        _xml.closeTag();
        if (cvant.hasNote()) {
            // Strings are numbered 1 to 6, and a negative position means the string is skipped.
            // Example: positions -1,3,-1,-1,-1,-1 yield only <string2 pos="3"/>. When hasNote is
            // false, no string children are written.
            for (int str=1; str <= 6; str++) {
                int pos = cvant.getStringPragche(str);
                if (pos >= 0) {
                    writeString(str, pos);
                }
            }
        }
        _xml.endTag();
    }

    /**
     * A str outside 1..6 leaves s null and writes nothing. closeAndEndTag pops the string tag, so
     * the endTag that follows in writeCvant closes the cvant.
     */
    private void writeString(int str, int pos) {
        String s = null;
        switch (str) {
            case 1:
                s = XmlTags.STRING1;
                break;
            case 2:
                s = XmlTags.STRING2;
                break;
            case 3:
                s = XmlTags.STRING3;
                break;
            case 4:
                s = XmlTags.STRING4;
                break;
            case 5:
                s = XmlTags.STRING5;
                break;
            case 6:
                s = XmlTags.STRING6;
                break;
        }
        if (s == null) {
            return;
        }
        _xml.startTag(s);
        _xml.addAttribute(XmlTags.PRAGCHE, pos);
        _xml.closeAndEndTag();
    }

    /**
     * Builds artist_title[_suffix].xtab, keeping letters and digits, turning whitespace into
     * underscores and dropping other characters; a null or empty title becomes Unknown. Example:
     * artist "AC/DC", title "Back in Black" on bass gives ACDC_Back_in_Black_bass.xtab. Songs with
     * the same cleaned name and instrument replace each other's file. Any Throwable gives
     * unknown.xtab.
     */
    private String getSongFileName(Song song) {
        try {
            String artist = song.getArtist();
            if (artist == null) {
                artist = "";
            }
            String title = song.getTitle();
            if (title == null) {
                title = "";
            }
            if (title.length() <= 0) {
                title = "Unknown";
            }
            StringBuilder sb = new StringBuilder();
            char ch;
            int len = artist.length();
            for (int i=0; i < len; i++) {
                ch = artist.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    sb.append(ch);
                }
                else if (Character.isWhitespace(ch)) {
                    sb.append("_");
                }
            }
            // The separator is always added, so a null artist with title "Intro" on guitar gives
            // _Intro.xtab.
            sb.append("_");
            len = title.length();
            for (int i=0; i < len; i++) {
                ch = title.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    sb.append(ch);
                }
                else if (Character.isWhitespace(ch)) {
                    sb.append("_");
                }
            }
            int instrument = song.getInstrument();
            // Guitar and any unlisted instrument get no suffix.
            if (instrument == Song.BASS) {
                sb.append("_bass");
            }else if (instrument == Song.UKULELE) {
                sb.append("_uke");
            }else if (instrument == Song.BANJO) {
                sb.append("_banjo");
            }
            sb.append(SongWriter.FILE_EXT);
            return sb.toString();
        }catch (Throwable t) {
        }
        String fname = "unknown" + SongWriter.FILE_EXT;
        return fname;
    }

    /**
     * Returns a stream to a freshly created file. When external storage is mounted, the file goes
     * in the GuitarTabsX folder at its root and _songPath records the full path; otherwise it goes
     * to the app's private files. Both branches delete an existing file of that name first. The
     * annotation silences the getExternalStorageDirectory deprecation warning.
     */
    @SuppressWarnings("deprecation")
    private OutputStream getStreamForSave(Context activity, String filename) throws IOException {
        String state = Environment.getExternalStorageState();

        // need to check if SD card is available
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // SD card is available

            // here is implemented EXTERNAL disk
            File destDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SongWriter.FOLDER);
            if (!destDir.exists()) {
                // mkdir makes only this one folder; if the folder is still missing, createNewFile
                // below throws an IOException that writeSong passes on.
                destDir.mkdir();
            }

            // delete if exists, we deside, never update song - saving it writes
            // new file
            String filePathName = destDir.getAbsolutePath() + "/" + filename;
            File file = new File(filePathName);

            // store full filename with PATH to retrieve user about it after
            // saving complete
            _songPath = filePathName;

            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            return new FileOutputStream(file);
        }
        // here we try write song file on PHONE disk
        // try delete file if exists
        try {
            // Failures here are ignored; openFileOutput without an append mode replaces an
            // existing file anyway.
            activity.deleteFile(filename);
        }catch (Throwable t) {
            ;
        }
        return activity.openFileOutput(filename, Context.MODE_PRIVATE);
    }

    /**
     * Static version of getStreamForSave with the same storage choice and delete-then-create
     * steps; it needs no SongWriter instance and records no path.
     */
    public static OutputStream getSaveStreamDemoSonf(Context context, String filename) throws IOException
    {
        String state = Environment.getExternalStorageState();

        // need to check if SD card is available
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // SD card is available

            // here is implemented EXTERNAL disk
            File destDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + SongWriter.FOLDER);
            if (!destDir.exists())
            {
                destDir.mkdir();
            }

            // delete if exists, we deside, never update song - saving it writes
            // new file
            String filePathName = destDir.getAbsolutePath() + "/" + filename;
            File file = new File(filePathName);


            if (file.exists())
            {
                file.delete();
            }
            file.createNewFile();

            return new FileOutputStream(file);
        }
        // here we try write song file on PHONE disk
        // try delete file if exists
        try
        {
            context.deleteFile(filename);
        }
        catch (Throwable t)
        {
            ;
        }
        return context.openFileOutput(filename, Context.MODE_PRIVATE);
    }

    /**
     * Any unlisted metric value is saved as 4_4.
     */
    private String getTaktMetricsValue(Takt takt) {
        int tt = takt.getMetric();
        switch (tt) {
            case Takt.METRIC_44:
                return XmlTags.M4_4;
            case Takt.METRIC_34:
                return XmlTags.M3_4;
            case Takt.METRIC_24:
                return XmlTags.M2_4;
            case Takt.METRIC_54:
                return XmlTags.M5_4;
            case Takt.METRIC_64:
                return XmlTags.M6_4;
            case Takt.METRIC_58:
                return XmlTags.M5_8;
            case Takt.METRIC_78:
                return XmlTags.M7_8;
            case Takt.METRIC_98:
                return XmlTags.M9_8;
            case Takt.METRIC_128:
                return XmlTags.M12_8;
            default:
                return XmlTags.M4_4;
        }
    }

    /**
     * Any unlisted duration is saved as 8, the same text as TIME_8.
     */
    private String getCvantTime(int cvantTime) {
        switch (cvantTime) {
            case Cvant.TIME_4:
                return XmlTags.CT4;
            case Cvant.TIME_8:
                return XmlTags.CT8;
            case Cvant.TIME_8_TOCHKA:
                return XmlTags.CT8_TOCHKA;
            case Cvant.TIME_8_TUPLET_5:
                return XmlTags.CT8_TUPLET_5;
            case Cvant.TIME_t8:
                return XmlTags.CTt8;
            case Cvant.TIME_16:
                return XmlTags.CT16;
            case Cvant.TIME_16_TOCHKA:
                return XmlTags.CT16_TOCHKA;
            case Cvant.TIME_t16:
                return XmlTags.CTt16;
            case Cvant.TIME_32:
                return XmlTags.CT32;
            default:
                return XmlTags.CT8;
        }
    }


    /**
     * Any unlisted instrument is saved as guitar.
     */
    private String getInstrumentString(int instrument) {
        switch (instrument) {
            case Song.GUITAR:
                return XmlTags.I_GUITAR;
            case Song.BASS:
                return XmlTags.I_BASS;
            case Song.UKULELE:
                return XmlTags.I_UKE;
            case Song.BANJO:
                return XmlTags.I_BANJO;
            default:
                return XmlTags.I_GUITAR;
        }
    }


    /**
     * Unlike the other mappers this is public. Any unlisted value, including TUNNING_STANDARD
     * itself, gives the standard text. TUNNING_DOWN_HALF maps to dropped_half_tone and
     * TUNNING_DOWN_ONE to dropped_one_tone.
     */
    public String getTunningText(int tunning) {
        switch (tunning) {
            case Song.TUNNING_DROPPED_D:
                return XmlTags.TUNNING_DROPPED_D;
            case Song.TUNNING_BARITONE:
                return XmlTags.TUNNING_BARITONE;
            case Song.TUNNING_DOWN_HALF:
                return XmlTags.TUNNING_DROPPED_HALF;
            case Song.TUNNING_OPEN_G:
                return XmlTags.TUNNING_OPEN_G;
            case Song.TUNNING_OPEN_D:
                return XmlTags.TUNNING_OPEN_D;
            case Song.TUNNING_OPEN_A:
                return XmlTags.TUNNING_OPEN_A;
            case Song.TUNNING_DROPPED_B:
                return XmlTags.TUNNING_DROPPED_B;
            case Song.TUNNING_DROPPED_A:
                return XmlTags.TUNNING_DROPPED_A;
            case Song.TUNNING_STANDARD_BASS:
                return XmlTags.TUNNING_STANDARD_BASS;
            case Song.TUNNING_DROPPED_D_BASS:
                return XmlTags.TUNNING_DROPPED_D_BASS;
            case Song.TUNNING_DOWN_HALF_BASS:
                return XmlTags.TUNNING_DROPPED_HALF_BASS;
            case Song.TUNNING_DROPPED_A_DIEZ:
                return XmlTags.TUNNING_DROPPED_A_DIEZ;
            case Song.TUNNING_DROPPED_DG:
                return XmlTags.TUNNING_DROPPED_DG;
            case Song.TUNNING_DROPPED_C:
                return XmlTags.TUNNING_DROPPED_C;
            case Song.TUNNING_STANDARD_UKE:
                return XmlTags.TUNNING_STANDARD_UKE;
            case Song.TUNNING_BARITONE_UKE:
                return XmlTags.TUNNING_BARITONE_UKE;
            case Song.TUNNING_D_UKE:
                return XmlTags.TUNNING_D_UKE;
            case Song.TUNNING_DROPPED_C_DIEZ:
                return XmlTags.TUNNING_DROPPED_C_DIEZ;
            case Song.TUNNING_OPEN_E:
                return XmlTags.TUNNING_OPEN_E;
            case Song.TUNNING_DOWN_ONE:
                return XmlTags.TUNNING_DROPPED_ONE;
            case Song.TUNNING_OPEN_G_BANJO:
                return XmlTags.TUNNING_OPEN_G_BANJO;
            case Song.TUNNING_DOUBLE_C_BANJO:
                return XmlTags.TUNNING_DOUBLE_C_BANJO;
            case Song.TUNNING_OPEN_C:
                return XmlTags.TUNNING_OPEN_C;
            case Song.TUNNING_LOWG_UKE:
                return XmlTags.TUNNING_LOWG_UKE;
            case Song.TUNNING_PORTO:
                return XmlTags.TUNNING_PORTO;
            case Song.TUNNING_DADGAD:
                return XmlTags.TUNNING_DADGAD;
            default:
                return XmlTags.TUNNING_STANDARD;
        }
    }

}
