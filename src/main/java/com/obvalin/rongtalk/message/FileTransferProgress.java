/*
 * Tracks file-transfer progress per message id and pushes changes to listeners. Each TransferState
 * holds a percentage, a state code and its own listener list. setProgress posts one notification
 * batch to App.asyncHandler covering both the global and the per-message listeners. A progress of
 * FAILED or below counts as failure, and SUCCESS or above as completion. cleanUp runs from a
 * background thread and from every update, nulling entries left untouched for ten minutes, while
 * getProgress reports FAILED for unfinished transfers idle for over 32 seconds.
 */
package com.obvalin.rongtalk.message;

import android.content.Intent;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileTransferProgress
{
	private static FileTransferProgress instance;
	
	public static final String ACTION_FILE_TRANSFER_PROGRESS = "com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS";
	public static final int FAILED = -1;
    public static final int DOWNLOADING = 1;
    public static final int STOP = 2;
    public static final int SUCCESS = 100;
	
	/**
	 * One flag for all transfers; the per-message setIsInterrupt overwrites it too.
	 */
	private boolean interrupted = false;
	/**
	 * Values can be null: cleanUp keeps expired keys with null values, and lookups treat null like
	 * a missing entry.
	 */
	private Map<String, TransferState> transfers;
	/**
	 * Global listeners, notified for every message's progress.
	 */
	private List<ProgressCallback> callbacks;
	
	public static interface ProgressCallback
	{
		public void onProgress(String messageId, int progress);
		public void onFailed(String messageId);
		public void onSuccess(String messageId);
		public void onStateChanged(String messageId, int state);
	}
	
	class TransferState
	{
		protected String messageId;
		protected int progress;
		protected long startTime;
		protected long lastUpdateTime;
		protected int state;
		
		protected List<ProgressCallback> callbacks = new ArrayList<ProgressCallback>();
	
		/**
		 * A new transfer starts in STOP until its first setProgress switches it to DOWNLOADING.
		 */
		public TransferState(String messageId, int progress, long startTime)
		{
			this.messageId = messageId;
			this.progress = progress;
			this.startTime = startTime;
			this.lastUpdateTime = startTime;
			this.state = STOP;
		}
		
		public TransferState(String messageId, int progress)
		{
			this(messageId, progress, System.currentTimeMillis());
		}
		
		/**
		 * Both ages count from lastUpdateTime, which only the constructor and setProgress advance.
		 * E.g. with the last update at 0 ms and a check at 40000 ms, the transfer is stalled (over
		 * 32000) but not expired (under 600000).
		 */
		public boolean isExpired()
		{
			long now = System.currentTimeMillis();
			return (now - lastUpdateTime) > 600000; // 10min
		}
		
		public boolean isStalled()
		{
			long now = System.currentTimeMillis();
			return (now - lastUpdateTime) > 32000; // 32s
		}
		
		public void setProgress(final int progress)
		{
			this.progress = progress;
			this.lastUpdateTime = System.currentTimeMillis();
            // Any value, including -1 or 100, sets DOWNLOADING, so onStateChanged reports
            // DOWNLOADING after onFailed or onSuccess as well.
            this.state = DOWNLOADING;
			if(callbacks.size() != 0 || FileTransferProgress.this.callbacks.size() != 0)
			{
				// Listeners are copied into a snapshot now, global ones first, so later subscribe
				// or unSubscribe calls do not change this batch. A listener held in both lists is
				// called twice.
				final List<ProgressCallback> array = new ArrayList<ProgressCallback>();
				array.addAll(FileTransferProgress.this.callbacks);
				array.addAll(callbacks);
				NLog.d("FileTransferProgress", " array.size() == " + array.size());
				App.asyncHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// progress is captured when posting, but state and messageId are fields
						// read when the task runs, so state may reflect a later change.
						for(ProgressCallback callback : array)
						{
							try
							{
								// E.g. -1 calls onFailed, 100 calls onSuccess and 42 calls
								// onProgress, each followed by onStateChanged. An exception from
								// one listener is logged and the rest still run.
								if(progress <= FAILED)
									callback.onFailed(messageId);
								else if(progress >= SUCCESS)
									callback.onSuccess(messageId);
								else
									callback.onProgress(messageId, progress);
                                callback.onStateChanged(messageId, state);
							}
							catch(Exception e)
							{
                                NLog.e("FileTransferProgress", e);
							}
						}
					}
				});
			}
		}
	}
	
    public static FileTransferProgress getInstance()
	{
		if(instance == null)
		{
			synchronized(FileTransferProgress.class)
			{
				if(instance == null)
				{
					instance = new FileTransferProgress();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * True only for 0 to 99: -1 gives false, 0 and 99 give true, 100 gives false.
	 */
	public static boolean progressing(int progress)
	{
		if(progress <= FAILED)
			return false;
		if(progress < SUCCESS)
			return true;
		return false;
	}
	
	private FileTransferProgress()
	{
		transfers = new HashMap<String, TransferState>();
		callbacks = new ArrayList<ProgressCallback>();
		// Wakes every 30 s to run cleanUp. The first instance check comes after a full sleep, when
		// getInstance has already stored the instance, and instance is never cleared here, so the
		// thread keeps running.
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				
				do{
					try
					{
						Thread.sleep(30000);
						cleanUp();
					}
					catch (Exception e)
					{
                        NLog.e("FileTransferProgress", e);
					}

				}while(instance != null);
			}
		}.start();
	}

    /**
     * An existing transfer is resumed as it is, but a missing one, or one at -1, restarts from
     * breakpoint. E.g. a transfer at -1 restarted with breakpoint 40 reports 40. updateProgress
     * then notifies listeners, and the broadcast informs receivers.
     */
    public synchronized void startTransfer(String messageId, int breakpoint)
    {
    	NLog.i("FileTransferProgress", "startTransfer, messageID = " + messageId + " breakpoint:" + breakpoint);
    	
        if(TextUtils.isEmpty(messageId))
            return;
        TransferState state = transfers.get(messageId);
        if (state==null || state.progress==-1) {
		    state = new TransferState(messageId, breakpoint);
		    transfers.put(messageId, state);
        }
		updateProgress(messageId, state.progress);

        Intent intent = new Intent(ACTION_FILE_TRANSFER_PROGRESS);
        App.getContext().sendBroadcast(intent);
    }

    /**
     * Only a value from 0 to 99 can create an entry, so a first report of -1 or 100 for an unknown
     * id is dropped without notification. An existing entry accepts any value.
     */
    public synchronized void updateProgress(String messageId, int progress)
    {
        NLog.v("FileTransferProgress", "updateProgress, progress = " + progress);
    	if(TextUtils.isEmpty(messageId))
    		return;
    		
    	// Runs first, so an expired entry reads as null and a new in-range report starts a fresh
    	// TransferState.
    	cleanUp();
    	TransferState state = transfers.get(messageId);
    	if(progress >= 0 && progress < 100 && state == null)
    	{
    		state = new TransferState(messageId, progress);
    		transfers.put(messageId, state);
    	}
    	if(state != null)
    	{
    		state.setProgress(progress);
    	}
    }


    /**
     * Sets only the state code: no listener is called and no broadcast is sent. An unknown id is
     * just logged.
     */
    public synchronized void updateProgressState(String messageId, int downLoading)
    {
        NLog.v("FileTransferProgress", "updateProgress, downLoading = " + downLoading);
        if(TextUtils.isEmpty(messageId))
            return;

        cleanUp();
        TransferState state = transfers.get(messageId);
        if(null != state)
        {
            state.state = downLoading;
        }
        else
        {
            NLog.e("FileTransferProgress", " progress is null ! ");
        }
    }
	
	/**
	 * Moves every unfinished DOWNLOADING transfer to STOP and sends one broadcast if anything
	 * changed; listeners are not called.
	 */
	private synchronized void stopDownloading() {
        boolean isChanged = false;
        Iterator iterator = transfers.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (null != entry.getValue())
            {
                TransferState state = transfers.get(entry.getKey());
                if (null != state)
                {
                    if (state.state == DOWNLOADING && state.progress < SUCCESS) {
                        state.state = STOP;
                        isChanged = true;
                    }
                }
            }
        }
        
        if(isChanged)
        {
            Intent intent = new Intent(ACTION_FILE_TRANSFER_PROGRESS);
            App.getContext().sendBroadcast(intent);
        }
    }
	
	/**
	 * Attaches only to a transfer that already exists, so subscribing before startTransfer or
	 * updateProgress creates it has no effect. A listener already in the list is not added again.
	 */
	public synchronized void subscribe(String messageId, ProgressCallback callback)
	{
		NLog.i("FileTransferProgress", "subscribe");
		
		if(TextUtils.isEmpty(messageId) || callback == null)
			return;
		
		TransferState transfer = transfers.get(messageId);
		if(transfer != null && !transfer.callbacks.contains(callback))
		{
			transfer.callbacks.add(callback);
		}
	}
	
	public synchronized void unSubscribe(String messageId, ProgressCallback callback)
	{
		NLog.i("FileTransferProgress", "unSubscribe");
		
		if(TextUtils.isEmpty(messageId))
			return;
		
		TransferState transfer = transfers.get(messageId);
		if(transfer != null && transfer.callbacks.contains(callback))
		{
			transfer.callbacks.remove(callback);
		}
	}
	
	/**
	 * The global list allows duplicates, so a listener added twice is notified twice.
	 */
	public synchronized void subscribe(ProgressCallback callback)
	{
		if(callback != null)
			callbacks.add(callback);
	}
	
	public synchronized void unSubscribe(ProgressCallback callback)
	{
		callbacks.remove(callback);
	}
	
	/**
	 * Returns null for unknown or cleaned-up ids. An unfinished transfer idle for over 32 s reads
	 * as FAILED without changing the stored value, e.g. a stored 60 at 35 s idle returns -1, and
	 * the next update restores it.
	 */
	public synchronized Integer getProgress(String messageId)
	{
		NLog.v("FileTransferProgress", "getProgress:" + messageId);
		
		if(TextUtils.isEmpty(messageId))
			return null;
		
		TransferState transfer = transfers.get(messageId);
		if(transfer == null)
		{
			return null;
		}
		if(transfer.isStalled() && transfer.progress < 100) {
			return FAILED;
		}
		return transfer.progress;
	}
	
	public synchronized Integer getProgressState(String messageId)
	{
        NLog.v("FileTransferProgress", "getProgress:" + messageId);
        if(TextUtils.isEmpty(messageId))
            return null;

        TransferState transfer = transfers.get(messageId);
        if(transfer == null)
        {
            return null;
        }

        return transfer.state;
	}
	
	/**
	 * Expired entries are set to null, not removed, so their keys stay in the map.
	 */
	public synchronized void cleanUp()
	{
        NLog.i("FileTransferProgress", "cleanUp");
		List<String> expiredKeys = new ArrayList<String>();
		for(Map.Entry<String, TransferState> entry : transfers.entrySet())
		{
			if(entry.getValue() != null && entry.getValue().isExpired())
				expiredKeys.add(entry.getKey());
		}
		
		for(String key : expiredKeys)
		{
			transfers.put(key, null);
		}
	}

	public boolean isInterrupt() {
		return interrupted;
	}

	/**
	 * Setting true stops every downloading transfer through stopDownloading; setting false only
	 * clears the flag.
	 */
	public void setIsInterrupt(boolean interrupted) {
		this.interrupted = interrupted;
        if(interrupted)
        {
            stopDownloading();
        }
	}

    /**
     * Sets one transfer's state directly, with no broadcast or listener call; for an unknown id
     * only the shared flag changes.
     */
    public void setIsInterrupt(String messageId, boolean interrupted) {
        this.interrupted = interrupted;

        TransferState state = transfers.get(messageId);
        if(null != state)
        {
            if(interrupted)
            {
                state.state = STOP;
            }
            else
            {
                state.state = DOWNLOADING;
            }
        }
    }
}
