/*
 * Caches each group member's display name and nickname in a private SharedPreferences file, keyed
 * by member number plus group URI, and keeps that file in step with the group-member content
 * provider. Static put, get and del methods read and write the file directly. The singleton's
 * registerObserver sets up a ContentObserver on a background HandlerThread, and its WorkHandler
 * turns change notifications into starts of GroupMemberNameCacheService, with full-table refreshes
 * throttled to one per 2000 ms. beginStartingService takes a shared partial wake lock before each
 * start, and finishStartingService, which the service calls when a command is done, releases it.
 * registerObserver must run before notifications flow, and unregisterObserver stops both the
 * thread and the observer.
 */
package com.obvalin.rongtalk.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.provider.Urcs;

import java.util.List;

public class GroupMemberNameCache
{
    /**
     * One member's cached values. The service fills number from the member's URI and groupUri from
     * its group's URI, and put(List) skips any entity where either is empty.
     */
    public static class Entity
    {
        public String number;
        public String groupUri;
        public String name;
        public String nickName;
        public Entity()
        {            
        }
        
        public Entity(String number, String groupUri, String name, String nickName)
        {
            this.number = number;
            this.groupUri = groupUri;
            this.name = name;
            this.nickName =  nickName;
        }
    }
    
    /**
     * The observer and the handler's looper are created once by registerObserver and cleared by
     * unregisterObserver, so repeated register calls reuse them.
     */
    private ContentObserver observer;
    private Looper looper;
    private WorkHandler handler;
    /**
     * Shared by all service starts. Reference counting is turned off, so one release drops the
     * lock however many acquires came before it.
     */
    static PowerManager.WakeLock wakeLock;    
    public static final String GROUP_MEMBER_NAME_CACHE = "group_member_name_cache";
    public static final int DELAYED = 100;
    
    
    /**
     * Listeners get one callback per changed key, and keys have the form number + groupUri +
     * "name" or "nick_name", as built by buildKey.
     */
    public static void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
    }
    
    public static void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
    }
    
    /**
     * Writes the name and the nickname in two separate synchronous commits, so a listener can see
     * the name updated before the nickname. An empty number or group URI makes the call a no-op.
     */
    public static void put(String number, String groupUri, String name, String nickName)
    {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(groupUri))
            return;
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        preferences.edit().putString(buildKey(number, groupUri, "name"), name).commit();
        preferences.edit().putString(buildKey(number, groupUri, "nick_name"), nickName).commit();
    }
    
    /**
     * Batch form used by the service: every valid entity is written through one editor and
     * persisted with a single commit.
     */
    public static void put(List<Entity> entitys)
    {
        if (entitys == null || entitys.size() < 1)
            return;
        
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        
        for (Entity entity : entitys)
        {
            // The entry is skipped rather than aborting the loop, so one incomplete row does not
            // lose the rest of the batch.
            if (TextUtils.isEmpty(entity.number) || TextUtils.isEmpty(entity.groupUri))
                continue;            
            
            editor.putString(buildKey(entity.number, entity.groupUri, "name"), entity.name);
            editor.putString(buildKey(entity.number, entity.groupUri, "nick_name"), entity.nickName);
        }
        editor.commit();
    }
    
    public static void putName(String number, String groupUri, String name)
    {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(groupUri))
            return;
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        preferences.edit().putString(buildKey(number, groupUri, "name"), name).commit();
    }
    
    public static void putNickName(String number, String groupUri, String nickName)
    {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(groupUri))
            return;
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        preferences.edit().putString(buildKey(number, groupUri, "nick_name"), nickName).commit();
    }
    
    /**
     * Returns null when nothing was stored for the pair. The arguments are not checked, so a null
     * number or group URI is concatenated into the lookup key as the text "null".
     */
    public static String getName(String number, String groupUri)
    {
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        String name = preferences.getString(buildKey(number, groupUri, "name"), null);
        return name;
    }
    
    public static String getNickName(String number, String groupUri)
    {
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        String name = preferences.getString(buildKey(number, groupUri, "nick_name"), null);
        return name;
    }
    
    /**
     * Removes both fields in two commits; removing keys that are absent leaves the stored values
     * unchanged.
     */
    public static void del(String number, String groupUri)
    {
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        preferences.edit().remove(buildKey(number, groupUri, "name")).commit();
        preferences.edit().remove(buildKey(number, groupUri, "nick_name")).commit();
    }
    
    /**
     * Drops every cached member of every group in one commit.
     */
    public static void clear()
    {
        SharedPreferences preferences = App.getAppContext().getSharedPreferences(GROUP_MEMBER_NAME_CACHE, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }
    
    /**
     * Concatenates the parts with no separator; for example, number "100" in group "g1" with key
     * "name" gives "100g1name". An empty key leaves just number + groupUri, but every caller here
     * passes "name" or "nick_name".
     */
    private static String buildKey(String number, String groupUri, String key)
    {
        if (TextUtils.isEmpty(key))
            return number + groupUri;
        else
            return number + groupUri + key;
    }
    
    private static GroupMemberNameCache instance = null;
    
    private GroupMemberNameCache()
    {
    }
    
    /**
     * Lazily creates the single instance with double-checked locking on the class object; the
     * instance holds the observer and the worker-thread state.
     */
    public static GroupMemberNameCache getInstance()
    {
        if (instance == null)
        {
            synchronized (GroupMemberNameCache.class)
            {
                if (instance == null)
                {
                    instance = new GroupMemberNameCache();
                }
            }
        }
        return instance;
    }
    
    /**
     * Creates the background HandlerThread and its WorkHandler on the first call, then registers
     * one observer on the group-member URI, including descendant URIs. Because the handler is
     * passed to the observer, onChange runs on that thread.
     */
    public void registerObserver(Context context)
    {
        NLog.i("GroupMemberName", "registerObserver");
        if (handler == null)
        {
            HandlerThread thread = new HandlerThread("GroupMemberName", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            looper = thread.getLooper();
            handler = new WorkHandler(looper);
        }
        if (observer == null)
        {
            observer = new ContentObserver(handler)
            {
                @Override
                public void onChange(boolean selfChange, Uri uri)
                {
                    NLog.i("GroupMemberName", "app got group member change");
                    super.onChange(selfChange, uri);

                    if (uri != null)
                    {
                        // Changes to the whole group-member table are coalesced: any pending
                        // what==1 message is removed and replaced, and the new one is delivered no
                        // sooner than 2000 ms after the last such start.
                        if (GroupMemberContentProvider.CONTENT_URI.toString()
                                .equals(uri.toString()))
                        {
                            handler.removeMessages(1);
                            Message message = handler.obtainMessage(1);
                            message.obj = uri;
                            
                            // lastStartTime is 0 until the first what==1 message runs, so the
                            // first change goes out at once. For example, a start 500 ms ago gives
                            // an interval of 500 and a 1500 ms delay; a zero or negative interval
                            // waits the full 2000 ms.
                            long interval = System.currentTimeMillis() - lastStartTime;
                            if (interval >= 2000)
                            {
                                handler.sendMessage(message);
                            }
                            else
                            {
                                long delay = interval > 0 ? 2000 - interval : 2000;
                                handler.sendMessageDelayed(message, delay);
                            }
                        }
                        else
                        {
                            // Any other URI is sent at once with what 0; it is not throttled and
                            // does not move lastStartTime.
                            Message message = handler.obtainMessage();
                            message.obj = uri;
                            handler.sendMessage(message);
                        }
                    }
                
                }
            };
            context.getContentResolver().registerContentObserver(Urcs.GroupMember.CONTENT_URI, true, observer);
        }
    }
    
    /**
     * Quitting the looper discards messages still queued. A later registerObserver rebuilds both
     * the thread and the observer.
     */
    public void unregisterObserver(Context context)
    {
        NLog.i("GroupMemberName", "unregisterObserver");
        if (looper != null)
        {
            looper.quit();
            handler = null;
            looper = null;
        }
        
        if (observer != null)
        {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
    
    
    /**
     * Runs on the observer's thread and forwards each message's URI to the service. Only what==1
     * messages record the start time that the throttle in onChange measures from.
     */
    final class WorkHandler extends Handler
    {
        public WorkHandler(Looper looper)
        {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message message)
        {
            Uri uri = (Uri)message.obj;
            if (uri == null)
            {
                NLog.i("GroupMemberName", "handle message : uri is null");
                return;
            }
            else
            {
                beginStartingService(App.getContext(), uri.toString());
                if (message.what == 1)
                    lastStartTime = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * The lock keeps wake-lock creation, the acquire and the service start atomic with respect to
     * finishStartingService, which runs on the service's thread. Each call acquires again, and
     * with reference counting off a single release undoes them all.
     */
    public static void beginStartingService(Context context, String uri)
    {
        if (TextUtils.isEmpty(uri))
            return;
        
        synchronized (lock)
        {
            if (wakeLock == null)
            {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(); // Make sure the device does not go to sleep
                                // until intent is received.
            
            Intent intent = new Intent(context, GroupMemberNameCacheService.class);
            intent.putExtra("uri", uri);
            context.startService(intent);
        }
    }
    
    /**
     * Written by WorkHandler and read by the observer callback, both of which run on the same
     * HandlerThread.
     */
    private static long lastStartTime;
    
    private static final Object lock = new Object();

    /**
     * stopSelfResult returns true only when startId is the service's most recent start. The wake
     * lock is therefore released only when the last queued start has been handled and the service
     * stops; earlier start IDs leave it held.
     */
    public static void finishStartingService(Service service, int startId)
    {
        synchronized (lock)
        {
            if (wakeLock != null)
            {
                NLog.v("GroupMemberName", "finishStartingService() startId: " + startId + " service: " + service.getClass().getName());
                if (service.stopSelfResult(startId))
                {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Checks for the preference XML under the app data directory, the parent of getFilesDir(),
     * without loading the preferences. Any exception, such as a missing parent directory, yields
     * false.
     */
    public static boolean groupMemberNameCacheExist(Context context)
    {
        boolean exist = false;
        try
        {
            java.io.File file = context.getFilesDir();
            if (file == null)
                NLog.i("GroupMemberName", "getFilesDir got null");
            else
            {
                java.io.File pathFile = new java.io.File(file.getParentFile().getAbsolutePath() + "/shared_prefs/" + GROUP_MEMBER_NAME_CACHE +".xml");
                exist = pathFile.exists();
            }
                
        }
        catch (Exception e)
        {
        }
        return exist;
    }
    
}
