// Stand-in for the Android support library's android.support.v7.preference.PreferenceFragmentCompat: the framework's
// android.preference classes build the screen from the XML and show it in a ListView; values go to the
// default SharedPreferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {
	private PreferenceManager manager;
	private PreferenceScreen screen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = new PreferenceManager(getActivity(), 100);
		// A null rootKey always, unlike the support library, which reads it from the fragment's
		// arguments.
		onCreatePreferences(savedInstanceState, null);
	}

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	public void setPreferencesFromResource(int preferencesResId, String key) {
		screen = manager.inflateFromResource(getActivity(), preferencesResId, null);
		if (key != null) screen = (PreferenceScreen) screen.findPreference(key);
	}

	public Preference findPreference(CharSequence key) {
		return screen == null ? null : screen.findPreference(key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A ListView; the library uses a RecyclerView.
		ListView list = new ListView(inflater.getContext());
		list.setId(android.R.id.list);
		if (screen != null) screen.bind(list);
		return list;
	}
}
