/*
 * Provides the game's preference screen: it inflates the settings layout, looks up each preference
 * by key and registers itself as change and click listener, so both callbacks dispatch on the key
 * string. Night mode is drawn as a translucent overlay view added through the window manager, and
 * mbNightMode records whether the overlay should be showing so that onResume and onStop can keep
 * it in step with the stored setting. Backup copies the default shared-preferences XML from the
 * app's shared_prefs directory to a timestamped file on external storage. Restore runs in order: a
 * picker activity is started for a result, onActivityResult stores the chosen path and shows a
 * confirmation dialog, and doRestore copies that file back over the preferences XML and relaunches
 * the app.
 */
package com.galmefen.super2048;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{

	/**
	 * Obtained in onCreate; used only to add and remove the night overlay.
	 */
	private WindowManager mWindowManager;
	/**
	 * Created lazily by night() and then reused, so day() and onStop remove the same instance that
	 * was added.
	 */
	private TextView mNightView = null;

	CheckBoxPreference nightModeCheckPref;

	private CheckBoxPreference englishCheckPref;

	private Preference mHelpPref;
	private Preference mAboutPref;

	/**
	 * Whether the overlay is meant to be shown; checkNightMode compares it with the stored
	 * preference and only acts when they differ.
	 */
	private boolean mbNightMode = false;

	private Preference mContribution;

	private Preference mCustomSkinMode;

	private Preference mBackup;
	private Preference mRestore;

	/**
	 * Ends with a slash, so file names can be appended directly, as getBakFileNameByCurTime does.
	 */
	private String mBackupDir;
	/**
	 * Set by onActivityResult from the picked file's path; read by restoreDialog and doRestore.
	 */
	private String mRestoreFile = null;
	/**
	 * Full path of the newest backup, set as a side effect of getBakFileNameByCurTime.
	 */
	private String mLastBakFile = null;
	/**
	 * Built in onCreate as the parent of the files directory plus shared_prefs, where Android
	 * keeps SharedPreferences XML files.
	 */
	private String mOrgDir;
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private static final int REQUEST_EX = 1;
	/**
	 * Name of the default SharedPreferences file, which is the package name followed by
	 * _preferences.xml.
	 */
	private static String DEFAULT_CONFIG_FILE = "com.galmefen.super2048_preferences.xml";

	private CheckBoxPreference mUseBgCheckPref;



	private Preference mCustomBg;



	ListPreference updateFrequencyListPref;

	String updateFrequencyKey;

	String updateSwitchKey;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

		// Must run before the findPreference calls below, which would otherwise return null.
		addPreferencesFromResource(R.xml.settings);

		nightModeCheckPref = (CheckBoxPreference)findPreference("night_mode");
		nightModeCheckPref.setOnPreferenceChangeListener(this);

		englishCheckPref = (CheckBoxPreference)findPreference("use_english");
		englishCheckPref.setOnPreferenceChangeListener(this);


		mHelpPref = findPreference("help");
		mHelpPref.setOnPreferenceClickListener(this);

		mAboutPref = findPreference("about");
		mAboutPref.setOnPreferenceClickListener(this);
		
		mContribution = findPreference("contribution");
		mContribution.setOnPreferenceClickListener(this);
		
		mCustomSkinMode = findPreference("custom_skin");
		mCustomSkinMode.setOnPreferenceClickListener(this);
		
		mBackup = findPreference("backup");
		mBackup.setOnPreferenceClickListener(this);
		
		mRestore = findPreference("restore");
		mRestore.setOnPreferenceClickListener(this);
		
		mUseBgCheckPref = (CheckBoxPreference)findPreference("UseCustomSkinBg1");
		mUseBgCheckPref.setOnPreferenceChangeListener(this);

		mCustomBg = findPreference("custom_background");
		mCustomBg.setOnPreferenceClickListener(this);

		mBackupDir = Environment.getExternalStorageDirectory() + "/Super2048/";
		mOrgDir = this.getApplicationContext().getFilesDir().getAbsolutePath()+ "/../shared_prefs/";
	}

	// click to change some status
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		System.out.println("dev debug key = "+ preference.getKey());

		if (preference.getKey().equals("night_mode"))
		{
			FlurryAgent.logEvent("click night mode");
			// Recorded before the overlay is toggled so that the next checkNightMode finds the
			// flag and the stored value equal and does nothing.
			mbNightMode = (Boolean)newValue;
			if ((Boolean)newValue)
			{
				night();
			}
			else
			{
				day();
			}
		}
		else if (preference.getKey().equals("use_english"))
		{
			FlurryAgent.logEvent("click english");
			Toast.makeText(this, getString(R.string.use_english_tips), Toast.LENGTH_SHORT).show();
		}
		else if(preference.getKey().equals("UseCustomSkinBg1"))
		{
			FlurryAgent.logEvent("click backgrond");
		}

		return true;
	}

	/**
	 * Returns false for keys it does not handle, so the preference keeps its default click
	 * behaviour.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Log.v("SystemSetting", "preference is clicked");
		Log.v("Key_SystemSetting", preference.getKey());
		if (preference.getKey().equals("help"))
		{
			help();
		}
		else if (preference.getKey().equals("about"))
		{
			showAbout();
		}
		else if (preference.getKey().equals("contribution"))
		{
			showContribution();
		}
		else if (preference.getKey().equals("custom_skin"))
		{
			custom_skin();
		}
		else if (preference.getKey().equals("backup"))
		{
			dataBackup();
		}
		else if (preference.getKey().equals("restore"))
		{
			dataRestore();
		}
		else if(preference.getKey().equals("custom_background"))
		{
			Intent intent = new Intent(this, CustomBgActivity.class);
			startActivity(intent);
		}

		else
		{
			return false;
		}

		return true;
	}

	protected void onResume()
	{
		// Restores the overlay after onStop removed it: onStop sets mbNightMode to false, the
		// stored value is still true, so they differ and night() runs again.
		checkNightMode();
		super.onResume();
	}

	// Dims the screen with a translucent overlay that does not take focus or touches
	private void night()
	{
		if (mNightView == null)
		{
			mNightView = new TextView(this);
			// The colour is ARGB, so alpha 0x66 (102/255, about 40%) gives a translucent black.
			mNightView.setBackgroundColor(0x66000000);
		}

        // Not focusable and not touchable, so the settings list underneath still gets all input
        // while it is dimmed.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM;
        lp.y = 10;
        
        try
        {
            // Any failure while adding the view is only printed, and the flag stays as the caller
            // set it.
            mWindowManager.addView(mNightView, lp);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
	}

	private void day()
	{
		if (mNightView != null)
		{
			try
			{
				// Caught so that calling day() when the overlay is not attached does not crash.
				mWindowManager.removeView(mNightView);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void checkNightMode()
	{
		// Reads the value that the night_mode checkbox persisted when onPreferenceChange returned
		// true.
		SharedPreferences mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isNight = mPreferenceManager.getBoolean("night_mode", false);
		if (isNight != mbNightMode)
		{
			mbNightMode = isNight;
			if (mbNightMode)
				night();
			else
				day();
		}
	}

	protected void onStop()
	{
		// Removes the overlay when the activity leaves the foreground. The flag is reset only if
		// the removal succeeds.
		if (mbNightMode)
		{
			try
			{
				mWindowManager.removeView(mNightView);
				mbNightMode = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	protected void onDestory()
	{
		super.onDestroy();
	}

	private void help()
	{
		String msg = getString(R.string.help_msg_2);
		FlurryAgent.logEvent("Show Help Page");
		createDialog(msg);
		
	}
	
	/**
	 * Shows a message with a single OK button that just cancels the dialog; used for help and for
	 * backup results.
	 */
	private void createDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   dialog.cancel();
		           }
		       });
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Must be called after mRestoreFile is set, because the message is formatted with that path.
	 * Only OK goes on to doRestore.
	 */
	private void restoreDialog()
	{
		String msg =  String.format(getString(R.string.restore_dialog_msg), mRestoreFile);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   doRestore();
		           }
		       })
		        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				dialog.cancel();
		    			}
		    			
		    		});
		
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	private void showAbout()
	{
		FlurryAgent.logEvent("Show About Page");
		startActivity(new Intent(this, AboutActivity.class));
	}

	private void showContribution()
	{
		FlurryAgent.logEvent("Show Contribution Page");
		startActivity(new Intent(this, ContributionActivity.class));
	}
	
	@Override
	protected void onStart()
	{
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}
	
	private void custom_skin()
	{
		FlurryAgent.logEvent("Show Custom Skin Page");
		startActivity(new Intent(this, CustomSkinActivity.class));
	}
	
	private void dataBackup()
	{
		
		// On success, the message shows mLastBakFile, which backupDatabaseFile set while naming
		// the backup.
		if (backupDatabaseFile(this, true))
		{
			String msg = getString(R.string.backup_success_to) + mLastBakFile;
			createDialog(msg);
		}
		else
		{
			String msg = getString(R.string.backup_fail);
			createDialog(msg);
		}	
	}
	
	/**
	 * Relaunches the app's own launcher intent with CLEAR_TOP.
	 */
	private void restartApp() {
		   Intent i = getBaseContext().getPackageManager()
		   .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		   i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		   startActivity(i);
     }	
	
	private void dataRestore()
	{
		openSelectDirDialog();
	}

	public void doRestore()
	{
		// Does nothing while no file has been picked. Any path without the text Super2048, for
		// example a file outside the backup folder with another name, is rejected.
		if (mRestoreFile != null)
		{
			if (!mRestoreFile.contains("Super2048"))
			{
				Toast.makeText(this, getString(R.string.not_valid_backup), Toast.LENGTH_SHORT).show();
			}
			else if (restoreDatabaseFile(this, true, mRestoreFile))
			{
			   	Toast.makeText(this, getString(R.string.restore_to), Toast.LENGTH_SHORT).show();
				restartApp();
			   	// Ends the current process, so the relaunched app starts a fresh process that
			   	// loads the copied preferences file.
			   	System.exit(0);
			}
			else
			{
				Toast.makeText(this, getString(R.string.restore_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	 //复制文件
	public boolean copyFile(String oldPath, String newPath)
	{
		boolean isok = true;
		try
		{
			int bytesum = 0;
			int byteread;
			File oldfile = new File(oldPath);
			if (oldfile.exists())
			{ //文件存在时
				try (InputStream inStream = new FileInputStream(oldPath); //读入原文件
						FileOutputStream fs = new FileOutputStream(newPath))
				{
					byte[] buffer = new byte[1024];
					while ((byteread = inStream.read(buffer)) != -1)
					{
						bytesum += byteread; //字节数 文件大小
						fs.write(buffer, 0, byteread);
					}
					fs.flush();
				}
			}
			else
				return false;
		}
		catch (Exception e)
		{
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			return false;
		}
		return isok;
	}
	
	/**
	 * Starts ExDialog for a result, opening at the backup folder with a title extra. The chosen
	 * file arrives in onActivityResult under REQUEST_EX.
	 */
	public void openSelectDirDialog()
	{
	     Intent intent = new Intent();
	     intent.putExtra("explorer_title", getString(R.string.dialog_read_from_dir));
	     intent.setDataAndType(Uri.fromFile(new File(mBackupDir)), "*/*"); 
	     intent.setClass(this, ExDialog.class);
	     startActivityForResult(intent, REQUEST_EX);
	}
	
	/**
	 * The returned name is not used by backupDatabaseFile, which depends only on the side effect
	 * of setting mLastBakFile. The pattern uses hh, the 12-hour clock.
	 */
	public String getBakFileNameByCurTime()
	{
		  SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss");   
		  String date = sDateFormat.format(new java.util.Date());
		  String fileName = "Super2048_" + date + ".bak";
		  mLastBakFile = mBackupDir + fileName;
		  return fileName;
	}
	
	/**
	 * When isfored is true, mkdir is always attempted; it creates only the last directory level.
	 * Returns true only when copyFile succeeds in writing the preferences XML to the timestamped
	 * path.
	 */
	public boolean backupDatabaseFile(Context context, boolean isfored)
	{
		boolean result = false;

		File dir = new File(mBackupDir);
		
		if (!dir.exists() || isfored)
		{
			try
			{
				dir.mkdir();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// A file in the backup folder named like the preferences XML is deleted under isfored, but
		// the copy goes to mLastBakFile instead.
		File dest = new File(dir, DEFAULT_CONFIG_FILE);

		if (!dest.exists() || isfored)
		{
			try
			{
				if (dest.exists())
				{
					dest.delete();
				}
				getBakFileNameByCurTime();
			   
				if(copyFile((mOrgDir + DEFAULT_CONFIG_FILE), mLastBakFile))
				{
					result = true;
				}		   
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Mirrors backupDatabaseFile in the other direction: it makes sure shared_prefs exists,
	 * deletes the current preferences XML, then copies restoreFile in its place.
	 */
	public boolean restoreDatabaseFile(Context context, boolean isfored, String restoreFile)
	{
		boolean result = false;
	
		File dir = new File(mOrgDir);
		
		if (!dir.exists() || isfored)
		{
			try
			{
				dir.mkdir();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		File dest = new File(dir, DEFAULT_CONFIG_FILE);

		if (!dest.exists() || isfored)
		{
			try
			{
				if (dest.exists())
				{
					// If the copy after this deletion fails, the old preferences file is already
					// gone and false is returned.
					dest.delete();
				}
				
				if(copyFile(restoreFile, (mOrgDir + DEFAULT_CONFIG_FILE)))
				{
					result = true;
				}		   
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        // A cancelled picker returns here, leaving mRestoreFile unchanged and showing no
	        // dialog.
	        if (resultCode != RESULT_OK) return;
	        if (requestCode == REQUEST_EX) {
	            Uri uri = intent.getData();

	            // copyFile reads the chosen file from this path.
	            mRestoreFile = uri.getPath();
				restoreDialog();

	        }
	    }	
}
