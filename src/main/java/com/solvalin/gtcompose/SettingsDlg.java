/*
 * Shows a dialog with one switch for the dark theme, which starts from the current setting.
 * Flipping the switch to a new value switches the global theme, closes the dialog and then tells
 * the listener to apply the settings. showSettings builds and shows the dialog in one call.
 */
package com.solvalin.gtcompose;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.solvalin.gtcompose.theme.Themes;

public class SettingsDlg extends Dialog implements CompoundButton.OnCheckedChangeListener {
	public interface SettingsDlgResultListener {
		public void onSettingsApply();
	}
	private SettingsDlgResultListener _listener = null;
	private boolean _isDark = false;
	public static void showSettings(Activity activity, SettingsDlgResultListener listener, boolean isDark) {
		new SettingsDlg(activity, listener, isDark).show();
	}
	public SettingsDlg(Context context, SettingsDlgResultListener listener, boolean isDark) {
		super(context, Themes.dialogtheme);
		_listener = listener;
		_isDark = isDark;
	}
	private Switch darkSwitch() {
		return (Switch) findViewById(R.id.darkSwitch);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.settingsdlg);
			Switch sw = darkSwitch();
			// setChecked runs before this dialog is attached as the listener, so the starting
			// value does not trigger onCheckedChanged.
			sw.setChecked(_isDark);
			sw.setTextColor(Themes.dlgTextColor);
			sw.setOnCheckedChangeListener(this);
		}
		catch (Throwable ex) {
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		try {
			// Switching back to the starting value changes nothing, so only a real change applies
			// the theme and closes the dialog.
			if(isChecked == _isDark)
				return;
			if(isChecked)
				Themes.setDark();
			else
				Themes.setLight();
			dismiss();
			if(_listener != null)
				_listener.onSettingsApply();
		}
		catch (Throwable ex) {
		}
	}
}
