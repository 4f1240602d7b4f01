package com.solvalin.gtcompose;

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
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = EditorExportTest.PdfNatives.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorExportTest extends EditorTestBase {

    /** Robolectric has no PDF backend: pages draw on a canvas without pixels; the file gets a bare header. */
    @Implements(PdfDocument.class)
    public static class PdfNatives {
        @Implementation
        protected long nativeCreateDocument() {
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected void nativeFinishPage(long doc) {
        }

        @Implementation
        protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
            out.write("%PDF-1.4\n%%EOF\n".getBytes("ISO-8859-1"));
        }

        @Implementation
        protected void nativeClose(long doc) {
        }
    }

    private Dialog export(int menuId) {
        _act.tabsView().onMenuItemSelected(menuId);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutProEachExportAsksToUpgrade() throws Exception {
        startFile();
        assertFalse(_act._productInfo._isPro);
        Dialog dlg = export(MenuBar.MENU_EXPORT_PDF);
        assertTrue(dlg instanceof GoProDialog);
        dlg.dismiss();

        ConnectivityManager cm = (ConnectivityManager) _act.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        dlg = export(MenuBar.MENU_EXPORT_MIDI);
        assertTrue(dlg instanceof ConfirmDlg);
        assertTrue(((TextView) dlg.findViewById(R.id.info_text1)).getText().toString().startsWith("Export is a PRO feature"));
        dlg.findViewById(R.id.okBtn).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GoProDialog);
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
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void withProPdfAndMidiAreWrittenAndOfferedToOpen() throws Exception {
        BillingClient.setOwnedForTest("gtcompose_pro");
        startFile();
        assertTrue(_act._productInfo._isPro);

        Dialog dlg = export(MenuBar.MENU_EXPORT_PDF);
        File pdf = storageFile("GuitarTabsX/exported_pdf/Ann Lee_Sea_Song.pdf");
        assertTrue(pdf.exists());
        assertOffersToOpen(dlg, pdf, "application/pdf");

        dlg = export(MenuBar.MENU_EXPORT_MIDI);
        File[] midis = storageFile("GuitarTabsX/exported_midi").listFiles();
        assertEquals(1, midis.length);
        assertTrue(midis[0].getName().endsWith(".mid"));
        assertEquals("MThd", new String(Files.readAllBytes(midis[0].toPath()), 0, 4, "ISO-8859-1"));
        assertOffersToOpen(dlg, midis[0], "audio/midi");
    }
}
