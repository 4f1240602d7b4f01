/*
 * Holds the app's colour palette and its drawable and style resource IDs as mutable static fields,
 * which drawing and dialog code can read directly. The field initializers hold the same values
 * that setLight assigns, so the light palette is in effect until setDark is called. setDark and
 * setLight each assign every field, so either one fully replaces the palette whichever theme was
 * active before. Nothing here notifies readers of a switch, so a value copied before the switch
 * keeps its old colour.
 */
package com.solvalin.gtcompose.theme;

import com.solvalin.gtcompose.R;

public class Themes {

	/**
	 * Colours are packed ARGB ints; 0xFF in the top byte makes them fully opaque.
	 */
	public static int menubar_border=0xFF949086;
	public static int logoID=R.drawable.guitar;
	/**
	 * Tracks which of setDark or setLight ran last; it stays false until setDark is called.
	 */
	public static boolean isDark=false;
	/**
	 * Unlike the colour fields, theme and dialogtheme hold Android style resource IDs, and they
	 * are swapped together with the palette.
	 */
	public static int theme=R.style.AppTheme;
	public static int dialogtheme=R.style.FullHeightDialog;
	
	public static int dlgTextColor=0xFF3B3B43;
	public static int dlgTextColorH=0xFF210900;


	public static int tabsListBack=0xFFDDDFDE;
	public static int tabsListTitle=0xFF3B3B43;
	
	public static int serverBtnBack=0xFFDDDFDE;
	public static int serverBtnFore=0xFF5E5E5E;
    public static int serverBtnSelect=0xFFF3B848;
    public static int popupMenuColor=0xFFFFFFFF;
    
    public static int tabs_backColor = 0xFFDDDFDE;
    public static int tabs_playSelectionColor = 0xFF9BABBF;
    public static int tabs_textColor = 0xFF210900;
    public static int tabs_taktIndexColor = 0xFF7E9AAC;
    public static int tabs_tunningTextColor = 0xFF3B3B43;
    public static int tabs_lineColor = 0xFF5E5E5E;
    public static int tabs_valuesColor = 0xFF210900;
    public static int tabs_timeColor = 0xFF3B3B43;
    public static int tabs_emptyTimeColor = 0xFF949086;
    public static int tabs_metricColor = 0xFF949086;
    public static int tabs_metricSelectColor = 0xFF9BABBF;
    public static int tabs_selectionColor = 0xFFF3B848;
    public static int tabs_btn_textColor = 0xFF210900;
    public static int tabs_btn_textGreyColor = 0xFF5E5E5E;
    
    public static int keyboard_selectColor = 0xFFF3B848;
    public static int keyboard_back = 0xFFD9DDEF;
    public static int keyboard_textColor = 0xFF3B3B43;
    public static int keyboard_undoColor = 0xFF293575;
    public static int keyboard_soloColor = 0xFF54FF09;
    public static int keyboard_soloBackColor = 0xFF3B3B43;
    public static int keyboard_drawColor = 0xFF5E5E5E;
    public static int keyboard_linesColor = 0xFF5E5E5E;
    
    public static void setDark()
    {
    	isDark=true;
    	Themes.theme=R.style.AppThemeDark;
    	Themes.dialogtheme=R.style.FullHeightDialogDark;

    	dlgTextColor=0xFFDDDFDE;
    	dlgTextColorH=0xFFDDDFDE;

    	Themes.tabsListBack=0xFF1A1A1A;
    	Themes.tabsListTitle=0xFF949086;
    	
    	Themes.logoID=R.drawable.guitarw;
    	
    	// Copies tabsListBack, so it must stay after the assignment to tabsListBack above; moved
    	// earlier, it would pick up the light value.
    	Themes.serverBtnBack=Themes.tabsListBack;
    	Themes.serverBtnFore=0xFF949086;
    	Themes.serverBtnSelect=0xFF5E5E5E;
    	Themes.popupMenuColor=0xFF000000;
    	
        tabs_backColor = 0xFF1A1A1A;
        tabs_playSelectionColor = 0xFF252B3B;
        tabs_textColor = 0xFFDADADA;
        // Some entries, such as this one, tabs_emptyTimeColor, tabs_metricColor and
        // keyboard_soloColor, get the same value in both themes. They are still reassigned so that
        // each method sets the whole palette on its own.
        tabs_taktIndexColor = 0xFF7E9AAC;
        tabs_tunningTextColor = 0xFFD0D0D0;
        tabs_lineColor = 0xFF949086;
        tabs_valuesColor = 0xFFDADADA;
        tabs_timeColor = 0xFFD0D0D0;
        tabs_emptyTimeColor = 0xFF949086;
        tabs_metricColor = 0xFF949086;
        tabs_metricSelectColor = 0xFF3B3B43;
        tabs_selectionColor = 0xFF293575;
        tabs_btn_textColor = 0xFFDADADA;
        tabs_btn_textGreyColor = 0xFFBABABA;
        
        keyboard_selectColor = 0xFF293575;
        keyboard_back = 0xFF3B3B43;
        keyboard_textColor = 0xFFDDDFDE;
        keyboard_undoColor = 0xFF9BABBF;
        keyboard_soloColor = 0xFF54FF09;
        // Zero is a fully transparent ARGB value, so the dark theme paints nothing for this
        // background.
        keyboard_soloBackColor = 0;
        keyboard_drawColor = 0xFFDDDFDE;
        keyboard_linesColor = 0xFF949086;
        menubar_border=0xFF3B3B43;
    }
    
    public static void setLight()
    {
    	// Assigns exactly the field initializer values, so calling setDark and then setLight
    	// leaves the same state as a fresh start.
    	isDark=false;
    	Themes.theme=R.style.AppTheme;
    	
    	Themes.dialogtheme=R.style.FullHeightDialog;

    	dlgTextColor=0xFF3B3B43;
    	dlgTextColorH=0xFF210900;

    	
    	Themes.tabsListBack=0xFFDDDFDE;
    	Themes.tabsListTitle=0xFF3B3B43;
    	
    	Themes.logoID=R.drawable.guitar;
    	
        
        // Unlike in setDark, the server button background is a literal rather than a copy of
        // tabsListBack, although both are 0xFFDDDFDE here.
        Themes.serverBtnBack=0xFFDDDFDE;
        Themes.serverBtnFore=0xFF5E5E5E;
        Themes.serverBtnSelect=0xFFF3B848;
        Themes.popupMenuColor=0xFFFFFFFF;
        
        tabs_backColor = 0xFFDDDFDE;
        tabs_playSelectionColor = 0xFF9BABBF;
        tabs_textColor = 0xFF210900;
        tabs_taktIndexColor = 0xFF7E9AAC;
        tabs_tunningTextColor = 0xFF3B3B43;
        tabs_lineColor = 0xFF5E5E5E;
        tabs_valuesColor = 0xFF210900;
        tabs_timeColor = 0xFF3B3B43;
        tabs_emptyTimeColor = 0xFF949086;
        tabs_metricColor = 0xFF949086;
        tabs_metricSelectColor = 0xFF9BABBF;
        tabs_selectionColor = 0xFFF3B848;
        tabs_btn_textColor = 0xFF210900;
        tabs_btn_textGreyColor = 0xFF5E5E5E;
        
        keyboard_selectColor = 0xFFF3B848;
        keyboard_back = 0xFFD9DDEF;
        keyboard_textColor = 0xFF3B3B43;
        keyboard_undoColor = 0xFF293575;
        keyboard_soloColor = 0xFF54FF09;
        keyboard_soloBackColor = 0xFF3B3B43;
        keyboard_drawColor = 0xFF5E5E5E;
        keyboard_linesColor = 0xFF5E5E5E;
        menubar_border=0xFF949086;
    }
}
