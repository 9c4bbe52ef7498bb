/*
 * Refreshes GroupMemberNameCache in the background. Each start request carries a content URI,
 * which is queried on a private HandlerThread, and every readable GroupMember row is written into
 * the cache in one batch. Requests are handled one at a time in arrival order, and each handled
 * start, including one with a null intent, ends in GroupMemberNameCache.finishStartingService so
 * that the caller's wake lock can be released.
 */
package com.obvalin.rongtalk.message;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.obvalin.ngcc.utils.NLog;
import com.quavora.ucp.data.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberNameCacheService extends Service
{
    private Looper looper;
    private CommandHandler handler;
    
    @Override
    public void onCreate()
    {
        HandlerThread thread = new HandlerThread("GroupMemberName", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new CommandHandler(looper);
    }
    
    /**
     * Only queues the work; the start ID travels in arg1 so the handler can pass it on to
     * finishStartingService. START_NOT_STICKY means the system does not recreate the service with
     * a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        NLog.i("GroupMemberName", "onStartCommand() startId:" + startId + ", intent:" + intent);
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        
        handler.sendMessage(message);
        
        return START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
        // Stops the worker thread; any messages still queued are discarded.
        looper.quit();
    }
    
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    
    final class CommandHandler extends Handler
    {
        public CommandHandler(Looper looper)
        {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message message)
        {
            int startId = message.arg1;
            Intent intent = (Intent)message.obj;
            
            if (intent == null)
            {
                GroupMemberNameCache.finishStartingService(GroupMemberNameCacheService.this, startId);
                return;
            }
            try
            {
                String uriString = intent.getStringExtra("uri");
                NLog.i("GroupMemberName", "uri = " + uriString);
                Uri uri = Uri.parse(uriString);
                // Queries all columns of whatever URI the observer reported, and each row the
                // cursor returns becomes one cache entry.
                Cursor cursor = getBaseContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null)
                {
                    NLog.i("GroupMemberName", "cursor size = " + cursor.getCount());
                    
                    List<GroupMemberNameCache.Entity> entitys = new ArrayList<GroupMemberNameCache.Entity>();
                    while (cursor.moveToNext())
                    {
                        // Rows that GroupMember.readEntity turns into null are skipped.
                        GroupMember gm = GroupMember.readEntity(cursor);
                        if (gm != null)
                            entitys.add(new GroupMemberNameCache.Entity(gm.getUri(), gm.getGroupUri(), gm.getName(), gm.getNickName()));
                    }
                    cursor.close();
                    GroupMemberNameCache.put(entitys);
                }
            }
            catch (Exception e)
            {
                NLog.e("GroupMemberName", "", e);
            }
            finally
            {
                // Runs on success, on a null cursor and on an exception alike, so every start that
                // reaches the try block is accounted for.
                GroupMemberNameCache.finishStartingService(GroupMemberNameCacheService.this, startId);
            }
        }
    }
}
