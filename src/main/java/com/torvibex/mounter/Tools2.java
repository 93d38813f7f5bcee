/*
 * Lets the user check and repair, or format, one device with NTFS or HFS+ tools, running them
 * through a retained TaskFragment and showing their output in a scrolling text view. fs and label
 * describe the volume as last known; newfs and newlabel hold the target of the current operation
 * and are copied into fs and label only when the task completes normally. Once any tool starts,
 * the result becomes RESULT_OK with the launching intent. Both buttons stay disabled while a tool
 * runs and are re-enabled by the task callbacks. fs, label, the pending values and the output text
 * are saved and restored across rotation.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;

public class Tools2 extends FragmentActivity implements TaskFragment.TaskCallbacks{
    private final static String DEBUG_TAG = "ParagonMounter";

    private static final String TAG_TASK_FRAGMENT = "task_fragment";
    private TaskFragment mTaskFragment;

    private Button button_chkfs;
    private Button button_mkfs;

    private String device;
    private String label;
    private TextView output;

    /**
     * Holds a radio-button view id (R.id.ntfs, R.id.hfsx or R.id.hfsxj), which start_check,
     * start_format and the format dialog compare against directly.
     */
    int fs;

    Tracker mTracker;

    /**
     * Zero until the first check or format starts in this activity; it is not reset when the task
     * ends.
     */
    int newfs; // when format or check is in progress
    private String newlabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(DEBUG_TAG, "Tools.onCreate");

        super.onCreate(savedInstanceState);
        // Default result until start_worker changes it to RESULT_OK.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.tools);

        output = findViewById(R.id.output);
        output.setMovementMethod(new ScrollingMovementMethod());
        output.setClickable(false);
        output.setLongClickable(false);

        Intent intent = getIntent();
        // device is always read from the intent, while label and fs come from saved state after
        // the first creation, so the values from a completed format survive rotation.
        device = intent.getStringExtra("device");
        if (savedInstanceState == null) {
            label = intent.getStringExtra("label");
            // Any fsname starting with "HFS" preselects plain HFS+, everything else NTFS; the
            // extra must be present, as a missing one throws NullPointerException.
            if (intent.getStringExtra("fsname").startsWith("HFS")) {
                fs = R.id.hfsx;
            } else {
                fs = R.id.ntfs;
            }
        } else {
            label = savedInstanceState.getString("label");
            fs = savedInstanceState.getInt("fs");
            newfs = savedInstanceState.getInt("newfs");
            newlabel = savedInstanceState.getString("newlabel");
            // A check or format started before the rotation still has Mounter rescan.
            if (newfs != 0)
                setResult(RESULT_OK, intent);
            // Restores the tool output gathered before the rotation.
            output.setText(savedInstanceState.getCharSequence("text_view_output"));
        }

        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();

        button_chkfs = findViewById(R.id.chkfs);
        button_mkfs = findViewById(R.id.mkfs);
        button_chkfs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mTracker.send(new HitBuilders.EventBuilder().setCategory("Tools").setAction("User click on \"check and repair\" button").build());
                output.setText("");
                output.scrollTo(0, 0);
                start_check();
            }
        });
        button_mkfs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag lookup keeps a second tap from opening another dialog while one is
                // showing.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("format_dialog");
                output.setText("");
                output.scrollTo(0, 0);

                if (prev == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FormatDialogFragment fmf = new FormatDialogFragment();
                    fmf.show(fm, "format_dialog");
                }
            }
        });

        // Find the worker fragment
        FragmentManager fm = getSupportFragmentManager();
        // After a rotation, the retained fragment is found by its tag, so the new activity
        // reconnects to a task that may still be running.
        mTaskFragment = (TaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        if (mTaskFragment == null) {
            // If current task is not initialized, add one. This usually happens
            // when user enters Tools activity.
            mTaskFragment = new TaskFragment();
            // TaskFragment retains its instance, so it survives configuration changes.
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("label", label);
        outState.putInt("fs", fs);
        outState.putInt("newfs", newfs);
        outState.putString("newlabel", newlabel);
        CharSequence seq = output.getText();
        outState.putCharSequence("text_view_output", seq);
    }

    /**
     *
     * Fragment with single text edit for editing volume name
     *
     */
    public static class FormatDialogFragment extends DialogFragment {
        /**
         * Set in onAttach; the dialog only works when hosted by Tools2.
         */
        private Tools2 parentActivity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            parentActivity = (Tools2)getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.format, container);
            getDialog().setTitle(getString(R.string.enter_label));
            final EditText ed = view.findViewById(R.id.line);
            // Prefills the current label and selects it so typing replaces it.
            if (null != parentActivity.label) {
                ed.setText(parentActivity.label);
                ed.selectAll();
            }

            final RadioGroup fs_radio_btn = view.findViewById(R.id.fs);
            // The radio button ids are the same values that fs stores, so the current filesystem
            // is preselected.
            fs_radio_btn.check(parentActivity.fs);

            final Button btn = view.findViewById(R.id.go);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newlabel = ed.getText().toString();
                    // Returns -1 when nothing is checked; start_format then matches neither HFS id
                    // and runs mkntfs.
                    int newfs = fs_radio_btn.getCheckedRadioButtonId();
                    dismiss();
                    parentActivity.mTracker.send(new HitBuilders.EventBuilder().setCategory("Tools").setAction("User formated external storage").build());
                    parentActivity.start_format(newfs, newlabel);
                }
            });
            return view;
        }
    }

    /**
     * Only NTFS gets -fs:ntfs, and both HFS variants get -fs:hfs; newfs and newlabel are set to
     * the current values, so a successful check leaves fs and label unchanged.
     */
    private void start_check() {
        String executable = "chkufsd";
        String params;

        if (R.id.ntfs == fs) {
            params = "-f -fs:ntfs";
        } else {
            params = "-f -fs:hfs";
        }
        newfs = fs;
        newlabel = label;
        start_worker(executable, params);
    }

    private void start_format(int newfs, String newlabel) {
        String executable;
        String params;

        Log.d(DEBUG_TAG, "tools: format with label '".concat(newlabel).concat("'"));

        this.newfs = newfs;
        this.newlabel = newlabel;

        // The backslash is escaped first, or the escapes added after it would be doubled; e.g. My
        // "Disk" $1 becomes -v:"My \"Disk\" \$1" inside the shell's double quotes.
        String param_label = newlabel.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");

        params = "-q -f -v:\"" + param_label + "\"";
        // hfsx adds -c and hfsxj adds -c -j; any other id, including -1, formats as NTFS.
        if (R.id.hfsx == newfs) {
            executable = "mkhfs";
            params += " -c";
        } else if (R.id.hfsxj == newfs) {
            executable = "mkhfs";
            params += " -c -j";
        } else {
            executable = "mkntfs";
        }
        start_worker(executable, params);
    }

    /**
     * A failed extraction shows an error and returns before the result or buttons change, so no
     * task starts.
     */
    private void start_worker(String executable, String parameters) {
        try {
            App app = (App) getApplication();
            app.extract_executable(executable);
        } catch (IOException e) {
            Log.e(DEBUG_TAG, "start_worker: cannot extract " + executable + ": " + e.toString());
            Mounter.show_error(getSupportFragmentManager(), getString(R.string.extract_error));
            return;
        }

        // Set before the tool runs, so even an interrupted or failed tool leaves RESULT_OK.
        setResult(RESULT_OK, getIntent());

        // Stay disabled until worker_stopped runs from onCancelled or onPostExecute.
        button_chkfs.setEnabled(false);
        button_mkfs.setEnabled(false);

        mTaskFragment.startTask(device, getFilesDir(), executable, parameters);
    }

    @Override
    public void onPause() {
        Log.d(DEBUG_TAG, "tools: calling super.onPause");
        super.onPause();
    }

    /**
     * zero_code is true only from onPostExecute, meaning no I/O failure occurred; the tool's exit
     * status plays no part.
     */
    private void worker_stopped(boolean zero_code) {
        Log.d(DEBUG_TAG, "tools: worker stopped, zero_code=" + zero_code);
        if (zero_code) {
            fs = newfs;
            label = newlabel;
        }

        button_chkfs.setEnabled(true);
        button_mkfs.setEnabled(true);
    }

    @Override
    public void onPreExecute () {
    	// NOP
    }

    @Override
	public void onProgressUpdate (String logOutput) {
        // Each call appends one line of tool output.
        output.append(logOutput);
        // The layout is null until the text view is laid out, as right after a rotation.
        if (output.getLayout() == null)
            return;
        // getLineTop(lineCount) is the bottom of the last line; with 40 lines of 20 px and a
        // height of 300, this scrolls to 500, and text shorter than the view gives a negative
        // value, so no scroll.
        int scroll = output.getLayout().getLineTop(output.getLineCount()) - output.getHeight();
        if (scroll > 0) {
            output.scrollTo(0, scroll);
        }
	}

    @Override
	public void onCancelled ()  {
        worker_stopped(false);
	}

    @Override
	public void onPostExecute () {
        worker_stopped(true);
	}
}
