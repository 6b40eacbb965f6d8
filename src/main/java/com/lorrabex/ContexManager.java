/*
 * Settings screen built from R.xml.preferences that locks two checkboxes according to the boolean
 * Tablet extra.
 */
package com.lorrabex;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

@SuppressWarnings("deprecation")
public class ContexManager extends PreferenceActivity{
	private boolean tablet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		Intent intent = getIntent();
		// The starting intent must carry extras; getExtras() is null without them.
		tablet=intent.getExtras().getBoolean("Tablet");
		 // Non-tablets get screen orientation forced checked and disabled; on both paths Sh8mode
		 // is unchecked and disabled.
		 if (tablet!=true){
			 CheckBoxPreference checkboxOrientation= (CheckBoxPreference) findPreference("ScreenOrientation");
			 checkboxOrientation.setEnabled(false);
			 checkboxOrientation.setChecked(true);
			 CheckBoxPreference checkboxSh8mode= (CheckBoxPreference) findPreference("Sh8mode");
			 checkboxSh8mode.setEnabled(false);
			 checkboxSh8mode.setChecked(false);
			 
		 }else{
			 CheckBoxPreference checkboxSh8mode= (CheckBoxPreference) findPreference("Sh8mode");
			 checkboxSh8mode.setEnabled(false);
			 checkboxSh8mode.setChecked(false);
		 }
	}

}
