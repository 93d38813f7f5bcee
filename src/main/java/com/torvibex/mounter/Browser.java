/*
 * Lets the user walk the device file tree from the root, pick an empty directory and hand its
 * absolute path back to the calling activity as the "mountpoint" extra with RESULT_OK. enter() is
 * the central step: it resets current_dir, current_path, mounted_device, the dirs and files lists
 * and notdirorfile_present, then refreshes the path label, the three buttons and the list.
 * reset_listview sorts both lists and shows directories before files, so a list position indexes
 * dirs first and then files, which the click and context-menu handlers rely on. The two dialog
 * fragments read the host's current_dir and call enter() after a successful rename or mkdir, while
 * delete edits the lists in place.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Browser extends FragmentActivity {

	private static final String DEBUG_TAG = "ParagonMounter";
	private App app;
	private Button mkdir_button, mount_button;
	private ImageButton back_button;
	private TextView path_textview;
	private ListView listView;
	private File current_dir;
	/**
	 * current_path is current_dir's absolute path; mounted_device is what app reports as mounted
	 * on that path, or null when nothing is.
	 */
	private String current_path, mounted_device;
	private List<File> dirs, files;
	/**
	 * List position of the row whose context menu was opened last, set in onCreateContextMenu and
	 * resolved against dirs and files in onContextItemSelected.
	 */
	private int menu_position;
	/**
	 * True when the directory holds an entry that is neither a directory nor a regular file; such
	 * entries are not listed but still keep the mount button disabled.
	 */
	private boolean notdirorfile_present;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "Browser.onCreate");
		super.onCreate(savedInstanceState);
		// Preset so that a back press or any exit other than the mount button reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.browser);

		app = (App) getApplication();
		back_button = findViewById(R.id.back);
		mount_button = findViewById(R.id.mount);
		mkdir_button = findViewById(R.id.mkdir);

		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// enter() disables this button at "/", the only path it sees as one character
				// long, so getParentFile is not asked for the root's parent here.
				File parent = current_dir.getParentFile();
				enter(parent);
			}
		});

		mount_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				// The button is enabled only when current_path is an empty directory with nothing
				// mounted on it.
				returnIntent.putExtra("mountpoint", current_path);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		mkdir_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				Fragment prev = fm.findFragmentByTag("browser_dialog");
				// A dialog already attached under this tag, for example after a double tap, is not
				// shown a second time.
				if (prev == null) {
					GetDirDialogFragment getdir_dialog = new GetDirDialogFragment();
					getdir_dialog.show(getSupportFragmentManager(), "browser_dialog");
				}
			}
		});

		path_textview = findViewById(R.id.path);
		listView = findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows at dirs.size() and beyond are files, and clicking them does nothing.
				if (position < dirs.size()) {
					enter(dirs.get(position));
				}
			}
		});

		registerForContextMenu(listView);
		// Browsing starts at the filesystem root on every onCreate, since savedInstanceState is
		// not read.
		enter(new File("/"));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu_position = info.position;
		getMenuInflater().inflate(R.menu.browser, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;
		// Positions count the sorted directories first and then the files, so an index below
		// dirs.size() is a directory and the rest map to files at menu_position - dirs.size().
		boolean is_dir = menu_position < dirs.size();
		File f;
		if (is_dir) {
			f = dirs.get(menu_position);
		} else {
			f = files.get(menu_position - dirs.size());
		}
		switch (item.getItemId()) {
			case R.id.rename:
				FragmentManager fm = getSupportFragmentManager();
				Fragment prev = fm.findFragmentByTag("rename_dialog");
				if (prev == null) {
					DialogFragment dialog = RenameDialogFragment.newInstance(f);
					dialog.show(getSupportFragmentManager(), "rename_dialog");
				}
				ret = true;
				break;
			case R.id.delete:
				// File.delete removes a directory only when it is empty; on failure a toast
				// specific to the entry type is shown and the lists stay as they were.
				if (!f.delete()) {
					Log.e(DEBUG_TAG, "delete: cannot delete " + f.getName());
					if (is_dir) {
						app.show_toast(this, getString(R.string.dir_delete_error));
					} else {
						app.show_toast(this, getString(R.string.file_delete_error));
					}
				} else {
					if (is_dir) {
						Log.d(DEBUG_TAG, "delete: directory " + f.getName() + " is gone");
						dirs.remove(menu_position);
					} else {
						Log.d(DEBUG_TAG, "delete: file " + f.getName() + " is gone");
						files.remove(menu_position - dirs.size());
					}
					// The directory is not reread; the mount state is rechecked because removing
					// the last entry can make it mountable, e.g. one file left, deleted, files
					// becomes empty and mount turns on if nothing is mounted and no special entry
					// was seen.
					xable_mount_button();
					reset_listview();
				}
				ret = true;
				break;
			default:
				ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	private void enter(File dir) {
		current_dir = dir;
		current_path = dir.getAbsolutePath();
		Log.d(DEBUG_TAG, "enter: directory " + current_path);
		dirs = new ArrayList<File>();
		files = new ArrayList<File>();
		mounted_device = app.get_mounted_device(current_path);
		if (mounted_device != null) {
			Log.d(DEBUG_TAG, "enter: " + mounted_device + " is mounted on this directory");
		} 

		// listFiles returns null when the directory cannot be read, and in that case both lists
		// stay empty.
		File[] ls = dir.listFiles();
		notdirorfile_present = false;
		if (ls == null) {
			Log.d(DEBUG_TAG, "enter: listFiles() returned null - this directory cannot be read");
		} else if (ls.length == 0) {
			Log.d(DEBUG_TAG, "enter: listFiles() returned an empty array");
		} else {
			for (File f : ls) {
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (f.isFile()) {
					files.add(f);
				} else {
					// For example a special file, or a symbolic link whose target is missing, for
					// which both isDirectory and isFile are false.
					notdirorfile_present = true;
				}
			}
		}
		path_textview.setText(current_path);
		// "/" has length 1, so back is disabled only at the root.
		back_button.setEnabled(current_path.length() <= 1 ? false : true);
		xable_mount_button();
		// New directories are offered only where canWrite reports true.
		mkdir_button.setEnabled(dir.canWrite());
		reset_listview();
	}

	// Mounting is only offered on an empty directory that has nothing mounted on it
	private void xable_mount_button() {
		mount_button.setEnabled(mounted_device == null && !notdirorfile_present && dirs.isEmpty() && files.isEmpty());
	}

	private void reset_listview() {
		// Both lists are sorted in place, so their order matches the rows built below and the
		// position lookups stay correct after deletes; Collator gives locale-aware name order.
		Collections.sort(dirs, new FileComparator());
		Collections.sort(files, new FileComparator());
		List<Map<String, ?>> list = new ArrayList<Map<String, ?>>();
		for (File f : dirs) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", R.drawable.dir);
			item.put("name", f.getName());
			list.add(item);
		}
		for (File f : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", R.drawable.file);
			item.put("name", f.getName());
			list.add(item);
		}
		String[] from = { "icon", "name" };
		// SimpleAdapter pairs "icon" with R.id.icon and "name" with R.id.name by array order,
		// binding the drawable id and the entry name.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.browser_row, from, new int[] { R.id.icon, R.id.name });
		listView.setAdapter(adapter);
	}

	static class FileComparator implements Comparator<File> {
		private Collator collator = Collator.getInstance();
		@Override
		public int compare(File l, File r) {
			return collator.compare(l.getName(), r.getName());
		}
	}

	public static class RenameDialogFragment extends DialogFragment {

		private Browser parentActivity;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Gives the click handler access to the host's current_dir, app and enter().
			parentActivity = (Browser) getActivity();
		}

		public static RenameDialogFragment newInstance(File file) {
			RenameDialogFragment frag = new RenameDialogFragment();
			Bundle args = new Bundle();
			// Only the path string is stored in the argument Bundle; onCreateView rebuilds the
			// File from it.
			args.putString("old_filename", file.getAbsoluteFile().getPath());
			frag.setArguments(args);
			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.getline, container);
			getDialog().setTitle(getString(R.string.rename_into));
			final EditText ed = view.findViewById(R.id.line);
			final String old_name = getArguments().getString("old_filename");
			final File file = new File(old_name);
			ed.setText(file.getName());
			ed.selectAll();
			Button btn = view.findViewById(R.id.go);
			btn.setText(getString(R.string.rename));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String new_name = ed.getText().toString();
					// Empty input is ignored and the dialog stays open.
					if (new_name.isEmpty()) return;
					// An unchanged name closes the dialog without touching the disk.
					if (new_name.equals(file.getName())) {
						Log.w(DEBUG_TAG, "rename: same name: " + new_name);
						dismiss();
						return;
					}
					// The target is built inside current_dir; on failure the dialog stays open so
					// the user can try another name.
					if (!file.renameTo(new File(parentActivity.current_dir, new_name))) {
						try {
							Log.e(DEBUG_TAG, "rename: cannot rename " + file.getCanonicalPath() +
								 " to " + new File(parentActivity.current_dir, new_name).getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
						parentActivity.app.show_toast(parentActivity, getString(R.string.rename_error));
					} else {
						Log.d(DEBUG_TAG, "rename: renamed " + old_name + " to " + new_name);
						dismiss();
						// Re-entering rereads and resorts the directory, so the renamed entry
						// moves to its new sorted position.
						parentActivity.enter(parentActivity.current_dir);
					}
				}
			});
			return view;
		}
	}

	public static class GetDirDialogFragment extends DialogFragment {

		private Browser parentActivity;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			parentActivity = (Browser) getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.getline, container);
			Button button = view.findViewById(R.id.go);
			button.setText(getString(R.string.create));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text field is looked up through the dialog, whose content is the
					// inflated getline layout.
					EditText ed = (EditText) getDialog().findViewById(R.id.line);
					String name = ed.getText().toString();
					if (name.isEmpty()) return;
					File new_dir = new File(parentActivity.current_dir, name);
					// A name already used by any entry is refused with a toast, and the dialog
					// stays open.
					if (new_dir.exists()) {
						Log.e(DEBUG_TAG, "mkdir_button: this name already exists " + name);
						parentActivity.app.show_toast(parentActivity, getString(R.string.already_exists));
					} else if (!new_dir.mkdir()) {
						try {
							Log.e(DEBUG_TAG, "mkdir_button: cannot mkdir " + new_dir.getCanonicalPath());
						} catch (IOException e) {}
						parentActivity.app.show_toast(parentActivity, getString(R.string.create_error));
					} else {
						Log.d(DEBUG_TAG, "mkdir_button: created directory " + name);
						dismiss();
						// The browser moves into the new, empty directory, where mount is enabled
						// unless app reports a device mounted on that path.
						parentActivity.enter(new_dir);
					}
				}
			});
			getDialog().setTitle(getString(R.string.enter_name));
			return view;
		}
	}
}
