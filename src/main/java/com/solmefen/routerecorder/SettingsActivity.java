/*
 * Shows the settings screen. onCreate stores the fragment manager in the static sfm. It then uses
 * a fragment instance that is never attached to replace the activity's content with a new
 * RRPreferenceFragment, which loads R.xml.settings. getTheme forces a full-screen Holo style
 * without an action bar.
 */
package com.solmefen.routerecorder;

import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.solmefen.core.Logger;

public class SettingsActivity extends PreferenceActivity  {

	/**
	 * This is static so that the nested fragment class can reach it. It must be set before
	 * setupPreferenceUpdateListeners runs.
	 */
	private static FragmentManager sfm;
	private static String className;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		className = getClass().getSimpleName();
		Logger.logMessage("SettingsActivity started", className);

		sfm = getFragmentManager();


		RRPreferenceFragment rrp = new RRPreferenceFragment();
		// rrp only runs the transaction. The fragment actually shown is the new instance created
		// inside that method.
		rrp.setupPreferenceUpdateListeners();

	}

	@Override
	public android.content.res.Resources.Theme getTheme()
	{
		Resources.Theme theme = super.getTheme();
		// Passing true lets this style override attributes already set in the theme.
		theme.applyStyle(android.R.style.Theme_Holo_NoActionBar_Fullscreen, true);
		return theme;
	}

	public static class RRPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			Logger.logMessage("RRPreferenceFragment started", className);
			addPreferencesFromResource(R.xml.settings);
		}

		void setupPreferenceUpdateListeners()
		{
			Logger.logMessage("RRPreferenceFragment: Setup Preference Update Listeners", className);
			sfm.beginTransaction()
			.replace(android.R.id.content, new RRPreferenceFragment())
			.commit();
			// This runs the replace immediately, so the fragment exists before onCreate returns.
			sfm.executePendingTransactions();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage("SettingsActivity resumed", className);
	}

}
