/*
 * Builds the navigation drawer's content as a one-entry list and, once the activity has called
 * setUp with this fragment's container id and the drawer layout, closes that drawer on a tap and
 * passes the tapped position to the host activity. The host must implement
 * NavigationDrawerCallbacks, since onAttach casts it. setUp must run before any tap, because
 * selectItem uses the two fields it sets.
 */
package com.priteza.maxxaudio;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer's list of entries. Choosing one closes the drawer and hands its position to the
 * activity.
 */
public class NavigationDrawerFragment extends Fragment {

	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement the interface fails here with a
		// ClassCastException.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView drawerListView = new ListView(getActivity());
		drawerListView.setBackgroundColor(getResources().getColor(R.color.drawer_background));
		drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.title_about_box) }));
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return drawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The lookup goes through the activity's view tree, so the activity's content view must
		// already be set when this runs.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	private void selectItem(int position) {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
