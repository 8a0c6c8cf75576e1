/*
 * Shows an incoming attachment's name and size and copies its bytes to a folder the user picks.
 * onCreate gets the name from a content query or from the URI's last segment. It measures the size
 * from a local file or by reading the whole stream, then fills the form using the folder saved in
 * shared preferences. The save button starts a saveFile worker thread that writes the stream to
 * folder plus name, asks on the UI thread before replacing a non-empty file, and posts progress
 * and result back through runOnUiThread. Once saved is true, the same button opens the written
 * file, and openDialog and onActivityResult exchange the folder with FileDialog under request code
 * 1512.
 */
package com.gartenia.gmailattach;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class GmailAttachmentDownloadActivity extends Activity {
	
	boolean adFree=false;
	String attachmentFileName="filename.ext";
	String filePath="";
	/**
	 * Byte count measured in onCreate and used as the denominator of the progress weight, so it
	 * must be set before a save starts.
	 */
	float fileSize=0;
	Intent theIntent;
	boolean isAlreadySaved=false;
	public String outputFileName;
	/**
	 * Set on the worker thread and read on the UI thread; once true, the save button opens
	 * outputFileName instead of saving again.
	 */
	public boolean saved;
	public int totalBytesWritten;
	private ImageView progressBar;
	/**
	 * Guards against starting a second worker while one is writing; the worker clears it at the
	 * end of run.
	 */
	public boolean running;
	public int percentWritten;
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		findViewById(R.id.saveButton).setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button_overlay);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)findViewById(R.id.saveButtonImage)).setImageResource(R.drawable.button);
				}
				// Returning false leaves the touch unconsumed, so the view's normal click handling
				// still runs after the image swap.
				return false;
			}
			
		});
		
		findViewById(R.id.cancelButton).setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button_overlay);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)findViewById(R.id.cancelButtonImage)).setImageResource(R.drawable.button);
				}
				return false;
			}
			
		});
		
		findViewById(R.id.selectFolder).setOnTouchListener(new OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button_overlay);
				}
				if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)findViewById(R.id.selectFolderImage)).setImageResource(R.drawable.button);
				}
				return false;
			}
			
		});
		
		findViewById(R.id.main_layout).getBackground().setDither(true);
		
		progressBar = findViewById(R.id.fileProgress);
		
		if(!adFree){
		// create the view
		((LinearLayout)findViewById(R.id.adview)).removeAllViews();
		// With adFree false a banner is built in code and placed in the adview container;
		// otherwise the container is hidden.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		((LinearLayout)findViewById(R.id.adview)).addView(adView);
		// Initiate a generic request to load it with an ad
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		}
		else findViewById(R.id.adview).setVisibility(View.GONE);
		
		theIntent = getIntent();
		if(theIntent != null && theIntent.getData() != null)
		{
			try{
				Cursor c = getContentResolver().query(theIntent.getData(), null, null, null, null);
				if(c != null)
				{
				    // Only the first row is read, and only its DISPLAY_NAME column if the provider
				    // reports one; otherwise the default name stays.
				    c.moveToFirst();
				    final int fileNameColumnId = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
	
				    if(fileNameColumnId >= 0)
				    {
				        attachmentFileName = lastPathSegment(c.getString(fileNameColumnId));
				    }
				    c.close();
				}
				else {
					if(!theIntent.getData().toString().startsWith("content://"))
					{
						attachmentFileName = theIntent.getData().toString().substring(theIntent.getData().toString().lastIndexOf("/")+1);
						System.out.println(attachmentFileName);
						isAlreadySaved=true;
					}
				}
			}
			catch(Exception e){}
		}
		
		try{
			File f = new File(theIntent.getData().toString().replace("file://", ""));
			fileSize = f.length();
			if(fileSize==0) throw new Exception();
		}
		catch(Exception e)
		{ 
			// not a local file, read the size from the content stream
			try{
				InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
				// The size is the count of bytes read to the end of the stream.
				byte[] buffer = new byte[1024]; int bytesRead;
				while((bytesRead = inputStream.read(buffer))>0) fileSize+=bytesRead;
				inputStream.close();
			}
			catch(Exception ee){ Toast.makeText(this, "Your GMail version is not supported", Toast.LENGTH_LONG).show(); this.finish();}
		}
				
		DecimalFormat df = new DecimalFormat("#.00");
		SharedPreferences prefs = getSharedPreferences("gmailattachment", MODE_PRIVATE);
		filePath = prefs.getString("filepath", Environment.getExternalStorageDirectory().toString());
		
		((TextView)findViewById(R.id.currentFolder)).setText(filePath);
		((EditText)findViewById(R.id.fileName)).setText(attachmentFileName);
		// Example: 2560 bytes is 2560/1024 = 2.5, shown as "2.50 KB"; below 1024 the raw float
		// shows, e.g. "512.0 B".
		if(fileSize < 1024) ((TextView)findViewById(R.id.fileSize)).setText(String.valueOf(fileSize)+" B");
		else if(fileSize < 1048576) ((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/1024)+" KB");
		else ((TextView)findViewById(R.id.fileSize)).setText(df.format(fileSize/1048576)+" MB");

	}
	
	/**
	 * Keeps the text after the last '/' or '\\', so "dir/sub\\a.pdf" gives "a.pdf"; with neither
	 * separator, max(-1,-1)+1 = 0 keeps the whole name.
	 */
	private static String lastPathSegment(String name) {
		if(name == null) return null;
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}
	
	public void openDialog(View v){
		Intent intent = new Intent(getBaseContext(), FileDialog.class);
	    intent.putExtra("START_PATH", filePath);
	    intent.putExtra("CAN_SELECT_DIR", true);
	    // The result comes back through onActivityResult under the same code, 1512.
	    startActivityForResult(intent, 1512);
	}
	
	public void saveFile(View v){
		
		// A first click starts a non-overwriting save; later clicks while it runs do nothing, and
		// after success they only open the file.
		if(!running && !saved) 
		{
		    saveFile save = new saveFile();
		    save.setOverwrite(false);
		    running=true;
			save.start();
		}
		
		//open the file
		if(saved){
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(outputFileName);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension after the last dot is lowercased for the MIME lookup, e.g.
			// "report.PDF" gives "pdf"; with no dot the whole name is used.
			String ext=file.getName().substring(file.getName().lastIndexOf(".")+1).toLowerCase();
			String type = mime.getMimeTypeFromExtension(ext);
			intent.setDataAndType(Uri.fromFile(file),type);
			try{
				startActivity(intent);
			}
			catch(Exception e){ Toast.makeText(this, "No applications found to handle this file type", Toast.LENGTH_LONG).show();}
		}
		
	}
	
	public void showOverWriteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to overwrite the file?")
		       .setTitle("File already exists!")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // Confirming starts a fresh worker with overwrite set, so the existence
		                // check is skipped and the file is replaced.
		                saveFile save = new saveFile();
		                save.setOverwrite(true);
	        			save.start();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void exit(View v){
		finish();
	}
	
	/**
	 * Worker thread that builds the output path from the current folder and edited name, then
	 * copies the attachment there.
	 */
	class saveFile extends Thread{
		private boolean overwrite;

		public void setOverwrite(boolean over) {
			overwrite = over;
		}
		
		public void run(){
			running=true;
			// File.length returns 0 for a missing file, so an existing empty file is also written
			// over without asking.
			long fileExists=0;
			attachmentFileName = ((EditText)findViewById(R.id.fileName)).getText().toString();
			
			// A folder shorter than two characters falls back to external storage; "/sdcard" plus
			// "a.pdf" becomes "/sdcard/a.pdf".
			if(filePath == null || filePath.length() < 2) filePath = Environment.getExternalStorageDirectory().toString();
			if(filePath.endsWith("/")) outputFileName = filePath+attachmentFileName;
			else outputFileName = filePath + "/" + attachmentFileName;
			try{
				
				System.out.println(outputFileName);
				File f = new File(outputFileName);
				fileExists = f.length();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			System.out.println("File exists:"+fileExists);
			// The dialog must be built on the UI thread; this worker then ends without writing,
			// and the dialog's Yes starts another.
			if(fileExists>0 && !overwrite) GmailAttachmentDownloadActivity.this.runOnUiThread(new Runnable(){public void run()
			{
				showOverWriteDialog();
			}
			});
			else
			{
				saved=false;
				try { 
					if(filePath == null || filePath.length() < 2) filePath = Environment.getExternalStorageDirectory().toString();
					attachmentFileName = ((EditText)findViewById(R.id.fileName)).getText().toString();
					FileOutputStream outStream;
					if(filePath.endsWith("/")) {
						// Opening the output stream truncates any existing file before the source
						// is read.
						outStream = new FileOutputStream(filePath+attachmentFileName);
						outputFileName = filePath+attachmentFileName;
					}
					else {
						outStream = new FileOutputStream(filePath + "/" + attachmentFileName);
						outputFileName = filePath + "/" + attachmentFileName;
					}
					InputStream inputStream = getContentResolver().openInputStream(getIntent().getData());
					byte[] buffer = new byte[1024]; int bytesRead=0; totalBytesWritten=0;
					while((bytesRead = inputStream.read(buffer))>0) {
						outStream.write(buffer, 0, bytesRead); totalBytesWritten+=bytesRead; 
						runOnUiThread(new Runnable(){
	                        public void run()
	                        {
	                             LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
	                             // Integer bytes divided by the float size gives a fraction, e.g.
	                             // 512000/1024000 = 0.5, applied as the bar's layout weight.
	                             params.weight = totalBytesWritten/fileSize;
	                             progressBar.setLayoutParams(params);
	                        }
	                   });
					}
					inputStream.close();
					System.out.println(totalBytesWritten);
					// nothing came through the content stream, copy from the file path instead
					if(totalBytesWritten == 0)
					{ 
						File f = new File(theIntent.getData().toString().replace("file://", ""));
						InputStream fileIn = new FileInputStream(f);
						totalBytesWritten=0;
						while((bytesRead = fileIn.read(buffer))>0) {
							outStream.write(buffer, 0, bytesRead); totalBytesWritten+=bytesRead;
							// Posts an update only when the whole percentage changes, so a
							// 1,000,000-byte copy in 1024-byte chunks posts about 100 updates, not
							// about 977.
							if(percentWritten != (int)(100.0*(float)totalBytesWritten/fileSize)) runOnUiThread(new Runnable(){
								public void run()
								{
									 LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
									 params.weight = totalBytesWritten/fileSize;
									 progressBar.setLayoutParams(params);
								}
							   });
							percentWritten = (int)(100.0*(float)totalBytesWritten/fileSize);
						}
						fileIn.close();
					}
					outStream.flush();
					outStream.close();
					// Reached only after both streams close without error; either catch below
					// leaves saved false and shows the same message.
					saved=true;
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					GmailAttachmentDownloadActivity.this.runOnUiThread(new Runnable(){public void run()
							{
								Toast.makeText(GmailAttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG).show();
							}
							});
				} catch (IOException e) {
					e.printStackTrace();
					GmailAttachmentDownloadActivity.this.runOnUiThread(new Runnable(){public void run()
							{
								Toast.makeText(GmailAttachmentDownloadActivity.this, "Please specify a valid output location or file name", Toast.LENGTH_LONG).show();
							}
							});
				}
					
				if(saved){
					// Success switches the buttons to "Open file" and "Close", locks the name
					// field and hides the folder picker, matching the open-file branch of
					// saveFile.
					GmailAttachmentDownloadActivity.this.runOnUiThread(new Runnable(){public void run()
					{
						Toast.makeText(GmailAttachmentDownloadActivity.this, "File saved!", Toast.LENGTH_LONG).show();
						((TextView)findViewById(R.id.saveButtonText)).setText("Open file");
						((TextView)findViewById(R.id.cancelButtonText)).setText("Close");
						((EditText)findViewById(R.id.fileName)).setFocusable(false);
						findViewById(R.id.selectFolder).setVisibility(View.GONE);
					}
					});
				}
			}
			running=false;
		}
	}
	
	@Override
    public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
    	if(requestCode==1512){
    		// Only a returned path longer than two characters is accepted; it is shown and saved
    		// under "filepath", which onCreate reads on the next launch.
    		if(data != null && data.getStringExtra("RESULT_PATH") != null && data.getStringExtra("RESULT_PATH").length() > 2)
    		{
    			filePath=data.getStringExtra("RESULT_PATH");
    			((TextView)findViewById(R.id.currentFolder)).setText(filePath);
        		SharedPreferences prefs = getSharedPreferences("gmailattachment", MODE_PRIVATE);
            	SharedPreferences.Editor edit = prefs.edit();
            	edit.putString("filepath", filePath);
            	edit.commit();
    		}
    	}
	}
}
