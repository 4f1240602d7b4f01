/*
 * Picks a PDF exporter for the platform and runs it on one song. export checks its arguments, asks
 * createExporter for an exporter, hands it the song and returns its result. A missing exporter or
 * any thrown error yields false.
 */
package com.solvalin.gtcompose.pdf;

import android.content.Context;

import com.solvalin.gtcompose.tabs.Song;

public class PdfFactory {
	public interface PdfExporter {
		void setSong(Song song);
		boolean export(PdfManager pdfManager);
	}
	
	public static boolean export(
			Context context, PdfManager pdfManager, Song song) 
	{
		if (song == null) return false;
		if (context == null) return false;
		if (pdfManager == null) return false;
		try {
			PdfExporter pdfExporter = createExporter(context, pdfManager);
			if (pdfExporter == null) return false;
			pdfExporter.setSong(song);
			boolean res = pdfExporter.export(pdfManager);
			System.gc();
			return res;
		}
		catch (Throwable ex) {
			System.gc();
			return false;
		}
	}
	
	public static PdfExporter createExporter(Context context, PdfManager pdfManager) {
		if (context == null) return null;
		if (pdfManager == null) return null;
		try {
			// PdfTabsView is created only when PdfManager found the platform PDF classes, since it
			// uses them directly.
			if (pdfManager.canExportToPdf()) return new PdfTabsView(context);
		}
		catch (Throwable ex) {
			return null;
		}
		return null;
	}
}
