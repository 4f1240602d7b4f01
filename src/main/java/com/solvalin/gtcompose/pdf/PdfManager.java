/*
 * Probes once, at construction, whether the platform PDF classes can be loaded, and holds the path
 * of the last exported file, which PdfTabsView fills in.
 */
package com.solvalin.gtcompose.pdf;

public class PdfManager {
	private boolean _isInited = false;
	private boolean _hasPdfClasses = false;
	public String _lastPdfFile = "";
	
	public PdfManager() {
		init();
	}

	private void init() {
		this._isInited = true;
		this._hasPdfClasses = false;
		try {
			Class<?> cls = Class.forName("android.graphics.pdf.PdfDocument");
			if (cls != null) this._hasPdfClasses = true;
		}
		catch (Throwable ex) {
		}
	}
	
	public boolean canExportToPdf() {
		if (this._hasPdfClasses) return true;
		return false;
	}
}
