package com.allelor.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import com.allelor.util.LogUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Downloads the APK named by the "app_url" extra and opens the installer when it finishes, but
 * only if its signing matches this app.
 */
public class UpdateService extends Service {

	DownloadManager downloadManager;
	DownloadCompleteReceiver downloadReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		LogUtils.logInfo("UpdateService", "onDestroy");
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent with no "app_url", so the service stops; otherwise
		// each start enqueues a new download.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		startDownload(intent.getStringExtra("app_url"));
		LogUtils.logInfo("UpdateService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownload(String downloadUrl) {
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		LogUtils.logInfo("UpdateService", "initDownManager");
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setVisibleInDownloadsUi(true);
		// Saved under the app's external Downloads folder with a fixed file name.
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "thhyb.apk");

		downloadManager.enqueue(request);
		// Registers a single completion receiver after the first enqueue; onDestroy unregisters it.
		if (downloadReceiver == null) {
			downloadReceiver = new DownloadCompleteReceiver();
			registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private boolean hasSameSignatures(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		// An unreadable or unsigned archive is never installed.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares signatures in order, so the whole set must match the
			// installed app.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.logInfo("UpdateService", "DownloadCompleteReceiver onReceive");
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
				Cursor cursor = downloadManager.query(query);
				if (cursor != null) {
					String uriString = cursor.moveToFirst()
							? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) : null;
					if (uriString != null) {
						File apkFile = new File(uriString);
						LogUtils.logDebug("UpdateService", "安装文件：" + apkFile.getAbsolutePath());
						if (hasSameSignatures(apkFile.getAbsolutePath())) {
							installApk(apkFile.getAbsolutePath());
						} else {
							LogUtils.logInfo("UpdateService", "signature mismatch: " + apkFile.getAbsolutePath());
						}
					}
					cursor.close();
				}
				// The service stops after a completion broadcast, whether or not the installer was
				// opened.
				UpdateService.this.stopSelf();
			}
		}

		private void installApk(String path) {
			LogUtils.logInfo("UpdateService", "DownloadCompleteReceiver installAPK");
			Intent intentInstall = new Intent();
			intentInstall.setAction(Intent.ACTION_VIEW);
			intentInstall.addCategory(Intent.CATEGORY_DEFAULT);
			intentInstall.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
			// Starting an activity from a service, outside any activity, requires
			// FLAG_ACTIVITY_NEW_TASK.
			intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UpdateService.this.startActivity(intentInstall);
		}
	}
}
