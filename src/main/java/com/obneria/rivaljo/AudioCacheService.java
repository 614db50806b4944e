/*
 * Android service that keeps an in-memory map of downloaded audio items and coordinates the
 * background work around it through other services and broadcasts. Requests arrive either as start
 * intents or as direct calls. Downloads, cache saves and cache loads are handed to FileDownloader,
 * AudioCacheSaver and AudioCacheLoader with startService, and their results come back as
 * broadcasts to the three receivers registered in onCreate. Those receivers update the map, and
 * its notifications are relayed both as AudioCache broadcasts and to an optional outside listener.
 * Switching cache files happens in sequence: the current file is saved first, and the new one is
 * loaded only once the saver reports back.
 */
package com.obneria.rivaljo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Name of the file whose contents are in cache. It stays empty until the first LOADED
	 * broadcast, and switchCache treats empty as nothing loaded yet.
	 */
	String loadedFile = "";
	/**
	 * File that switchCache has queued to load once the save of loadedFile finishes. An empty
	 * string means nothing is waiting.
	 */
	String pendingFile = "";
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that
	 * constructed the service. The delete callbacks use it to run their cache updates on that
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True from starting the loader until its LOADED, CANCELLED or ERROR broadcast for the same
	 * file arrives, or until onCreate or onDestroy resets it. The saving flag below follows the
	 * same pattern for the saver.
	 */
	boolean loading;
	boolean saving;
	/**
	 * Load currently in flight. loadCache skips a repeat request for this name, and the loader
	 * receiver ignores broadcasts that name any other file.
	 */
	String loadingFile;
	/**
	 * Save currently in flight. saveCache skips a repeat request for this name, and the saver
	 * receiver ignores broadcasts that name any other file.
	 */
	String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Current store. It is replaced wholesale when a load completes and set to null in onDestroy,
	 * which is why every delegating method checks it first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	/**
	 * Outside listener that receives forwarded cache notifications. It may be null, and every
	 * forwarder checks for that.
	 */
	AudioCacheListener listener;

    public AudioCacheService() {
    }
    
    /**
     * Starts AudioCacheSaver with the current map and the target name. It returns early for an
     * empty name, a null cache, or a name that is already saving, so a second call for "a.dat"
     * while "a.dat" is being saved starts nothing. The outcome arrives later through
     * AudioCacheSaverReceiver.
     */
    private void saveCache(String filename) {
    	if (filename == null || filename.length() <= 0) return;
    	if (cache == null) return;
    	if (filename.equals(savingFile)) return;

    	Intent msgIntent = new Intent(this, AudioCacheSaver.class);
    	// The cast requires the store to be an AudioCacheMap here, which onCreate and the loader
    	// receiver both ensure.
    	msgIntent.putExtra("com.obneria.rivaljo.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    	msgIntent.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
    	saving = true;
    	savingFile = filename;
    	startService(msgIntent);
    }
    /**
     * Starts AudioCacheLoader for the named file. The result replaces cache only when the LOADED
     * broadcast arrives. It uses the same early returns as saveCache, but checks against
     * loadingFile.
     */
    final void loadCache(String filename) {
    	if (filename == null || filename.length() <= 0) return;
    	if (cache == null) return;
    	if (filename.equals(loadingFile)) return;

    	Intent msgIntent = new Intent(this, AudioCacheLoader.class);
    	msgIntent.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
    	loading = true;
    	loadingFile = filename;
    	startService(msgIntent);
    	// Clearing pendingFile here stops the saver receiver from starting this same load a second
    	// time.
    	if (filename.equals(pendingFile)) pendingFile = "";
    }
    /**
     * Handles three cases. With nothing loaded yet, it loads directly. With a different file
     * loaded (for example "a.dat" loaded and "b.dat" requested), it records "b.dat" as pending and
     * saves "a.dat"; the SAVED, CANCELLED or ERROR broadcast for "a.dat" then starts loading
     * "b.dat". Requesting the file that is already loaded just drops any pending switch.
     */
    public final void switchCache(String filename) {
    	if (filename == null || filename.length() <= 0) return;
    	// First time load
    	if (loadedFile == null || loadedFile.length() == 0) loadCache(filename);
    	else if (!filename.equals(loadedFile)) {
    		pendingFile = filename;
    		// The save comes before the load because the loader's result replaces cache outright,
    		// and the old map's state would otherwise be lost.
    		saveCache(loadedFile);
    	} else pendingFile = "";
    }
    
    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL intent, sent to FileDownloader with
     * the item id as the source URI. The status changes later, when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver. Any other status, and an empty or null id, does
     * nothing.
     */
    public final void cancelDownload(String itemId) {
        if (cache != null && itemId != null && itemId.length() > 0) {
        	CacheStatus status = cache.getStatus(itemId);
        	if (status == CacheStatus.QUEUED) {
        		// Queued downloads are not cancelled here
        	} else if (status == CacheStatus.DOWNLOADING) {
	            Intent intent = new Intent("com.obneria.rivaljo.FileDownloader.action.CANCEL").setClass(this, FileDownloader.class);
	            intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", itemId);
	            startService(intent);
        	}
        }
    }
    /**
     * Returns true once a connection exists and the cache has a file for the item. That covers
     * three outcomes: the delete was started, the entry was only reset, or the stored path was
     * empty. It returns false for a null cache, an empty id, no connection, or no file. The actual
     * removal runs in DeleteTask and finishes in DeleteCallback.
     */
    public final boolean deleteItem(String itemId) {
        if (cache != null && itemId != null && itemId.length() > 0) {
        	// Deletion is attempted only while ConnectivityChecker reports a connection; offline,
        	// nothing is touched.
        	if (ConnectivityChecker.isConnected()) {
        		if (cache.hasFile(itemId)) {
        			String filePath = cache.getFilePath(itemId);
	        		if (filePath != null && filePath.length() > 0) {
		        		if ((new File(filePath)).exists()) {
		        			// The callback carries both the id and the path so it can reset the
		        			// entry and broadcast DELETED afterwards.
		        			new DeleteTask(new DeleteCallback(this, itemId, filePath)).execute(filePath);
		        		} else {
		        			// File is already gone, only reset the entry
		        			cache.setItemFlag(itemId, false);
		        			cache.setStatus(itemId, CacheStatus.READY);
		        		}
	        		}
	        		
	        		return true;
        		}
        	}
        }
        return false;
    }
    /**
     * Returns true when the item is already on disk (unless overwrite is set) or a download was
     * queued. It returns false for an empty id, a null cache, or no connection. A stored path
     * whose file has since been deleted falls through to a fresh download.
     */
    public final boolean requestDownload(String itemId, boolean overwrite, boolean autoPlay) {
        if (cache != null && itemId != null && itemId.length() > 0) {

        	// Normally not if we want to overwrite
            if (!overwrite && cache.hasFile(itemId)) {
            	// Check file...
            	String filePath = cache.getFilePath(itemId);
            	// May have been deleted
            	if (new File(filePath).exists()) {
	            	// The item is already on disk, so it is marked READY. The ALREADY_IN_CACHE
	            	// broadcast carries the path and the autoplay flag so receivers can act
	            	// without a download.
	            	cache.setStatus(itemId, CacheStatus.READY);
	                Intent intent = new Intent();
	                intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.ALREADY_IN_CACHE");
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", itemId);
	                intent.putExtra("com.obneria.rivaljo.extra.TO_PATH", filePath);
	                intent.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", autoPlay);
	                sendBroadcast(intent);
	                return true;
            	}
            }
            
            if (ConnectivityChecker.isConnected()) {
            	// Status stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
            	cache.setStatus(itemId, CacheStatus.QUEUED);
        	    // Creates the cache directory before the downloader writes into it; mkdirs leaves
        	    // an existing directory as it is.
        	    new File(cache.getPath()).mkdirs();

            	// The generated path is stored first, so TO_PATH reads back exactly what the cache
            	// now holds.
            	String filePath = cache.generatePath(itemId);
            	cache.setFilePath(itemId, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", itemId);
                intent.putExtra("com.obneria.rivaljo.extra.TO_PATH",
                        cache.getFilePath(itemId));
                // Accept only audio content
                intent.putExtra("com.obneria.rivaljo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", autoPlay);
                // This is always false for the downloader. The overwrite argument only decides
                // whether the on-disk check above is skipped.
                intent.putExtra("com.obneria.rivaljo.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // Reject HTML responses
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obneria.rivaljo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Maps FileDownloader result broadcasts onto cache statuses and re-broadcasts them under
     * AudioCache actions. Every branch ignores ids that are empty or absent from the current map,
     * such as results for an item from a cache that has been switched out meanwhile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	final AudioCacheService service;
    	public FileDownloaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}
        
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		        final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
		        if (updatedUrl != null && updatedUrl.length() > 0 && service.cache.containsItem(updatedUrl)) {
		        	final String filePath = intent.getStringExtra("com.obneria.rivaljo.extra.TO_PATH");
		        	service.cache.setStatus(updatedUrl, CacheStatus.DOWNLOADING);
		        	service.broadcastDownloading(updatedUrl, filePath);
		        }
			} else if ("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		        final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
		        if (updatedUrl != null && updatedUrl.length() > 0 && service.cache.containsItem(updatedUrl)) {
		        	final String filePath = intent.getStringExtra("com.obneria.rivaljo.extra.TO_PATH");
		        	// Setting the flag to true marks the item as holding a file. The delete
		        	// callbacks later reset it to false on success, or back to true on cancel.
		        	service.cache.setItemFlag(updatedUrl, true);
		        	service.cache.setStatus(updatedUrl, CacheStatus.DOWNLOADED);
		        	// The autoplay value given to requestDownload comes back through the
		        	// downloader broadcast and is passed on unchanged.
		        	boolean autoplay = intent.getBooleanExtra("com.obneria.rivaljo.extra.AUTOPLAY", false);
		        	service.broadcastDownloaded(updatedUrl, filePath, autoplay);
		        }
			} else if ("com.obneria.rivaljo.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
		        // A cancel only updates the status. Any broadcast then comes from the map's
		        // listener reacting to that status change.
		        if (updatedUrl != null && updatedUrl.length() > 0 && service.cache.containsItem(updatedUrl)) service.cache.setStatus(updatedUrl, CacheStatus.CANCELLED);
			} else if ("com.obneria.rivaljo.FileDownloader.broadcast.ERROR".equals(action)) {
				final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
		        if (updatedUrl != null && updatedUrl.length() > 0 && service.cache.containsItem(updatedUrl)) {
		        	service.cache.setStatus(updatedUrl, CacheStatus.ERROR);
		            final String errorMessage = intent.getStringExtra("com.obneria.rivaljo.extra.ERROR_MESSAGE");
		            // A non-empty downloader message goes out through broadcastFileError.
		            // Otherwise the generic broadcastError is sent with an empty FILE extra.
		            if (errorMessage != null && errorMessage.length() > 0) {
		            	service.broadcastFileError(errorMessage);
		            } else service.broadcastError();
		        }
			}
		}
    }
    
    /**
     * All three save outcomes end the same way: the saving state is cleared and any file pending
     * from switchCache is loaded. A failed or cancelled save therefore still completes the switch.
     * Broadcasts naming a file other than savingFile are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	final AudioCacheService service;
    	public AudioCacheSaverReceiver(AudioCacheService service) {
    		this.service = service;
    	}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obneria.rivaljo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// Load the cache that was waiting for this save
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						// The next line clears pendingFile even when loadCache returned early, for
						// example because that file was already loading.
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.obneria.rivaljo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					// Load the cache that was waiting for this save
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			} else if ("com.obneria.rivaljo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.savingFile)) {
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					// Load the cache that was waiting for this save
					if (service.pendingFile != null && service.pendingFile.length() > 0) {
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
    }
	/**
	 * On LOADED, it swaps in the map carried by the broadcast, records the file as loadedFile, and
	 * attaches a LoadedCacheListener. On CANCELLED or ERROR, it reports the outcome and leaves the
	 * old map and loadedFile in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	final AudioCacheService service;
    	public AudioCacheLoaderReceiver(AudioCacheService service) {
    		this.service = service;
    	}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.obneria.rivaljo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.loadedFile = filename;
					// The previous map is dropped here; during a switch it was saved before this
					// load started.
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.obneria.rivaljo.extra.AUDIO_CACHE");
					// It could already have changed, this is just to make sure
					if (filename.equals(service.pendingFile)) service.pendingFile = "";
					// Without this, the new map would have no relay, and its status changes would
					// stop producing STATUS_CHANGE broadcasts or reaching the outer listener.
					service.cache.setListener(new LoadedCacheListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.obneria.rivaljo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			} else if ("com.obneria.rivaljo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
				if (filename != null && filename.equals(service.loadingFile)) {
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
    }


    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
     * category to match.
     */
    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", url);
        intent.putExtra("com.obneria.rivaljo.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }
    final void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", url);
        intent.putExtra("com.obneria.rivaljo.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }
    /**
     * The status goes out as its enum name (for example "DOWNLOADED") under FILE rather than
     * FROM_URI, so a receiver can rebuild it with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String url, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.STATUS", status.name());
        intent.putExtra("com.obneria.rivaljo.extra.FILE", url);
        sendBroadcast(intent);
    }
	/**
	 * Uses the same action as broadcastFileError, but also names the item under FILE.
	 */
	final void broadcastErrorMessage(String url, String message) {
	    Intent intent = new Intent();
	    intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.obneria.rivaljo.extra.ERROR_MESSAGE", message);
	    intent.putExtra("com.obneria.rivaljo.extra.FILE", url);
	    sendBroadcast(intent);
	}
    final void broadcastDownloaded(String url, String filePath, boolean autoPlay) {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FROM_URI", url);
        intent.putExtra("com.obneria.rivaljo.extra.TO_PATH", filePath);
        intent.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
    final void broadcastFileError(String message) {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no message, for failures where neither the item nor a
     * message is known.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FILE", "");
        sendBroadcast(intent);
    }
    final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
        intent.setAction("com.obneria.rivaljo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

	/**
	 * Read methods delegate to the current map. Once onDestroy has nulled it, they return false,
	 * NONE, an empty string or CacheItem.empty() instead of throwing.
	 */
	@Override
	public final boolean containsItem(String itemId) {
		return cache != null ? cache.containsItem(itemId) : false;
	}
	@Override
	public final boolean hasFile(String itemId) {
		return cache != null ? cache.hasFile(itemId) : false;
	}
	@Override
	public final CacheStatus getStatus(String itemId) {
		return cache != null ? cache.getStatus(itemId) : CacheStatus.NONE;
	}
	@Override
	public final String getFilePath(String itemId) {
		return cache != null ? cache.getFilePath(itemId) : "";
	}
	@Override
	public final CacheItem getItem(String itemId) {
		return cache != null ? cache.getItem(itemId) : CacheItem.empty();
	}
	@Override
	public final String getItemName(String itemId) {
		return cache != null ? cache.getItemName(itemId) : "";
	}
	@Override
	public final String getPath() {
		return cache != null ? cache.getPath() : "";
	}
	@Override
	public final String generatePath(String itemId) {
		return cache != null ? cache.generatePath(itemId) : "";
	}
	/**
	 * Sets only the outer listener. The map's own listener stays the internal relay, which
	 * forwards to this field.
	 */
	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	// Messaging calls
	@Override
	public final void setProgress(String itemId, int progress) {
		if (cache != null) cache.setProgress(itemId, progress);
	}
	@Override
	public final void setItemInfo(String itemId, int size, CacheStatus status) {
		if (cache != null) cache.setItemInfo(itemId, size, status);
	}
	@Override
	public final void setItemFlag(String itemId, boolean flag) {
		if (cache != null) cache.setItemFlag(itemId, flag);
	}
	@Override
	public final void setStatus(String itemId, CacheStatus status) {
		if (cache != null) cache.setStatus(itemId, status);
	}
	@Override
	public final void setFilePath(String itemId, String fileName) {
		if (cache != null) cache.setFilePath(itemId, fileName);
	}

    /**
     * Relay attached to the map created in onCreate. Info and status changes become STATUS_CHANGE
     * broadcasts and are also forwarded; inserts, removals and progress go only to the outer
     * listener, when one is set.
     */
    private class ServiceCacheListener implements AudioCacheListener {
    	final AudioCacheService service;
    	public ServiceCacheListener(AudioCacheService service) {
    		this.service = service;
    	}
		@Override
		public void OnCacheInfoChange(AudioCacheStore cache, String itemId, int size, CacheStatus status) {
			service.broadcastStatusChange(itemId, status);
			if (service.listener != null) service.listener.OnCacheInfoChange(cache, itemId, size, status);
		}
		@Override
		public void OnCacheItemInserted(AudioCacheStore cache, String itemId, String[] idPath) {
			if (service.listener != null) service.listener.OnCacheItemInserted(cache, itemId, idPath);
		}
		@Override
		public void OnCacheItemRemoved(AudioCacheStore cache, String itemId) {
			if (service.listener != null) service.listener.OnCacheItemRemoved(cache, itemId);
		}
		@Override
		public void OnCacheStatusChange(AudioCacheStore cache, String itemId, CacheStatus status) {
			service.broadcastStatusChange(itemId, status);
			if (service.listener != null) service.listener.OnCacheStatusChange(cache, itemId, status);
		}
		@Override
		public void OnCacheProgressChange(AudioCacheStore cache, String itemId, int progress) {
			if (service.listener != null) service.listener.OnCacheProgressChange(cache, itemId, progress);
		}
    }

    /**
     * Same relay as ServiceCacheListener, but for a map received from the loader. It reaches the
     * service through the receiver that attached it.
     */
    private class LoadedCacheListener implements AudioCacheListener {
    	final AudioCacheLoaderReceiver receiver;
    	public LoadedCacheListener(AudioCacheLoaderReceiver receiver) {
    		this.receiver = receiver;
    	}
		@Override
		public void OnCacheInfoChange(AudioCacheStore cache, String itemId, int size, CacheStatus status) {
			receiver.service.broadcastStatusChange(itemId, status);
			if (receiver.service.listener != null) receiver.service.listener.OnCacheInfoChange(cache, itemId, size, status);
		}
		@Override
		public void OnCacheItemInserted(AudioCacheStore cache, String itemId, String[] idPath) {
			if (receiver.service.listener != null) receiver.service.listener.OnCacheItemInserted(cache, itemId, idPath);
		}
		@Override
		public void OnCacheItemRemoved(AudioCacheStore cache, String itemId) {
			if (receiver.service.listener != null) receiver.service.listener.OnCacheItemRemoved(cache, itemId);
		}
		@Override
		public void OnCacheStatusChange(AudioCacheStore cache, String itemId, CacheStatus status) {
			receiver.service.broadcastStatusChange(itemId, status);
			if (receiver.service.listener != null) receiver.service.listener.OnCacheStatusChange(cache, itemId, status);
		}
		@Override
		public void OnCacheProgressChange(AudioCacheStore cache, String itemId, int progress) {
			if (receiver.service.listener != null) receiver.service.listener.OnCacheProgressChange(cache, itemId, progress);
		}
    }

    /**
     * Finishes a DeleteTask for one item. Success clears the item flag and cancel sets it back to
     * true, and both mark the item READY. Those cache writes are posted to the service handler,
     * while the DELETED broadcast on success is sent from the calling thread. An error only
     * broadcasts the message and leaves the entry unchanged.
     */
    private class DeleteCallback implements DeleteTask.DeleteCallback {
    	final AudioCacheService service;
    	final String itemId;
    	final String filePath;
    	public DeleteCallback(AudioCacheService service, String itemId, String filePath) {
    		this.service = service;
    		this.itemId = itemId;
    		this.filePath = filePath;
    	}
		@Override
		public void onComplete() {
			Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because onDestroy may have nulled cache by the
                    // time the post runs.
                    if (service.cache != null) {
		            	service.cache.setItemFlag(itemId, false);
		            	service.cache.setStatus(itemId, CacheStatus.READY);
                    }
	            }
	        };
	        service.handler.post(r);
			service.broadcastDeleted(itemId, filePath);
		}
		@Override
		public void onCancel() {
			Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (service.cache != null) {
		            	service.cache.setItemFlag(itemId, true);
		            	service.cache.setStatus(itemId, CacheStatus.READY);
                    }
	            }
	        };
	        service.handler.post(r);
		} 

		@Override
		public void onError(String errorMessage) {
			broadcastErrorMessage(itemId, errorMessage);
		}
    }


	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	/**
	 * Returning true makes the system call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}


	/**
	 * Ensures a real map exists, replacing null or the EMPTY sentinel, and attaches the relay
	 * listener. It then registers the three result receivers; the null checks keep any receiver
	 * from being registered twice.
	 */
	@Override
	public void onCreate() {
	    if (cache == null || cache == AudioCacheMap.EMPTY) {
	    	cache = new AudioCacheMap();
	    }
	    cache.setListener(new ServiceCacheListener(this));
	    // Set here so the context is in place before requestDownload or deleteItem query
	    // connectivity.
	    ConnectivityChecker.setContext(getApplicationContext());

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obneria.rivaljo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obneria.rivaljo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.obneria.rivaljo.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obneria.rivaljo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obneria.rivaljo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, intentFilter);
            	// A fresh registration starts with no save considered in flight. The loader block
            	// below does the same for loads.
            	saving = false;
            	savingFile = "";
            }
        }
        if (loaderReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.obneria.rivaljo.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obneria.rivaljo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obneria.rivaljo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, intentFilter);
            	loading = false;
            	loadingFile = "";
            }
        }
	}
	/**
	 * On API 33 and later, the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. Earlier versions instead require senders to hold this package's
	 * INTERNAL_BROADCAST permission.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter, getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}
	/**
	 * Unregisters the receivers and clears the in-flight markers before calling saveCache, so the
	 * save of loadedFile is not skipped as a repeat of savingFile; an empty loadedFile saves
	 * nothing. The map is then detached and dropped, after which the store methods return
	 * defaults.
	 */
	@Override
	public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(loadedFile);
        if (cache != null) {
        	// Don't need it anymore
        	cache.setListener(null);
        }
        cache = null;
	}
	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a fixed default
	 * filename when none is given. DOWNLOAD and DELETE pass the FROM_URI extra to requestDownload
	 * and deleteItem and ignore their results. START and SET_ITEM do nothing beyond starting the
	 * service, and unknown actions fall through.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.obneria.rivaljo.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.obneria.rivaljo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.obneria.thebest_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.obneria.rivaljo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.obneria.thebest_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.obneria.rivaljo.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.obneria.rivaljo.AudioCache.action.DOWNLOAD")) {
	        final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
	        final boolean overwrite = intent.getBooleanExtra("com.obneria.rivaljo.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.obneria.rivaljo.extra.AUTOPLAY", false);
	    	requestDownload(updatedUrl, overwrite, autoplay);
		} else if (action.equals("com.obneria.rivaljo.AudioCache.action.DELETE")) {
	        final String updatedUrl = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
	    	deleteItem(updatedUrl);
		}
		
	    // If the system kills the process, the service is not recreated until another start
	    // request arrives.
	    return START_NOT_STICKY;
	}
}
