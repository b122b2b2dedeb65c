/*
 * Shares text and an optional file to the Twitter app through an explicit ACTION_SEND intent,
 * using a singleton that is created lazily. showIntent checks its inputs and maps the network name
 * to a package. It confirms that package has a share target, then startActivity looks up that
 * target's activity name and launches it with the text and, if present, a FileProvider URI for the
 * file. The installed check and the activity lookup run the same query for activities that accept
 * ACTION_SEND of any MIME type, and both match by package-name substring. Only TWITTER leads to a
 * share.
 */
package com.renbevo.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class IntentPlugin extends UnityPlugin
{
	/**
	 * Constants must match the string Unity passes to showIntent exactly, because it is resolved
	 * with Network.valueOf.
	 */
	public enum Network
	{
		TWITTER,
		GOOGLE_PLUS,
	};

	//* Intent Data Variables *//
	private File intentFile;
	private String title;
	private String description;
	private String beginTime;
	private String endTime;
	private SimpleDateFormat sdf;
	private String intentText;

	//* Unique identifier for that Activity *//
	public static final int GAME_REQUEST_WRITE_CALENDAR = 0x4EC07E;

	private static IntentPlugin instance;
	private String machineName;

	public void showIntent(String networkName, String text, String mediaPath)
	{
		// Any exception raised while building or launching the share is caught below and only
		// logged, so the caller gets no signal of failure.
		try
		{
			Log.i(TAG, "showIntent <network: " + networkName + ", text:" + text + ", img:" + mediaPath + " >");

			if (networkName == null)
			{
				return;
			}

			// A path that does not exist turns into a text-only share instead of aborting.
			File media = (mediaPath == null) ? null : new File(mediaPath);
			if (media != null && !media.exists())
			{
				Log.i(TAG, "File doesn't exists <" + mediaPath + ">");
				media = null;
			}

			// valueOf throws IllegalArgumentException for a name outside the enum, for example
			// "FACEBOOK", and the catch below logs it. GOOGLE_PLUS parses but falls through and
			// does nothing.
			Network network = Network.valueOf(networkName);
			if (network == Network.TWITTER)
			{
				if (isTwitterInstalled()) showTwitterIntent(text, media);
			}
		}
		catch (Exception e)
		{
			Log.i(TAG, e.toString());
		}
	}

	public boolean isTwitterInstalled()
	{
		String packageName = getPackageName(Network.TWITTER);
		return isPackageInstalled(packageName);
	}

	private String getPackageName(Network network)
	{
		// Any network other than TWITTER gets the empty string, and the contains checks below then
		// match every package.
		String result = "";
		if (network == Network.TWITTER)
		{
			result = "com.twitter.android";
		}

		return result;
	}

	/**
	 * Finds the activity name for a service.
	 * 
	 * @param network The desired network
	 * @return Android activity to launch for this network
	 */
	private String getActivityName(Network network)
	{
		String activityName = "";
		String packageName = getPackageName(network);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("*/*");

		// MATCH_DEFAULT_ONLY limits the results to activities that declare the default category.
		List<ResolveInfo> resInfo = unityActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : resInfo)
		{
			// A package whose name only contains the target, for example one with an extra suffix,
			// also matches. The first hit in resolver order wins.
			if (resolveInfo.activityInfo.packageName.contains(packageName))
			{
				Log.i(TAG, "resolveInfo.activityInfo.packageName: " + resolveInfo.activityInfo.packageName);
				Log.i(TAG, "resolveInfo.activityInfo.name: " + resolveInfo.activityInfo.name);
				activityName = resolveInfo.activityInfo.name;
				break;
			}
		}

		// Empty when no share activity of that package is found.
		return activityName;
	}

	private void showTwitterIntent(String text, File media)
	{
		Log.i(TAG, "begin showTwitterIntent!!");
		startActivity(text, media, getPackageName(Network.TWITTER), getActivityName(Network.TWITTER));
		Log.i(TAG, "end showTwitterIntent!!");
	}

	private void startActivity(String text, File media, String packageName, String activityName)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("*/*");

		share.putExtra(Intent.EXTRA_TEXT, text);

		if (media != null)
		{
			// A file:// URI throws at startActivity from Android 7 on, so the file goes through
			// the FileProvider.
			Uri streamUri = FileProvider.getUriForFile(unityActivity, unityActivity.getPackageName() + ".fileprovider", media);
			share.putExtra(Intent.EXTRA_STREAM, streamUri);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// The explicit component skips the chooser, so the share goes straight to the activity
		// found above.
		share.setClassName(packageName, activityName);
		unityActivity.startActivity(share);
	}

	/**
	 * Runs the same query as getActivityName, so a package counts as installed only if it has an
	 * ACTION_SEND target, not merely if it is present.
	 */
	private boolean isPackageInstalled(String packageName)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("*/*");

		List<ResolveInfo> resInfo = unityActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean installed = false;
		for (ResolveInfo resolveInfo : resInfo)
		{
			if (resolveInfo.activityInfo.packageName.contains(packageName))
			{
				Log.i(TAG, "resolveInfo.activityInfo.packageName: " + resolveInfo.activityInfo.packageName);
				Log.i(TAG, "resolveInfo.activityInfo.name: " + resolveInfo.activityInfo.name);
				installed = true;
				break;
			}
		}
		return installed;
	}

	/**
	 * Scan media path
	 * 
	 * @param mediaPath The media path
	 */
	private void mediaScanIntent(final String mediaPath)
	{
		// From KitKat a single file is scanned. Earlier versions broadcast ACTION_MEDIA_MOUNTED
		// for the path instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(new File(mediaPath));
			scanIntent.setData(contentUri);
			unityActivity.sendBroadcast(scanIntent);
		}
		else
		{
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + mediaPath));
			unityActivity.sendBroadcast(scanIntent);
		}
	}

	/**
	 * Created on first call. The constructor sets the log tag and the default field values.
	 */
	public static IntentPlugin instance()
	{
		if (instance == null)
		{
			instance = new IntentPlugin();
		}
		return instance;
	}

	private IntentPlugin()
	{
		TAG = "GB: [IntentPlugin]";
		title = "";
		description = "";
		beginTime = "";
		endTime = "";
		sdf = new SimpleDateFormat("MM/dd/yyyy");
	}

	@Override
	public void onCreate(Activity activity, UnityPlayer player)
	{
		super.onCreate(activity, player);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
