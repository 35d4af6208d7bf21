/*
 * Runs queued download requests one at a time on the service's worker thread and reports each
 * stage to in-app receivers through local broadcasts. onHandleIntent reads the request extras and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING
 * and streams the response through FileTransfer with a ProgressBroadcaster that emits PROGRESS. A
 * cancel intent is handled in onStartCommand on the main thread, where it sets volatile flags read
 * by the worker and the listener, so the worker ends with CANCELLED rather than DOWNLOADED. Each
 * broadcast carries the request intent's extras when that intent is not null.
 */
package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev476632.app636535.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADED = "com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOADING = "com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_CANCELLED = "com.mivorio.dev476632.app636535.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.mivorio.dev476632.app636535.FileDownloader.broadcast.ERROR";
	private static final String ACTION_PROGRESS = "com.mivorio.dev476632.app636535.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev476632.app636535.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev476632.app636535.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev476632.app636535.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev476632.app636535.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev476632.app636535.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev476632.app636535.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev476632.app636535.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev476632.app636535.extra.TOTAL_BYTES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev476632.app636535.extra.OVERWRITE";
	
	LocalBroadcastManager broadcastManager;
	/**
	 * The current request's URI and timestamp, written by the worker in onHandleIntent and
	 * compared on the main thread by onStartCommand to decide whether a cancel targets the running
	 * download.
	 */
	private volatile String fromUri;
	/**
	 * Set by a matching cancel or by onDestroy and never cleared in this class; the worker checks
	 * it after the transfer returns.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	/** Set when onStartCommand has already reported the cancel */
	private volatile boolean cancelReported;
	/**
	 * Listener of the current transfer, replaced on each download, so that onStartCommand and
	 * onDestroy can flag it cancelled and make its onProgress return true.
	 */
	volatile ProgressBroadcaster progressListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the file written, or null when fromUri or toPath is null or when an IOException
	 * occurred. If the target exists and overwrite is false, it returns the existing file without
	 * a request, so the caller still sends DOWNLOADED.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parent) {
		File outFile = null;
		if (fromUri != null && toPath != null) {
			outFile = new File(toPath);
			// For a directory the name is guessed from the URL, e.g. a URL ending in
			// /docs/report.pdf gives report.pdf inside it; the IllegalArgumentException below is
			// not an IOException and escapes this method.
			if (outFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				outFile = new File(outFile, filename);
			}
			
			if (overwrite || !outFile.exists()) {
				WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				// A full-mode lock keeps Wi-Fi up for the transfer; without reference counting,
				// one release frees it however many acquires happened.
				WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						wifiLock.setReferenceCounted(false);
						try { 
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
						
					String abspath = outFile.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction(ACTION_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (parent != null)
						intent.putExtras(parent.getExtras());
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, abspath);
					broadcastManager.sendBroadcast(intent);
					
					// Published in the field before connecting, so a cancel arriving during the
					// connect can still flag this listener.
					progressListener = new ProgressBroadcaster(fromUri, new Intent(parent));
					ProgressBroadcaster listener = progressListener;
					if (fromUri == null)
						throw new IllegalArgumentException("spec cannot be null");
					HttpURLConnection conn = FileTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
					if (conn != null) {
						// A response whose Content-Type is on the unacceptable list is dropped,
						// and the FileNotFoundException reaches the IOException handler below as
						// an ERROR.
						if (unacceptableMimeTypes != null && FileTransfer.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
							conn.disconnect();
							throw new FileNotFoundException("Unacceptable content-type.");
						}
						FileTransfer.download(conn, outFile, listener);
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(fromUri, e.getMessage(), parent);
					outFile = null;
				} finally {
					// Released in finally so the lock is freed on every exit, including the
					// IllegalArgumentException path.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return outFile;
	}
	
	private void sendCancelledBroadcast(String fromUri, Intent parent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parent != null)
			intent.putExtras(parent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent parent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parent != null)
			intent.putExtras(parent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
    }
    
    @Override
    public void onDestroy() {
    	// Flags both the service and the running listener, so a transfer still on the worker
    	// thread sees the cancel at its next onProgress call.
    	cancelled = true;	
    	if (progressListener != null)
    		progressListener.cancelled = true;
    	super.onDestroy();
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	// A queued cancel was already handled in onStartCommand.
    	if (ACTION_CANCEL.equals(intent.getAction()))
    		return;
    	fromUri = intent.getStringExtra(EXTRA_FROM_URI);    	
    	timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    	String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    	// Overwriting is the default when the extra is absent.
    	boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
	    // A missing URI or path is reported as ERROR and nothing is downloaded.
	    if (fromUri == null || toPath == null) {
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
	    }
	    
	    File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
	    
	    // Cancellation outranks the result: no DOWNLOADED broadcast follows a cancel, even when
	    // the file was written. A cancel that onStartCommand reported is not reported again.
	    if (cancelled) {
	    	if (!cancelReported)
	    		sendCancelledBroadcast(fromUri, intent);
	    	return;
	    }
	    
		if (outFile != null) {
			String abspath = outFile.getAbsolutePath();
			Intent bintent = new Intent();
			bintent.setAction(ACTION_DOWNLOADED);
			bintent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				bintent.putExtras(intent.getExtras());
			bintent.putExtra(EXTRA_FROM_URI, fromUri);
			bintent.putExtra(EXTRA_TO_PATH, abspath);
			broadcastManager.sendBroadcast(bintent);
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			if (action.equals(ACTION_CANCEL)) {
    				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    				// Either timestamp being 0 counts as a match; otherwise the cancel must not be
    				// older, e.g. with 1000 running, 900 is ignored while 1000 or 1200 cancels.
    				boolean okTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
					// A cancel with no URI matches whatever is running; one with a URI must be
					// non-empty and equal the current URI.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && okTimestamp)) {
    					// Set before cancelled, so a worker that sees cancelled also sees this and
    					// skips its own CANCELLED broadcast.
    					cancelReported = true;
    					cancelled = true;
    					if (progressListener != null)
    						progressListener.cancelled = true;
    					sendCancelledBroadcast(this.fromUri, intent);
    					stopSelf();
    				}
    			}
    		}
    	}
    	// The cancel intent is still passed on, so it is also queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Turns transfer progress callbacks into PROGRESS broadcasts carrying the request extras, the
     * bytes so far and the total; its return value tells the transfer to stop.
     */
    final class ProgressBroadcaster implements FileTransfer.TransferListener {
    	private String fromUri;
    	private long totalBytes;
    	private Intent originalIntent;
    	volatile boolean cancelled;
    	
    	ProgressBroadcaster(String fromUri, Intent intent) {
    		this.fromUri = fromUri;
    		originalIntent = intent;
    	}
    	
		@Override
    	public final int getBufferSize() {
    		// Five percent of the total, but at least 2097152 bytes: 100000000 total gives
    		// 5000000, 10000000 gives 2097152, and a total of 0 before setTotalBytes also gives
    		// 2097152.
    		return Math.max((int) (totalBytes * .05), 2097152);
    	}
    	
		@Override
		public final boolean onProgress(long transferred) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, transferred);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
    };
}
