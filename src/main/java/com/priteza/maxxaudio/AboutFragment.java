/*
 * Builds the about dialog. It is a themed Dialog showing the about text, a blank line, then "v "
 * followed by the version name of the installed package, read from the package manager.
 */
package com.priteza.maxxaudio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog about_dialog = new Dialog(getActivity(), R.style.AboutDialog);
		about_dialog.setContentView(R.layout.about_box);
		about_dialog.setTitle(getResources().getString(R.string.title_about_box));
		
		String info_string;

		String package_version = null;
		try {
			// The package name is written out here, so the version shown is the one for the
			// installed package of that name. If the lookup fails, package_version stays null.
			package_version = "v " + getActivity().getPackageManager().getPackageInfo("com.priteza.maxxaudio", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		TextView textview = (TextView)about_dialog.findViewById(R.id.text);
		info_string = getResources().getString(R.string.text_about_box);
		info_string += "\n\n" + package_version;
		textview.setText(info_string);
		
		return about_dialog;
	}
	

}
