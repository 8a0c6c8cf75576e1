/*
 * Shows a folder browser and finishes with the chosen path in RESULT_PATH under RESULT_OK. The
 * path can be a tapped file, or the listed folder when CAN_SELECT_DIR is set, or a newly made
 * folder. showFolder rebuilds the adapter rows and the parallel paths list, and records in
 * folderCount where the folder rows end. onListItemClick uses that boundary either to descend into
 * a folder or to remember a file in selectedFile. The Select and Create buttons both end in
 * answer. It starts at START_PATH and falls back to "/" when that is absent or can't be listed.
 */
package com.gartenia.gmailattach;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Folder browser started for a result: answers the chosen file, folder or new folder in
 * RESULT_PATH.
 */
public class FileDialog extends ListActivity {
	
	/**
	 * The folder now listed; it is changed only after listFiles succeeds, so it always names a
	 * folder that could be listed.
	 */
	String currentPath;
	/**
	 * Null until a file row is tapped, and reset by every showFolder, so Select after moving to
	 * another folder answers that folder, not an earlier file.
	 */
	String selectedFile;
	/**
	 * When false and no file is chosen, Select does nothing.
	 */
	boolean canSelectDir;
	// Rows before this index are folders ("../" among them), the rest are files.
	int folderCount;
	/**
	 * Parallel to the adapter rows: paths.get(position) is the full path behind the row at that
	 * position, and addRow keeps both lists in step.
	 */
	List<String> paths = new ArrayList<String>();
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		
		canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
		// The New button has no id: it is the second child of the select row.
		if(getIntent().getIntExtra("SELECTION_MODE", SelectionMode.MODE_CREATE) == SelectionMode.MODE_OPEN)
			((LinearLayout)findViewById(R.id.fdLinearLayoutSelect)).getChildAt(1).setVisibility(View.GONE);
		
		findViewById(R.id.fdButtonSelect).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// A chosen file wins over the current folder.
				if(selectedFile != null) answer(selectedFile);
				else if(canSelectDir) answer(currentPath);
			}
		});
		
		findViewById(R.id.fdButtonCancel).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showCreateRow(false);
			}
		});
		
		findViewById(R.id.fdButtonCreate).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				String name = ((EditText)findViewById(R.id.fdEditTextFile)).getText().toString();
				// An empty name leaves the dialog open and creates nothing.
				if(name.length() > 0) {
					File folder = new File(currentPath, name);
					// The folder is made inside the listed folder, and its path is answered at
					// once.
					folder.mkdir();
					answer(folder.getPath());
				}
			}
		});
		
		String startPath = getIntent().getStringExtra("START_PATH");
		if(startPath == null || !showFolder(startPath)) showFolder("/");
	}
	
	/**
	 * Lists the folder, "../" first where it has a parent, then its folders, then its files;
	 * returns false and leaves the list as it was when the folder can't be read.
	 */
	boolean showFolder(String folderPath){
		File folder = new File(folderPath);
		File[] files = folder.listFiles();
		// listFiles gives null for a path that is not a folder or can't be read; returning here,
		// before any field or the adapter is touched, keeps the old listing.
		if(files == null) return false;
		// File.compareTo orders by path string, which is case-sensitive on Android, so "B.txt"
		// comes before "a.txt".
		Arrays.sort(files);
		currentPath = folder.getPath();
		selectedFile = null;
		((TextView)findViewById(R.id.path)).setText(getString(R.string.location) + currentPath);
		
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		paths.clear();
		// Only "/" has no parent and gets no "../" row; for "/sdcard" the row leads to "/".
		if(folder.getParent() != null) addRow(rows, "../", folder.getParent(), R.drawable.folder);
		for(File f : files) if(f.isDirectory()) addRow(rows, f.getName(), f.getPath(), R.drawable.folder);
		// Example: a folder holding sub and a.txt gives "../" and sub, so folderCount is 2 and row
		// 2 is the file.
		folderCount = paths.size();
		for(File f : files) if(!f.isDirectory()) addRow(rows, f.getName(), f.getPath(), R.drawable.file);
		// The "image" value is a drawable resource id, which SimpleAdapter sets on the ImageView.
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[]{"name", "image"}, new int[]{R.id.fdrowtext, R.id.fdrowimage}));
		return true;
	}
	
	private void addRow(List<Map<String, Object>> rows, String name, String path, int image){
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", name);
		row.put("image", image);
		rows.add(row);
		paths.add(path);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		if(position < folderCount) {
			if(!showFolder(paths.get(position))) Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_LONG).show();
		}
		else {
			selectedFile = paths.get(position);
			((TextView)findViewById(R.id.path)).setText(getString(R.string.location) + selectedFile);
		}
	}
	
	public void newFolder(View v){
		showCreateRow(true);
	}
	
	private void showCreateRow(boolean create){
		// Exactly one of the select and create rows is visible at a time.
		findViewById(R.id.fdLinearLayoutSelect).setVisibility(create ? View.GONE : View.VISIBLE);
		findViewById(R.id.fdLinearLayoutCreate).setVisibility(create ? View.VISIBLE : View.GONE);
	}
	
	private void answer(String path){
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", path);
		// The caller reads the path from RESULT_PATH; finish closes the dialog right after.
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		// Back answers an Intent with no RESULT_PATH: no folder is chosen.
		setResult(RESULT_CANCELED, new Intent());
		// The result is set before super, because super finishes the activity.
		super.onBackPressed();
	}
}
