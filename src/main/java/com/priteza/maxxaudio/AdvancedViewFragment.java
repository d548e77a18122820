/*
 * Fragment whose view is the advanced-view layout, inflated with no further setup.
 */
package com.priteza.maxxaudio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdvancedViewFragment extends Fragment {

	  @Override
	  public View onCreateView(LayoutInflater inflater,
	    ViewGroup container, Bundle savedInstanceState) {
		  
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_advanced_view,
	      container, false);

	    return rootView;
	  }
}
