/*
 * Holds the fixed texts of the .xtab XML format. These are the element names, the attribute names,
 * and the attribute values SongWriter writes for instruments, metrics, durations and tunings. Each
 * value is exactly the text stored in the file, so changing one changes what is written, and files
 * saved before the change no longer match it.
 */
package com.solvalin.gtcompose.save;

/**
 * TAG константы для формирования XML файла
 * Все константы являются статическими и доступны отовсюду
 */
public class XmlTags
{
    /**
     * Root element and its attribute names. instrument and tunning take values from the groups
     * below, bpm holds an integer and distortion is written as 1.
     */
    public static final String SONG = "song";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String AUTHOR = "tabauthor";
    public static final String BPM = "bpm";
    public static final String TUNNING = "tunning";
    public static final String DIST = "distortion";
    /**
     * Same text as I_BASS; SongWriter writes instrument values through the I_ constants.
     */
    public static final String BASS = "bass";
    public static final String INSTRUMENT = "instrument";
    public static final String I_GUITAR= "guitar";
    public static final String I_BASS= "bass";
    public static final String I_UKE = "ukulele";
    public static final String I_BANJO = "banjo";

    /**
     * Takt element; its metrics attribute takes one of the texts below, chosen by
     * SongWriter.getTaktMetricsValue from Takt's metric constants.
     */
    public static final String TAKT = "takt";
    public static final String METRICS = "metrics";
    public static final String M4_4 = "4_4";
    public static final String M3_4 = "3_4";
    public static final String M2_4 = "2_4";
    public static final String M5_4 = "5_4";
    public static final String M6_4 = "6_4";
    public static final String M12_8 = "12_8";
    public static final String M9_8 = "9_8";
    public static final String M7_8 = "7_8";
    public static final String M5_8 = "5_8";
    /**
     * Repeat markers on a takt, each written as 1 only when set.
     */
    public static final String START_REPEAT = "srpt";
    public static final String END_REPEAT = "erpt";

    /**
     * Both note and cvant store their duration in cvanttime, using one of the texts below, which
     * SongWriter maps from Cvant's time constants.
     */
    public static final String NOTE = "note";
    public static final String CVANT_TIME = "cvanttime";
    public static final String CT4 = "4";
    public static final String CT8 = "8";
    public static final String CT8_TOCHKA = "8point";
    public static final String CT16_TOCHKA = "16point";
    public static final String CT8_TUPLET_5 = "tuplet5";
    public static final String CTt8 = "12";
    public static final String CT16 = "16";
    public static final String CTt16 = "24";
    public static final String CT32 = "32";

    /**
     * Cvant element and its attributes. connected, tie, vibrato and pm are written as 1 when set;
     * the bend and slide attributes carry a positive integer amount.
     */
    public static final String CVANT = "cvant";
    public static final String CONNECTED = "connected";
    public static final String TIE = "tie";
    public static final String BEND_UP = "bendup";
    public static final String BEND_DOWN = "benddown";
    public static final String VIBRATO = "vibrato";
    public static final String PM = "pm";
    public static final String SLIDE_UP = "slideup";
    public static final String SLIDE_DOWN = "slidedown";

    /**
     * Self-closing children of a cvant, one per string number, each holding its position in pos.
     */
    public static final String STRING1 = "string1";
    public static final String STRING2 = "string2";
    public static final String STRING3 = "string3";
    public static final String STRING4 = "string4";
    public static final String STRING5 = "string5";
    public static final String STRING6 = "string6";
    public static final String PRAGCHE = "pos";

    /**
     * Values for the song's tunning attribute. In SongWriter, TUNNING_STANDARD comes only from
     * getTunningText's default, because a standard-tuned song leaves the attribute out.
     */
    public static final String TUNNING_STANDARD = "standard";
    public static final String TUNNING_DROPPED_D = "dropped_d";
    public static final String TUNNING_BARITONE = "baritone";
    public static final String TUNNING_DROPPED_HALF = "dropped_half_tone";
    public static final String TUNNING_OPEN_G = "open_g";
    public static final String TUNNING_OPEN_D = "open_d";
    public static final String TUNNING_OPEN_A = "open_a";
    public static final String TUNNING_DROPPED_B = "dropped_b";
    public static final String TUNNING_DROPPED_A  = "dropped_a";

    public static final String TUNNING_STANDARD_BASS = "standard_bass";
    public static final String TUNNING_DROPPED_D_BASS = "dropped_d_bass";
    public static final String TUNNING_DROPPED_HALF_BASS = "dropped_half_tone_bass";
    public static final String TUNNING_DROPPED_A_DIEZ = "dropped_a_diez";
    public static final String TUNNING_DROPPED_DG = "dropped_dg";
    public static final String TUNNING_DROPPED_C = "dropped_c";

    public static final String TUNNING_STANDARD_UKE = "standard_uke";
    public static final String TUNNING_BARITONE_UKE = "baritone_uke";
    public static final String TUNNING_D_UKE = "D_uke";
    public static final String TUNNING_DROPPED_C_DIEZ = "dropped_c_diez";
    public static final String TUNNING_OPEN_E = "open_e";
    public static final String TUNNING_DROPPED_ONE = "dropped_one_tone";

    public static final String TUNNING_OPEN_G_BANJO = "banjo_open_g";
    public static final String TUNNING_DOUBLE_C_BANJO = "banjo_double_c";

    public static final String TUNNING_OPEN_C = "open_c";
    public static final String TUNNING_LOWG_UKE = "low_G_uke";
    public static final String TUNNING_PORTO = "dabeab";
    public static final String TUNNING_DADGAD = "dadgad";
}
