/*
 * An Android list screen that browses one saved FTP server, whose host, port, user, password and
 * base folder are read through DroidFtpDbProvider using the server name from the launching intent.
 * Browsing uses the session cl, which onStart opens on a worker thread. Downloads, uploads, and
 * any folder commands run while one of them is active use a second session, cld, which
 * downloadConnect opens and moves to cl's current folder. Connecting, listing, sorting, viewing
 * and copying run on new threads that post a Runnable through a Handler to one of the _showInUI
 * methods, which update views on the UI thread. Transfer progress arrives as broadcasts handled by
 * the receivers registered in onCreate, and the isDownloading and isUploading flags decide which
 * session each command uses.
 */
package com.ap.DroidFtp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.dhl.ftp.Ftp;
import cz.dhl.ftp.FtpConnect;
import cz.dhl.ftp.FtpFile;
import cz.dhl.io.CoFile;
import cz.dhl.io.CoLoad;
import cz.dhl.io.LocalFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DroidFtp extends ListActivity implements GestureDetector.OnGestureListener {
	/**
	 * Browsing session. It is null until the connect thread in onStart assigns it, and it is set
	 * back to null when a connect fails or the connect dialog is cancelled.
	 */
	private Ftp cl;
	/**
	 * Never assigned, so it stays false; applyMenuChoice returns it for ids it does not handle,
	 * which lets the superclass see the item.
	 */
	private boolean ret = false;
	private FtpConnect cn;
	/**
	 * Connection settings for cld, built by downloadConnect and cleared when an upload finishes.
	 */
	protected FtpConnect cnd;
	/**
	 * Created up front so that isConnected can be asked before any connect. Used for copies and,
	 * while isDownloading or isUploading is set, for the folder commands as well.
	 */
	protected Ftp cld = new Ftp();
	/**
	 * Result of the latest connect attempt on either session, read by _showInUI and _showInUI8.
	 */
	private boolean succConn = false;
	/**
	 * succCd holds the result of the last cd; refreshDir reports an error instead of listing when
	 * it is false, so callers that do not change folder set it to true first. succCp holds the
	 * result of the last download copy.
	 */
	private boolean succCd = false, succCp = false;
	private boolean isDownloading;
	private boolean succUp = false;
	private boolean isUploading;
	private boolean succRm = false;
	private TextView currDir;
	private TextView currText;
	private TextView downName;
	private Button homeButton;
	private Button dCancel, dClear;
	private ArrayList<String> dirList;
	/**
	 * Row text from the last long press, split at '|'. Element 0 is the name with its padding and
	 * wrap breaks removed, and it ends in '/' for folders. The context menu actions read it.
	 */
	private String pressed[] = new String[2];
	private String sName, hName, uName, pass, frmText = new String();
	private int prt;
	protected String currentDir;
	/**
	 * fls keeps the last remote listing so that sortDir can rebuild rows without listing the
	 * server again; lclfls holds the entries of the local upload folder.
	 */
	private CoFile fls[], lclfls[], lcldir[];
	private ProgressDialog myProgressDialog, myProgressDialog2, myProgressDialog3,
			myProgressDialog4, myProgressDialog5, myProgressDialog6;
	/**
	 * Progress object handed to CoLoad.copy. A new one is made for each transfer, and the Cancel
	 * button on the downloads page calls setAborted on it.
	 */
	private Fudge progress;
	/**
	 * Set by the Cancel button of the reading dialog; the text reader checks it once per line.
	 */
	private boolean cancel = false;
	private boolean succMkd;
	private String newFilename = null;
	private TextView sortParmName, sortParmDate, sortParmSize;
	private String uploadDir = null;
	private String textFile;
	protected byte[] imageData;
	private boolean succMv = false;
	/**
	 * bar sits on the downloads page of the flipper and dlBar in the inline row; the same
	 * broadcasts drive both.
	 */
	private ProgressBar bar, dlBar;
	/**
	 * view is the downloads page inflated into the flipper; sview holds one line per finished
	 * transfer and is emptied by Clear.
	 */
	private LinearLayout view;
	private LinearLayout sview;
	private TableRow dlRow;
	private byte[] cbuf = new byte[8192];
	/**
	 * After any sort click at most one of these six flags is true, and name ascending is the
	 * starting order.
	 */
	private boolean sortNameDesc = false;
	private boolean sortNameAsc = true;
	private boolean sortDateDesc;
	private boolean sortDateAsc;
	private boolean sortSizeDesc;
	private boolean sortSizeAsc;
	/**
	 * True when the display rotation is ROTATION_0, which selects the 15-character name column
	 * instead of the 30-character one.
	 */
	private boolean mOrient;
	/**
	 * fileMap holds local files by name from the upload folder. dFileMap holds remote entries by
	 * name from the last whole listing and is used for downloads, viewing and overwrite checks.
	 */
	private HashMap<String, CoFile> fileMap = new HashMap<String, CoFile>();
	/**
	 * Replaced as a whole only after a listing loop finishes, so a cancelled refresh leaves the
	 * previous map in place.
	 */
	private HashMap<String, CoFile> dFileMap = new HashMap<String, CoFile>();
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private DroidFtpDbProvider droidFtpDb;
	private Display mDisplay;
	/**
	 * Request code passed when BrowseDir is started to pick a file to upload.
	 */
	private static final int MYSECONDACTIVITY_REQUESTCODE = 4919; 
	/**
	 * Filled by UploadReceiver from the extras of the picker's broadcast.
	 */
	private String selectedUploadName, selectedUploadDir;
	private ViewFlipper flipper;
	private GestureDetector gestureScanner;
	protected LayoutInflater inflater = null;
	private Animation slide_left_in, slide_left_out, slide_right_in, slide_right_out, fade_out, fade_stay_hidden;
	/**
	 * Base folder from the server record. It is appended to the connect URL and used by the Home
	 * button, and setAsHome replaces it.
	 */
	private String bDir;
	private PowerManager.WakeLock mWakeLock;
	protected final IntentFilter myIntentFilterProg = new IntentFilter(Fudge.MY_PROGRESS_CHANGED_ACTION);
	protected final IntentFilter myIntentFilterFile = new IntentFilter(Fudge.MY_FILE_CHANGED_ACTION);
	protected final IntentFilter myIntentFilterComp = new IntentFilter(Fudge.MY_FILE_COMPLETE_ACTION);
	protected final IntentFilter myIntentFilterUpl = new IntentFilter(BrowseDir.SELECTED_UPLOAD_FILE);
	private View selection;
	private ImageButton upButton;
	private final LinearLayout.LayoutParams ll_w_w = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams ll_f_w = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Folder before the last navigation; refreshDir changes back to it when its listing is
	 * cancelled.
	 */
	protected String oldDir;
	/**
	 * Set by the Cancel button of the listing dialog and checked once per entry by the listing
	 * thread.
	 */
	protected boolean cancelRefresh;
	/**
	 * Handed to both sessions through setConsole on their contexts.
	 */
	private DConsole console;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the views, loads the server record, defines the six comparators, wires the list,
        // path label, home, sort, cancel and clear handlers, prepares the wake lock and registers
        // the receivers. The connection itself is opened later, in onStart.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dir_list);
        flipper = (ViewFlipper) findViewById(R.id.details);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);          
        // Inflated with attachToRoot false and then added explicitly, so the downloads page
        // becomes a child of the flipper.
        view = (LinearLayout) inflater.inflate(R.layout.downloads, flipper, false);
        flipper.addView(view);
        bar = (ProgressBar) view.findViewById(R.id.progress);
        downName = (TextView) view.findViewById(R.id.downloadName);
        dCancel = (Button) view.findViewById(R.id.cancel);
        dClear = (Button) view.findViewById(R.id.clear);
        sview = (LinearLayout) view.findViewById(R.id.dlLin);
        gestureScanner = new GestureDetector(this);
        slide_left_in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_left_out = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slide_right_in = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        slide_right_out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        Intent myIntent = getIntent();
        sName = myIntent.getStringExtra("sName");
        droidFtpDb = new DroidFtpDbProvider(this);
        droidFtpDb.open();
        // These reads need the cursor already positioned on the server's row; all five columns are
        // read before the cursor is closed at the end of this method.
        Cursor c = droidFtpDb.fetchServer(sName);
        hName = c.getString(c.getColumnIndexOrThrow("hostname"));
        prt = c.getInt(c.getColumnIndexOrThrow("port"));
        uName = c.getString(c.getColumnIndexOrThrow("username"));
        pass = c.getString(c.getColumnIndexOrThrow("pass"));
        bDir = c.getString(c.getColumnIndexOrThrow("basedir"));
        selection = findViewById(R.id.dirlist);
        homeButton = (Button) findViewById(R.id.homeButton);
        currDir = (TextView) findViewById(R.id.dirText);
    	sortParmName = (TextView) findViewById(R.id.sortName);
       	sortParmDate = (TextView) findViewById(R.id.sortDate);
      	sortParmSize = (TextView) findViewById(R.id.sortSize);
        dlRow = (TableRow) findViewById(R.id.dlRow);
        dlBar = (ProgressBar) findViewById(R.id.dlProg);
        WindowManager wManager = getWindowManager();
        mDisplay = wManager.getDefaultDisplay(); 
        // Each comparator casts to FileBean. The descending versions swap the operands, so for
        // names a and b compNameDesc places b first.
        compNameDesc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				String Name1 = ((FileBean) object1).getName();
				String Name2 = ((FileBean) object2).getName();
				return(Name2.compareTo(Name1));
			}
		};
		compNameAsc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				String Name1 = ((FileBean) object1).getName();
				String Name2 = ((FileBean) object2).getName();
				return(Name1.compareTo(Name2));
			}
		};
		// Dates compare the Date from getDate and sizes compare the Long from getSize. Folders
		// carry size -1, so an ascending size sort puts them before every file.
		compDateAsc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				Date Date1 = ((FileBean) object1).getDate();
				Date Date2 = ((FileBean) object2).getDate();
				return(Date1.compareTo(Date2));
			}
		};
		compDateDesc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				Date Date1 = ((FileBean) object1).getDate();
				Date Date2 = ((FileBean) object2).getDate();
				return(Date2.compareTo(Date1));
			}
		};

		compSizeAsc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				Long Size1 = ((FileBean) object1).getSize();
				Long Size2 = ((FileBean) object2).getSize();
				return(Size1.compareTo(Size2));
			}
		};
		compSizeDesc = new Comparator<Object>(){
			public int compare(Object object1, Object object2) {
				Long Size1 = ((FileBean) object1).getSize();
				Long Size2 = ((FileBean) object2).getSize();
				return(Size2.compareTo(Size1));
			}
		};
        // Register context menu for the directory list.
        registerForContextMenu(getListView());
        // Runs before the context menu is built, so pressed already holds the row's name when
        // onCreateContextMenu and applyMenuChoice read it. Returning false lets the list go on to
        // show the context menu.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
							String rawText = (String) parent.getItemAtPosition(position);
							pressed = rawText.split("\\|");
							// The trailing padding is stripped first, then the line breaks added
							// by wrapping are removed. For example, a wrapped row starting
							// 'a_very_long_fi' then a break then 'lename.txt' becomes
							// 'a_very_long_filename.txt'.
							pressed[0] = pressed[0].replaceAll("\\s+$", "");
							pressed[0] = pressed[0].replaceAll("\\n", "");
							return false;
					}
        });
        // showContextMenu makes onCreateContextMenu run with the path label as its view, which
        // builds the folder menu.
        currDir.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				v.showContextMenu();
				return false;
			}
        });
		// Uses cl when no transfer runs and cld otherwise, records the current folder in oldDir
		// for a cancelled refresh, and changes to the stored base folder, or to '~' when none is
		// stored. The cd result in succCd decides whether refreshDir lists or reports failure.
		homeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!isDownloading && !isUploading){
					try {
						oldDir = cl.pwd();
					} catch (IOException e) {}
					if(!bDir.equals("")){
						succCd = cl.cd(bDir);
					} else {
						succCd = cl.cd("~");
					}
				} else {
					try {
						oldDir = cld.pwd();
					} catch (IOException e) {}
					if(!bDir.equals("")){
						succCd = cld.cd(bDir);
					} else {
						succCd = cld.cd("~");
					}
				}
				refreshDir();
			}
		});
		// Clears the date and size flags and toggles name order. Because name ascending is the
		// starting order, the first click here gives descending. sortDir reuses fls, so sorting
		// needs no new listing.
		sortParmName.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sortDateAsc = false;
				sortDateDesc = false;
				sortSizeAsc = false;
				sortSizeDesc = false;
				if(sortNameAsc == true){
					sortNameAsc = false;
					sortNameDesc = true;
				} else {
					sortNameAsc = true;
					sortNameDesc = false;
				}
				succCd = true;
				sortDir();
			}
		});
		// The first click after another column was active gives ascending, oldest first, because
		// the other handlers clear both date flags.
		sortParmDate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sortNameAsc = false;
				sortNameDesc = false;
				sortSizeAsc = false;
				sortSizeDesc = false;
				if(sortDateAsc == true){
					sortDateAsc = false;
					sortDateDesc = true;
				} else {
					sortDateAsc = true;
					sortDateDesc = false;
				}
				succCd = true;
				sortDir();
			}
		});
		// Same toggle as the other headers, for size; folders, at -1, come first in ascending
		// order and last in descending order.
		sortParmSize.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sortNameAsc = false;
				sortDateAsc = false;
				sortNameDesc = false;
				sortDateDesc = false;
				if(sortSizeAsc == true){
					sortSizeAsc = false;
					sortSizeDesc = true;
				} else {
					sortSizeDesc = false;
					sortSizeAsc = true;
				}
				succCd = true;
				sortDir();
			}
		});        
        // A view keeps only one long-click listener, so this one replaces the one set above.
        // Registering the label for context menus and returning false lets the default long-click
        // handling open the menu.
        currDir.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				registerForContextMenu(v);
				return false;
			}
        });
        // Acts only once a transfer has created progress. It marks that transfer aborted, clears
        // both flags at once so that commands go back to cl, and reloads the listing.
        dCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(progress != null){
					progress.setAborted(true);
					isDownloading = false;
					isUploading = false;
					refreshDir();
				}	
			}
		});
		// Removes the finished-transfer lines and the current file name from the downloads page;
		// the progress bars are left unchanged.
		dClear.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				sview.removeAllViews();
				downName.setText("");	
			}
		});
		// A partial wake lock keeps the CPU running while the screen is off during copies and file
		// reading. Because it is not reference counted, a single release frees it however many
		// acquires came before.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
		mWakeLock.setReferenceCounted(false);
		console = new DConsole(this);
		c.close();
		// Registered once, until onDestroy, so transfer progress, file and completion broadcasts
		// and upload selections reach this screen, also while the file picker is over it.
		registerReceiver(ProgressReceiver, myIntentFilterProg);
		registerReceiver(FileReceiver, myIntentFilterFile);
		registerReceiver(CompReceiver, myIntentFilterComp);
		registerReceiver(UploadReceiver, myIntentFilterUpl);
    } 
    
	/**
	 * Runs on every start, but connects only while cl is still null, so coming back from a viewer
	 * keeps the existing session.
	 */
	protected void onStart() {
		super.onStart();
		// Check Orientation for layout data
		int orientation = mDisplay.getOrientation();
		// ROTATION_0 is treated as portrait. mOrient is re-read before each listing is
		// formatted.
		if(orientation == Surface.ROTATION_0){
			mOrient = true;
		} else {
			mOrient = false;
		}
		if(cl == null){
			final Handler uiThreadCallback = new Handler();
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					_showInUI();
				}
			};
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setTitle("Connecting...");
			myProgressDialog.setMessage("Establishing FTP connection");
			myProgressDialog.setIcon(R.drawable.androidftp36);
			myProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(cl != null){
						cl = null;
					}
					if(cn != null){
						cn = null;
					}
					finish();
				}
			});
			myProgressDialog.show();
			(new Thread() {
				public void run() {
					if(prt != 21){
						cn = FtpConnect.newConnect("ftp://"+hName+":"+prt+bDir);
					} else {
						cn = FtpConnect.newConnect("ftp://"+hName+bDir);
					}
					if(uName.length() > 0){
						cn.setUserName(uName);
					}
					if(pass.length() > 0){
						cn.setPassWord(pass);
					}
					cl = new Ftp();
					cl.getContext().setConsole(console);
					try {
						// Any exception thrown while connecting counts as a failed connect, which
						// _showInUI turns into a toast and closes the screen.
						succConn = cl.connect(cn);
					} catch(Exception e){
						succConn = false;
					}
					// Posting through the Handler made on the UI thread runs _showInUI there,
					// where views may be touched.
					uiThreadCallback.post(runInUIThread);
				}
			}).start();
		}
    }
    
    protected void onResume(){
    	super.onResume();
    }
    
    public void onPause(){
    	super.onPause();	
    }
    
    // Check for valid connection and restore if lost.
    public void restoreConnect(){
    	// Returns at once when there is no session yet, since the first connect is handled by
    	// onStart, or when the session is still connected. Otherwise it reconnects the same way
    	// onStart does and ends in _showInUI. The reconnect runs in the background, so the
    	// caller's following steps do not wait for it.
    	if(cl == null || cl.isConnected()){
    		return;
    	} else {
    		final Handler uiThreadCallback = new Handler();
    		final Runnable runInUIThread = new Runnable() {
    			public void run() {
    				_showInUI();
    			}
    		};
    		
    		myProgressDialog = new ProgressDialog(this);
    		myProgressDialog.setTitle("Connection Terminated...");
    		myProgressDialog.setMessage("Re-Establishing SFTP connection");
    		myProgressDialog.setIcon(R.drawable.androidftp36);
    		myProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if(cl != null){
    					cl = null;
    				}
    				if(cn != null){
    					cn = null;
    				}
    				finish();
    			}
    		});
    		myProgressDialog.show();
    		(new Thread() {
    			public void run() {
    				if(prt != 21){
    					cn = FtpConnect.newConnect("ftp://"+hName+":"+prt+bDir);
    				} else {
    					cn = FtpConnect.newConnect("ftp://"+hName+bDir);
    				}
    				if(uName.length() > 0){
    					cn.setUserName(uName);
    				}
    				if(pass.length() > 0){
    					cn.setPassWord(pass);
    				}
    				cl = new Ftp();
   					cl.getContext().setConsole(console);
    				try {
    					succConn = cl.connect(cn);
    				} catch(Exception e){
    					succConn = false;
    				}
   					uiThreadCallback.post(runInUIThread);
    			}
    		}).start();
    	} 
    }
    
    public void downloadConnect(){
    	// Opens the transfer session with the same host, port, user, password and base folder as
    	// cl. The dialog has no Cancel button; _showInUI8 dismisses it.
    	if(cld.isConnected()){
    		return;
    	} else {
    		final Handler uiThreadCallback = new Handler();
    		final Runnable runInUIThread = new Runnable() {
    			public void run() {
    				_showInUI8();
    			}
    		};
    		
    		myProgressDialog = new ProgressDialog(this);
    		myProgressDialog.setTitle("Connection Starting...");
    		myProgressDialog.setMessage("Spawning Background Connection");
    		myProgressDialog.setIcon(R.drawable.androidftp36);
    		myProgressDialog.show();
    		(new Thread() {
    			public void run() {
     				if(prt != 21){
    					cnd = FtpConnect.newConnect("ftp://"+hName+":"+prt+bDir);
    				} else {
    					cnd = FtpConnect.newConnect("ftp://"+hName+bDir);
    				}
    				if(uName.length() > 0){
    					cnd.setUserName(uName);
    				}
    				if(pass.length() > 0){
    					cnd.setPassWord(pass);
    				}
    				try {
    					cld.getContext().setConsole(console);
    					succConn = cld.connect(cnd);
    					// Moves cld to cl's current folder so that a transfer starts where the
    					// user is browsing. An IOException from pwd also ends in succConn false.
    					cld.cd(cl.pwd());
    				} catch(Exception e){
    					succConn = false;
    				}
   					uiThreadCallback.post(runInUIThread);
    			}
    		}).start();
    	}	
    }
    
    public void _showInUI8() {
		// On failure both sessions are dropped and the screen closes. On success succCd is set so
		// the next refresh lists instead of reporting an error.
		if(succConn == false){
			myProgressDialog.dismiss();
			Toast noConn = Toast.makeText(DroidFtp.this, "Unable to establish connection", Toast.LENGTH_LONG);
			noConn.show();
			cld = null;
			cl = null;
			finish();
		} else {
			succCd = true;
			myProgressDialog.dismiss();
		}
		}

    // Connect, Download, and Refresh directory methods.
    public void _showInUI() {
		// After a successful connect it shows the path, changes to the base folder when one is
		// stored, and lists only while no transfer runs, so a reconnect during a transfer leaves
		// the list as it is.
		if(succConn == false){
			myProgressDialog.dismiss();
			Toast noConn = Toast.makeText(DroidFtp.this, "Unable to establish connection", Toast.LENGTH_LONG);
			noConn.show();
			cl = null;
			finish();
		} else {			
			try {
				if(isDownloading == true && isUploading == true){
					currDir.setText(cld.pwd());
				} else {
					currDir.setText(cl.pwd());
				}
			} catch (IOException e) {}
			succCd = true;
			myProgressDialog.dismiss();
			if(!bDir.equals("")){
				succCd = cl.cd(bDir);
			}
			if(isDownloading != true && isUploading != true){
			refreshDir();
			}
		}
    }
    
    public void refreshDir(){
    	// Lists the current folder of the active session on a worker thread and shows it through
    	// _showInUI2. Each entry becomes a FileBean with a wrapped name, a date string and a size
    	// text. The beans are sorted by the active flag and formatted into dirList.
    	cancelRefresh = false;
		try { 
			// A failed cd only reports the failure and shows the folder the session is actually
			// in; nothing is listed.
			if(succCd != true) {
				Toast noConn = Toast.makeText(DroidFtp.this, "Unable to change directory", Toast.LENGTH_LONG);
				noConn.show();
				if(isDownloading != true && isUploading != true){
					currDir.setText(cl.pwd());
				} else {
					currDir.setText(cld.pwd());
				}
			} else {
				final Handler uiThreadCallback2 = new Handler();
				final Runnable runInUIThread2 = new Runnable() {
					public void run() {
					_showInUI2();
					}
				};
				myProgressDialog2 = new ProgressDialog(DroidFtp.this);
				myProgressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				myProgressDialog2.setTitle("Retrieving...");
				myProgressDialog2.setMessage("Retrieving Directory Listing");
				myProgressDialog2.setIcon(R.drawable.androidftp36);
				// Only sets the flag; the listing thread checks it before each entry.
				myProgressDialog2.setButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					cancelRefresh = true;
    				}
    			});
				myProgressDialog2.show(); 
				new Thread(){ public void run(){
					CoFile dir = null;
					try {
						// Chooses the same session the folder commands use: cl when idle, cld
						// during a transfer.
						if(isDownloading != true && isUploading != true){ dir = new FtpFile(cl.pwd(), cl); } else { dir = new FtpFile(cld.pwd(), cld); }
					} catch (IOException e) {
						e.printStackTrace();
						myProgressDialog2.dismiss();
						return;
					}
					String tSize = null;
					// A null result skips the loop, so the list shows empty and dFileMap becomes
					// an empty map.
					fls = dir.listCoFiles();
					List<FileBean> listing  = new ArrayList<FileBean>();
					HashMap<String, CoFile> listed = new HashMap<String, CoFile>();
					if(fls != null){
						// The dialog counts entries: its maximum is the entry count and its
						// progress is the index of the entry being processed.
						myProgressDialog2.setMax(fls.length);
						for (int n = 0; n < fls.length; n++) {
							// On cancel the session changes back to oldDir and the thread returns
							// without touching dFileMap, dirList or the list view.
							if(cancelRefresh == true){
								if(isDownloading != true && isUploading != true){
									succCd = cl.cd(oldDir);
								} else {
									succCd = cld.cd(oldDir);
								}
								return;
							}
							String name = fls[n].getName();
							// Keyed by the raw name, before the slash and the line breaks are
							// added, so that onListItemClick can find the entry after stripping
							// both.
							listed.put(name, fls[n]);
							String dte= fls[n].lastModifiedString();
							long coSize;
							// Sizes under 1 KB are shown in bytes and larger ones in whole KB,
							// rounded down. For example, 500 bytes gives 500/1024 = 0 and so
							// '500B', while 2048 bytes gives '2K'. The sort uses the KB value.
							if(fls[n].isFile()){
								coSize = (fls[n].length()/1024);
									if(coSize < 1){
										tSize = fls[n].length()+"B";
									}
									if(coSize >= 1){
										tSize = (coSize+"K");
									}
							} else {
								// Folders get size -1, a trailing slash that marks them as folders
								// for clicks and menus, and an empty size column.
								coSize = -1;
								name = name + "/";
								tSize = ("");
							}
							FileBean fbean = new FileBean();
							
							// Improve wrapping / better fitting name wrapping
							if(mDisplay.getOrientation() == Surface.ROTATION_0){
							if(name.length() > 14){
								String line1 = name.substring(0,14);
								String line2 = name.substring(14,name.length());
								if(line2.length() > 14){
									line2 = name.substring(14,28);
									String line3 = name.substring(28,name.length());
									name = line1 + "\n" + line2 + "\n" + line3;   
								} else {
									name = line1 + "\n" + line2;
								}
							}
							} else {
								if(name.length() > 28){
									String line1 = name.substring(0,28);
									String line2 = name.substring(28,name.length());
									if(line2.length() > 28){
										line2 = name.substring(28,56);
										String line3 = name.substring(56,name.length());
										name = line1 + "\n" + line2 + "\n" + line3;   
									} else {
										name = line1 + "\n" + line2;
									}
								}
							}
							fbean.setName(name); fbean.setDte(dte); fbean.setSize(coSize); fbean.setTSize(tSize);
							myProgressDialog2.setProgress(n);
							listing.add(fbean);
						}
					}
					// Assigned only after every entry is processed, so it matches the listing
					// being shown.
					dFileMap = listed;
					// Setup columns for portrait and landscape display.
					int spaceName = 30;
					// Only one flag is true at a time, so at most one of these sorts runs.
					if(sortNameAsc == true){Collections.sort(listing, compNameAsc);}
					if(sortDateAsc == true){Collections.sort(listing, compDateAsc);}
					if(sortSizeAsc == true){Collections.sort(listing, compSizeAsc);}
					if(sortNameDesc == true){Collections.sort(listing, compNameDesc);}
					if(sortDateDesc == true){Collections.sort(listing, compDateDesc);}
					if(sortSizeDesc == true){Collections.sort(listing, compSizeDesc);}
					// Read again here so that the column width matches the wrapping done above,
					// even if the device rotated since onStart.
					mOrient = (mDisplay.getOrientation() == Surface.ROTATION_0);
					if(mOrient == true){
						spaceName = 15;
					} else {
						spaceName = 30;
					}
					dirList = new ArrayList<String>();
					for (Iterator<FileBean> itr = listing.iterator(); itr.hasNext();) {
						FileBean f = itr.next();
						// Setup width in portrait and landscape to make dir listing readable
						String filter = "%-" + spaceName + "s|%-13s|%7s";
						if(mOrient != true){
							if(f.getName().length() > 56){
								filter = "%-" + (spaceName * 3) + "s|%-13s|%7s";
							}
							if(f.getName().length() > 28 && f.getName().length() <= 56){
								filter = "%-" + (spaceName * 2) + "s|%-13s|%7s";
							}
							frmText = String.format(filter, f.getName(), f.getDte(), f.getTSize());
							dirList.add(frmText);
						} else {
							if(f.getName().length() > 28){
								filter = "%-" + (spaceName * 3) + "s|%-13s|%7s";
							}
							if(f.getName().length() > 14 && f.getName().length() <= 28){
								filter = "%-" + (spaceName * 2) + "s|%-13s|%7s";
							}
							frmText = String.format(filter, f.getName(), f.getDte(), f.getTSize());
							dirList.add(frmText);
						}
					}
					// The list adapter is replaced on the UI thread by _showInUI2, which also
					// dismisses the dialog.
					uiThreadCallback2.post(runInUIThread2);
				}}.start();
			} 	
		} catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds dirList from the cached fls in the current sort order and orientation, using the
     * same wrapping and formats as refreshDir, without listing the server again or changing
     * dFileMap. Used by the sort headers and on configuration changes, and shown by _showInUI6.
     */
    public void sortDir(){
    	try { 
			final Handler uiThreadCallback2 = new Handler();
			final Runnable runInUIThread2 = new Runnable() {
				public void run() {
				_showInUI6();
				}
			};
			myProgressDialog6 = ProgressDialog.show(DroidFtp.this, "Sorting...", "Sorting Directory Listing");
			myProgressDialog6.setIcon(R.drawable.androidftp36);
			new Thread(){ public void run(){
				dirList = new ArrayList<String>();
				String tSize = null;
				List<FileBean> listing  = new ArrayList<FileBean>();
				// With no listing yet, fls is null and an empty list is shown.
				if(fls != null){
				for (int n = 0; n<fls.length; n++) {
					String name = fls[n].getName();
					String dte= fls[n].lastModifiedString();
					long coSize;
					if(fls[n].isFile()){
						coSize = (fls[n].length()/1024);
							if(coSize < 1){
								tSize = fls[n].length()+"B";
							}
							if(coSize >= 1){
								tSize = (coSize+"K");
							}
					} else {
						coSize = -1;
						name = name + "/";
						tSize = ("");
					}
					FileBean fbean = new FileBean();
					
					// Improve wrapping / better fitting name wrapping
					if(mDisplay.getOrientation() == Surface.ROTATION_0){
					if(name.length() > 14){
						String line1 = name.substring(0,14);
						String line2 = name.substring(14,name.length());
						if(line2.length() > 14){
							line2 = name.substring(14,28);
							String line3 = name.substring(28,name.length());
							name = line1 + "\n" + line2 + "\n" + line3;   
						} else {
							name = line1 + "\n" + line2;
						}
					}
					} else {
						if(name.length() > 28){
							String line1 = name.substring(0,28);
							String line2 = name.substring(28,name.length());
							if(line2.length() > 28){
								line2 = name.substring(28,56);
								String line3 = name.substring(56,name.length());
								name = line1 + "\n" + line2 + "\n" + line3;   
							} else {
								name = line1 + "\n" + line2;
							}
						}
					}
					fbean.setName(name); fbean.setDte(dte); fbean.setSize(coSize); fbean.setTSize(tSize);
					listing.add(fbean);
				}
				}
				// Setup columns for portrait and landscape display.
				int spaceName = 30;
				if(sortNameAsc == true){Collections.sort(listing, compNameAsc);}
				if(sortDateAsc == true){Collections.sort(listing, compDateAsc);}
				if(sortSizeAsc == true){Collections.sort(listing, compSizeAsc);}
				if(sortNameDesc == true){Collections.sort(listing, compNameDesc);}
				if(sortDateDesc == true){Collections.sort(listing, compDateDesc);}
				if(sortSizeDesc == true){Collections.sort(listing, compSizeDesc);}
				mOrient = (mDisplay.getOrientation() == Surface.ROTATION_0);
				if(mOrient == true){
					spaceName = 15;
				} else {
					spaceName = 30;
				}
				for (Iterator<FileBean> itr = listing.iterator(); itr.hasNext();) {
				FileBean f = itr.next();
					// Setup width in portrait and landscape to make dir listing readable
					String filter = "%-" + spaceName + "s|%-13s|%7s";
					if(mOrient != true){
						if(f.getName().length() > 56){
							filter = "%-" + (spaceName * 3) + "s|%-13s|%7s";
						}
						if(f.getName().length() > 28 && f.getName().length() <= 56){
							filter = "%-" + (spaceName * 2) + "s|%-13s|%7s";
						}
						frmText = String.format(filter, f.getName(), f.getDte(), f.getTSize());
						dirList.add(frmText);
					} else {
						if(f.getName().length() > 28){
							filter = "%-" + (spaceName * 3) + "s|%-13s|%7s";
						}
						if(f.getName().length() > 14 && f.getName().length() <= 28){
							filter = "%-" + (spaceName * 2) + "s|%-13s|%7s";
						}
						frmText = String.format(filter, f.getName(), f.getDte(), f.getTSize());
						dirList.add(frmText);
					}
				}
	 			uiThreadCallback2.post(runInUIThread2); 
			}
		}.start();
    	} catch(Exception e) { e.printStackTrace(); }
    } 
    
	/**
	 * Shows the path of the active session and sets the right padding of the Name header by
	 * orientation, 83 in portrait and 200 in landscape, using the same mOrient the listing thread
	 * chose its column width from.
	 */
	public void _showInUI2() {
		try {
		if(isDownloading != true && isUploading != true){
			currDir.setText(cl.pwd());
		} else {
			currDir.setText(cld.pwd());
		}
		if(mOrient == true){
		sortParmName.setPadding(0, 0, 83, 0);
		} else {
			sortParmName.setPadding(0, 0, 200, 0);
		}
		} catch(IOException e){ e.printStackTrace(); }
		myProgressDialog2.dismiss();
		// A new adapter is made from dirList on each call; items are the formatted row strings,
		// which the click handlers split again.
		ListAdapter list = new ArrayAdapter<String>(DroidFtp.this, R.layout.dir_row, R.id.dirlist, dirList);
		setListAdapter(list); 
		return;
	}
	
	/**
	 * Same display step as _showInUI2, for the sorting dialog, which is dismissed only after the
	 * new adapter is set.
	 */
	public void _showInUI6() {
			try {
				if(isDownloading != true && isUploading != true){
					currDir.setText(cl.pwd());
				} else {
					currDir.setText(cld.pwd());
				}
				if(mOrient == true){
				sortParmName.setPadding(0, 0, 83, 0);
				} else {
					sortParmName.setPadding(0, 0, 200, 0);
				}
			} catch(IOException e){ e.printStackTrace(); }
		ListAdapter list = new ArrayAdapter<String>(DroidFtp.this, R.layout.dir_row, R.id.dirlist, dirList);
		setListAdapter(list); 
		myProgressDialog6.dismiss();
		return;
	}
	
	public void _showInUI3() {
		// Runs after a download thread ends. cl is moved to cld's folder so both sessions agree,
		// and the flag is cleared before refreshDir so that the listing uses cl.
		if(succCp == true){
			Toast noDl = Toast.makeText(DroidFtp.this, "Download Successful", Toast.LENGTH_LONG);
			noDl.show();
		} else {
			Toast noDl = Toast.makeText(DroidFtp.this, "Download Failed", Toast.LENGTH_LONG);
			noDl.show();
		}
		try {
			cl.cd(cld.pwd());
		} catch (IOException e) {
			e.printStackTrace();
		}
		isDownloading = false;
		dlRow.setVisibility(android.view.View.GONE);
		refreshDir();
		return; 
	}
	
	public void _showInUI7() {
		dlRow.setVisibility(android.view.View.GONE);
		// Only a successful upload clears the flag and lists again; a failed one clears the flag
		// and leaves the list. cl is then moved to cld's folder, and cnd is dropped while cld
		// stays open.
		if(succUp == true){
			Toast noDl = Toast.makeText(DroidFtp.this, "Upload Successful", Toast.LENGTH_LONG);
			noDl.show();
			isUploading = false;
			succCd = true;
			refreshDir();
		} else {
			Toast noDl = Toast.makeText(DroidFtp.this, "Upload Failed", Toast.LENGTH_LONG);
			noDl.show();
			isUploading = false;
		}
		try {
			cl.cd(cld.pwd());
		} catch (IOException e) {
			e.printStackTrace();
		}
		cnd = null;
		return; 
	}
	
	// List click events and context menus.
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Checks the session first, then takes the row text at position id in dirList. The
		// padding, wrap breaks and folder slash are removed to find the entry in dFileMap; for
		// example a row starting 'photos/' followed by padding looks up 'photos'. Only folder rows
		// change folder, using the entry's absolute path.
		restoreConnect();
		Object[] items = dirList.toArray();
		String clicked = ((String) items[(int)id]);
		String[] splitClicked = clicked.split("\\|");
		splitClicked[0] = splitClicked[0].replaceAll("\\s+$", "");
		splitClicked[0] = splitClicked[0].replaceAll("\\n", "");
		String lastEnt = splitClicked[0].replaceAll("/","");
		CoFile fullPathFile = dFileMap.get(lastEnt);
		if(splitClicked[0].endsWith("/")){
			if(isDownloading != true && isUploading != true){
				try {
					oldDir = cl.pwd();
				} catch (IOException e) {}
				succCd = cl.cd(fullPathFile.getAbsolutePath());
			} else {
				try {
					oldDir = cld.pwd();
				} catch (IOException e) {}
				succCd = cld.cd(fullPathFile.getAbsolutePath());
			}
			refreshDir();
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The path label clears pressed[0] so that no name left from an earlier row long press is
		// used, and it offers the folder menu.
		if(R.id.dirText == v.getId()){
			pressed[0] = "";
			populateMenuDirectory(menu);
		} else {
			if(pressed[0].endsWith("/") == false){
				FtpFile file = new FtpFile("./"+pressed[0], cl);
				// Files whose names match one of these text, HTML or image extensions, as tested
				// by equalsExtTo, get the menu that includes View. Other files get Chmod instead
				// of View.
				String[] filter = {".TXT", ".HTML",".txt",".html", ".jpg",".JPG",".PNG",".png"};
				if(file.equalsExtTo(filter)){
					populateMenuFileText(menu);
				} else {
					populateMenuFile(menu);
				}
			} else {
				populateMenuDirectory(menu);
			}
		}
	}
	
	/**
	 * Ids differ by menu but applyMenuChoice maps them to the same actions. File ids are 1 to 3,
	 * text ids are 6 to 9, folder ids are 4, 5, 11 and 12, and 13 is chmod in both the file and
	 * folder menus.
	 */
	private void populateMenuFile(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, "Download");
		menu.add(Menu.NONE, 2, Menu.NONE, "Delete");
		menu.add(Menu.NONE, 3, Menu.NONE, "Rename");
		menu.add(Menu.NONE, 13, Menu.NONE, "Chmod");
	}
	
	private void populateMenuFileText(Menu menu) {
		menu.add(Menu.NONE, 6, Menu.NONE, "Download");
		menu.add(Menu.NONE, 7, Menu.NONE, "Delete");
		menu.add(Menu.NONE, 8, Menu.NONE, "Rename");
		menu.add(Menu.NONE, 9, Menu.NONE, "View");
	}
	
	private void populateMenuDirectory(Menu menu) {
		menu.add(Menu.NONE, 12, Menu.NONE, "Download");
		menu.add(Menu.NONE, 4, Menu.NONE, "Delete");
		menu.add(Menu.NONE, 5, Menu.NONE, "Rename");
		menu.add(Menu.NONE, 11, Menu.NONE, "Set As Home Dir.");
		menu.add(Menu.NONE, 13, Menu.NONE, "Chmod");
	}
	
	public boolean onContextItemSelected(MenuItem item) {
        return (applyMenuChoice(item) || super.onContextItemSelected(item));
	}
	
	private boolean applyMenuChoice(MenuItem item) {
			// Each action receives pressed[0], the name saved from the last long press, ending in
			// '/' for folders.
			switch (item.getItemId()) {
			case 1: downloadFile(pressed[0]);return true;
			case 2: deleteItem(pressed[0]);return true;
			case 3: renameItem(pressed[0]);return true;
			case 4: deleteItem(pressed[0]);return true;
			case 5: renameItem(pressed[0]);return true;
			case 6: downloadFile(pressed[0]);return true;
			case 7: deleteItem(pressed[0]);return true;
			case 8: renameItem(pressed[0]);return true;
			case 9: viewItem(pressed[0]);return true;
			case 10: uploadItem();return true;
			case 11: setAsHome(pressed[0]);return true;
			case 12: downloadDirectory(pressed[0]);return true;
			case 13: chmod(pressed[0]);return true;
		}
		return ret;
	}
	
	// Downloads
	public void downloadDirectory(final String dirName){
		// Starts a folder download unless one is running. It opens cld when needed, lists the
		// folder's entries through cl, and copies them with CoLoad.copy into a local folder of the
		// same name under the download directory preference. An existing local folder brings up an
		// overwrite prompt, whose Cancel clears the flags and disconnects cld; a missing folder is
		// created first.
		succCp = false;
		if(isDownloading != true){
			if(cld.isConnected() == false){
				downloadConnect();
			}
			try {
				cld.cd(cl.pwd());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			isDownloading = true;
			isUploading = false;
			// The path is relative to the current folder; a row name such as 'docs/' gives
			// './docs/', and the local target becomes the download folder plus '/docs/'.
			CoFile from = new FtpFile("./"+dirName,cl);
			final CoFile files[] = from.listCoFiles();
			// The download folder comes from the app preferences, with /sdcard/download as the
			// default.
			SharedPreferences appPrefs = getSharedPreferences("com.ap.DroidFtp_preferences", MODE_PRIVATE);
			String dlDir =  appPrefs.getString("downloadDir","/sdcard/download");
			final CoFile to = new LocalFile(dlDir+"/"+dirName);			
			if(to.exists()){
			final AlertDialog mAlertAdd = new AlertDialog.Builder(DroidFtp.this).create();
			mAlertAdd.setMessage("Overwrite existing?");
			mAlertAdd.setIcon(R.drawable.androidftp36);
			mAlertAdd.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					    mAlertAdd.cancel();
						final Handler uiThreadCallback7 = new Handler();
						final Runnable runInUIThread7 = new Runnable() {
							public void run() {
							_showInUI3();
							}
						};
						progress = new Fudge(DroidFtp.this);
						progress.setAborted(false);
						dlRow.setVisibility(android.view.View.VISIBLE);
						Toast noDl = Toast.makeText(DroidFtp.this, "Download Started", Toast.LENGTH_LONG);
    					noDl.show();
						(new Thread() {
							 public void run() {
								 try {
									 // The wake lock is held around the copy and released on both
									 // the success path and the exception path.
									 mWakeLock.acquire();
									 succCp = CoLoad.copy(to, files, progress);
									 mWakeLock.release();
							      } catch (Exception e) {
							    	 succCp = false;
							    	 mWakeLock.release();
							    	 e.printStackTrace();
							      }
							       // Always posted, whatever the copy result, so that _showInUI3
							       // reports the result and resets the download state.
							       uiThreadCallback7.post(runInUIThread7);
							 } }).start();
					}
			});
			mAlertAdd.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isDownloading = false;
					isUploading = false;
					cld.disconnect();
					mAlertAdd.cancel();
					return;
				}
			});
			mAlertAdd.show();
			} else {
				File newDir = new File(dlDir+"/"+dirName);
				if(newDir.isDirectory() == false){newDir.mkdir();}
				
			final Handler uiThreadCallback7 = new Handler();
			final Runnable runInUIThread7 = new Runnable() {
					public void run() {
					_showInUI3();
					}
			};
			progress = new Fudge(DroidFtp.this);
			progress.setAborted(false);
			
			dlRow.setVisibility(android.view.View.VISIBLE);
			Toast noDl = Toast.makeText(DroidFtp.this, "Download Started", Toast.LENGTH_LONG);
			noDl.show();
			(new Thread() {
				 public void run() {
					 try {
						 mWakeLock.acquire();
						 succCp = CoLoad.copy(to, files, progress); 
						 mWakeLock.release();
				      } catch (Exception e) {
				    	 succCp = false;
				    	 mWakeLock.release();
				    	 e.printStackTrace();
				      }
				       uiThreadCallback7.post(runInUIThread7);
				 } }).start();
			}
		} else {
			Toast noDl = Toast.makeText(DroidFtp.this, "Background download active. Try again when complete", Toast.LENGTH_LONG);
			noDl.show();
		}
	}
	
	public void downloadFile(String fileName){
		// Downloads one file. The remote entry comes from dFileMap by name, and the target is the
		// same file name inside the download folder, which is created when missing. An existing
		// local file brings up the overwrite prompt. When canRead on the entry built through cl is
		// false, the flag is cleared and nothing is shown.
		succCp = false;
		if(isDownloading != true){
			if(cld.isConnected() == false){
				downloadConnect();
			}
			try {
				cld.cd(cl.pwd());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			isDownloading = true;
			isUploading = false;
			FtpFile file = new FtpFile("./"+fileName,cl);
			final CoFile from = dFileMap.get(fileName);
			if (file.canRead()) {
			SharedPreferences appPrefs = getSharedPreferences("com.ap.DroidFtp_preferences", MODE_PRIVATE);
			String dlDir =  appPrefs.getString("downloadDir","/sdcard/download");
			File newDir = new File(dlDir);
			if(newDir.isDirectory() == false){newDir.mkdir();}
			final CoFile to = new LocalFile(dlDir, file.getName());
			if(to.exists()){
			final AlertDialog mAlertAdd = new AlertDialog.Builder(DroidFtp.this).create();
			mAlertAdd.setMessage("Overwrite existing?");
			mAlertAdd.setIcon(R.drawable.androidftp36);
			mAlertAdd.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					    mAlertAdd.cancel();
						final Handler uiThreadCallback7 = new Handler();
						final Runnable runInUIThread7 = new Runnable() {
							public void run() {
							_showInUI3();
							}
						};
						Toast noDl = Toast.makeText(DroidFtp.this, "Download Started", Toast.LENGTH_LONG);
    					noDl.show();
						progress = new Fudge(DroidFtp.this);
						progress.setAborted(false);
						dlRow.setVisibility(android.view.View.VISIBLE);
						(new Thread() {
							 public void run() {
								 try {
									 mWakeLock.acquire();
									 // Copies from the entry found in the last listing, not from
									 // the FtpFile built above, which serves only the canRead test
									 // and the local name.
									 succCp = CoLoad.copy(to, from, progress);
									 mWakeLock.release();
							      } catch (Exception e) {
							    	 succCp = false;
							    	 mWakeLock.release();
							    	 e.printStackTrace();
							      }
							       uiThreadCallback7.post(runInUIThread7);
							 } }).start();
					}
			});
			mAlertAdd.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					isDownloading = false;
					isUploading = false;
					mAlertAdd.cancel();
					return;
				}
			});
			mAlertAdd.show();
			} else {
				final Handler uiThreadCallback7 = new Handler();
				final Runnable runInUIThread7 = new Runnable() {
					public void run() {
					_showInUI3();
					}
				};
				Toast noDl = Toast.makeText(DroidFtp.this, "Download Started", Toast.LENGTH_LONG);
				noDl.show();
				progress = new Fudge(DroidFtp.this);
				progress.setAborted(false);
				dlRow.setVisibility(android.view.View.VISIBLE);
				(new Thread() {
					 public void run() {
						 try {
							 mWakeLock.acquire();
							 succCp = CoLoad.copy(to, from, progress);
							 mWakeLock.release();
					      } catch (Exception e) {
					    	 succCp = false;
					    	 mWakeLock.release();
					    	 e.printStackTrace();
					      }
					       uiThreadCallback7.post(runInUIThread7);
					 } }).start();
				}
			} else {
				isDownloading = false;
			}
		} else {
			Toast noDl = Toast.makeText(DroidFtp.this, "Background download active. Try again when complete", Toast.LENGTH_LONG);
			noDl.show();
		}
	}
		
	// chmod.
	public void chmod(final String item){
		// Asks for a mode and sends it as typed, with the item's relative path; for example '644'
		// is applied to './notes.txt'. The list is not reloaded afterwards, and the session
		// follows the transfer flags.
		FrameLayout fl= new FrameLayout(this);
		final EditText input = new EditText(this);
		input.setGravity(android.view.Gravity.CENTER);
		fl.addView(input, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT));
		final AlertDialog mAlert = new AlertDialog.Builder(DroidFtp.this).create();
		mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mAlert.setTitle("Chmod (Use Octal Number)");
		mAlert.setIcon(R.drawable.androidftp36);
		mAlert.setView(fl);
		mAlert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newPerm = input.getText().toString();
				if(isDownloading != true && isUploading != true){
					if(cl.chmod(newPerm,"./"+item)){
						Toast noChmod = Toast.makeText(DroidFtp.this, "Successfully changed " +item+ " permissions to " + newPerm, Toast.LENGTH_LONG);
						noChmod.show();
					} else {
						Toast noChmod = Toast.makeText(DroidFtp.this, "Chmod Failed", Toast.LENGTH_LONG);
						noChmod.show();
					}
				} else {
					if(cld.chmod(newPerm,"./"+item)){
						Toast noChmod = Toast.makeText(DroidFtp.this, "Successfully changed " +item+ " permissions to " + newPerm, Toast.LENGTH_LONG);
						noChmod.show();
					} else {
						Toast noChmod = Toast.makeText(DroidFtp.this, "Chmod Failed", Toast.LENGTH_LONG);
						noChmod.show();
					}
				}
			}
		});
		mAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert.cancel();
			}
		});
		mAlert.show();
	}
	
	public void setAsHome(String dirName){
		// Builds the new home from the current folder and the pressed name. At the root, '/' and
		// 'docs/' give '/docs/'; elsewhere, '/home/u' and 'docs/' give '/home/u/docs/'. Only after
		// the database update succeeds is bDir changed, so Home and later reconnects use the new
		// folder.
		restoreConnect();
		String newHome = null;
		try {
			if(isDownloading != true && isUploading != true){
				if((cl.pwd()).equals("/")){
					newHome = cl.pwd()+dirName;
				} else {
					newHome = cl.pwd()+"/"+dirName;
				}
			} else {
				if((cld.pwd()).equals("/")){
					newHome = cld.pwd()+dirName;
				} else {
					newHome = cld.pwd()+"/"+dirName;
				}
			}
		} catch (IOException e) {
			Toast cbAlert = Toast.makeText(DroidFtp.this, "Unable to change home directory", Toast.LENGTH_LONG);
			cbAlert.show();
			return;
		}
		boolean succCb = droidFtpDb.updateBaseDir(sName,newHome);
		if(succCb){
			Toast cbAlert = Toast.makeText(DroidFtp.this, "Changed home directory to " + newHome, Toast.LENGTH_LONG);
			cbAlert.show();
			bDir = newHome;
		} else {
			Toast cbAlert = Toast.makeText(DroidFtp.this, "Unable to change home directory to " + newHome, Toast.LENGTH_LONG);
			cbAlert.show();
		}
	}
	
	/**
	 * Starts BrowseDir for a pick; the chosen file comes back through the UploadReceiver
	 * broadcast.
	 */
	public void uploadItem (){
			Intent mInt = new Intent(this,BrowseDir.class);
			startActivityForResult(mInt,MYSECONDACTIVITY_REQUESTCODE);
	} 
	
	private BroadcastReceiver UploadReceiver = new BroadcastReceiver() {
		// Moves the work onto the UI thread because startUpload shows dialogs and toasts. Every
		// entry of the chosen local folder is added to fileMap by name, so that startUpload can
		// look up the chosen file there; entries from earlier picks stay in the map.
		public void onReceive(Context context, final Intent intent) {
			runOnUiThread(new Runnable() {
			public void run() {
			selectedUploadName = intent.getStringExtra("selectedUploadName");
			selectedUploadDir = intent.getStringExtra("selectedUploadDir");
			CoFile fromDir = new LocalFile(selectedUploadDir);
			if(fromDir.isDirectory()){
				lclfls = fromDir.listCoFiles();
				for(int i = 0; i< lclfls.length; i++){
					fileMap.put(lclfls[i].getName(), lclfls[i]);
				}
			}
				startUpload();
			}
		} );
		}
	};
	
	public boolean startUpload(){
		// Starts an upload of the chosen file into cld's folder, which is first moved to cl's
		// current folder, unless one is already running. succUp is reset here and set later by the
		// copy thread, so the value returned does not wait for the transfer.
		succUp = false;
		if(isUploading != true){
			if(cld.isConnected() == false){
				downloadConnect();
			}
			try {
				cld.cd(cl.pwd());
				cld.pwd();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			isDownloading = false;
			isUploading = true;
				
				// A name already in dFileMap means the last listing shows a remote file by that
				// name. That leads to the overwrite prompt and a copy onto that entry; otherwise a
				// new entry is made under cld's current folder.
				final CoFile to = dFileMap.get(selectedUploadName);
				final CoFile from = fileMap.get(selectedUploadName);
				
				if(to != null){
					
					final AlertDialog mAlertAdd = new AlertDialog.Builder(DroidFtp.this).create();
					mAlertAdd.setMessage("Overwrite existing?");
					mAlertAdd.setIcon(R.drawable.androidftp36);
					mAlertAdd.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
								mAlertAdd.cancel();
								final Handler uiThreadCallback7 = new Handler();
								final Runnable runInUIThread7 = new Runnable() {
									public void run() {
										_showInUI7();
									}
								};
								Toast noDl = Toast.makeText(DroidFtp.this, "Upload Started", Toast.LENGTH_LONG);
		    					noDl.show();
								progress = new Fudge(DroidFtp.this);
								progress.setAborted(false);
								dlRow.setVisibility(android.view.View.VISIBLE);
								(new Thread() {
									 public void run() {
										 try {
											 mWakeLock.acquire();
											 succUp = CoLoad.copy(to, from, progress);
											 mWakeLock.release();
									      } catch (Exception e) {
									    	 succUp = false;
									    	 mWakeLock.release();
									    	 e.printStackTrace();
									      }
									       uiThreadCallback7.post(runInUIThread7);
									 } }).start();
							}
					});
					mAlertAdd.setButton2("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isDownloading = false;
							isUploading = false;
							mAlertAdd.cancel();
							return;
						}
					});
					mAlertAdd.show();
				} else { 
						// The relative path resolves against cld, which was just moved to cl's
						// folder.
						final CoFile to2 = new FtpFile("./"+selectedUploadName, cld);
						final Handler uiThreadCallback7 = new Handler();
						final Runnable runInUIThread7 = new Runnable() {
							public void run() {
							_showInUI7();
							}
						};
						Toast noDl = Toast.makeText(DroidFtp.this, "Upload Started", Toast.LENGTH_LONG);
    					noDl.show();
						progress = new Fudge(DroidFtp.this);
						progress.setAborted(false);
						dlRow.setVisibility(android.view.View.VISIBLE);
						(new Thread() {
							 public void run() {
								 try {
									 mWakeLock.acquire();
									 succUp = CoLoad.copy(to2, from, progress);
									 mWakeLock.release();
							      } catch (Exception e) {
							    	 succUp = false;
							    	 mWakeLock.release();
							    	 e.printStackTrace();
							      }
							       uiThreadCallback7.post(runInUIThread7);
							 } }).start();
						} 
			}
			else {
				Toast noDl = Toast.makeText(DroidFtp.this, "Background upload active. Try again when complete", Toast.LENGTH_LONG);
				noDl.show();
			}
		return(succUp);
	}
	
	/**
	 * Goes one folder up on the active session; the back key is routed here.
	 */
	private void upOneLevel() {
		restoreConnect();
		if(isDownloading != true && isUploading != true){
			succCd = cl.cd("..");
			refreshDir();
		} else {
			succCd = cld.cd("..");
			refreshDir();
		}
	}
	// Delete.
	private void deleteItem(final String fileName) {
		// Asks for confirmation, then deletes on the session chosen by the transfer flags. Names
		// ending in '/' come from folder rows and use rmdir, other names use rm. The list is
		// reloaded only after a successful delete.
		succRm = false;
		restoreConnect();
		final AlertDialog mAlert = new AlertDialog.Builder(DroidFtp.this).create();
		mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mAlert.setTitle("Delete "+fileName+ " ?");
		mAlert.setIcon(R.drawable.androidftp36);
		mAlert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(isDownloading != true && isUploading != true){
				if(fileName.endsWith("/")){
					succRm = cl.rmdir("./"+fileName);
				} else {
					succRm = cl.rm("./"+fileName);
				}
				} else {
					if(fileName.endsWith("/")){
						succRm = cld.rmdir("./"+fileName);
					} else {
						succRm = cld.rm("./"+fileName);
					}
				}
				if(succRm == true){
					Toast rmAlert = Toast.makeText(DroidFtp.this, fileName+" Deleted", Toast.LENGTH_LONG);
					rmAlert.show();
					refreshDir();
				} else {
					Toast rmAlert = Toast.makeText(DroidFtp.this, fileName +" could not be deleted", Toast.LENGTH_LONG);
					rmAlert.show();
				}
				return;
			}
		});
		mAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert.cancel();
			}
		});
		mAlert.show();
	}
	
	// Rename.
	private void renameItem(final String fileName) {
		// The typed name is passed as the target of mv with no prefix, so it is taken relative to
		// the session's current folder, as is the source './name'. The list is reloaded only on
		// success.
		succMv = false;
		restoreConnect();
		FrameLayout fl= new FrameLayout(this);
		final EditText input = new EditText(this);
		input.setGravity(android.view.Gravity.CENTER);
		fl.addView(input, new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT));
		final AlertDialog mAlert = new AlertDialog.Builder(DroidFtp.this).create();
		mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mAlert.setTitle("Rename");
		mAlert.setIcon(R.drawable.androidftp36);
		mAlert.setView(fl);
		mAlert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				newFilename = input.getText().toString();
				if(isDownloading != true && isUploading != true){
					if(newFilename != null){
						succMv = cl.mv("./"+fileName, newFilename);
					}
				} else {
					if(newFilename != null){
						succMv = cld.mv("./"+fileName, newFilename);
					}
				}
				if(succMv == true){
					Toast rmAlert = Toast.makeText(DroidFtp.this, fileName+" Renamed", Toast.LENGTH_LONG);
					rmAlert.show();
					refreshDir();
				} else {
					Toast rmAlert = Toast.makeText(DroidFtp.this, fileName +" could not be renamed", Toast.LENGTH_LONG);
					rmAlert.show();
				}
				mAlert.cancel();
			}
		});
		mAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert.cancel();
			}
		});
		mAlert.show();
	}
	
	// Make new directory.
	private void makeDir() {
		// Creates the typed folder name in the active session's current folder and reloads the
		// list on success.
		succMkd = false;
		restoreConnect();
		FrameLayout fl= new FrameLayout(this);
		final EditText input = new EditText(this);
		input.setGravity(android.view.Gravity.CENTER);
		fl.addView(input,new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.FILL_PARENT,
		FrameLayout.LayoutParams.WRAP_CONTENT));
		final AlertDialog mAlert = new AlertDialog.Builder(DroidFtp.this).create();
		mAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mAlert.setTitle("Make Directory");
		mAlert.setIcon(R.drawable.androidftp36);
		mAlert.setView(fl);
		mAlert.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				newFilename = input.getText().toString();
				if(isDownloading != true && isUploading != true){
					if(newFilename != null){
						succMkd = cl.mkdir(newFilename);
					}
				} else {
					if(newFilename != null){
						succMkd = cld.mkdir(newFilename);
					}
				}
				if(succMkd == true){
					Toast rmAlert = Toast.makeText(DroidFtp.this, newFilename+" Mkdir successful", Toast.LENGTH_LONG);
					rmAlert.show();
					refreshDir();
				} else {
					Toast rmAlert = Toast.makeText(DroidFtp.this, newFilename +" could not be created", Toast.LENGTH_LONG);
					rmAlert.show();
				}
				mAlert.cancel();
			}
		});
		mAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mAlert.cancel();
			}
		});
		mAlert.show();
	}
	
	public void viewItem(final String fileName) {
		// Reads a text, HTML or image file from the last listing on a worker thread and opens the
		// matching viewer. The size test in the posted Runnable comes before the extension tests,
		// so files of 500 KB or more, meaning length/1024 >= 500 and thus 512000 bytes and up, get
		// a toast instead of a viewer for every type.
		cancel = false;
		restoreConnect();
		textFile = "";
		final CoFile file = dFileMap.get(fileName);
		if(!file.canRead()) return;
		final Handler uiThreadCallback6 = new Handler();
		final Runnable runInUIThread6 = new Runnable() {
			public void run() {
			if((file.length()/1024) >= 500){
				myProgressDialog4.dismiss();
				Toast toLarge = Toast.makeText(DroidFtp.this, "At this time image view is limited to files < 500Kb", Toast.LENGTH_LONG);
				toLarge.show();
			}else if(fileName.endsWith(".html") || fileName.endsWith(".HTML")) { 
				_showInUI6Html(textFile);
			} else if (fileName.endsWith(".txt") || fileName.endsWith(".TXT")){
				_showInUI6Text(textFile);
			} else {
				_showInUI6Image(imageData);
			}
			}
		};
		myProgressDialog4 = new ProgressDialog(DroidFtp.this);
		myProgressDialog4.setTitle("Reading...");
		myProgressDialog4.setMessage("Reading " + fileName);
		myProgressDialog4.setIcon(R.drawable.androidftp36);
		myProgressDialog4.setButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel = true;
			}
		});
		myProgressDialog4.show();
		(new Thread() {
			public void run() {
				InputStream is = null;
				try {
					is = file.getInputStream();
					// Text and HTML are read line by line. Cancelling stops the reading, and the
					// part read so far is still shown.
					if(fileName.endsWith(".txt") || fileName.endsWith(".html") || fileName.endsWith(".TXT") || fileName.endsWith(".HTML")) {
							BufferedReader br = new BufferedReader(new InputStreamReader(is));
							String line;
							try {
								mWakeLock.acquire();
								while ((line = br.readLine()) != null){
									if(cancel == true){
										break;
									} else {
										// readLine drops line terminators, so each line gets its
										// line break back. Cancelling stops reading, and the part
										// read so far is still shown.
										textFile += line + "\n";
									}
								}
								mWakeLock.release();
								br.close();
								is.close();
							} catch (EOFException e){
								mWakeLock.release();
							}
						} else {
							// Too large to show: report it and skip reading.
							if((file.length()/1024) >= 500){
								is.close();
								uiThreadCallback6.post(runInUIThread6);
								return;
							} 
							// The buffer is sized to the whole file, and the loop reads until it
							// is full or the stream ends. For a 3000-byte file, reads of 2048 and
							// then 952 bring offset to 3000 and stop the loop.
							imageData = new byte[(int) file.length()];
							BufferedInputStream bis = new BufferedInputStream(is);
							int offset = 0;
        					int numRead = 0;
        					mWakeLock.acquire();
        					while (offset < file.length() && (numRead = bis.read(imageData, offset, (int)file.length()-offset)) >= 0) {
        						offset += numRead;
        					}
        					mWakeLock.release();
        					bis.close();
							is.close();
						} 
					} catch (IOException e) {
						mWakeLock.release();
						e.printStackTrace();
						if(is != null) try { is.close(); } catch (IOException e2) {}
					}
					// Also reached after an IOException, so the dialog is still closed and a
					// viewer opens with whatever was read.
					uiThreadCallback6.post(runInUIThread6);
				}
			}).start();	
	}
	
	/**
	 * Each progress broadcast adds its 'inc' extra to both bars; a missing extra adds 0.
	 */
	private BroadcastReceiver ProgressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			// get value from extra
			runOnUiThread(new Runnable() {
				public void run() {
					// inc is added to both the flipper page bar and the inline row bar;
					// FileReceiver sets their max for each file.
					int inc = intent.getIntExtra("inc", 0);
					bar.incrementProgressBy(inc);
					dlBar.incrementProgressBy(inc);
				}
			} );
		}
	};
	
	/**
	 * Marks the start of a file: both bars go back to 0, the name is shown, and both maxima become
	 * the file size from the 'size' extra, narrowed to int.
	 */
	private BroadcastReceiver FileReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			dlRow.setVisibility(android.view.View.VISIBLE);
			runOnUiThread(new Runnable() {
				public void run() {
				bar.setProgress(0);
				dlBar.setProgress(0);
				long size = intent.getLongExtra("size", 0);
				String name = intent.getStringExtra("name");
				downName.setText(name);
				bar.setMax((int)size); 
				dlBar.setMax((int)size);
				}
			} );
		} 
	};
	
	/**
	 * Adds one line per finished file to the downloads page: green while downloading, cyan while
	 * uploading, and red with 'Failed' when 'succ' is false or missing. Broadcasts without a file
	 * name change nothing.
	 */
	private BroadcastReceiver CompReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, final Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
					String fName = intent.getStringExtra("fName");
					TextView txt = new TextView(DroidFtp.this);
					if(isDownloading == true){
						txt.setTextColor(Color.GREEN);
					} else {
						if(isUploading == true){
							txt.setTextColor(Color.CYAN);
						}
					}
					boolean succ = intent.getBooleanExtra("succ", false);
					if(fName != null){
						if(succ == true){
							txt.setText(fName + " Complete");
						} else {
							txt.setTextColor(Color.RED);
							txt.setText(fName + " Failed");
						}
						sview.addView(txt);
						downName.setText("");
						bar.setProgress(0);
						dlBar.setProgress(0);
					}
				}
			} );
		}
	};
	
	/**
	 * Each of the three viewers receives its content in the 'filetext' extra: bytes for images, a
	 * string for HTML and text.
	 */
	protected void _showInUI6Image(byte[] imageBytes) {
		myProgressDialog4.dismiss();
		Intent mInt = new Intent(this,ViewImageFile.class);
		mInt.putExtra("filetext", imageBytes);
		startActivity(mInt);
		imageBytes = null;
	}
	
	public void _showInUI6Html(String text) {
		myProgressDialog4.dismiss();
		Intent mInt = new Intent(this,ViewHtmlFile.class);
		mInt.putExtra("filetext", text);
		startActivity(mInt);
	}
	
	public void _showInUI6Text(String text) {
		myProgressDialog4.dismiss();
		Intent mInt = new Intent(this,ViewTextFile.class);
		mInt.putExtra("filetext", text);
		startActivity(mInt);
	}
	
	// Options menu creation.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// These ids are separate from the context menu ids because onOptionsItemSelected handles
		// them.
		menu.add(Menu.NONE, 1, Menu.NONE, "Refresh").setIcon(R.drawable.reload);
		menu.add(Menu.NONE, 2, Menu.NONE, "Upload File").setIcon(R.drawable.up);
		menu.add(Menu.NONE, 3, Menu.NONE, "Make Directory").setIcon(R.drawable.folder_new);
		menu.add(Menu.NONE, 4, Menu.NONE, "Disconnect").setIcon(R.drawable.connect_no);
		return true;
	}
	
	// Options menu action events.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case (1): {
			// succCd is forced true so that refreshDir lists the current folder instead of
			// reporting the last cd.
			succCd = true;
			refreshDir();
			break;
		}
		case (2): {
			// pressed[0] is cleared so that no row name left from a long press is carried into the
			// upload.
			pressed[0] = "";
			uploadItem();
			break;
		}
		case (3): {
			makeDir();
			break;
		}
		case (4): {
			// Disconnects whichever sessions exist and closes the screen; onDestroy disconnects
			// them again.
			if(cl != null){
			cl.disconnect();
			}
			if(cld != null){
				cld.disconnect();
			}
			finish();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores a folder path in pressed[0] before opening the picker.
	 */
	private void uploadItem(String pwd){
		pressed[0] = pwd;
		uploadItem();
	}
		
	/**
	 * Rebuilds the rows from the cached listing so that the wrapping and column widths follow the
	 * new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig){  
    	super.onConfigurationChanged(newConfig);  
    	sortDir();  
    }  

	/**
	 * Back moves up one folder and never closes the screen; other keys return false without being
	 * passed to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        upOneLevel();
	        handled = true;
		}
		return handled;
	}
	
	/**
	 * Releases both sessions, the wake lock and the database, and removes the receivers registered
	 * in onCreate.
	 */
	protected void onDestroy(){
		super.onDestroy();
    	if(cl != null){
    		cl.disconnect();
    	}
    	if(cld != null){
    		cld.disconnect();
    	}
    	if(mWakeLock != null){
    		mWakeLock.release();
		}
    	if(droidFtpDb != null){
   			droidFtpDb.close();
   		}
    	unregisterReceiver(ProgressReceiver);
    	unregisterReceiver(FileReceiver);
    	unregisterReceiver(CompReceiver);
    	unregisterReceiver(UploadReceiver);
    }
	
	protected void shiftLeft(){
		// Needs at least two pages to move; showNext wraps from the last page to the first.
		if(flipper.getChildCount() <= 1){
			return;
		}
		flipper.setInAnimation(slide_left_in);
		flipper.setOutAnimation(slide_left_out);
		flipper.showNext();
	}
	
	protected void shiftRight(){
		if(flipper.getChildCount() <= 1){
			return;
		}
		flipper.setInAnimation(slide_right_in);
		flipper.setOutAnimation(slide_right_out);
		flipper.showPrevious();
	}
	
	public boolean onTouchEvent(MotionEvent me){
		return gestureScanner.onTouchEvent(me);
	}
	
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling changes pages only when it drifts less than 100 pixels vertically and travels more
	 * than half the flipper's width horizontally. For a flipper 480 wide the goal is 240, so a
	 * swipe of +300 shows the previous page and one of -300 the next.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		// Left to Right, vice versa.
		float distx = e2.getRawX() - e1.getRawX();
		float disty = e2.getRawY() - e1.getRawY();
		int goalwidth = flipper.getWidth();
		goalwidth/=2;
		if(Math.abs(disty) < 100){
			if(distx > goalwidth){
				shiftRight();
				return true;
			}
			if(distx < -goalwidth){
				shiftLeft();
				return true;
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {return false;}
	
	public void onShowPress(MotionEvent e) {}

	public boolean onSingleTapUp(MotionEvent e) {return false;}
	// List sorts.
	private Comparator<Object> compNameDesc;
	private Comparator<Object> compNameAsc;
	private Comparator<Object> compDateAsc;
	private Comparator<Object> compDateDesc;
	private Comparator<Object> compSizeAsc;
	private Comparator<Object> compSizeDesc;
}
