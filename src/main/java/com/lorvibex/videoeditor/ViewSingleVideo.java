/*
 * Lists the files in the lorvibex/editor folder on external storage as a grid, newest first, and
 * shows a message instead when there are none. A tap opens PreviewVideoActivity with the tapped
 * path. A long press opens a context menu whose choice leads to a delete confirmation. After a
 * successful delete, the folder is rescanned in the background and the grid gets a new adapter.
 * The videolist field is the state these paths share, since grid positions index straight into it.
 * Creation also sends an analytics screen hit and shows an ad when one is ready, and so does the
 * back key.
 */
package com.lorvibex.videoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ViewSingleVideo extends Activity implements AdapterView.OnItemClickListener{

	private static final String TAG = "KM";
	ViewSingleVideoAdapter adapter;
	/**
	 * Paths shown in the grid, in display order; click and context-menu positions are used as
	 * indexes here, so it must hold the same list the current adapter was given.
	 */
	ArrayList<String> videolist;
	/**
	 * Holds the entries of the last folder scan in sorted order, overwritten by each call to
	 * getFromSdcard.
	 */
	File[] listFile;
	GridView mGridView;
	TextView mTextViewNoVideoMSG;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_photo_book);
		mGridView = (GridView) findViewById(R.id.gridview_books);
		mTextViewNoVideoMSG = (TextView) findViewById(R.id.textViewNoVideoMSG);

		// Returns an empty list rather than null when the folder is missing, so the else branch
		// below handles that case.
		videolist = getFromSdcard();



		// With no files, no adapter or click listener is set, so the grid stays empty and only the
		// message shows.
		if (videolist != null && videolist.size() > 0) {
			mTextViewNoVideoMSG.setVisibility(View.GONE);
			adapter = new ViewSingleVideoAdapter(ViewSingleVideo.this, videolist);
			mGridView.setAdapter(adapter);
			mGridView.setOnItemClickListener(this);
		}else{
			mTextViewNoVideoMSG.setVisibility(View.VISIBLE);
		}

		// Register to context menu
		registerForContextMenu(mGridView);

		// Ga start
		Tracker t = ((ApplicationController) getApplication()).getTracker();
		// The screen name is set before the hit is sent so the hit is recorded under VideoGallery.
		t.setScreenName("VideoGallery");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Ga end

		//ad start
		if (AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
		}
		//ad end
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When an ad is ready, back shows it and finishes the activity, consuming the key;
		// otherwise the default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& AdMobManager.isReady(getApplication())) {
			AdMobManager.show();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Collects the absolute path of every entry in the folder, with no filtering of subdirectories
	 * or file types, sorted by modification time. For example, a.mp4 modified at 1000 and b.mp4 at
	 * 2000 give [b.mp4, a.mp4].
	 */
	public ArrayList<String> getFromSdcard() 
	{
		ArrayList<String> paths = new ArrayList<String>();
		String path = Environment.getExternalStorageDirectory().getPath()
				+ File.separatorChar+"lorvibex"
				+ File.separatorChar+"editor"; 

		File f = new File(path);
		if (!f.isDirectory()) {
			return paths;
		} 
		else  {
			listFile = f.listFiles();
			// directory may be unreadable
			if (listFile == null) {
				return paths;
			}
			// newest first
			Arrays.sort(listFile, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// Comparing f2 against f1 reverses the natural order, and Long.compareTo
					// avoids the overflow a subtraction of timestamps could hit.
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}});
			for (int j = 0; j < listFile.length; j++) {
				paths.add(listFile[j].getAbsolutePath());
			}
			return paths;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String videoFilePath = videolist.get(position);
		// The path is parsed as it is, with no scheme added, so the extra carries the plain file
		// path string.
		Uri data=Uri.parse(videoFilePath);

		Log.v(TAG, "File path:" + videoFilePath);
		Log.v(TAG, "data content:" +data.toString());
		//start the intent
		Intent i = new Intent(ViewSingleVideo.this, PreviewVideoActivity.class);
		i.putExtra("url1", data.toString());
		startActivity(i);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		//Menu should be create from xml
		inflater.inflate(R.menu.main, menu);	
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	/**
	 * No menu item id is checked, so whichever item is chosen opens the delete confirmation for
	 * the long-pressed position.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		String filepath = videolist.get(info.position);
		showDeleteConfirmation(ViewSingleVideo.this, filepath);

		return super.onContextItemSelected(item);
	}

	/**
	 * The given context is used for the progress dialog, the replacement adapter and the toasts.
	 */
	private void showDeleteConfirmation(final Context context,final String videopath) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ViewSingleVideo.this);
		alertDialogBuilder.setTitle("Delete Confirmation");

		// set dialog message
		alertDialogBuilder
				.setMessage("Are you sure you want to delete?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The file is deleted on the UI thread before the reload starts,
								// and the folder is rescanned only when the delete reported
								// success.
								final boolean deleted = deleteVideo(videopath);
								if (deleted) {
									new AsyncTask<Void, Void, Void>() {
										ProgressDialog pDialog;
										@Override
										protected void onPreExecute() {
											// The progress dialog stays up while the folder is
											// rescanned off the UI thread.
											pDialog = new ProgressDialog(context);
											pDialog.setMessage("reading creations");
											pDialog.show();

											super.onPreExecute();
										}
										
										@Override
										protected Void doInBackground(Void... params) {
											// The adapter keeps reading the old list until it is
											// replaced, so that list is left as it is.
											videolist = getFromSdcard();
											return null;
										}
										
										@Override
										protected void onPostExecute(Void result) {
											// Same empty and non-empty handling as in onCreate,
											// now applied to the freshly scanned list.
											if (videolist != null && videolist.size() > 0) {
												mTextViewNoVideoMSG.setVisibility(View.GONE);
												// A new adapter is needed because getFromSdcard
												// returned a new list object, while the old adapter
												// still points at the old list.
												adapter = new ViewSingleVideoAdapter(context, videolist);
												mGridView.setAdapter(adapter);
												mGridView.setOnItemClickListener(ViewSingleVideo.this);
											}else{
												mTextViewNoVideoMSG.setVisibility(View.VISIBLE);
											}
											pDialog.dismiss();
										}
									}.execute((Void[])null);
									
									// This toast appears as soon as the reload starts, not when it
									// finishes.
									Toast.makeText(context, "Video successfully deleted", Toast.LENGTH_SHORT).show();
								} else {
									// Shown both when the file no longer exists and when
									// File.delete fails.
									Toast.makeText(context, "Video not found", Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Returns true only when the file exists and File.delete reports success; any other outcome
	 * gives false.
	 */
	private boolean deleteVideo(String url) 
	{

		File file = new File(url);
		if (file != null) {

			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleted) {
					return true;
				}
			}
		}
		return false;
	}
	
	
}
