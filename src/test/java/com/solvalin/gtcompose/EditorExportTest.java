/*
 * Tests PDF and MIDI export from the editor's menu. PdfDocument's native methods are shadowed, so
 * page drawing runs and a small file is written. Without the pro product each export ends in an
 * upgrade dialog and no file is written. With pro owned, files land under GuitarTabsX in storage,
 * and a confirm dialog offers to open them through the app's file provider with read permission.
 * The last test parses the MIDI with javax.sound.midi to check that note times hold across many
 * empty bars.
 */
package com.solvalin.gtcompose;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Track;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = EditorExportTest.PdfNatives.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExportTest extends EditorTestBase {

    /** Robolectric has no PDF backend: pages draw on a canvas without pixels; the file gets a bare header. */
    @Implements(PdfDocument.class)
    public static class PdfNatives {
        @Implementation
        protected long nativeCreateDocument() {
            // Any nonzero handle will do; the other shadowed calls ignore it.
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            // The native canvas handle returned here is what PdfDocument wraps as the page canvas
            // for the export's drawing.
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected void nativeFinishPage(long doc) {
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            // Writes only header and end markers, so the export still produces a non-empty .pdf
            // file.
            out.write("%PDF-1.4\n%%EOF\n".getBytes("ISO-8859-1"));
        }

        @Implementation
        protected void nativeClose(long doc) {
        }
    }

    private Dialog export(int menuId) {
        // Calls the menu handler directly without opening the menu; idle lets the export and its
        // dialog run before the latest dialog is read.
        _act.tabsView().onMenuItemSelected(menuId);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutProEachExportAsksToUpgrade() throws Exception {
        startFile();
        // Pro is not owned unless a test marks it before start.
        assertFalse(_act._productInfo._isPro);
        Dialog dlg = export(MenuBar.MENU_EXPORT_PDF);
        assertTrue(dlg instanceof GoProDialog);
        dlg.dismiss();

        ConnectivityManager cm = (ConnectivityManager) _act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the MIDI export first shows a ConfirmDlg about the pro feature,
        // and its OK leads on to the upgrade dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        dlg = export(MenuBar.MENU_EXPORT_MIDI);
        assertTrue(dlg instanceof ConfirmDlg);
        assertTrue(((TextView) dlg.findViewById(R.id.info_text1)).getText().toString().startsWith("Export is a PRO feature"));
        dlg.findViewById(R.id.okBtn).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoProDialog);
        // Neither export folder exists, so no file was written on either path.
        assertFalse(storageFile("GuitarTabsX/exported_pdf").exists());
        assertFalse(storageFile("GuitarTabsX/exported_midi").exists());
    }

    private void assertOffersToOpen(Dialog dlg, File file, String type) {
        assertTrue(dlg instanceof ConfirmDlg);
        dlg.findViewById(R.id.okBtn).performClick();
        idle();
        Intent view = shadowOf(_act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertEquals("com.solvalin.gtcompose.provider", view.getData().getAuthority());
        assertEquals("/guitartabsx/" + file.getParentFile().getName() + "/" + file.getName(), view.getData().getPath());
        // The read grant lets the viewer app open the provider URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withProPdfAndMidiAreWrittenAndOfferedToOpen() throws Exception {
        // Marked as owned before the activity starts, so its product info reports pro.
        BillingClient.setOwnedForTest("gtcompose_pro");
        startFile();
        assertTrue(_act._productInfo._isPro);

        Dialog dlg = export(MenuBar.MENU_EXPORT_PDF);
        // The name comes from artist Ann Lee and title Sea Song in the sample file.
        File pdf = storageFile("GuitarTabsX/exported_pdf/Ann Lee_Sea_Song.pdf");
        assertTrue(pdf.exists());
        assertOffersToOpen(dlg, pdf, "application/pdf");

        dlg = export(MenuBar.MENU_EXPORT_MIDI);
        File[] midis = storageFile("GuitarTabsX/exported_midi").listFiles();
        assertEquals(1, midis.length);
        assertTrue(midis[0].getName().endsWith(".mid"));
        byte[] mid = Files.readAllBytes(midis[0].toPath());
        // MThd is the header chunk id of a standard MIDI file.
        assertEquals("MThd", new String(mid, 0, 4, "ISO-8859-1"));
        // the track ends with its end-of-track event
        assertArrayEquals(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, Arrays.copyOfRange(mid, mid.length - 4, mid.length));
        assertOffersToOpen(dlg, midis[0], "audio/midi");
    }

    @Test
    public void midiKeepsTheTimeOfANoteAfterALongRest() throws Exception {
        BillingClient.setOwnedForTest("gtcompose_pro");
        // One bar with a note, 41 empty bars, then a bar whose fourth note holds an empty cvant
        // before one with a fret, so the last note starts 42 bars in.
        StringBuilder xtab = new StringBuilder("<song title=\"Rest\" bpm=\"90\">"
                + "<takt metrics=\"4_4\"><note><cvant><string1 pos=\"2\"/></cvant></note></takt>");
        for (int i = 0; i < 41; i++)
            xtab.append("<takt metrics=\"4_4\"/>");
        xtab.append("<takt metrics=\"4_4\"><note/><note/><note/><note><cvant/><cvant><string1 pos=\"3\"/></cvant></note></takt></song>");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rest.xtab");
        Files.write(file.toPath(), xtab.toString().getBytes("UTF-8"));
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));

        export(MenuBar.MENU_EXPORT_MIDI);
        File mid = storageFile("GuitarTabsX/exported_midi").listFiles()[0];
        Track track = MidiSystem.getSequence(mid).getTracks()[0];
        long lastStart = -1;
        for (int i = 0; i < track.size(); i++) {
            // A status of 0x9n is a note-on on any channel n; the tick of the last one is kept.
            if ((track.get(i).getMessage().getStatus() & 0xf0) == 0x90)
                lastStart = track.get(i).getTick();
        }
        // 42 bars of 384 ticks and three and a half beats of 96
        assertEquals(42 * 384 + 336, lastStart);
    }
}
