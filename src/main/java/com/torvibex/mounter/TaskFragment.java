/*
 * Runs a command-line tool as root on a background thread and streams its combined output, line by
 * line, to the hosting activity through TaskCallbacks. The fragment retains itself across
 * configuration changes, so a running Task outlives the activity that started it. onAttach and
 * onDetach swap the callback target, and each Task callback checks it for null, so events that
 * arrive while no activity is attached are dropped. Task feeds a short script to su's standard
 * input: it removes old marker directories, starts the tool in the background, marks it with a
 * directory named after its pid, then waits and exits.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class TaskFragment extends Fragment {

    private static final String DEBUG_TAG = "TaskFragment";

    /**
     * The hosting activity must implement this; onAttach casts to it, so any other activity fails
     * with ClassCastException.
     */
    interface TaskCallbacks {
        void onPreExecute();
        void onProgressUpdate(String logOutput);
        void onCancelled();
        void onPostExecute();
    }

    private TaskCallbacks mCallbacks;
    private Task mTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs again after each recreation, so progress is sent to the new activity instance.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this Fragment across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Must be called on the main thread, as AsyncTask.execute requires; each call builds a new
     * Task.
     */
    public void startTask(String device, File workingDir, String command, String params) {
        mTask = new Task(device, workingDir, command, params);
        mTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a Task that finishes during a rotation does not call into a destroyed
        // activity; its callbacks are skipped until the next attach.
        mCallbacks = null;
    }

    private class Task extends AsyncTask<Void, String, Void> {

        /**
         * Prefix of marker directories in workingDir, each named with the pid of a tool started in
         * the background.
         */
        private final String PID_PREFIX = "ToolPid";

        private File workingDir;
        private String command;
        private String params;
        private String device;

        public Task(String device, File workingDir, String command, String params) {
            this.workingDir = workingDir;
            this.command = command;
            this.params = params;
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            if (null != mCallbacks) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            Process process;
            String line;
            DataOutputStream os;
            BufferedReader bufferedReader;

            try {
                // The commands go to su's standard input as a script; merging stderr means error
                // messages arrive in the same stream that is read below.
                ProcessBuilder builder = new ProcessBuilder("su");
                builder.redirectErrorStream(true);
                builder.directory(workingDir);
                process = builder.start();
                os = new DataOutputStream(process.getOutputStream());
                // Clean up first
                os.writeBytes("rm -r "+PID_PREFIX+"* 2>/dev/null\n");
                os.writeBytes("./");
                // command and params are written unquoted, so the shell splits params into
                // arguments, while device goes through App.write_quoted; e.g. "mkntfs" with params
                // "-q -f" yields ./mkntfs <device> -q -f&mkdir ToolPid$!
                os.write(command.getBytes("UTF-8"));
                os.writeBytes(" ");
                App.write_quoted(os, device);
                os.writeBytes(" ");
                os.write(params.getBytes("UTF-8"));
                // Run the tool in background and mark it with an empty directory named after its pid
                os.writeBytes("&mkdir "+PID_PREFIX+"$!\n");
                // wait holds the shell until the background tool ends; exit then closes its
                // output, which ends the read loop below.
                os.writeBytes("wait\nexit\n");
                os.flush();

                bufferedReader =
                        new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));

                // readLine strips the line terminator, so "\n" is appended again for display.
                while ( (line = bufferedReader.readLine()) != null) {
                    publishProgress(line + "\n");
                }
            } catch (IOException e) {
                // Only an I/O failure with the shell lands here; the tool's exit status is never
                // read, so otherwise the task ends in onPostExecute.
                Log.e(DEBUG_TAG, "CollectLogTask.doInBackground failed", e);
                // Reported through onCancelled, not as a normal completion.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... output) {
            if (null != mCallbacks) {
                // Each publishProgress call passes one line, so only output[0] is forwarded.
                mCallbacks.onProgressUpdate(output[0]);
            }
        }

        @Override
        protected void onCancelled() {
            if (null != mCallbacks) {
                mCallbacks.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void ignore) {
            if (null != mCallbacks) {
                mCallbacks.onPostExecute();
            }
        }
    }
}
