/*
 * Draws a PushBtn in the server-button theme colors by setting the fill, select, active and text
 * colors just before each draw is delegated to PushBtn, so a theme change shows on the next draw.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;

import com.solvalin.gtcompose.theme.Themes;

public class ServerBtn extends PushBtn
{
	public ServerBtn(int id)
	{
		super(id);
	}

	@Override
	protected void drawBack(Canvas canvas)
	{
		_colorFill = Themes.serverBtnBack;
		_selectColor = Themes.serverBtnSelect;
		_activeColor = Themes.serverBtnSelect;
		super.drawBack(canvas);
	}

	@Override
	protected void drawFace(Canvas canvas)
	{
		_color = Themes.serverBtnFore;
		super.drawFace(canvas);
	}
}
