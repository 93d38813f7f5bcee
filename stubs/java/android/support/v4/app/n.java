// Stand-in for the Android support library's Fragment under its obfuscated name android.support.v4.app.n:
// a(LayoutInflater, ViewGroup, Bundle) = onCreateView, e() = onResume, f() = onPause, g = setArguments,
// i = getArguments, k = getContext, l = getActivity, a(int[, Object[]]) = getString.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class n extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		e();
	}

	public void e() {
		super.onResume();
	}

	@Override
	public void onPause() {
		f();
	}

	public void f() {
		super.onPause();
	}

	public void g(Bundle args) {
		setArguments(args);
	}

	public final Bundle i() {
		return getArguments();
	}

	public Context k() {
		return getContext();
	}

	public final Activity l() {
		return getActivity();
	}

	public final String a(int resId) {
		return getString(resId);
	}

	public final String a(int resId, Object[] formatArgs) {
		return getString(resId, formatArgs);
	}
}
