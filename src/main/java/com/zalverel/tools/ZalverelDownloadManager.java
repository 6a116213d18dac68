/*
 * Lazily creates a single shared helper that queues file downloads with the system DownloadManager
 * and shows a toast when each one ends. startDownloadManager gets the service and registers a
 * completion receiver on the application context, and releaseDownloadManager unregisters that
 * receiver. downloadImage starts the manager on first use. setCurrentActivity must be called
 * before a download, because the current activity both picks the destination directory and shows
 * the result toasts.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.zalverel.application.BaseApplication;

import zalverel.android.arfahrerlager.R;

public class ZalverelDownloadManager {
	
	Activity mCurrentActivity;
	
	DownloadManager downloadManager;
	
	/**
	 * Runs for every download-complete broadcast, looks up that download's status by ID, and
	 * toasts only on success or failure; other statuses show nothing.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {

	        DownloadManager.Query query = new DownloadManager.Query();
	        // A broadcast without an ID falls back to 0, and the lookup then usually finds no row,
	        // so no toast appears.
	        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	        query.setFilterById(downloadId);
	        Cursor cursor = downloadManager.query(query);
	        if (cursor.moveToFirst()) {
	            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
	            int status = cursor.getInt(columnIndex);
	            if (status == DownloadManager.STATUS_SUCCESSFUL) {
	                Toast.makeText(mCurrentActivity,mCurrentActivity.getString(R.string.downloaded_simple), Toast.LENGTH_LONG).show();
	            } 
	            else if (status == DownloadManager.STATUS_FAILED)
	            {
	            	Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.not_downloaded), Toast.LENGTH_LONG).show();	            	
	            }
        }
        cursor.close();
      }
  };
  static ZalverelDownloadManager g_instance;
  
  /**
   * Created on first call and then reused, so every caller shares one receiver and one current
   * activity.
   */
  public static ZalverelDownloadManager getDownloadManager()
  {
	  if(g_instance == null)
	  {
		  g_instance = new ZalverelDownloadManager();
		  return g_instance;
	  }
	  else
	  {
		  return g_instance;
	  }
  }
  
  public void startDownloadManager()
  {
	  // The application context is used so the receiver outlives any single activity; it stays
	  // registered until releaseDownloadManager is called.
	  downloadManager = (DownloadManager)BaseApplication.getInstance().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
	  BaseApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }
  
  public void releaseDownloadManager()
  {
	  BaseApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
  }
  
  
  
  public void downloadImage(String url)
  {
	  // The manager is set up lazily on the first download if startDownloadManager was not called
	  // first.
	  if(downloadManager == null)
	  {
		  startDownloadManager();
	  }
	  Uri Download_Uri = Uri.parse(url);
	  DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
	  request.allowScanningByMediaScanner();
	  //Set the local destination for the downloaded file to a path within the application's external files directory
	  request.setDestinationInExternalFilesDir(mCurrentActivity, Environment.DIRECTORY_DOWNLOADS,Download_Uri.getLastPathSegment());
	  request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	  //Enqueue a new download
	  downloadManager.enqueue(request);
  }
  
  public void setCurrentActivity(Activity currentActivity)
  {
	  mCurrentActivity = currentActivity;
  }
}
