/*
 * Runs the main tab-editing screen. It picks a song from the launch intent: a blank new song, a
 * file path, a content Uri, or an http download on a worker thread. That song goes to the
 * TabsView, and the Keyboard is switched to the song's instrument. The views, the shared Player
 * and the dialogs call back into this activity, which handles save, exit and restart prompts,
 * tuning and instrument choices, and the pro-only PDF and MIDI export with an offer to open the
 * result. It also keeps the screen awake and the system bars hidden, re-hiding them three seconds
 * after they are revealed, and stores the new-song counter, default instrument and theme in
 * preferences that are read before the theme is applied.
 */
package com.solvalin.gtcompose;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.solvalin.gtcompose.load.SongLoader;
import com.solvalin.gtcompose.midi.Midi;
import com.solvalin.gtcompose.pdf.PdfFactory;
import com.solvalin.gtcompose.pdf.PdfManager;
import com.solvalin.gtcompose.save.SongWriter;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.theme.Themes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces of ExitConfirmDlg, ConfirmDlg, RestartConfirmDlg and
 * SettingsDlg so those dialogs report back here; it also listens to its own keyboard-hide
 * animation and to system bar visibility changes of the main view.
 */
public class GuitarTabsActivity extends
        BillingActivity
        implements View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        ExitConfirmDlg.SaveExitListener,
        Animation.AnimationListener,
        ConfirmDlg.ConfirmDlgResultListener,
        RestartConfirmDlg.RestartSaveListener,
        SettingsDlg.SettingsDlgResultListener {

    /**
     * Boolean intent extra; when true, openSong builds a blank song for the stored default
     * instrument instead of reading the intent data.
     */
    public static final String NEW_XTAB = "new_xtab";
    /**
     * Boolean intent extra; when true, loadPrefs leaves the current Themes setting alone instead
     * of applying the stored dark or light choice.
     */
    public static final String MUST_KEEP_THEME = "keep_theme";

    /**
     * Order matters: the index tapped in the tuning dialog is turned into a Song tuning constant
     * by position in onTunningSelected, so adding or reordering entries needs the same change in
     * that switch.
     */
    private static final String[] _tuningOptions = { "Standard", // 0
            "Drop D", "Drop 1/2", "Baritone", "Open G", "Open D",
            "Open A", // 6
            "Drop B", "Drop A", "Drop A#", "Drop DG", "Drop C",
            "Drop C#", // 12
            "Open E", "D tuning", "Open C", "DABEAB", "DADGAD" };

    /**
     * Positions 1 and 2 map to the bass drop tunings; position 0 and anything unknown fall back to
     * standard bass in onTunningSelectedBass.
     */
    private static final String[] _tuningOptionsBass = { "Standard", // 0
            "Drop D", "Drop 1/2" };

    /**
     * Positions 0 to 3 match the cases of onTunningSelectedUke one for one.
     */
    private static final String[] _tuningOptionsUke = { "Standard (GCEA)",
            "Baritone (DGBE)", "D tuning (ADF#B)", "Low G(gCEA)" };

    /**
     * Only position 1 selects double C; every other position gives open G in
     * onTunningSelectedBanjo.
     */
    private static final String[] _tuningOptionsBanjo = { "Open G (gDGBD)",
            "Double C (gCGCD)" };

    /**
     * Position 4 keeps Song.GUITAR with the distorted flag and position 5 uses Song.BASS with it,
     * as decoded by onInstrumentSelected.
     */
    private static final String[] _instrumentOptions = { "Guitar", // 0
            "Bass", "Ukulele", "Banjo", "Dist Guitar", "Dist Bass" };

    /**
     * Action code handed to ConfirmDlg and matched in actionConfirmed to start the upgrade flow.
     */
    private static final int ASK_UPGRADE_ACTION = 25;

    protected static final String AD_UNIT_STANDARD_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX";

    /**
     * Held between onResume and onPause; null means not held, which lets screenON and screenOff be
     * called repeatedly without a double acquire or release.
     */
    protected android.os.PowerManager.WakeLock _WakeLock = null;

    private android.view.Menu _menu = null;
    private float _bpm = 120.0f;
    /**
     * Path of the song last opened from a file intent or written by saveSong; persisted under
     * KEY_PATH and used by restartAfterSave to reopen the saved file.
     */
    private String _songToLoad = null;
    /**
     * Sequence number for the next blank song; persisted so numbering continues across launches,
     * and advanced by save when a new song is first saved.
     */
    private int _newSongNumber = 1;
    /**
     * True while the shown song was created blank in this session and has not been saved yet; save
     * uses it to advance _newSongNumber once.
     */
    private boolean _isNewTab = false;
    /**
     * Set by getPathFromIntent when the intent data uses the content scheme, telling openSong to
     * read through the ContentResolver.
     */
    private boolean _isContentAttachment = false;
    private AdView _adView = null;
    private DataManager _dataManager = new DataManager();
    private Player _player = null;
    private Rect _tmpRect = new Rect();
    /**
     * Id of the button whose text is in the overlay field; startEditButtonTextPrv reads the
     * previous value before replacing it.
     */
    private int _editedButtonId = TabsView.BTN_NONE;
    /**
     * When true, the next time the system bars become visible they are hidden again at once; set
     * by showSoftKeyboard, cleared by hideSoftKeyboard, by the hide methods, or after it fires.
     */
    private boolean _autoHideSystemUI = false;

    /**
     * Slide-in and fade-in played when the keyboard appears; when null the keyboard is shown
     * without animation.
     */
    private AnimationSet _keyboardAnimationShow = null;

    /**
     * Short slide and fade played before hiding the keyboard; the actual hide happens in
     * onAnimationEnd, so when this is null hideKeyboard hides at once.
     */
    private AnimationSet _keyboardAnimationHide = null;

    /**
     * Stays null if its constructor throws, which makes canExportToPdf return false.
     */
    private PdfManager _pdfManager = null;

    /**
     * Path of the last MIDI export, consumed and set back to null when the user confirms opening
     * it.
     */
    private String _midiFilePath = null;

    /**
     * Computed once in onCreate from the screen diagonal; selects which system bar flags are set
     * and checked.
     */
    private boolean _isTablet = false;

    public static float MAX_CIRCLE_BTN_SIZE = 30.0f;

    /**
     * Instrument for new blank songs; loaded from preferences, changed by setToInstrument and
     * saved by savePrefs.
     */
    private int _newTabsInstrument = Song.GUITAR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences, billing and theme are prepared before super.onCreate because the theme has
        // to be set before any view is inflated; failures here are swallowed so the activity still
        // starts with default settings.
        try {
            DeviceManager.checkDevice();
            loadPrefsBilling();
            loadPrefs();
            checkForMe();
            initBilling();
            setTheme(Themes.theme);
        } catch (Throwable ignore) {
        }

        super.onCreate(savedInstanceState);

        // Drops the path read by loadPrefs; the song to show is decided by the intent in openSong,
        // and the field is refilled only from an intent path or a save.
        _songToLoad = null;

        // The no-title feature has to be requested before setContentView, or the framework rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_view);
        _isTablet = isTablet();

        // The wake lock and keep-screen-on flag are taken first, then the bars are hidden and the
        // beat data loaded before the player and views are wired.
        screenON();
        hideSystemUI();
        initDataManager();

        _player = new Player();
        _player.init(this);
        // PDF support is optional; if the manager cannot be built the field stays null and
        // canExportToPdf then returns false.
        try {
            _pdfManager = new PdfManager();
        } catch (Throwable ignore) {
            _pdfManager = null;
        }

        // Keyboard key presses go to the TabsView, which is given the shared Player; all three
        // views get this activity for callbacks. This wiring has to exist before openSong, which
        // sets the keyboard instrument and may show the keyboard.
        Keyboard keyboard = keyboard();
        TabsView tabsView = tabsView();
        tabsView.setActivity(this);
        tabsView.setPlayer(_player);
        keyboard.setKeysListener(tabsView);
        keyboard.setActivity(this);
        menuView().setActivity(this);

        openSong();

        // Registered so onSystemUiVisibilityChange can re-hide the bars after the user reveals
        // them; removed again in onDestroy.
        mainView().setOnSystemUiVisibilityChangeListener(this);
        try {
            // The hardware volume keys then adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Picks the source from the intent. The NEW_XTAB extra gives a blank song, a file path loads
     * that file, and a content Uri goes through the ContentResolver. Anything else, including an
     * http Uri or no data at all, starts a blank guitar song and tries a web download.
     */
    protected void openSong() {
        // Both flags are reset first; getPathFromIntent below may set _isContentAttachment again,
        // so it must run before that flag is tested.
        _isNewTab = false;
        _isContentAttachment = false;

        // A new song uses the default instrument and opens the keyboard with the first selection
        // ready for input.
        if (isNewTab()) {
            tabsView().newSong(_newSongNumber, _newTabsInstrument);
            _isNewTab = true;
            prepareToInstrument(_newTabsInstrument);
            editModeForNewSong();
            return;
        }

        String path = getPathFromIntent();
        if (path != null) {
            _songToLoad = path;
            if (_songToLoad == null)
                return;
            if (_songToLoad.length() <= 0)
                return;

            try {
                // The path is tried as a file on disk first. If no such file exists it is treated
                // as the name of a file in the app's private storage, and any failure there leaves
                // fis null and ends the load silently.
                File file = new File(_songToLoad);
                FileInputStream fis = null;
                if (!file.exists()) {
                    try {
                        fis = openFileInput(_songToLoad);
                    } catch (Throwable e) {
                        fis = null;
                    }
                } else {
                    fis = new FileInputStream(file);
                }
                if (fis == null)
                    return;

                // A null parse result leaves the view content as it was; otherwise the keyboard
                // switches to the loaded song's instrument.
                Song song = SongLoader.parse(fis);
                if (song != null) {
                    tabsView().setSong(song);
                    int songInstrument = song.getInstrument();
                    prepareToInstrument(songInstrument);
                }
            } catch (Throwable ignore) {
            }
            // A path result never falls through to the content or web branches, even when loading
            // failed.
            return;
        }

        if (_isContentAttachment) {
            openSongFromContent();
        } else {
            openSongFromWeb();
        }
    }

    /**
     * Reads the song from the intent's content Uri; a missing intent, Uri, resolver or stream, or
     * a parse failure, leaves the view as it is without a message.
     */
    protected void openSongFromContent() {
        try {
            Intent intent = getIntent();
            if (intent == null)
                return;

            Uri data = intent.getData();
            if (data == null)
                return;

            ContentResolver resolver = getContentResolver();
            if (resolver == null)
                return;

            InputStream io = resolver.openInputStream(data);
            if (io == null)
                return;

            Song song = SongLoader.parse(io);
            if (song != null) {
                tabsView().setSong(song);
                int songInstrument = song.getInstrument();
                prepareToInstrument(songInstrument);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * A blank guitar song is shown first, so the screen has content while the download runs or if
     * it fails; the download starts only when the intent carries an http address.
     */
    protected void openSongFromWeb() {
        try {
            tabsView().newSong(_newSongNumber, Song.GUITAR);
            _isNewTab = true;
            prepareToInstrument(Song.GUITAR);

            String address = getWebAddressFromIntent();
            if (address == null)
                return;

            try {
                // Network access runs on its own thread because the main thread may not perform
                // it.
                new WebLoadThread(address).start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Thread that downloads one address; all errors are dropped, so a failed download leaves the
     * blank song in place.
     */
    protected class WebLoadThread extends Thread {
        protected String _address = null;

        public WebLoadThread(String address) {
            super();
            _address = address;
        }

        public void run() {
            try {
                openSongFromWebPrv(_address);
            } catch (Throwable ignore) {
            }
        }
    };

    /**
     * Runs on the worker thread. The GET has a 10-second connect limit and a desktop browser
     * User-Agent header. The parsed song is handed to the UI thread because views may only be
     * touched there, and the stream is closed in finally whether parsing succeeds or throws.
     */
    protected void openSongFromWebPrv(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.connect();

            InputStream inputStream = null;
            try {
                inputStream = conn.getInputStream();
                if (inputStream == null)
                    return;

                Song song = SongLoader.parse(inputStream);
                if (song != null) {
                    runOnUiThread(new SongSetRunnable(song));
                }
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries a downloaded song onto the UI thread and applies it like a file load: set it on the
     * view, then switch the keyboard to its instrument.
     */
    class SongSetRunnable implements Runnable {
        private Song _song = null;

        public SongSetRunnable(Song song) {
            _song = song;
        }

        public void run() {
            try {
                if (_song != null) {
                    tabsView().setSong(_song);
                    int songInstrument = _song.getInstrument();
                    prepareToInstrument(songInstrument);
                }
            } catch (Throwable ignore) {
            }
        }
    };

    /**
     * Loads the beat loops that getBeat serves; called from onCreate before the player is built.
     */
    protected void initDataManager() {
        _dataManager.reload(this);
    }

    /**
     * Delegates to the DataManager filled by initDataManager.
     */
    public Player.EditLoop getBeat(int index) {
        return _dataManager.getBeat(index);
    }

    /**
     * A partial wake lock keeps the CPU running and the window flag keeps the display on while
     * this activity is in front. The null check makes repeated calls from onCreate and onResume
     * acquire only once.
     */
    private void screenON() {
        if (_WakeLock != null)
            return;
        try {
            PowerManager pmgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pmgr == null)
                return;

            _WakeLock = pmgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.example:guitartabsx");
            if (_WakeLock != null) {
                _WakeLock.acquire();
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Releases the lock and clears the field so the next screenON acquires a fresh one.
     */
    private void screenOff() {
        if (_WakeLock == null)
            return;
        try {
            _WakeLock.release();
            _WakeLock = null;
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Reacquires the wake lock released in onPause and resumes the banner if one exists.
        super.onResume();
        try {
            screenON();
            if (_adView != null)
                _adView.resume();
        } catch (Throwable ignore) {
        }
    }

    @Override
    protected void onPause() {
        // Preferences are written before the activity leaves the foreground, so the new-song
        // counter, theme and instrument survive if the process is killed afterwards.
        try {
            savePrefs();
            savePrefsBilling();
        } catch (Throwable ignore) {
        }
        try {
            if (_adView != null)
                _adView.pause();
            screenOff();
        } catch (Throwable ignore) {
        }
        super.onPause();
    }

    /**
     * Treats a screen whose diagonal is over 6 inches as a tablet. For example, 1080x1920 pixels
     * at 440 dpi gives 2.45 by 4.36 inches, a diagonal of about 5.0, so it counts as a phone; any
     * error also gives false.
     */
    public boolean isTablet() {
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            double hypotenuse = Math.sqrt(Math.pow(xInches, 2)
                    + Math.pow(yInches, 2));
            return (hypotenuse > 6.0);
        } catch (Throwable ignore) {
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Playback is stopped before the keyboard and tab view release their resources, then the
        // menu is cleared and the banner destroyed.
        try {
            screenOff();
            mainView().setOnSystemUiVisibilityChangeListener(null);
            TabsView tabsView = tabsView();
            tabsView.stopPlay();
            keyboard().release();
            tabsView.freeAll();
            menuView().clear();
            if (_adView != null) {
                _adView.destroy();
                _adView = null;
            }
        } catch (Throwable ignore) {
        }
        try {
            if (_adView != null)
                _adView.destroy();
        } catch (Throwable ignore) {
        }
        super.onDestroy();
    }

    /**
     * Each view accessor looks the view up by id on every call instead of caching it.
     */
    public View mainView() {
        return findViewById(R.id.mainview);
    }

    public Keyboard keyboard() {
        return (Keyboard) findViewById(R.id.keyboard);
    }

    public TabsView tabsView() {
        return (TabsView) findViewById(R.id.tabs);
    }

    public TabsMenuBarView menuView() {
        return (TabsMenuBarView) findViewById(R.id.songmenu);
    }

    public EditText hiddenText() {
        return (EditText) findViewById(R.id.hiddenText);
    }

    protected static class MyAdListener extends AdListener {

        public MyAdListener() {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdOpened() {
        }

    }

    public void onClick(View v) {
    }

    public void onClosed() {
    }

    public void onOpened() {
    }

    /**
     * Opens an external web page in whatever app handles ACTION_VIEW; failures such as having no
     * browser are ignored.
     */
    private void gotoFinestAndroid() {
        try {
            Uri uri = Uri.parse("http://apps-site.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable ignore) {
        }
    }

    // menu view callbacks
    public void onMenuBack() {
        // A missing or unedited song closes the activity at once; an edited one opens
        // ExitConfirmDlg, which calls back into save or exit.
        try {
            Song song = tabsView().song();
            if (song == null) {
                finish();
                return;
            }
            if (!song.isEdited()) {
                finish();
                return;
            }
            askForSave();
        } catch (Throwable ignore) {
        }
    }

    public void onMenuSave() {
        save();
    }

    public void onMenuAbout() {
        showAbout();
    }

    public void onMenuPDF() {
        // Export is limited to the pro product; other users go to the upgrade flow.
        if (_productInfo._isPro)
            eportToPDF();
        else
            askToUpgrade();
    }

    public void onMenuMIDI() {
        if (_productInfo._isPro)
            eportToMIDI();
        else
            askToUpgrade();
    }

    public void onMenuSettings() {
        // SettingsDlg reports back through onSettingsApply.
        SettingsDlg.showSettings(this, this, Themes.isDark);
    }

    // back key hides the keyboard if it is visible
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so onBackPressed and its save prompt are not
        // reached while only the keyboard is being closed.
        try {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (isKeyboardVisible()) {
                    hideKeyboard();
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showAbout() {
        try {
            AboutDlg dlg = new AboutDlg(this);
            dlg.setTitle(R.string.abouttitle);
            dlg.show();
        } catch (Throwable ignore) {
        }
    }

    public void showBPMDialog(BPMDialog.BPMDlgResultListener listener, int currentBPM) {
        try {
            // The dialog reports the chosen tempo to the caller's listener, not to this activity.
            new BPMDialog(this, listener, currentBPM).show();
        } catch (Throwable ignore) {
        }
    }

    public void showMetricsDialog(MetricsDialog.MetricsDlgResultListener listener, int metrics) {
        try {
            new MetricsDialog(this, listener, metrics).show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Reads the new-song counter, the default instrument and, unless the intent says to keep it,
     * the theme. The old boolean bass flag is honoured only when the stored instrument is still
     * guitar: a stored GUITAR with the flag true becomes BASS. The dark default comes from
     * DeviceManager.Marshall.
     */
    protected void loadPrefs() {
        try {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            _songToLoad = prefs.getString(KEY_PATH, "");
            _newSongNumber = prefs.getInt(KEY_NEW_SONG_NUM, 1);

            boolean bassDef = prefs.getBoolean(KEY_NEWTABS_FOR_BASS, false);
            _newTabsInstrument = prefs.getInt(KEY_NEWTABS_INSTRUMENT, Song.GUITAR);
            if (_newTabsInstrument == Song.GUITAR) {
                if (bassDef)
                    _newTabsInstrument = Song.BASS; // bass
            }

            // Themes is set here, before onCreate calls setTheme(Themes.theme).
            if (!mustKeepTheme()) {
                boolean dark = prefs.getBoolean(KEY_THEME,
                        DeviceManager.Marshall);
                if (dark)
                    Themes.setDark();
                else
                    Themes.setLight();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * The old bass flag is always written as false, so once the instrument key has been saved the
     * conversion in loadPrefs no longer fires. commit writes the values before returning.
     */
    private void savePrefs() {
        try {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(KEY_PATH, _songToLoad);
            ed.putInt(KEY_NEW_SONG_NUM, _newSongNumber);
            ed.putBoolean(KEY_THEME, Themes.isDark);
            ed.putBoolean(KEY_NEWTABS_FOR_BASS, false);
            ed.putInt(KEY_NEWTABS_INSTRUMENT, _newTabsInstrument);
            ed.commit();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Preference keys shared by loadPrefs and savePrefs; renaming one loses the stored value.
     */
    private final static String KEY_NEWTABS_FOR_BASS = "new_bass_tab";
    private final static String KEY_NEWTABS_INSTRUMENT = "instrument";
    private final static String KEY_THEME = "darktheme";
    private final static String KEY_PATH = "path";
    private final static String KEY_NEW_SONG_NUM = "new_song_num";

    /**
     * Refreshes the options menu through the stored _menu; skipped below Honeycomb.
     */
    protected void updateMenu() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                onPrepareOptionsMenu(_menu);
        } catch (Throwable ignore) {
        }
    }

    public LinearLayout admobParentView() {
        return (LinearLayout) findViewById(R.id.banner_adview);
    }

    public DataManager getDataManager() {
        return _dataManager;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        try {
            // A null event is passed straight to the superclass; every other path also ends in the
            // default dispatch.
            if (keyEvent == null) {
                return super.dispatchKeyEvent(keyEvent);
            }
            int keyCode = keyEvent.getKeyCode();
            int kaction = keyEvent.getAction();
        } catch (Throwable ignore) {
            return super.dispatchKeyEvent(keyEvent);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Posts hideSystemUI to the UI thread so the timer thread can trigger it.
     */
    protected void hideSystemUIonUI() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    hideSystemUI();
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Phones hide both the status and navigation bars in immersive mode, while tablets take
     * hideSystemUITablet, which leaves the navigation bar. While the bars are hidden the ad banner
     * is paused and removed from the layout, and any pending auto-hide is cleared.
     */
    private void hideSystemUI() {
        if (_isTablet) {
            hideSystemUITablet();
            return;
        }
        try {
            _autoHideSystemUI = false;
            mainView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (_adView != null)
                _adView.pause();
            admobParentView().setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as hideSystemUI but without SYSTEM_UI_FLAG_HIDE_NAVIGATION, matching the flags
     * onSystemUiVisibilityChange checks on tablets.
     */
    private void hideSystemUITablet() {
        try {
            _autoHideSystemUI = false;
            mainView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            if (_adView != null)
                _adView.pause();
            admobParentView().setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the stable fullscreen layout flags so the content stays laid out edge to edge while
     * the bars show, and brings the banner back.
     */
    private void showSystemUI() {
        try {
            mainView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            admobParentView().setVisibility(View.VISIBLE);
            if (_adView != null)
                _adView.resume();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, for example after a dialog closes, re-enters immersive mode.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUI();
    }

    /**
     * Pending one-shot auto-hide timer; null when none is scheduled.
     */
    Timer _timer = null;

    /**
     * Runs on the timer thread, so it only posts the hide to the UI thread.
     */
    class TimeDelayHideUI extends TimerTask {
        public void run() {
            try {
                hideSystemUIonUI();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Replaces any pending timer, so repeated bar reveals restart the 3000 ms countdown rather
     * than stacking tasks. The timer thread is a daemon and does not keep the process alive.
     */
    private void startSystemUITimer() {
        try {
            stopSystemUITimer();
            _timer = new Timer(true);
            TimeDelayHideUI tt2 = new TimeDelayHideUI();
            _timer.schedule(tt2, 3000);
        } catch (Throwable x) {
        }
    }

    /**
     * Cancels and drops the timer; a cancelled Timer cannot take new tasks, so startSystemUITimer
     * always builds a new one.
     */
    private void stopSystemUITimer() {
        if (_timer == null)
            return;
        try {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Acts only when the keyboard is not already visible. Before the slide-in it is synced to the
     * active tab selection, where a negative cvant time means none, and the tab view is told the
     * keyboard is on.
     */
    public void showKeyboard() {
        try {
            Keyboard keyboard = keyboard();
            int oldVisibility = keyboard.getVisibility();
            if (oldVisibility != View.VISIBLE) {
                keyboard.setVisibility(View.VISIBLE);
                TabsView tabsView = tabsView();
                int cvantTime = tabsView.getActiveCvantTime();
                if (cvantTime >= 0)
                    keyboard.onTabSelectionChanged(cvantTime);
                if (_keyboardAnimationShow != null)
                    keyboard.startAnimation(_keyboardAnimationShow);

                tabsView.setKeyboardOn();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * With an animation, hiding is deferred: the hide animation runs and onAnimationEnd finishes
     * the job through hideKeyboardPrv. If starting it throws, the keyboard is set to GONE
     * directly.
     */
    public void hideKeyboard() {
        try {
            if (_keyboardAnimationHide == null) {
                hideKeyboardPrv();
                return;
            }
            Keyboard keyboard = keyboard();
            try {
                int oldVisibility = keyboard.getVisibility();
                if (oldVisibility == View.VISIBLE) {

                    keyboard.startAnimation(_keyboardAnimationHide);
                }
            } catch (Throwable e) {
                keyboard.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        // Only the hide set has this activity as its listener; the identity check ignores any
        // other animation.
        if (anim == null)
            return;
        try {
            if (anim == _keyboardAnimationHide)
                hideKeyboardPrv();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onAnimationRepeat(Animation anim) {
    }

    @Override
    public void onAnimationStart(Animation anim) {
    }

    /**
     * Does the actual hide and tells the tab view the keyboard is off; does nothing when the
     * keyboard is already hidden.
     */
    public void hideKeyboardPrv() {
        try {
            Keyboard keyboard = keyboard();
            int oldVisibility = keyboard.getVisibility();
            if (oldVisibility == View.VISIBLE) {
                keyboard.setVisibility(View.GONE);
                TabsView tabsView = tabsView();

                tabsView.setKeyboardOff();
            }
        } catch (Throwable ignore) {
        }
    }

    public void toggleKeyboard() {
        try {
            boolean visible = isKeyboardVisible();
            if (visible)
                hideKeyboard();
            else
                showKeyboard();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Any lookup error counts as not visible.
     */
    public boolean isKeyboardVisible() {
        try {
            Keyboard keyboard = keyboard();
            int visibility = keyboard.getVisibility();
            if (visibility == View.VISIBLE)
                return true;
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * The show set slides up from 100 times its own height below while fading from 0.3 to 1 over
     * 1000 ms. The hide set shifts one width right and moves from one height down to its place
     * over 100 ms while fading to 0.1. This activity listens to the hide set to finish the hide.
     */
    private void initAnimations() {
        try {
            _keyboardAnimationShow = new AnimationSet(true);
            Animation translateAnim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 100.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

            translateAnim.setDuration(1000);
            _keyboardAnimationShow.addAnimation(translateAnim);

            Animation alphaAnim = new AlphaAnimation(0.3f, 1.0f);
            alphaAnim.setDuration(1000);

            _keyboardAnimationShow.addAnimation(alphaAnim);

            _keyboardAnimationHide = new AnimationSet(true);
            translateAnim = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

            translateAnim.setDuration(100);
            _keyboardAnimationHide.addAnimation(translateAnim);

            alphaAnim = new AlphaAnimation(1.0f, 0.1f);
            alphaAnim.setDuration(100);
            _keyboardAnimationHide.addAnimation(alphaAnim);

            _keyboardAnimationHide.setAnimationListener(this);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Judges whether the bars are showing from the flags this activity sets: tablets check the
        // two fullscreen flags, phones the two hide-navigation flags. Hidden bars cancel the
        // auto-hide timer. Visible bars start it, tell the tab view that a touch should hide them,
        // and show the banner.
        try {
            boolean isVisible = false;
            if (_isTablet) {
                if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0)
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        isVisible = true;
            } else {
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                    if ((visibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0)
                        isVisible = true;
            }
            if (!isVisible) {
                stopSystemUITimer();
                tabsView().hideSystemUIOnThouch(false);
            } else {
                // system bars are shown: hide them again after a delay
                startSystemUITimer();
                tabsView().hideSystemUIOnThouch(true);

                // Set after the soft keyboard opens; the bars that appear are hidden at once, one
                // time only.
                if (_autoHideSystemUI) {
                    hideSystemUIonUI();
                    _autoHideSystemUI = false;
                }

                admobParentView().setVisibility(View.VISIBLE);
                if (_adView != null)
                    _adView.resume();

            }
            System.gc();
        } catch (Throwable ignore) {
        }
    }

    /**
     * May be called off the UI thread; the edit overlay is built on the UI thread through
     * HiddenTextShowRunnable.
     */
    public void startEditButtonText(TabsButton button) {
        if (button == null)
            return;
        try {
            runOnUiThread(new HiddenTextShowRunnable(button));
        } catch (Throwable ignore) {
        }
    }

    class HiddenTextShowRunnable implements Runnable {
        protected TabsButton _button = null;

        protected HiddenTextShowRunnable(TabsButton button) {
            _button = button;
        }

        public void run() {
            try {
                startEditButtonTextPrv(_button);
            } catch (Throwable ignore) {
            }
        }
    };

    /**
     * Places the hidden EditText over the button being edited. The text-or-title style comes from
     * the previously edited id, read before _editedButtonId is replaced. Button bounds are in
     * content coordinates, so subtracting the view's scrollY gives screen positions: a button at
     * top 500 with scrollY 320 gets an overlay at 180.
     */
    private void startEditButtonTextPrv(TabsButton button) {
        if (button == null)
            return;
        try {

            TabsView view = tabsView();
            int scrollY = view._scrollY;
            boolean isText = true;
            int oldButtonId = _editedButtonId;
            if (oldButtonId == TabsView.BTN_TITLE)
                isText = false;

            _editedButtonId = button._id;

            _tmpRect.left = button.getTextScreenPosX();
            if (!isText)
                _tmpRect.left = button.getLeft();

            _tmpRect.right = button.getRight();
            _tmpRect.top = button.getTop() - scrollY;
            _tmpRect.bottom = button.getBottom() - scrollY;

            float textSize = button.getTextSize();
            int foreColor = Themes.tabs_valuesColor;
            int backColor = Themes.tabs_backColor;
            String text = button.getTextToEdit();
            // A null edit text becomes empty so setText always gets a value.
            if (text == null) {
                text = "";
            }
            showHiddenText(_tmpRect, text, textSize, foreColor, backColor,
                    isText);
        } catch (Throwable ignore) {
        }
    }

    protected void showHiddenText(Rect lp, String text, float textSize,
            int textColor, int backColor, boolean isText) {
        // Reuses the field's FrameLayout params when present, otherwise makes new ones, and pins
        // it with top-left gravity and margins equal to the rectangle's corner. It then styles and
        // fills the field, selects all text so typing replaces it, and opens the soft keyboard.
        try {
            EditText edit = hiddenText();
            FrameLayout.LayoutParams editLp = null;
            ViewGroup.LayoutParams vlp = edit.getLayoutParams();
            if (vlp != null) {
                if (vlp instanceof FrameLayout.LayoutParams) {
                    editLp = (FrameLayout.LayoutParams) vlp;

                    editLp.width = lp.width();
                    editLp.height = lp.height();

                }
            }

            if (editLp == null)
                editLp = new FrameLayout.LayoutParams(lp.width(), lp.height());
            editLp.gravity = Gravity.TOP | Gravity.LEFT;
            editLp.bottomMargin = 0;
            editLp.rightMargin = 0;
            editLp.topMargin = lp.top;
            editLp.leftMargin = lp.left;
            edit.setLayoutParams(editLp);

            edit.setBackgroundColor(0xFFDDDFDE);
            edit.setTextColor(textColor);
            edit.setBackgroundColor(backColor);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            edit.setText(text);
            // Plain text aligns left and vertically centered; a title, when isText is false, is
            // fully centered.
            if (isText) {
                edit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                edit.setGravity(Gravity.CENTER);
            }
            edit.setVisibility(View.VISIBLE);
            edit.requestFocus();
            edit.selectAll();
            edit.postInvalidate();

            showSoftKeyboard();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Can be called from other threads; the hide itself runs on the UI thread.
     */
    public void hideHiddenText() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        hideHiddenTextPrv();
                    } catch (Throwable ignore) {
                    }
                }
            });
        } catch (Throwable ignore) {
        }
    }

    private void hideHiddenTextPrv() {
        try {
            EditText edit = hiddenText();
            // Returns early when already hidden, so repeated calls do not hide the soft keyboard
            // again.
            if (edit.getVisibility() == View.GONE) {
                return;
            }
            edit.setVisibility(View.GONE);
            hideSoftKeyboard();
            TabsView tabsView = tabsView();
            tabsView.postInvalidate();
        } catch (Throwable ignore) {
        }
    }

    /**
     * After asking for the soft input on the hidden field, marks _autoHideSystemUI so the next bar
     * reveal seen in onSystemUiVisibilityChange is undone at once.
     */
    public void showSoftKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm == null)
                return;
            imm.showSoftInput(hiddenText(), 0);
            _autoHideSystemUI = true;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Clears the auto-hide flag before hiding the input through the hidden field's window token.
     */
    public void hideSoftKeyboard() {
        try {
            _autoHideSystemUI = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm == null)
                return;
            imm.hideSoftInputFromWindow(hiddenText().getWindowToken(), 0);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Forwards selection changes only while the keyboard is visible; showKeyboard syncs it again
     * when it appears.
     */
    public void onTabSelectionChanged(int cvantTime) {
        try {
            Keyboard keyboard = keyboard();
            if (keyboard == null)
                return;
            if (keyboard.getVisibility() != View.VISIBLE)
                return;
            keyboard.onTabSelectionChanged(cvantTime);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Writes the current song through SongWriter, remembers the written path for restarts, passes
     * the file to the media scanner, saves preferences and clears the edited flag. Returns false
     * for no song, a writer refusal or an IOException, leaving the edited flag set, which
     * saveAndRestart checks.
     */
    public boolean saveSong() {
        Song song = tabsView().song();
        if (song == null)
            return false;

        SongWriter writer = new SongWriter();
        try {
            if (!writer.writeSong(this, song))
                return false;
            _songToLoad = writer.getSongPath();
            notifyMTP(_songToLoad);
            savePrefs();
            song.setEdited(false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a file path only for intent data whose scheme is neither http nor content. An http
     * Uri yields null for the web branch, and a content Uri yields null while setting
     * _isContentAttachment. The scheme comparison ignores case, so HTTP matches too.
     */
    private String getPathFromIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null)
                return null;

            Uri data = intent.getData();
            if (data == null)
                return null;

            _isContentAttachment = false;

            String scheme = data.getScheme();
            if (scheme != null) {
                if (scheme.compareToIgnoreCase("http") == 0)
                    return null;
                else if (scheme.compareToIgnoreCase("content") == 0) {
                    _isContentAttachment = true;
                    return null;
                }
            }
            return data.getPath();
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Returns the whole Uri string only for the http scheme, compared without case; null
     * otherwise.
     */
    private String getWebAddressFromIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null)
                return null;

            Uri data = intent.getData();
            if (data == null)
                return null;

            String scheme = data.getScheme();
            if (scheme == null)
                return null;

            if (scheme.compareToIgnoreCase("http") != 0)
                return null;

            return data.toString();
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * Reads the NEW_XTAB extra; false when there is no intent or the read fails.
     */
    private boolean isNewTab() {
        try {
            Intent i = getIntent();
            if (i == null)
                return false;
            return i.getBooleanExtra(NEW_XTAB, false);
        } catch (Throwable ignore) {
            return false;
        }
    }

    private boolean mustKeepTheme() {
        try {
            Intent i = getIntent();
            if (i == null)
                return false;
            return i.getBooleanExtra(MUST_KEEP_THEME, false);
        } catch (Throwable ignore) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as onMenuBack, but a clean exit uses the default back handling instead of
        // finish.
        try {
            Song song = tabsView().song();
            if (song == null) {
                super.onBackPressed();
                return;
            }
            if (!song.isEdited()) {
                super.onBackPressed();
                return;
            }
            askForSave();
        } catch (Throwable ignore) {
        }
    }

    /**
     * ExitConfirmDlg answers through save or exit.
     */
    protected void askForSave() {
        try {
            new ExitConfirmDlg(this, this, "当前歌曲还未保存！").show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * RestartConfirmDlg answers through saveAndRestart or donotSaveAndRestart.
     */
    protected void askForSaveOnRestart() {
        try {
            new RestartConfirmDlg(this, this, "当前歌曲还未保存！").show();
        } catch (Throwable ignore) {
        }
    }

    private static final int SAVE_ACTION = 22;

    @Override
    public void save() {
        // The counter moves on and _isNewTab is cleared before the write is tried, so the next
        // blank song gets the following number. The result is shown as a short message.
        try {
            if (_isNewTab) {
                _isNewTab = false;
                _newSongNumber++;
            }

            if (!saveSong()) {
                msg("Error");
                return;
            }

            msg("歌曲已保存");

        } catch (Throwable ignore) {
        }
    }

    @Override
    public void exit() {
        finish();
    }

    /**
     * The tapped position goes to onInstrumentSelected, which has to follow the order of
     * _instrumentOptions.
     */
    public void selectInstrument() {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    this);
            builder.setTitle("Instruments:");
            builder.setItems(_instrumentOptions,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            try {
                                onInstrumentSelected(whichButton);
                            } catch (Throwable ignore) {
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the list and handler by instrument: bass, ukulele and banjo have their own, and every
     * other value, guitar included, uses the guitar list.
     */
    public void showTuningsList(int instrument) {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    this);
            builder.setTitle("Tuning:");
            if (instrument == Song.BASS) {
                builder.setItems(_tuningOptionsBass,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    onTunningSelectedBass(whichButton);
                                } catch (Throwable ignore) {
                                }
                            }
                        });
            } else if (instrument == Song.UKULELE) {
                builder.setItems(_tuningOptionsUke,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    onTunningSelectedUke(whichButton);
                                } catch (Throwable ignore) {
                                }
                            }
                        });
            } else if (instrument == Song.BANJO) {
                builder.setItems(_tuningOptionsBanjo,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    onTunningSelectedBanjo(whichButton);
                                } catch (Throwable ignore) {
                                }
                            }
                        });
            } else {
                builder.setItems(_tuningOptions,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                try {
                                    onTunningSelected(whichButton);
                                } catch (Throwable ignore) {
                                }
                            }
                        });
            }
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Maps a position in _tuningOptions to a Song tuning constant; an unknown position keeps
     * standard tuning.
     */
    private void onTunningSelected(int selectedTunning) {
        int tuning = Song.TUNNING_STANDARD;
        switch (selectedTunning) {
        case 0:
            tuning = Song.TUNNING_STANDARD; // Standard
            break;
        case 1:
            tuning = Song.TUNNING_DROPPED_D; // "Drop D"
            break;
        case 2:
            tuning = Song.TUNNING_DOWN_HALF; // "Drop 1/2"
            break;
        case 3:
            tuning = Song.TUNNING_BARITONE; // "Baritone"
            break;
        case 4:
            tuning = Song.TUNNING_OPEN_G; // "Open G"
            break;
        case 5:
            tuning = Song.TUNNING_OPEN_D; // "Open D"
            break;
        case 6:
            tuning = Song.TUNNING_OPEN_A; // "Open A"
            break;
        case 7:
            tuning = Song.TUNNING_DROPPED_B; // "Drop B"
            break;
        case 8:
            tuning = Song.TUNNING_DROPPED_A; // "Drop A"
            break;
        case 9:
            tuning = Song.TUNNING_DROPPED_A_DIEZ; // "Drop A#"
            break;
        case 10:
            tuning = Song.TUNNING_DROPPED_DG; // "Drop DG"
            break;
        case 11:
            tuning = Song.TUNNING_DROPPED_C; // "Drop C"
            break;
        case 12:
            tuning = Song.TUNNING_DROPPED_C_DIEZ; // "Drop C#"
            break;
        case 13:
            tuning = Song.TUNNING_OPEN_E; // "Open E"
            break;
        case 14:
            tuning = Song.TUNNING_DOWN_ONE; // "D tuning"
            break;
        case 15:
            tuning = Song.TUNNING_OPEN_C; // "Open C"
            break;
        case 16:
            tuning = Song.TUNNING_PORTO; // "DABEAB"
            break;
        case 17:
            tuning = Song.TUNNING_DADGAD; // "DADGAD"
            break;
        default:
            break;
        }
        tabsView().tunningSelected(tuning);
    }

    /**
     * Position 0 and any unknown value give standard bass tuning.
     */
    private void onTunningSelectedBass(int selectedTunning) {
        int tuning = Song.TUNNING_STANDARD_BASS;
        switch (selectedTunning) {
        case 1:
            tuning = Song.TUNNING_DROPPED_D_BASS; // "Drop D"
            break;
        case 2:
            tuning = Song.TUNNING_DOWN_HALF_BASS; // "Drop 1/2"
            break;
        default:
            break;
        }
        tabsView().tunningSelected(tuning);
    }

    /**
     * An unknown position keeps standard ukulele tuning.
     */
    private void onTunningSelectedUke(int selectedTunning) {
        int tuning = Song.TUNNING_STANDARD_UKE;
        switch (selectedTunning) {
        case 0:
            tuning = Song.TUNNING_STANDARD_UKE;
            break;
        case 1:
            tuning = Song.TUNNING_BARITONE_UKE;
            break;
        case 2:
            tuning = Song.TUNNING_D_UKE;
            break;
        case 3:
            tuning = Song.TUNNING_LOWG_UKE;
            break;
        default:
            break;
        }
        tabsView().tunningSelected(tuning);
    }

    private void onTunningSelectedBanjo(int selectedTunning) {
        int tuning = Song.TUNNING_OPEN_G_BANJO;
        switch (selectedTunning) {
        case 1:
            tuning = Song.TUNNING_DOUBLE_C_BANJO;
            break;
        default:
            break;
        }
        tabsView().tunningSelected(tuning);
    }

    /**
     * Positions 4 and 5 differ from 0 and 1 only in the distorted flag; unknown positions give
     * undistorted guitar.
     */
    private void onInstrumentSelected(int selectedInstrument) {
        int instrument = Song.GUITAR; // guitar
        boolean distorted = false;
        switch (selectedInstrument) {
        case 0:
            instrument = Song.GUITAR; // guitar
            break;
        case 1:
            instrument = Song.BASS; // bass
            break;
        case 2:
            instrument = Song.UKULELE; // ukulele
            break;
        case 3:
            instrument = Song.BANJO; // banjo
            break;
        case 4:
            distorted = true;
            break;
        case 5:
            distorted = true;
            instrument = Song.BASS; // bass
            break;
        default:
            break;
        }
        tabsView().setInstrument(instrument, distorted);
    }

    /**
     * Confirm dialog action codes, matched in actionConfirmed.
     */
    private static final int OPEN_MIDI_ACTION = 24;

    private static final int OPEN_PDF_ACTION = 23;

    /**
     * False when the manager could not be built or its own check throws.
     */
    public boolean canExportToPdf() {
        if (_pdfManager == null)
            return false;
        try {
            return _pdfManager.canExportToPdf();
        } catch (Throwable e) {
        }
        return false;
    }

    protected void askToOpenPdfDialog() {
        try {
            new ConfirmDlg(this, this, OPEN_PDF_ACTION,
                    "Tab was exported to PDF. Do you want to view the new PDF?")
                            .show();
        } catch (Throwable ignore) {
        }
    }

    protected void askToOpenMIDIDialog() {
        try {
            new ConfirmDlg(this, this, OPEN_MIDI_ACTION,
                    "Tab was exported to MIDI \n\n" + "It is located at the folder: \n" + "/GuitarTabsX/exported_midi\n\n"
                    + "Do you want to open the new MIDI?").show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * When hasConnection reports true the upgrade starts right away; otherwise a confirm dialog
     * asks first, and ASK_UPGRADE_ACTION routes a yes to goPro.
     */
    protected void askToUpgrade() {
        try {
            boolean hasConnection = hasConnection();
            if (hasConnection) {
                goPro();
                return;
            }
            new ConfirmDlg(this, this, ASK_UPGRADE_ACTION,
                    "Export is a PRO feature.\n" + "Do you want to upgrade the app?").show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * On success the user is asked whether to open the file, and the last PDF path goes to the
     * media scanner; a false result shows Error.
     */
    protected void eportToPDF() {
        try {
            Song song = tabsView().song();
            boolean success = PdfFactory.export(this, _pdfManager, song);
            if (success) {
                askToOpenPdfDialog();
                if (_pdfManager != null && _pdfManager._lastPdfFile != null)
                    notifyMTP(_pdfManager._lastPdfFile);
            } else {
                msg("Error");
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Playback is stopped before exporting. The returned path is kept in _midiFilePath for the
     * open dialog, and null means the export failed.
     */
    protected void eportToMIDI() {
        try {
            TabsView tabs = tabsView();
            tabs.stopIfPlaying();
            String filePath = Midi.export(tabs.song());
            _midiFilePath = filePath;
            if (filePath != null) {
                askToOpenMIDIDialog();
                notifyMTP(_midiFilePath);
                msg("MIDI is ready");
            } else {
                msg("Error");
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void actionConfirmed(int action) {
        // Dispatches on the action code from ConfirmDlg. For the two file actions the path is
        // wrapped in a FileProvider content Uri under the app's provider authority with read and
        // write grants, so the viewer chosen by ACTION_VIEW can open it. The MIME type comes from
        // MimeTypeMap, with a fixed fallback when it returns null.
        try {
            if (action == OPEN_PDF_ACTION) {
                String filename = _pdfManager._lastPdfFile;
                String ext = ".PDF";
                MimeTypeMap mimemap = MimeTypeMap.getSingleton();
                String type = mimemap.getMimeTypeFromExtension(ext);
                if (type == null)
                    type = "application/pdf";

                File attachment = new File(filename);

                Intent intent = new Intent();
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.solvalin.gtcompose.provider", attachment);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(photoURI, type);
                startActivityForResult(intent,10);
                return;
            } else if (action == OPEN_MIDI_ACTION) {
                // Cleared before use, so a second confirmation for the same export does nothing.
                String filename = _midiFilePath;
                _midiFilePath = null;
                if (filename == null)
                    return;

                String ext = ".MID";
                MimeTypeMap mimemap = MimeTypeMap.getSingleton();
                String type = mimemap.getMimeTypeFromExtension(ext);
                if (type == null)
                    type = "audio/midi";

                File attachment = new File(filename);

                Intent intent = new Intent();
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.solvalin.gtcompose.provider", attachment);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(photoURI, type);
                startActivityForResult(intent,10);
                return;
            } else if (action == ASK_UPGRADE_ACTION) {
                goPro();
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsApply() {
        // Settings take effect by restarting the activity, which reruns loadPrefs and setTheme; an
        // edited song first goes through RestartConfirmDlg.
        try {
            Song song = tabsView().song();
            if (song == null) {
                restart();
                return;
            }
            if (!song.isEdited()) {
                restart();
                return;
            }
            askForSaveOnRestart();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Relaunches with the original intent, so openSong takes the same branch as before, for
     * example another blank song for a NEW_XTAB launch.
     */
    private void restart() {
        try {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Relaunches this activity with a file Uri for the saved song, so openSong takes the path
     * branch and reopens it; without a saved path it falls back to restart.
     */
    private void restartAfterSave() {
        try {
            if (_songToLoad == null) {
                restart();
                return;
            }
            File file = new File(_songToLoad);
            MimeTypeMap mimemap = MimeTypeMap.getSingleton();
            String type = mimemap.getMimeTypeFromExtension(".xtab");

            Intent intent = new Intent(this, GuitarTabsActivity.class);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), type);

            finish();
            startActivity(intent);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void saveAndRestart() {
        // saveSong clears the edited flag only on success, so a song that is still edited means
        // the save failed and the activity stays.
        try {
            save();
            if (tabsView().song().isEdited())
                return;
            restartAfterSave();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void donotSaveAndRestart() {
        restart();
    }

    /**
     * Sets up the initial selection before opening the keyboard, so showKeyboard can sync to it.
     */
    private void editModeForNewSong() {
        try {
            TabsView tabsView = tabsView();
            tabsView.initNewSongSelection();
            showKeyboard();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Asks the media scanner to index the file so it appears in the media store; null paths are
     * ignored.
     */
    public void notifyMTP(String filePath) {
        if (filePath == null)
            return;

        try {
            MediaScannerConnection.scanFile(this, new String[] { filePath },
                    null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike prepareToInstrument, this also makes the instrument the default for later new songs.
     */
    public void setToInstrument(int instrument) {
        try {
            keyboard().setInstrument(instrument);
            _newTabsInstrument = instrument;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Switches only the keyboard; the stored default for new songs is unchanged.
     */
    public void prepareToInstrument(int instrument) {
        try {
            keyboard().setInstrument(instrument);
        } catch (Throwable ignore) {
        }
    }

    public void goToBialaMusic() {
        try {
            Uri uri = Uri.parse("http://music-site.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable x) {
        }
    }
}
