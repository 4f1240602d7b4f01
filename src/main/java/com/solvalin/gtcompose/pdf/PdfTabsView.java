/*
 * Renders a song's tabs onto A4 PDF pages and writes them to a file on external storage. It reuses
 * the screen TabsView drawing, overriding colours, drawing area and widths so the canvas works in
 * page points. export first draws every page through drawPdf, which calls drawSongToPdfPage once
 * per page. The field _scrollY, shared between those calls, marks where the next page begins. Only
 * after drawing does export build a file name from the song and open the output file.
 */
package com.solvalin.gtcompose.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.os.Environment;

import com.solvalin.gtcompose.TabsView;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfTabsView extends TabsView implements PdfFactory.PdfExporter{
	private Rect _bounds = new Rect();

	protected int _pageMarginX = 24;
	protected int _pageMarginY = 20;
	protected int _pageMarginLeft = 15;
	
	public PdfTabsView(Context context) {
		super(context);
		// The header buttons are filled with the same white as the page background.
		this._backColor = Color.WHITE;
		_btnTitle.setFillColor(_backColor);
		_btnArtist.setFillColor(_backColor);
		_btnTabAuthor.setFillColor(_backColor);
		_btnTempo.setFillColor(_backColor);
		
		initPage();
	}

	// A4 page size in points
	private void initPage() {
        this._bounds.set(0, 0, 595, 842);
        resetWidths();
        initScroll();
	}
	
	@Override
	public void getDrawingRect(Rect refRect) {
		if (refRect == null) return;
		// With these margins the area spans x 39 to 571 and y 0 to 822, which is 532 by 822
		// points; the strip below 822 is left for the footer text.
		refRect.set(_pageMarginX + _pageMarginLeft, 0, 
				595 - _pageMarginX, 842 - _pageMarginY);
	}
	
	@Override
	public void initColors() {
		_backColor = 0xFFDDDFDE;
		_playSelectionColor = 0xFF9BABBF;
		_textColor = 0xFF210900;
		_taktIndexColor = 0xFF7E9AAC;
		
		_tunningTextColor = 0xFF3B3B43;
		_lineColor = 0xFF5e5e5e;
		_valuesColor = 0xFF210900;
		_timeColor = 0xFF3B3B43;
		_emptyTimeColor = 0xFF949086;
		
		_metricColor = 0xFF949086;
		_metricSelectColor = 0xFF9BABBF;
		
		_btn_textColor = 0xFF210900;
	}

	@Override
	protected float pointToPx(float point) {
		// The PDF canvas already measures in points, so sizes pass through unchanged.
		return point;
	}
	
	@Override
	protected void resetWidths() {
		getDrawingRect(this._drawRect);
		int w = _drawRect.width();
		int h = _drawRect.height();
		// Start and end padding are derived from the full row width before that width is split
		// between the two takts of a row.
		_taktWidth = w - _marginX * 2;
		_taktStart = _taktWidth / 15;
		_taktEnd = _taktWidth / 35;
		_twoTaktsPerRow = true;
		if (_twoTaktsPerRow) {
			_taktWidth /= 2;
		}
		setHeaderButtonsBounds();
	}//resetWidths()

	private PageInfo startPageInfo(PdfDocument pdf, int pageNo) {
		PageInfo.Builder builder = 
				new PageInfo.Builder(_bounds.width(), _bounds.height(), pageNo);
		PageInfo pageInfo = builder.create();
		return pageInfo;
	}
	
	private Page startPage(PdfDocument pdf, int pageNo) {
		PageInfo pageInfo = startPageInfo(pdf, pageNo);
		Page page = pdf.startPage(pageInfo);
		return page;
	}
	
	private void drawPdf(PdfDocument pdf) {
		_scrollY = 0;
		getDrawingRect(this._drawRect);
		int pageNo = 0;
        Page page = startPage(pdf, pageNo);
        Canvas canvas = page.getCanvas();
        // The header is drawn on the first page only; each later page continues from the _scrollY
        // left by the previous call.
        drawHeader(canvas);
        while(true) {
	        boolean b = drawSongToPdfPage(canvas);
	        drawPageBottomLogo(canvas);
	        pdf.finishPage(page);
	        if (!b) break;
	        pageNo++;
	        page = startPage(pdf, pageNo);
	        canvas = page.getCanvas();
        }//while
	}

	private void drawPageBottomLogo(Canvas canvas) {
		float textSize = _tpaint.getTextSize();
		int textColor = _tpaint.getColor();
		// Text size and colour are saved and restored so the footer style does not carry into the
		// next page's drawing.
		_tpaint.setTextSize(10);
		_tpaint.setColor(0xFF949086);
		String text = "Created with songsheet.example";
		canvas.drawText(text, _pageMarginX + _pageMarginLeft, 834, _tpaint);
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(textColor);
	}
	
	// draws song part at current scrollY. Returns true if the song is not finished.
	protected boolean drawSongToPdfPage(Canvas canvas) {

		if (_song == null) return false;
		
		_pmTextH = -1;
		_pmTextW = -1;
		
		_mustDrawTaktMetric = true;

		_tpaint.setTextSize(_textSize);
		_tpaint.setColor(0xFF210900);
		_taktPaint.setTextSize(_textSize * 0.75f);
		_taktPaint.setColor(0xFF7E9AAC);
		
		_tpaint.getTextBounds("0", 0, 1, _textRect);
		_textHeight = _textRect.height();
		
		int itemHeight = _taktHeight + _space;
		int ypos = _marginY + _songHeaderY;
		int takt_count = _song.getTaktsCount();
		int ypos_page = _drawRect.height();
		boolean songNotFinished = true;
		int iTakt;
		for(iTakt = 0; iTakt < takt_count; ++iTakt) {
			int next_ypos = ypos + itemHeight;
			// A row is drawn only when it lies wholly inside the window from _scrollY to _scrollY
			// plus the page height; skipped rows still update the last seen metric, so a metric
			// change inside them is still noticed.
			if (ypos > _scrollY && next_ypos < _scrollY + ypos_page) {
				drawRow(canvas, ypos - _scrollY, iTakt);
			} else {
				Takt takt = _song.getTakt(iTakt);
				int metric = takt.getMetric();
				
				if (_mustDrawTaktMetric == false) {
					if (metric != _lastDrawnMetric) {
						_mustDrawTaktMetric = true;
					}
				}
				if (_mustDrawTaktMetric) {
					_mustDrawTaktMetric = false;
					_lastDrawnMetric = metric;
				}
				if (_twoTaktsPerRow) { //check next takt
					takt = _song.getTakt(iTakt+1);
					if (takt != null) {
						metric = takt.getMetric();
						if (metric != _lastDrawnMetric) {
							_mustDrawTaktMetric = true;
						}
						if (_mustDrawTaktMetric) {
							_mustDrawTaktMetric = false;
							_lastDrawnMetric = metric;
						}
					}// if: take exists
				}//if: check next takt
			}//if: !drawRow
			// When a row would cross the page bottom, _scrollY moves so that this row starts the
			// next page at y = _taktHeight - 1; for example, ypos 700 and _taktHeight 60 give
			// _scrollY 641, and the row is redrawn at 59.
			if (next_ypos > _scrollY + ypos_page) {
				_scrollY = ypos - (_taktHeight - 1);
				break;
			}//scroll
			if (_twoTaktsPerRow) {
				// Each row holds two takts, so the index advances by two per row.
				iTakt += 1;
			}
			ypos += itemHeight;
		}//for-row
		// A break leaves iTakt below the count, which means another page is needed; running past
		// the last row ends the song.
		if (iTakt >= takt_count) {
			songNotFinished = false;			
		}
		return songNotFinished;
	}

	@Override
	public boolean export(PdfManager pdfManager) {
		if (pdfManager == null) return false;
		PdfDocument pdf = null;
		try {
			pdf = new PdfDocument();
			// The whole document is drawn in memory before the file is opened, so unmounted
			// storage returns false without writing anything.
			drawPdf(pdf);
			String fileName = getSongPdfFileName(this._song);
			OutputStream os = getStreamForSave(fileName, pdfManager);
			if (os == null) {
				pdf.close();
				return false;
			}
			try {
				pdf.writeTo(os);
			}
			catch (Throwable ex) {
				// On a write failure the stream is closed here and the error is rethrown, so the
				// outer handler also closes the document and returns false.
				os.close();
				throw ex;
			}
			pdf.close();
			os.close();
			return true;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			if (pdf != null) pdf.close();
			return false;
		}
	}

	private String getSongPdfFileName(Song song) {
		try {
			String artist = song.getArtist();
			String title = song.getTitle();
			if (artist == null) artist = "";
			if (title == null) title = "";
			// Example: artist "AC/DC" and title "Back in Black!" give "ACDC_Back_in_Black.pdf".
			// The artist keeps every character that is not blacklisted, spaces included, while the
			// title keeps only letters and digits and turns whitespace into underscores. A null
			// song fails inside the try and yields "unknown.pdf".
			if (title.length() <= 0) title = "Unknown";
			StringBuilder sb = new StringBuilder();
			int n = artist.length();
			for(int i = 0; i < n; ++i) {
				char ch = artist.charAt(i);
				if (isCharValidFileName(ch)) sb.append(ch);
				else if (Character.isWhitespace(ch)) {
					sb.append("_");
				}
			}
			sb.append("_");
			n = title.length();
			for(int i = 0; i < n; ++i) {
				char ch = title.charAt(i);
				if (Character.isLetterOrDigit(ch)) sb.append(ch);
				else if (Character.isWhitespace(ch)) {
					sb.append("_");
				}
			}
			sb.append(".pdf");
			return sb.toString();
		}
		catch (Throwable ex) {			
		}
		return "unknown.pdf";
	}
	
	private OutputStream getStreamForSave(String fileName, PdfManager pdfManager) throws IOException {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!isMounted) return null;
		String appDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/GuitarTabsX";
        File appDir = new File(appDirPath);
        if (!appDir.exists()) {
        	appDir.mkdir();
        }
		String dirPath = appDirPath + "/exported_pdf";
        File saveFileDir = new File(dirPath);
        if (!saveFileDir.exists()) {
        	saveFileDir.mkdir();
        }
		String filePath = dirPath + "/" + fileName;
		File saveFile = new File(filePath);
		// The path is recorded before the file is created, so it is set even if creating or
		// opening the file then fails.
		if (pdfManager != null) pdfManager._lastPdfFile = filePath;
		if (saveFile.exists()) {
			saveFile.delete();
		}
		saveFile.createNewFile();
		OutputStream os = new FileOutputStream(saveFile);
		return os;
	}

	private boolean isCharValidFileName(char ch) {
		// Works as a blacklist: newline and the listed punctuation are rejected, and every other
		// character, including space and non-ASCII letters, is accepted.
		switch (ch) {
			case '\n':
			case '*':
			case '.':
			case '/':
			case '\\':
			case '\'':
			case '"':
			case '&':
			case '(':
			case ')':
			case ';':
			case ':':
			case '<':
			case '>':
			case '{':
			case '}':
			case '?':
			case '!':
				return false;
		}
		return true;
	}
}
