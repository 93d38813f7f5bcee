package com.torvibex.mounter;

import android.support.v4.app.FragmentActivity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Tools - activity calling
 * various file system tools:
 * - file system check for HFS+/NTFS
 * - HFS+/NTFS formatter
 */
public class Tools extends FragmentActivity
{
	private static final String DEBUG_TAG = "ParagonMounter";
	private String device;
	private String label;
	int fs;                     // R.id.hfsx/hfsxj/ntfs
	private Button button_chkfs;
	private Button button_mkfs;
	private TextView output;
	Worker worker;		        // file system check/format fork
	boolean worker_active;
	int newfs;
	private String newlabel;	// we change the label at the end of
								// the fork, if exit code was 0.

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		Log.d(DEBUG_TAG,"Tools.onCreate");
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.tools);
		Intent intent = getIntent();
		device = intent.getStringExtra("device");
		if (savedInstanceState==null) {
			label = intent.getStringExtra("label");
			if (intent.getStringExtra("fsname").startsWith("HFS")) // hfs, hfs+
				fs = R.id.hfsx;
			else
				fs = R.id.ntfs;
		} else {
			label = savedInstanceState.getString("label");
			fs    = savedInstanceState.getInt("fs");
		}
		output = findViewById(R.id.output);
		/* cannot make TextView read-only altogether as it prevents
		 * it from scrolling, so we set a scrolling movement
		 * method and make it non-clickable. */
		output.setMovementMethod(new ScrollingMovementMethod());
		output.setClickable(false);
		output.setLongClickable(false);
		button_chkfs = findViewById(R.id.chkfs);
		button_mkfs  = findViewById(R.id.mkfs);
		button_chkfs.getBackground().setColorFilter(0xFF77FF77,PorterDuff.Mode.MULTIPLY);
		button_mkfs.getBackground().setColorFilter(0xFFFF7777,PorterDuff.Mode.MULTIPLY);
		button_chkfs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				start_check();
			}
		});
		button_mkfs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Dialog dialog = new Dialog(Tools.this);
				dialog.setContentView(R.layout.format);
				dialog.setTitle(getString(R.string.enter_label));
				final EditText ed = dialog.findViewById(R.id.line);
				if (label!=null) {
					ed.setText(label);
					ed.selectAll();
				}
				final RadioGroup fs_radio_btn = dialog.findViewById(R.id.fs);
				fs_radio_btn.check(fs);
				Button btn = dialog.findViewById(R.id.go);
				btn.getBackground().setColorFilter(0xFFFF7777,PorterDuff.Mode.MULTIPLY);
				btn.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						String newlabel = ed.getText().toString();
						int newfs = fs_radio_btn.getCheckedRadioButtonId();
						dialog.dismiss();
						start_format(newfs,newlabel);
					}
				});
				dialog.show();
			}
		});
    } // onCreate

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("label",label);
		outState.putInt("fs",fs);
	}

	/**
	 * Start file system check
	 */
	private void start_check()
	{
		String executable;
		if (R.id.ntfs==fs)
			executable = "chkntfs";
		else
			executable = "chkhfs";
		newfs = fs;
		newlabel = label;
		start_worker(executable,"-f");
	}

	/**
	 * Start file system format
	 */
	private void start_format(int newfs, String newlabel)
	{
		Log.d(DEBUG_TAG,"tools: format with label '"+newlabel+"'");
		this.newfs = newfs;
		this.newlabel = newlabel;
		newlabel = newlabel.replace("\\","\\\\");
		newlabel = newlabel.replace("\"","\\\"");
		newlabel = newlabel.replace("$","\\$");
		newlabel = newlabel.replace("`","\\`");
		String params = "-q -f -v:\"" + newlabel + '"';
		String executable;
		if (R.id.hfsx == newfs) {
			executable = "mkhfs";
			params += " -c";
		}
		else if (R.id.hfsxj == newfs) {
			executable = "mkhfs";
			params += " -c -j";
		}
		else
			executable = "mkntfs";
		start_worker(executable,params);
	}

	/**
	 * Tools worker
	 */
	private static class Worker extends Thread
	{
		private Tools activity;				// link to our activity
		private File directory;
		private String executable;			// tool name
		private String parameters;
		private String device;
		private static final String pid_prefix = "ToolPid"; // pid directory prefix, used to kill the tool
		private TextView output;
		private Editable editable;
		private Process process;			// process being run

		public Worker(Tools activity, File directory, String executable, String parameters, TextView output)
		{
			super();
			this.activity = activity;
			this.directory = directory;
			this.executable = executable;
			this.parameters = parameters;
			device = activity.device;
			this.output = output;
			editable = (Editable)output.getText();
			output.scrollTo(0,0);		// get it ready for the output
			editable.clear();			// clear previous output
		}

		public void run()
		{
			int exit_code = -1;
			try {
				ProcessBuilder build = new ProcessBuilder("su");
				build.redirectErrorStream(true); // combine stderr with stdout
				build.directory(directory);
				process = build.start(); // run root shell
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("rm -r "+pid_prefix+"* 2>/dev/null\n");	// just in case
				os.writeBytes("./");
				os.write(executable.getBytes("UTF-8"));
				os.writeBytes(" ");
				os.write(parameters.getBytes("UTF-8"));
				App.write_quoted(os,device);
				os.writeBytes("&mkdir "+pid_prefix+"$!\n");	// creates a directory named e.g. ToolPid28611
				os.writeBytes("wait\n");    // to notice when worker dies
				os.writeBytes("exit\n");	// leave the shell once the tool has finished
				os.flush();
				int line_st = 0;	    // line start
				int text_en = 0;		// end of text
				boolean line_return = false; // last line ends with CR
				InputStreamReader reader = new InputStreamReader(process.getInputStream(),"UTF-8");
				String line = ""; // current line
				char[] buffer = new char[1024];
				while (true) {
					// read raw characters so that CR and LF can be handled here
					int read = reader.read(buffer,0,buffer.length);
					if (-1 == read)
						break;
					for (int i=0; i < read; i++) {
						if ('\n' == buffer[i]) {
							if (line_return) {
								line_return = false;
								text_en = line_st;
							}
							line_st = text_en;
							final int replace_st = text_en; // replace text start
							final String ui_line = line + '\n';
							Log.d(DEBUG_TAG,"worker: "+line);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									editable.replace(replace_st,
													 editable.length(),
													 ui_line);
									// update the scroll position
									int yscroll = output.getLayout().getLineTop(output.getLineCount()) - output.getHeight();
									if (yscroll>0)
										output.scrollTo(0,yscroll);
								}
							});
							line_st += ui_line.length();
							text_en = line_st;
							line = "";
						} else if ('\r' == buffer[i]) {
							if (line_return)
								text_en = line_st;
							final int replace_st = text_en;
							line_return = true;
							final String ui_line = line;
							if (!line.isEmpty()) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										editable.replace(replace_st,
														 editable.length(),
														 ui_line);
									}
								});
							}
							text_en += ui_line.length();
							line = "";
						} else
							line += buffer[i];
					}
				}
				process.waitFor();
				exit_code = process.exitValue();
				Log.d(DEBUG_TAG,"worker: exit code "+exit_code);
			} catch (Exception ex) {
				Log.e(DEBUG_TAG,"worker: exception: "+ex.toString());
			}
			final boolean zero_code = 0 == exit_code;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.worker_stopped(zero_code);
				}
			}); // runOnUiThread
			Log.d(DEBUG_TAG,"worker: returning from run()");
		} // run

		/**
		 * Clean up the directory: kill worker and remove pid file
		 */
		private void cleanup(boolean need_kill) // need to kill the worker?
		{
			String[] pid_names = directory.list(new FilenameFilter() {
				public boolean accept(File dir, String filename)
				{
					return filename.startsWith(pid_prefix);
				}
			});
			if (0 == pid_names.length) {
				Log.d(DEBUG_TAG,"cleanup: nothing to do");
				return;
			}
			try {
				Process kill_and_rm = Runtime.getRuntime().exec("su",null,directory);
				DataOutputStream os = new DataOutputStream(kill_and_rm.getOutputStream());
				if (need_kill) {
					os.writeBytes("kill");
					for(int i=0; i < pid_names.length; i++) {
						String pid = pid_names[i].substring(pid_prefix.length());
						Log.d(DEBUG_TAG,"cleanup: going to kill pid "+pid);
						os.writeBytes(" "+pid);
					}
				} // kill worker
				os.writeBytes("\n");	// complete kill neatly
				os.writeBytes("rm -r "+pid_prefix+"*\n");
				os.writeBytes("exit\n");
				os.flush();
				kill_and_rm.waitFor();

				BufferedReader reader =
					new BufferedReader(new InputStreamReader(kill_and_rm.getErrorStream(),
															 "UTF-8"));
				while (true) {
					String line = reader.readLine();
					if (line==null)
						break;
					Log.d(DEBUG_TAG,"cleanup: " + line);
				}
				int code = kill_and_rm.exitValue();
				Log.d(DEBUG_TAG,"cleanup: exit code "+code);
				process.waitFor();
				Log.d(DEBUG_TAG,"cleanup: process finished");
				this.join();	 // wait for thread completion
				Log.d(DEBUG_TAG,"cleanup: thread finished");
			} catch (Exception ex) {
				Log.e(DEBUG_TAG,"cleanup: exception "+ex.toString());
			}
		} // cleanup
	} // Worker

	@Override
	public void onPause()
	{
		if (null!=worker)
			worker.cleanup(worker_active);
		Log.d(DEBUG_TAG,"tools: calling super.onPause");
		super.onPause();
	}

	/**
	 * Done with the worker
	 * @param zero_code exit code is 0
	 */
	private void
	worker_stopped(boolean zero_code)
	{
		Log.d(DEBUG_TAG,"tools: worker stopped, zero_code="+zero_code);
		if (zero_code) {
			// worker exit code was zero
			fs    = newfs;		// change file system
			label = newlabel;
		}
		button_chkfs.setEnabled(true);
		button_mkfs.setEnabled(true);
		worker_active = false;
	}

	/**
	 * Start tool with given parameters
	 */
	private void start_worker(String executable, String params)
	{
		// Make sure the executable is there
		try {
			App app = (App)getApplication();
			app.extract_executable(executable);
		} catch (IOException e) {
			Log.e(DEBUG_TAG,"start_worker: cannot extract "+executable+": "+e.toString());
			Mounter.show_error(getSupportFragmentManager(),getString(R.string.extract_error));
			return;
		}
		setResult(RESULT_OK,getIntent());
		button_chkfs.setEnabled(false);
		button_mkfs.setEnabled(false);
		worker = new Worker(this,getFilesDir(),executable,params,output);
		worker.start();
		worker_active = true;
	}

}
