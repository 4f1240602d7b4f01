/*
 * Shows the saved guitar tab songs and lets the user open, create, delete and share them while
 * keeping the screen in immersive fullscreen. onCreate loads preferences first so the chosen theme
 * is applied before the layout is inflated, then asks for storage permission; once granted, a
 * first start copies a bundled demo song. Delayed work runs on daemon Timers off the UI thread
 * (reloading the list, re-hiding system bars, auto-hiding the popup menu, restarting after a theme
 * change, showing the rate dialog) and posts view changes back through runOnUiThread. Dialog
 * results come back through listener callbacks keyed by action codes.
 */
package com.solvalin.gtcompose;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.solvalin.gtcompose.save.SongWriter;
import com.solvalin.gtcompose.server.Server;
import com.solvalin.gtcompose.theme.Themes;
import com.briberel.android.comm.activity.FeedbackActivity;
import com.briberel.android.comm.activity.PrivacyActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for system bar visibility, button clicks, the hide animation's end and
 * the confirm, settings and rate dialogs, so each callback below is routed by comparing ids,
 * action codes or animation instances.
 */
public class TabSelectActivity extends BillingActivity implements View.OnSystemUiVisibilityChangeListener,
        View.OnClickListener, Animation.AnimationListener,
        ConfirmDlg.ConfirmDlgResultListener, SettingsDlg.SettingsDlgResultListener,
        RateDlg.RateDlgResultListener
{

    /**
     * Action codes handed to ConfirmDlg and matched again in actionConfirmed, so the two values
     * must stay distinct.
     */
    private static final int DELETE_ACTION = 11;
    private static final int ASK_UPGRADE_ACTION = 25;
    /**
     * Preference key for the dark theme flag; loadPrefs falls back to DeviceManager.Marshall when
     * it was never saved.
     */
    private static final String KEY_THEME = "darktheme";
    /**
     * Ad unit id set on the banner AdView built in createAdd.
     */
    private static final String AD_UNIT_STANDARD_BANNER =
            "YOUR_AD_UNIT_ID";
    private static final String KEY_FIRST_START = "first_start";

    /**
     * Rating state: the counter grows by one per onCreate until the user rates, and both values
     * are persisted by savePrefs.
     */
    private static final String RATED_KEY = "rated";
    private static final String RATECOUNT_KEY = "countR";
    /**
     * Null until createAdd builds a banner, which is why every pause and resume call checks it
     * first.
     */
    private AdView _adView = null;
    /**
     * Cleared by hideSystemUI; when it is true as the bars become visible,
     * onSystemUiVisibilityChange hides them again at once instead of waiting for the timer.
     */
    private boolean _autoHideSystemUI = false;
    /**
     * Timer that re-hides the system bars; replaced on every start so only the latest schedule can
     * fire.
     */
    private Timer _timer = null;

    /**
     * True until the demo song has been copied; it defaults to true when no preference exists.
     */
    private boolean _firstStart = false;

    /**
     * Theme seen at creation, compared with Themes.isDark in onResume to notice a theme change
     * made while this screen was in the background.
     */
    private boolean _isDarkTheme = false;

    /**
     * Each timer below is created on start, cancelled and set to null on stop, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    Timer _timerload = null;
    Timer _timermenu = null;
    Timer _timerRestart = null;

    /**
     * Built once in initAnimations; only the hide set has a listener, and its end is what finally
     * sets the menu GONE.
     */
    private AnimationSet _menuAnimationShow = null;
    private AnimationSet _menuAnimationHide = null;

    private int _rateCounter = 0;
    private boolean _rated = false;

    Timer _ratetimer = null;


    /**
     * Preferences and theme are loaded and the window features requested before super.onCreate and
     * setContentView, because requestWindowFeature must run before content is added and setTheme
     * must precede inflation; exceptions in that block are swallowed so startup continues with
     * defaults.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            DeviceManager.checkDevice();
            loadPrefsBilling();
            // loadPrefs sets the static Themes state, so it has to run before setTheme reads
            // Themes.theme.
            loadPrefs();
            checkForMe();
            initBilling();
            setTheme(Themes.theme);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Throwable e) {

        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.xtabs_select);
        // Snapshot taken after the theme was applied; onResume restarts the activity when it no
        // longer matches.
        _isDarkTheme = Themes.isDark;
        hideSystemUI();
        // Either runs first-start work right away or defers it to onRequestPermissionsResult.
        requestWirteStoragePermission();
        deleteButton().setOnClickListener(this);
        sendButton().setOnClickListener(this);
        xtabs().setActivity(this);
        mainView().setOnSystemUiVisibilityChangeListener(this);
        popupMenu().setBackgroundColor(Themes.popupMenuColor);
        initAnimations();


        // Counts starts until the user rates; for example a saved count of 11 becomes 12 here,
        // exceeds 11 and schedules the rate dialog one second later, while showRatePrv resets it
        // to 0.
        if (!_rated) {
            _rateCounter += 1;
            if (_rateCounter > 11)
                postRateDlg();
        }
    }

    /**
     * Runs only once write permission is known to be granted; the flag is cleared and saved
     * straight away so the demo is copied a single time.
     */
    private void doInitOnPermission() {
        if (_firstStart) {
            copyDemoTabToDevice();
            _firstStart = false;
            savePrefs();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult switches on.
     */
    public void requestWirteStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            doInitOnPermission();
        }
    }

    /**
     * The platform delivers an empty grantResults array when the request is interrupted, so that
     * case gets the same message as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        msg("This app needs permission to write files! Please check settings");
                    } else {
                        doInitOnPermission();
                    }
                } else {
                    msg("This app needs permission to write files! Please check settings");
                }
                break;
        }
    }

    /**
     * Cancels pending timers so their tasks do not touch views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        stopLoadTimer();
        stopHideMenuTimer();
        stopSystemUITimer();
        stopRateTimer();
        super.onDestroy();
    }

    /**
     * Looks the view up on every call rather than caching it.
     */
    protected XtabsView xtabs() {

        return (XtabsView) findViewById(R.id.xtabsview);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Reloads the list after the one-second load delay on every resume, and restarts after 300 ms
     * when the theme changed elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
        if (_isDarkTheme != Themes.isDark)
            restartDelayed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Persists the first-start flag, theme and rating state, plus billing state, each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        try {
            savePrefs();
            savePrefsBilling();
        } catch (Throwable e) {

        }
        super.onPause();
    }


    /**
     * Defaults: first start true, dark theme from DeviceManager.Marshall, rate counter 0 and not
     * rated.
     */
    private void loadPrefs() {
        try {
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            _firstStart = preferences.getBoolean(KEY_FIRST_START, true);

            // Updates the global Themes state that the rest of onCreate and other screens read.
            boolean dark = preferences.getBoolean(KEY_THEME, DeviceManager.Marshall);
            if (dark)
                Themes.setDark();
            else
                Themes.setLight();

            _rateCounter = preferences.getInt(RATECOUNT_KEY, 0);
            _rated = preferences.getBoolean(RATED_KEY, false);
        } catch (Throwable e) {

        }
    }


    /**
     * commit writes synchronously, so the values are on disk before onPause continues.
     */
    @SuppressLint("CommitPrefEdits")
    private void savePrefs() {
        try {
            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean(KEY_FIRST_START, _firstStart);
            editor.putBoolean(KEY_THEME, Themes.isDark);
            editor.putInt(RATECOUNT_KEY, _rateCounter);
            editor.putBoolean(RATED_KEY, _rated);
            editor.commit();
        } catch (Throwable e) {

        }
    }

    /**
     * Results arrive through onSettingsApply, which restarts the activity so a new theme takes
     * effect.
     */
    public void showSettings() {
        try {
            SettingsDlg.showSettings(this, this, Themes.isDark);
        } catch (Throwable e) {

        }
    }


    /**
     * Any failure building or showing the dialog is swallowed.
     */
    public void showAbout() {
        try {
            final AboutDlg dlg = new AboutDlg(this);
            dlg.setTitle(R.string.abouttitle);
            dlg.show();
        } catch (Throwable e) {

        }
    }


    /**
     * Container that receives the banner in createAdd and is shown or hidden together with the
     * system bars.
     */
    public LinearLayout admobParentView() {

        return (LinearLayout) findViewById(R.id.banner_adview2);
    }

    public LinearLayout popupMenu() {

        return (LinearLayout) findViewById(R.id.popupmenu);
    }

    public Button deleteButton() {
        return (Button) findViewById(R.id.deletebutton);
    }

    public Button sendButton() {
        return (Button) findViewById(R.id.sendbutton);
    }


    /**
     * Skips the banner entirely without a network; the view is added to its container before
     * loadAd is called.
     */
    protected void createAdd() {
        try {

            if (!hasConnection())
                return;

            _adView = new AdView(this);
            _adView.setAdUnitId(AD_UNIT_STANDARD_BANNER);
            _adView.setAdSize(AdSize.BANNER);
            _adView.setAdListener(new MyAdListener());

            admobParentView().addView(_adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            _adView.loadAd(adRequest);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports true whenever an active network exists; getActiveNetworkInfo returns null when there
     * is no default network.
     */
    @Override
    protected boolean hasConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null);
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Entry point for timer threads, since system UI flags must be changed on the UI thread.
     */
    protected void hideSystemUIonUI() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TabSelectActivity.this.hideSystemUI();
                }
            });
        } catch (Throwable e) {

        }
    }


    /**
     * Uses plain immersive mode, so a swipe reveals the bars and triggers
     * onSystemUiVisibilityChange; the banner is paused and its container removed from layout while
     * the bars are hidden.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void hideSystemUI() {
        try {
            _autoHideSystemUI = false;
            mainView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);

            if (_adView != null)
                _adView.pause();
            admobParentView().setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of hideSystemUI: keeps a stable fullscreen layout with the bars shown and
     * resumes the banner.
     */
    @SuppressWarnings("deprecation")
    private void showSystemUI() {
        try {
            mainView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            admobParentView().setVisibility(View.VISIBLE);

            if (_adView != null)
                _adView.resume();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Regaining focus, for example after a dialog closes, puts the screen back into immersive
     * mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemUI();
    }

    /**
     * Schedules a re-hide 3000 ms later on a daemon thread; stopping first means repeated calls
     * only push the deadline back.
     */
    private void startSystemUITimer() {

        try {
            stopSystemUITimer();
            _timer = new Timer(true);
            TimeDelayHideUI t = new TimeDelayHideUI();
            _timer.schedule(t, 3000);
        } catch (Throwable t) {

        }
    }

    /**
     * cancel drops pending tasks and purge frees them; nulling lets the next start create a fresh
     * Timer.
     */
    private void stopSystemUITimer() {
        if (_timer == null)
            return;
        try {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        } catch (Throwable t) {

        }
    }

    /**
     * Runs on the timer thread, so it goes through hideSystemUIonUI rather than calling
     * hideSystemUI directly.
     */
    class TimeDelayHideUI extends TimerTask {

        public TimeDelayHideUI() {
            super();
        }

        @SuppressLint("NewApi")
        public void run() {
            try {
                hideSystemUIonUI();
            } catch (Throwable e) {

            }
        }
    }

    public View mainView() {
        return findViewById(R.id.selectorview);
    }

    /**
     * Either fullscreen bit set means the bars are hidden; for example visibility 0 has neither
     * bit, takes the else branch and starts the 3-second re-hide.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        int flag = visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        try {
            if (flag != 0 || (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {

                // Bars are already hidden, so a pending re-hide is no longer needed and touches
                // need not hide them.
                stopSystemUITimer();
                xtabs().hideSystemUIOnThouch(false);

            } else {

                // system bars became visible: schedule hiding them again
                startSystemUITimer();
                // While the bars are visible, a touch in the list also hides them.
                xtabs().hideSystemUIOnThouch(true);
                if (_autoHideSystemUI) {
                    hideSystemUIonUI();
                    _autoHideSystemUI = false;
                }

                // The banner is only shown while the system bars are visible.
                admobParentView().setVisibility(View.VISIBLE);
                if (_adView != null)
                    _adView.resume();
            }
            System.gc();
        } catch (Throwable t) {

        }
    }

    /**
     * Opens the file in the editor activity with request code 1; MUST_KEEP_THEME asks it to keep
     * the current theme.
     */
    public void openTab(String path) {
        try {
            File tbCurrent = new File(path);
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(".xtab");

            Intent anIntent = new Intent(this, GuitarTabsActivity.class);
            anIntent.setAction(android.content.Intent.ACTION_VIEW);
            anIntent.setDataAndType(Uri.fromFile(tbCurrent), type);
            anIntent.putExtra(GuitarTabsActivity.MUST_KEEP_THEME, true);

            this.startActivityForResult(anIntent, 1);

        } catch (Throwable e) {

        }
    }

    /**
     * Free users are capped at five songs: with 5 saved songs the upgrade dialog appears instead,
     * while 4 still opens an empty editor flagged with NEW_XTAB.
     */
    public void newTab() {
        try {
            if (!_productInfo._isPro && xtabs().getSongsCount() >= 5) {
                askToUpgrade();
                return;
            }
            Intent anIntent = new Intent(this, GuitarTabsActivity.class);
            anIntent.setAction(android.content.Intent.ACTION_VIEW);
            anIntent.setDataAndType(null, null);
            anIntent.putExtra(GuitarTabsActivity.NEW_XTAB, true);
            anIntent.putExtra(GuitarTabsActivity.MUST_KEEP_THEME, true);

            this.startActivityForResult(anIntent, 1);
        } catch (Throwable e) {

        }
    }

    /**
     * One-second delay; calls arriving within that second collapse into a single reload.
     */
    private void startLoadTimer() {

        try {
            stopLoadTimer();
            _timerload = new Timer(true);
            TimeDelayLoad t = new TimeDelayLoad();
            _timerload.schedule(t, 1000);
        } catch (Throwable t) {

        }
    }

    private void stopLoadTimer() {
        if (_timerload == null)
            return;
        try {
            _timerload.cancel();
            _timerload.purge();
            _timerload = null;
        } catch (Throwable t) {

        }
    }

    /**
     * 300 ms delay before restart(), used when onResume notices a theme change.
     */
    private void startRestartTimer() {

        try {
            stopRestartTimer();
            _timerRestart = new Timer(true);
            TimeDelayRestart t = new TimeDelayRestart();
            _timerRestart.schedule(t, 300);
        } catch (Throwable t) {

        }
    }

    private void stopRestartTimer() {
        if (_timerRestart == null)
            return;
        try {
            _timerRestart.cancel();
            _timerRestart.purge();
            _timerRestart = null;
        } catch (Throwable t) {

        }
    }

    /**
     * Runs the reload on the timer thread; deleteTab calls the same method on the UI thread.
     */
    class TimeDelayLoad extends TimerTask {

        public TimeDelayLoad() {
            super();
        }

        public void run() {
            try {
                loadItemsPrv();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Deferred through the load timer rather than loading right away.
     */
    public void loadItems() {
        startLoadTimer();
    }

    protected void loadItemsPrv() {
        try {
            xtabs().loadSongs(this);
        } catch (Throwable e) {

        }
    }

    /**
     * Routes the two popup menu buttons by view id; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        try {
            if (v.getId() == R.id.deletebutton) {
                askToDeleteTab();
                return;
            }
            if (v.getId() == R.id.sendbutton) {
                showShareOptionsDlg();
                return;
            }
        } catch (Throwable t) {

        }
    }

    /**
     * The confirmed result comes back to actionConfirmed with DELETE_ACTION.
     */
    protected void askToDeleteTab() {
        try {
            ConfirmDlg dlg = new ConfirmDlg(this, this, DELETE_ACTION, "这首歌将被删除");
            dlg.show();
        } catch (Throwable t) {

        }
    }

    /**
     * The selected path is either a real file or a bare name in app-private storage;
     * Context.deleteFile only accepts names without a path separator, hence the check before using
     * it.
     */
    protected void deleteTab() {
        try {
            String path = xtabs().getSelectedItemPath();
            if (path == null)
                return;

            File f = new File(path);
            if (f.exists()) {
                f.delete();
            } else if (path.indexOf(File.separatorChar) < 0) {
                deleteFile(path);
            }

            // Reloads the list on the UI thread right away instead of waiting for the load timer.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TabSelectActivity.this.loadItemsPrv();
                    } catch (Throwable p) {
                    }
                }
            });
            hidePopupMenu();
            // Rescans the path so the media store, and through it MTP clients, stop listing the
            // deleted file.
            notifyMTP(path);
        } catch (Throwable e) {
        }
    }


    /**
     * Needs a network and a selected song; a missing title or artist is replaced with a default
     * before Server.send uploads the file.
     */
    protected void sendToServer() {

        try {

            if (!hasConnection()) {
                msg("No internet connection!");
                return;
            }

            XtabsView tabs = xtabs();
            String path = tabs.getSelectedItemPath();
            if (path == null)
                return;

            String songtitle = tabs.getSelectedItemSongTitle();
            if (songtitle == null) {
                songtitle = "Song";
            }
            String songartist = tabs.getSelectedItemSongArtist();
            if (songartist == null) {
                songartist = "其他歌曲";
            }

            Server server = new Server();

            server.send(this, path, songartist, songtitle);
            msg("感谢您的贡献.");
        } catch (Throwable t) {
        }
    }


    /**
     * Sends the selected song as an email attachment with both a plain and an HTML body; returns
     * quietly when nothing is selected.
     */
    protected void sendTab() {

        try {
            XtabsView tabs = xtabs();
            String path = tabs.getSelectedItemPath();
            if (path == null)
                return;

            File f = new File(path);
            String songtitle = tabs.getSelectedItemSongTitle();
            if (songtitle == null) {
                songtitle = "";
            }

            String message = songtitle + ".xtab   \n\n" +
                    "\n This is a GuitarTabsX file" +
                    "\n to view it you may need to download the app from http://guitartabs-app.example/" +
                    "";

            String message2 = songtitle + ".xtab   <br/><br/>" +
                    "This is a <b>GuitarTabsX</b> file<br/>" +
                    " to view it you may need to download the app from <a href=\"http://guitartabs-app.example/\">guitartabs-app.example</a><br/><br/><br/>" +
                    "";

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, songtitle);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            // attachment is shared through the FileProvider instead of a file:// uri
            Uri pdfUri = FileProvider.getUriForFile(this, "com.solvalin.gtcompose.provider", f);

            // READ is 1 and WRITE is 2, so the sum equals the bitwise OR 3 and grants the receiver
            // both permissions on the attachment URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION + Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // EXTRA_HTML_TEXT exists from Jelly Bean on, so older devices get only the plain text
            // body.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, message2);

            emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);

            startActivity(Intent.createChooser(emailIntent, "Send email"));
            hidePopupMenu();
            System.gc();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Anchors the menu to the bottom-right corner with the given margins, reusing existing
     * FrameLayout params when present; the show animation's pivot is that same corner, and the
     * menu hides itself after 2.5 seconds.
     */
    protected void showPopupMenu(int right, int bottom) {

        try {
            LinearLayout popupMenu = popupMenu();
            FrameLayout.LayoutParams p = null;
            ViewGroup.LayoutParams gp = popupMenu.getLayoutParams();
            if (gp != null && gp instanceof FrameLayout.LayoutParams)
                p = (FrameLayout.LayoutParams) gp;


            if (p == null)
                p = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            p.bottomMargin = bottom;
            p.rightMargin = right;
            p.topMargin = 0;
            p.leftMargin = 0;

            popupMenu.setLayoutParams(p);
            popupMenu.setVisibility(View.VISIBLE);
            if (_menuAnimationShow != null) {
                popupMenu.startAnimation(_menuAnimationShow);
            } else
                popupMenu.postInvalidate();

            startHidemenuTimer();
        } catch (Throwable r) {

        }
    }

    /**
     * Callable from any thread, including the menu timer, because it posts the work to the UI
     * thread.
     */
    public void hidePopupMenu() {
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TabSelectActivity.this.hidePopupMenuPrv();
                    } catch (Throwable r) {

                    }
                }
            });
        } catch (Throwable r) {

        }
    }

    /**
     * Does nothing when the menu is already gone; with the animation present, hiding and clearing
     * the selection happen in onAnimationEnd.
     */
    private void hidePopupMenuPrv() {
        try {
            LinearLayout popupMenu = popupMenu();
            if (popupMenu.getVisibility() == View.GONE)
                return;

            if (_menuAnimationHide != null) {
                popupMenu.startAnimation(_menuAnimationHide);
            } else {
                popupMenu.setVisibility(View.GONE);
                XtabsView tabs = xtabs();
                tabs.clearListSelection();
                tabs.postInvalidate();
            }

        } catch (Throwable r) {

        }

    }

    /**
     * Each call resets the 2500 ms countdown, so the menu hides 2.5 seconds after it was last
     * shown.
     */
    private void startHidemenuTimer() {

        try {
            stopHideMenuTimer();
            _timermenu = new Timer(true);
            TimeHideMenu t = new TimeHideMenu();
            _timermenu.schedule(t, 2500);
        } catch (Throwable t) {

        }
    }

    private void stopHideMenuTimer() {
        if (_timermenu == null)
            return;
        try {
            _timermenu.cancel();
            _timermenu.purge();
            _timermenu = null;
        } catch (Throwable t) {

        }
    }

    /**
     * Runs on the menu timer's thread and relies on hidePopupMenu to post to the UI thread.
     */
    class TimeHideMenu extends TimerTask {

        public TimeHideMenu() {
            super();
        }

        public void run() {
            try {
                hidePopupMenu();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Show grows from the bottom-right corner (pivot 1,1 relative to self) while fading from 0.3
     * to 1 in 160 ms; hide shrinks toward the same corner while fading from 1 to 0.1 in 150 ms.
     */
    private void initAnimations() {
        try {

            _menuAnimationShow = new AnimationSet(true);
            ScaleAnimation a = new ScaleAnimation(0, 1.f, 0, 1.f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);

            a.setDuration(160);
            _menuAnimationShow.addAnimation(a);

            AlphaAnimation a2 = new AlphaAnimation(0.3f, 1.f);
            a2.setDuration(160);
            _menuAnimationShow.addAnimation(a2);

            _menuAnimationHide = new AnimationSet(true);
            a = new ScaleAnimation(1f, 0.f, 1f, 0.f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
            a.setDuration(150);
            _menuAnimationHide.addAnimation(a);

            a2 = new AlphaAnimation(1.f, 0.1f);
            a2.setDuration(150);
            _menuAnimationHide.addAnimation(a2);

            // Only the hide set reports its end, which is what finally makes the menu GONE.
            _menuAnimationHide.setAnimationListener(this);
        } catch (Throwable t) {

        }
    }

    /**
     * Compared by identity so only the hide animation's end hides the menu and clears the list
     * selection.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == null) return;
        try {

            if (animation == _menuAnimationHide) {
                popupMenu().setVisibility(View.GONE);
                XtabsView tabs = xtabs();
                tabs.clearListSelection();
                tabs.postInvalidate();
            }

        } catch (Throwable t) {

        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Routes ConfirmDlg results by the action code given when the dialog was created.
     */
    @Override
    public void actionConfirmed(int action) {
        try {
            if (action == DELETE_ACTION) {
                deleteTab();
            } else if (action == ASK_UPGRADE_ACTION) {
                goPro();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Copies the bundled demo in 8000-byte chunks into the stream SongWriter opens for
     * "demo_song"; the loop stops once read returns -1, and both streams are closed in finally
     * even after a failure.
     */
    public void copyDemoTabToDevice() {

        InputStream input = null;
        OutputStream output = null;

        try {
            input = getResources().openRawResource(R.raw.demo);
            output = SongWriter.getSaveStreamDemoSonf(this, "demo_song");
            byte[] buffer = new byte[8000];
            int read;

            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
        } catch (Throwable e) {

        } finally {
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (Throwable es) {

            }

        }
    }

    /**
     * Index 0 goes to sendToServer and every other index to sendTab, so the order here must match
     * ShareOptionsListener.
     */
    private static final String[] SHARE_OPTIONS = {"服务器", "电子邮件"};

    public void showShareOptionsDlg() {
        try {
            OptionDialog dlg = new OptionDialog(this, new ShareOptionsListener(),
                    SHARE_OPTIONS, "分享到:");

            dlg.show();
        } catch (Throwable t) {
        }
    }

    class ShareOptionsListener implements OptionDialog.OptionsDlgResultListener {

        @Override
        public void optionSelected(int option_num) {
            try {
                if (option_num == 0) {
                    sendToServer();
                } else {
                    sendTab();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Opens the browse screen with request code 1 only when a network is available.
     */
    public void goToServer() {
        try {

            if (!hasConnection()) {
                msg("No connection");
                return;
            }

            Intent anIntent = new Intent(this, BrowsActivity.class);
            anIntent.setAction(android.content.Intent.ACTION_VIEW);
            this.startActivityForResult(anIntent, 1);
        } catch (Throwable e) {

        }
    }

    /**
     * Restarts immediately so settings such as the theme are applied from onCreate.
     */
    @Override
    public void onSettingsApply() {
        try {
            restart();
        } catch (Throwable e) {

        }
    }

    /**
     * Finishes and relaunches with the same intent, so the new instance reloads preferences and
     * the theme from scratch.
     */
    private void restart() {
        try {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } catch (Throwable e) {

        }
    }

    private void restartDelayed() {
        startRestartTimer();
    }


    /**
     * Runs restart on the timer thread, then releases its own timer.
     */
    class TimeDelayRestart extends TimerTask {

        public TimeDelayRestart() {
            super();
        }

        public void run() {
            try {
                restart();
                stopRestartTimer();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Posts to the UI thread because the rate timer fires on a background thread.
     */
    private void showRate() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showRatePrv();
                    } catch (Throwable r) {
                    }
                }
            });
        } catch (Throwable t) {
        }
    }


    /**
     * Skipped while offline; otherwise the counter is reset before showing, so a later prompt
     * needs another twelve starts unless the user rates.
     */
    private void showRatePrv() {
        try {
            stopRateTimer();
            if (!hasConnection())
                return;

            _rateCounter = 0;
            final RateDlg dlg = new RateDlg(this, this);
            dlg.setTitle(R.string.app_name);
            dlg.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Result 2 marks the app rated, saves and opens the store page; 1 only marks it rated and
     * saves; 0 resets the counter; any other value changes nothing.
     */
    @Override
    public void onrated(int rate) {
        try {
            switch (rate) {
                case 2:
                    _rated = true;
                    savePrefs();
                    rate();
                    break;
                case 1:
                    _rated = true;
                    savePrefs();
                    break;
                case 0:
                    _rateCounter = 0;
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Opens the market listing for this package; if no app handles the market scheme, the thrown
     * exception is swallowed.
     */
    public void rate() {

        try {
            Uri uri = Uri.parse("market://details?id=com.solvalin.gtcompose");

            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (Throwable e) {
        }
    }


    /**
     * Shows the rate dialog one second after the call, replacing any pending schedule.
     */
    public void postRateDlg() {

        try {
            stopRateTimer();
            _ratetimer = new Timer(true);
            TimeDelayRate t = new TimeDelayRate();
            _ratetimer.schedule(t, 1000);
        } catch (Throwable t) {
        }
    }


    /**
     * Fires on the rate timer's thread and relies on showRate to switch to the UI thread.
     */
    class TimeDelayRate extends TimerTask {

        public TimeDelayRate() {
            super();
        }

        public void run() {
            try {
                showRate();
            } catch (Throwable e) {
            }
        }
    }

    private void stopRateTimer() {
        if (_ratetimer == null)
            return;
        try {
            _ratetimer.cancel();
            _ratetimer.purge();
            _ratetimer = null;
        } catch (Throwable t) {

        }
    }

    /**
     * Scans the single path with no MIME type and no completion callback.
     */
    public void notifyMTP(String path) {
        if (path == null)
            return;
        try {
            MediaScannerConnection.scanFile(this, new String[]{path},
                    null,
                    null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Every override only delegates to AdListener.
     */
    protected static class MyAdListener extends AdListener {

        public MyAdListener() {
            super();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    }

    /**
     * A confirmation returns ASK_UPGRADE_ACTION to actionConfirmed, which calls goPro.
     */
    protected void askToUpgrade() {

        try {
            ConfirmDlg dlg = new ConfirmDlg(this, this, ASK_UPGRADE_ACTION, "Free app is limited to 5 songs.\nDo you want to upgrade the app?");
            dlg.show();
        } catch (Throwable e) {

        }
    }

    public void goToBialaMusic() {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void goToTerms() {
        startActivity(new Intent(this, PrivacyActivity.class));
    }


}
