// Stand-in for the Android support library's android.support.v4.app.DialogFragment: a support Fragment
// shown in a Dialog, made the way the framework's DialogFragment does it.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {
	private Dialog dialog;
	private boolean removed;

	public void show(FragmentManager manager, String tag) {
		manager.beginTransaction().add(this, tag).commit();
	}

	public Dialog getDialog() {
		return dialog;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity());
	}

	// Runs before onCreateView, so getDialog() is set there; the view is inflated in the dialog's context.
	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		if (dialog == null) {
			dialog = onCreateDialog(savedInstanceState);
			dialog.setOwnerActivity(getActivity());
			dialog.setOnDismissListener(this);
		}
		return (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) dialog.setContentView(getView());
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		dialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		removed = true;
		dialog.dismiss();
		dialog = null;
	}

	public void dismiss() {
		if (dialog != null) dialog.dismiss();
		onDismiss(dialog);
	}

	// The dialog closed (dismiss, cancel, back): the fragment goes too.
	@Override
	public void onDismiss(DialogInterface d) {
		if (removed) return;
		removed = true;
		if (isAdded()) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
	}
}
