/*
 * Keeps an in-memory, time-sorted list of conversations that pairs SMS/MMS threads with RCS
 * conversations, and gives each pair one view for titles, times, recipients, drafts, read state
 * and deletion. initCache registers two content observers. Each change schedules a debounced
 * CacheReloadTask on the async handler, which calls cacheAllConversations. That method rebuilds
 * only the changed side's lookup maps and copies the other side from the current cache. It then
 * merges and sorts the conversations, swaps all static maps in one step under cacheLock, and
 * notifies observers on the main handler. Static lookups read those maps under the same lock and
 * can fall back to a provider query when autoCreate is set.
 */
package com.android.mms.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.provider.Telephony_;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsApp;
import com.android.mms.transaction.MessagingNotification;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.BroadcastUtils;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.DraftInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.Status;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A single entry in the merged list; either side may be null, and the entry counts as merged only
 * when both are set.
 */
public class MergeConversation {
    public static final boolean PRINT_LOG = false;
    public static final String TAG = "Mms/MergeConversation";
    /**
     * The maps below hold the current cache snapshot. They are replaced as a whole, never edited
     * in place, and are read and written only while holding cacheLock.
     */
    private static HashMap<String, RcsConversation> rcsByNumber ;
    private static HashMap<Long, RcsConversation> rcsById;
    private static HashMap<Long, MmsConversation> mmsByThreadId;

    private static HashMap<String, MmsConversation> mmsByNumber;
    private static HashMap<String, MmsConversation> mmsByRecipientsKey;
    private static ArrayList<MergeConversation> allConversations;
    /**
     * Counts completed cache rebuilds; cleanCache does not reset it, so isCacheLoaded stays true
     * once any rebuild has finished.
     */
    private static int loadCount=0;
    private static Application application;
    private static ContentObserver mmsObserver;
    private static ContentObserver rcsObserver;
    /**
     * Guards the six cache references so that readers see either the old snapshot or the new one,
     * never a mix.
     */
    private static Object cacheLock = new Object();
    private static Handler mainHandler ;
    private static Handler asyncHandler ;
    /**
     * One shared task instance, so removeCallbacks can cancel a pending reload before a new one is
     * posted.
     */
    private static CacheReloadTask reloadTask;

    static {
         // Runs first so every map is non-null before any lookup or rebuild copies from it.
         cleanCache();
         mainHandler= MmsApp.mainHandler();
         asyncHandler=MmsApp.asyncHandler();;
         reloadTask = new CacheReloadTask();
    }
    private static boolean ascendingOrder =false;

    /**
     * Column positions in ALL_THREADS_PROJECTION; these must stay in the same order as that array,
     * or cursor reads pick the wrong columns.
     */
    public static  final class MmsIndex{
         public static final int ID = 0;
         public static final int DATE = 1;
         public static final int MESSAGE_COUNT = 2;
         public static final int RECIPIENT_IDS = 3;
         public static final int SNIPPET = 4;
         public static final int SNIPPET_CS = 5;
         public static final int READ = 6;
         public static final int ERROR = 7;
         public static final int HAS_ATTACHMENT = 8;
    }

    private RcsConversation rcsConversation;
    private MmsConversation mmsConversation;
    private ContactList contacts;


    /**
     * Used by the cache rebuild; pass null for whichever side does not exist.
     */
    public MergeConversation( RcsConversation rcsConversation , MmsConversation mmsConversation) {
        this.rcsConversation =rcsConversation;
        this.mmsConversation =mmsConversation;
    }

    /**
     * Builds an entry with no conversation at all, so isNullConversation is true and getRecipients
     * returns these contacts unchanged.
     */
    public MergeConversation(ContactList contacts) {
        this.contacts =contacts;
    }

    public RcsConversation getRConversation() {
        return rcsConversation;
    }

    public MmsConversation getMmsConversation() {
        return mmsConversation;
    }

    /**
     * A merged entry uses the RCS number. An MMS-only entry uses its serialized recipient list,
     * and an RCS-only entry uses its number. With neither side set, Object's identity string keeps
     * keys distinct.
     */
    public String getKey() {
        if (isMerged()){
            return rcsConversation.getNumber();
        }else if (mmsConversation!=null){
            return mmsConversation.getRecipients().serialize();
        }else if (rcsConversation!=null){
            return rcsConversation.getNumber();
        }else {
            return  super.toString();
        }
    }

    public boolean hasRecipients() {
        return (contacts!=null &&contacts.size()>0)
                ||(rcsConversation!=null && !TextUtils.isEmpty(rcsConversation.getNumber()))
                ||(mmsConversation!=null && mmsConversation.getRecipients()!=null && mmsConversation.getRecipients().size()>0 );
    }

    public void blockingMarkAsRead() {
        if (rcsConversation !=null ){
            RcsConversation.markAsRead(MmsApp.getApplication() , rcsConversation.getId());
        }
        if (mmsConversation !=null){
            MmsConversation.blockingMarkAsRead(mmsConversation.getThreadId());
        }
    }

    public long getMThreadId(){
        return mmsConversation==null ? -1:mmsConversation.getThreadId();
    }

    public long getRThreadId() {
        return rcsConversation==null ? -1 : rcsConversation.getId();
    }

    /**
     * Group, broadcast and public-account RCS chats show their subject. Every other case joins
     * recipient names with commas.
     */
    public String getTitle() {
       if (rcsConversation!=null){
           ChatType chatType = rcsConversation.getChatType();
           if (chatType==ChatType.GROUP ||chatType==ChatType.BROADCAST ||chatType==ChatType.PUBLICACCOUNT) {
               return rcsConversation.getSubject();
           }
       }
       return getRecipients().formatNames(",") ;
    }

    /**
     * The subtitle comes from whichever side is newer. A tie goes to the MMS snippet, because RCS
     * wins only when its time is strictly greater.
     */
    public String getSubTitle() {
        if (isMerged()) {
           return  rcsConversation.getTime().getTime()>mmsConversation.getDate()? rcsConversation.getDescription():mmsConversation.getSnippet();
        }else  {
            return rcsConversation!=null ? rcsConversation.getDescription():mmsConversation.getSnippet();
        }
    }

    /**
     * The newest of the two sides, with a missing side counted as 0. For example, MMS at 1000 and
     * RCS at 1500 gives 1500.
     */
    public long getTime(){
        long mTime = (mmsConversation!=null ? mmsConversation.getDate():0);
        long rTime = (rcsConversation!=null && rcsConversation.getTime()!=null ?rcsConversation.getTime().getTime():0);
        return mTime>rTime ? mTime : rTime ;
    }

    /**
     * Same as getTime() except that the RCS time is read from that conversation's latest chat row.
     * That needs a provider query, so avoid calling it on the main thread.
     */
    public long getTime(Context context){
        long mTime = (mmsConversation!=null ? mmsConversation.getDate():0);
        long rTime = (rcsConversation!=null && rcsConversation.getTime()!=null ? readLastChatTime(context ,rcsConversation):0);
        return mTime>rTime ? mTime : rTime ;
    }
    /**
     * Returns the time of the newest ChatInfo row for this conversation, sorted by TIME DESC, or
     * -1 when there are no rows. With -1, any MMS date of 0 or more wins in getTime(Context).
     */
    private long readLastChatTime(Context context ,RcsConversation rConv){
        Cursor cursor = context.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI,null,"CONVERSATION_ID=?",new String[]{Long.toString(rConv.getId())},"TIME DESC");
        NLog.d("Mms/MergeConversation", "rConv.getId(): "+rConv.getId());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ChatInfo chatInfo = ChatInfo.readEntity(cursor);
                    return chatInfo.getTime().getTime();
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Only the RCS unread count is checked; MMS read state does not affect this result.
     */
    public boolean hasUnread() {
        return (rcsConversation!=null && rcsConversation.getUnReadCount()>0) ;
    }

    public boolean hasError() {
        return ((mmsConversation!=null && mmsConversation.hasError())
                || (rcsConversation!=null && rcsConversation.getStatus() == Status.failed ));
    }

    public boolean hasAttachment() {
        return mmsConversation ==null? false:mmsConversation.hasAttachment();
    }

    public boolean blockingQueryLocked() {
        return mmsConversation ==null? false :MmsConversation.blockingQueryLocked(new long[]{mmsConversation.getThreadId()});
    }

    @Override
    public String toString() {
        return "[mThreadId=" + getMThreadId()
                +", rThreadId=" +getRThreadId()
                + ", title=" + getTitle()
                + ", subTitle=" + getSubTitle()
                + ", time=" + getTime()
                + ", hasError=" + hasError()
                + ", hasUnread=" + hasUnread()
                + ", hasAttach=" + hasAttachment()
                + ", isMerged=" + isMerged()
                + ", numbers=" + getRecipients().serialize() +"]\n";
    }

    public boolean isMerged() {
        return mmsConversation!=null && rcsConversation!=null;
    }
    public boolean isNullConversation(){
        return mmsConversation==null && rcsConversation==null;
    }

    public boolean onlyMms() {
        return mmsConversation !=null && rcsConversation==null;
    }

    public boolean onlyRcs() {
        return mmsConversation==null && rcsConversation!=null;
    }

    public boolean hasRcs() {
        return rcsConversation!=null;
    }

    public boolean hasMms() {
        return mmsConversation!=null;
    }

    /**
     * Computed once and cached in contacts. MMS recipients take priority. SINGLE and DIRECTED RCS
     * chats get one contact, or none if the number is empty. Broadcast lists parse their numbers
     * from the RCS extensions, and any other chat type gets an empty list. With neither side set,
     * this returns the constructor's contacts, which may be null.
     */
    public ContactList getRecipients() {
        if (contacts==null){
            if (mmsConversation!=null){
                contacts =mmsConversation.getRecipients();
            }else if (rcsConversation !=null) {
                ChatType chatType = rcsConversation.getChatType();
                if (chatType == ChatType.SINGLE || chatType == ChatType.DIRECTED) {
                    contacts = new ContactList();
                    if (!TextUtils.isEmpty(rcsConversation.getNumber())) {
                        Contact contact = new Contact(rcsConversation.getNumber());
                        contacts.add(contact);
                    }
                } else if (chatType == ChatType.BROADCAST) {
                    String broadcastListRecipientsNumber = BroadcastUtils.getBroadcastListRecipientsNumber(rcsConversation.getExtensions());
                    if (!TextUtils.isEmpty(broadcastListRecipientsNumber)) {
                        contacts = ContactList.getByNumbers(broadcastListRecipientsNumber, false, false);
                    } else {
                        contacts =new ContactList();
                    }
                } else {
                    contacts =new ContactList();
                }
            }
        }
        return contacts;
    }

    /**
     * Replaces the cached contacts. When there is no MMS side, rcsConversation must be non-null.
     * Any type other than SINGLE or DIRECTED, broadcast included, gets an empty list here.
     */
    public void updateRecipients() {
        if (mmsConversation !=null){
            mmsConversation.updateRecipients();
            contacts = mmsConversation.getRecipients();
        }else {
            ChatType chatType = rcsConversation.getChatType();
            if (chatType== ChatType.SINGLE || chatType == ChatType.DIRECTED) {
                contacts = ContactList.getByNumbers(rcsConversation.getNumber(), false, false);
            }else  {
                contacts =new ContactList();
            }
        }
    }

    public void blockingDelete(boolean deleteLocked) {
        if (rcsConversation!=null){
            RcsConversation.delete(MmsApp.getApplication(),rcsConversation.getId());
        }
        if (mmsConversation!=null) {
            MmsConversation.blockingDelete(MmsApp.getApplication(), mmsConversation.getThreadId(), deleteLocked);
        }
    }

    /**
     * RCS and MMS drafts share one store, told apart by sign. The RCS id is used as is, and the
     * MMS thread id is negated, so MMS thread 42 is stored under -42. An RCS draft is preferred;
     * the MMS draft is tried only when there is none.
     */
    public DraftInfo loadDraft() {
        DraftInfo draft = null;
        if (rcsConversation!=null) {
            draft = MessageHelper.loadDraft(MmsApp.getAppContext(),getRThreadId());
        }

        if (mmsConversation !=null && draft==null){
            draft = MessageHelper.loadDraft(MmsApp.getAppContext(),-mmsConversation.getThreadId());
        }
        return draft;
    }

    /**
     * Empty text deletes the drafts on both sides. Non-empty text is saved to the RCS side only
     * when one exists, otherwise to the MMS side, matching the order in loadDraft.
     */
    public void saveDraft(String draftText) {
        if (TextUtils.isEmpty(draftText)){
            if (rcsConversation!=null) {
                MessageHelper.deleteDraft(MmsApp.getAppContext(), getRThreadId());
            }

            if (mmsConversation !=null) {
                MessageHelper.deleteDraft(MmsApp.getAppContext(), -mmsConversation.getThreadId());
            }
        }else{
            if (rcsConversation !=null) {
                MessageHelper.saveDraft(MmsApp.getAppContext() , getRThreadId(), draftText);
            }else if (mmsConversation !=null) {
                MessageHelper.saveDraft(MmsApp.getAppContext() , -mmsConversation.getThreadId(), draftText);
            }
        }
    }


   /**
    * The "simple" query parameter asks the threads provider for its thread list, read with the
    * columns in ALL_THREADS_PROJECTION.
    */
   public static final Uri sAllThreadsUri =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

   public static final String[] ALL_THREADS_PROJECTION = {
            Telephony.Threads._ID,
            Telephony.Threads.DATE,
            Telephony.Threads.MESSAGE_COUNT,
            Telephony.Threads.RECIPIENT_IDS,
            Telephony.Threads.SNIPPET,
            Telephony.Threads.SNIPPET_CHARSET,
            Telephony.Threads.READ,
            Telephony.Threads.ERROR,
            Telephony.Threads.HAS_ATTACHMENT
    };


    /**
     * Passes null in place of a thread id for MMS, then calls deleteAll for RCS.
     */
    public static void blockingDeleteAll(boolean deleteLocked) {
        Application context = MmsApp.getApplication();
        MmsConversation.blockingDelete(context, null, deleteLocked);
        RcsConversation.deleteAll(context);
    }

    public static boolean blockingQueryAllLocked() {
        // The cast selects the long[] overload when passing null.
        return MmsConversation.blockingQueryLocked((long[])null );
    }

    public static boolean blockingQueryAllLocked(List<Long> mVisibleMThreadIds) {
        return MmsConversation.blockingQueryLocked(mVisibleMThreadIds);
    }
    public static boolean blockingQueryAllLocked(long[] mVisibleMThreadIds) {
        return MmsConversation.blockingQueryLocked(mVisibleMThreadIds);
    }

    /**
     * Only positive ids are acted on, so -1 from getMThreadId or getRThreadId skips that side.
     * Notifications are refreshed either way.
     */
    public static void blockingMarkAsRead(long mThreadId, long rThreadId) {
        if (mThreadId > 0) {
            MmsConversation.blockingMarkAsRead(mThreadId);
        }
        if (rThreadId > 0) {
            RcsConversation.markAsRead(MmsApp.getApplication(), rThreadId);
        }

        MessagingNotification.blockingUpdateAllNotifications(MmsApp.getApplication(),
                -2L);
    }

    public static void blockingMarkAllAsSeen() {
        Application app = MmsApp.getApplication();
        RcsConversation.markAllAsSeen(app);
        MmsConversation.blockingMarkAllAsSeen(app);

        MessagingNotification.blockingUpdateAllNotifications(MmsApp.getApplication(),
                -2L);
    }
    public static void blockingMarkAllAsRead() {
        Application app = MmsApp.getApplication();
        MmsConversation.blockingMarkAllAsRead();
        RcsConversation.markAllAsRead(app);
        MessagingNotification.blockingUpdateAllNotifications(MmsApp.getApplication(),
                -2L);
    }

    /**
     * Sends a delete to each provider's obsolete-thread URI, the MMS/SMS threads provider first
     * and then the RCS provider.
     */
    public static void blockingObsoleteThreads() {
        ContentResolver resolver = MmsApp.getApplication().getContentResolver();
        resolver.delete(Telephony_.Threads.OBSOLETE_THREADS_URI, null, null);
        resolver.delete(Urcs.Conversation.OBSOLETE_URI,null,null);
    }

    /**================   Observer  start   =======================*/

    private static List<ConversationObserver> observers = new LinkedList<ConversationObserver>();
    /**
     * The add is posted to the main handler, so the list is only ever touched on that thread and
     * needs no lock. Registration is therefore not immediate, and a notification posted earlier
     * will not reach this observer.
     */
    public  static void registerObserver(final ConversationObserver observer){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                observers.add(observer);
            }
        });
    }

    /**
     * Also posted, so an observer can still get one queued callback after this call returns.
     */
    public  static void unregisterObserver(final ConversationObserver observer){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                observers.remove(observer);
            }
        });
    }
    public interface ConversationObserver{
        void onConversationChanged();
    }
    /**
     * Delivery happens on the main thread, after the new snapshot has already been published, so
     * observers reading the cache see fresh data.
     */
    private static void notifyObservers() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConversationObserver observer : observers ) {
                    observer.onConversationChanged();
                }
            }
        });
    }

    /**================   Observer  end   =======================*/
    /**=================   CacheManager   start ===================*/
    public static void disableCache(Context context){
        // Locks the same monitor as initCache, so registering and unregistering the observers
        // cannot interleave. The null check makes a repeat call a no-op apart from clearing the
        // cache.
        synchronized(mainHandler){
            if (mmsObserver!=null){
                context.getContentResolver().unregisterContentObserver(mmsObserver);
                context.getContentResolver().unregisterContentObserver(rcsObserver);
                // Pending reloads are cancelled on the async thread, the thread that posted them.
                asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    asyncHandler.removeCallbacks(reloadTask);
                    }
                });
                mmsObserver = null;
                rcsObserver = null;
            }
        }
        // Runs even when the observers were already gone, leaving empty snapshots for all readers.
        cleanCache();
    }

    /**
     * Swaps in new empty maps rather than clearing the old ones, so a caller still holding a copy
     * taken earlier is unaffected.
     */
    public static void cleanCache() {
        synchronized (MergeConversation.cacheLock) {
            MergeConversation.rcsByNumber = new HashMap<String, RcsConversation>(0);
            MergeConversation.rcsById = new HashMap<Long, RcsConversation>(0);
            MergeConversation.mmsByThreadId = new HashMap<Long, MmsConversation>(0);
            MergeConversation.mmsByNumber = new HashMap<String, MmsConversation>(0);
            MergeConversation.mmsByRecipientsKey = new HashMap<String, MmsConversation>(0);
            MergeConversation.allConversations = new ArrayList<MergeConversation>(0);
        }
    }

    /**
     * Registers the observers only once, guarded by mmsObserver being null. Both observers deliver
     * onChange on the async handler, so the task's flags are only touched on that thread.
     */
    public static void initCache(Application context){
        if (context == null) return;
        application =context;
        synchronized (mainHandler){
            if (mmsObserver==null) {
                // Debounces changes: each change cancels the pending reload and schedules it again
                // 300 ms later, so a burst of changes leads to one rebuild 300 ms after the last
                // one. The flags only ever become true here and are reset after the task runs, so
                // an MMS change followed by an RCS change within the window rebuilds both sides.
                mmsObserver = new ContentObserver(asyncHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        asyncHandler.removeCallbacks(reloadTask);
                        reloadTask.mmsChanged= true;
                        asyncHandler.postDelayed(reloadTask, 300);
                    }
                };

                rcsObserver = new ContentObserver(asyncHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        asyncHandler.removeCallbacks(reloadTask);
                        reloadTask.rcsChanged = true;
                        asyncHandler.postDelayed(reloadTask, 300);
                    }
                };
                application.getContentResolver().registerContentObserver(Telephony_.MmsSms.CONTENT_URI, true, mmsObserver);
                application.getContentResolver().registerContentObserver(Urcs.Conversation.CONTENT_URI,true,rcsObserver);
                // The first load runs only when a logged-in number exists. Otherwise the first
                // reload waits for a provider change or an explicit reload call.
                if (!TextUtils.isEmpty(LoginState.getNumber())) {
                    reload();
                }
            }
        }
    }

    /**
     * Forces a full rebuild of both sides. The flags are set inside a posted runnable so that,
     * like the observers, only the async thread writes them. The task is posted with no delay.
     */
    public static void reload() {
        asyncHandler.post(new Runnable() {
            @Override
            public void run() {
                asyncHandler.removeCallbacks(reloadTask);
                reloadTask.mmsChanged= true;
                reloadTask.rcsChanged= true;
                asyncHandler.post(reloadTask);
            }
        });
    }

    static class CacheReloadTask implements Runnable{
       private boolean mmsChanged =false;
       private  boolean rcsChanged =false;

        private CacheReloadTask() {}

        @Override
        public void run() {
            // The flags are cleared only after the rebuild has finished. No change can slip in
            // between, because observer callbacks run on the same thread.
            cacheAllConversations(mmsChanged,rcsChanged);
            mmsChanged = false ;
            rcsChanged = false;
        }
    }
    /**
     * Runs on the async thread. All new maps are built without holding cacheLock, and the lock is
     * taken only to copy the unchanged side and to publish the result. If the owner number is
     * empty, nothing changes, observers are not notified and loadCount stays the same.
     */
    private static void cacheAllConversations(boolean mmsChanged,boolean rcsChanged) {

        System.currentTimeMillis();
        Log.i(TAG, " cacheAllConversation()  ");

        String ownerV3 = LoginState.getOwnerV3();
        String owner = LoginState.getNumber();

        HashMap<String ,RcsConversation> rcsByNumber ;
        HashMap<Long ,RcsConversation> rcsById ;
        HashMap<Long, MmsConversation> mmsByThreadId;
        HashMap<String, MmsConversation> mmsByNumber;
        HashMap<String, MmsConversation> mmsByRecipientsKey;
        if (!TextUtils.isEmpty(owner)) {
            if (mmsChanged) {
                mmsByThreadId = new HashMap<Long, MmsConversation>();
                mmsByNumber = new HashMap<String, MmsConversation>();
                mmsByRecipientsKey = new HashMap<String, MmsConversation>();
                // Reads every thread with the projection above; each row becomes an
                // MmsConversation.
                Cursor cursor = application.getContentResolver().query(sAllThreadsUri, ALL_THREADS_PROJECTION, null, null,  null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            MmsConversation conversation = new MmsConversation(application, cursor, false);
                            // Threads with id -1 are left out entirely. Multi-recipient threads
                            // are indexed by the contact list key. A single non-email recipient is
                            // indexed by its number in international form, and that number must be
                            // non-empty. Single email recipients appear only in mmsByThreadId.
                            if (conversation.getThreadId() !=-1){
                                mmsByThreadId.put(conversation.getThreadId(),conversation);
                                ContactList contacts = conversation.getRecipients();
                                if (contacts!=null){
                                    if (contacts.size()>1) {
                                        mmsByRecipientsKey.put(contacts.getKey(), conversation);
                                    }else if (contacts.size()==1 && !contacts.get(0).isEmail()){
                                        String number = NgccTextUtils.getInternationalNumber(contacts.get(0).getNumber());
                                        if (!TextUtils.isEmpty(number)){
                                            mmsByNumber.put(number , conversation);
                                        }
                                    }

                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                synchronized (cacheLock) {
                    // The MMS side did not change, so the current maps are copied and the
                    // published ones are never shared with the new snapshot.
                    mmsByThreadId = new HashMap<Long, MmsConversation>(MergeConversation.mmsByThreadId);
                    mmsByNumber = new HashMap<String, MmsConversation>(MergeConversation.mmsByNumber);
                    mmsByRecipientsKey = new HashMap<String, MmsConversation>(MergeConversation.mmsByRecipientsKey);
                }
            }

            System.currentTimeMillis();
            if (rcsChanged) {
                rcsByNumber =new HashMap<String, RcsConversation>();
                rcsById=new HashMap<Long, RcsConversation>();
                try {
                    // Public-account, group, directed and complaint conversations are left out, so
                    // these maps index the remaining chat types, such as SINGLE and BROADCAST, by
                    // number and by id. If the query throws, the maps stay empty or partly filled
                    // and the rebuild continues.
                    List<RcsConversation> conversations = RcsConversation.queryConversationByOwner(application,ownerV3,owner);
                    for (RcsConversation conversation : conversations) {
                        if(conversation != null) {
                            if (conversation.getChatType() != ChatType.PUBLICACCOUNT && conversation.getChatType() != ChatType.GROUP &&
                                    conversation.getChatType() != ChatType.DIRECTED && conversation.getChatType() != ChatType.PUBLICACCOUNT  &&
                                    conversation.getChatType() != ChatType.COMPLAINT){
                                rcsByNumber.put(conversation.getNumber(), conversation);
                                rcsById.put(conversation.getId(), conversation);
                            }
                        }
                    }
                } catch (Throwable e) {
                }

            } else {
                synchronized (cacheLock) {
                    rcsByNumber = new HashMap<String, RcsConversation>(MergeConversation.rcsByNumber);
                    rcsById = new HashMap<Long, RcsConversation>(MergeConversation.rcsById);
                }
            }
            System.currentTimeMillis();
            // Sized for the worst case, where no pairs are merged.
            ArrayList<MergeConversation> allConversations = new ArrayList<MergeConversation>(mmsByThreadId.size()+rcsById.size());
            Collection<RcsConversation> rcsConversations = rcsById.values();
            HashSet<MmsConversation> containedConversations = new HashSet<MmsConversation>();
            // Each indexed RCS conversation becomes one entry. Only SINGLE chats pair with an MMS
            // thread, by an exact match of the RCS number against the international-form key from
            // the loop above. For example, an RCS chat with number "+100" and MMS thread 7 whose
            // one recipient normalizes to "+100" become one merged entry.
            for (RcsConversation rConversation : rcsConversations) {
                String number = rConversation.getNumber();
                MmsConversation mConversation =null;
                if (rConversation.getChatType()== ChatType.SINGLE){
                    mConversation = mmsByNumber.get(number);
                    containedConversations.add(mConversation);
                }
                MergeConversation merge = new MergeConversation(rConversation, mConversation);
                allConversations.add(merge);
            }
            // MMS threads that were not paired above are added as MMS-only entries, so no thread
            // appears twice.
            Collection<MmsConversation> mmsConversations = mmsByThreadId.values();
            for (MmsConversation mmsConversation : mmsConversations) {
                if (!containedConversations.contains(mmsConversation)) {
                    allConversations.add(new MergeConversation(null,mmsConversation));
                }
            }
            System.currentTimeMillis();
            // With ascendingOrder false, newer entries by getTime() sort first and null entries
            // sort last. Equal times return 0, leaving their relative order to the sort.
            Collections.sort(allConversations, new Comparator() {
                public int compare(Object lhs, Object rhs) {
                    return this.compareConversations((MergeConversation) lhs, (MergeConversation) rhs);
                }

                public int compareConversations(MergeConversation c1, MergeConversation c2) {
                    byte result;
                    if (c1 == null && c2 == null) {
                        result = 0;
                    } else if (c1 == null) {
                        result = (byte) (ascendingOrder ? -1 : 1);
                    } else if (c2 == null) {
                        result = (byte) (ascendingOrder ? 1 : -1);
                    } else {
                        long date1 = c1.getTime();
                        long date2 = c2.getTime();
                        if (date1==date2) {
                            result = 0;
                        } else if (date1 > date2) {
                            result = (byte) (ascendingOrder ? 1 : -1);
                        } else {
                            result = (byte) (ascendingOrder ? -1 : 1);
                        }
                    }
                    return result;
                }
            });
            // All six references are swapped in one locked block, so readers never see MMS and RCS
            // maps from different rebuilds.
            synchronized (cacheLock) {
                MergeConversation.rcsByNumber = rcsByNumber;
                MergeConversation.rcsById = rcsById;
                MergeConversation.mmsByThreadId = mmsByThreadId;
                MergeConversation.mmsByNumber = mmsByNumber;
                MergeConversation.mmsByRecipientsKey = mmsByRecipientsKey;
                MergeConversation.allConversations = allConversations;
            }

            notifyObservers();
            loadCount++ ;
        } else {
            Log.e(TAG, " LoginState.getNumber() is empty ");
        }
    }

    /**==================   CacheManager  end  ====================*/

    public static List<MergeConversation> getAllMergeConversations() {
        // Returns a copy, so callers may sort or edit the list without touching the cache. The
        // entries themselves are shared.
        ArrayList<MergeConversation> mergeConvs = null;
        synchronized (cacheLock) {
            mergeConvs = new ArrayList<MergeConversation>(MergeConversation.allConversations);
        }
        return mergeConvs;
    }

    public static boolean isCacheLoaded() {
        return loadCount>0;
    }

    public static MmsConversation getMmsConversation(long mThreadId,boolean autoCreate) {
        return getMmsConversation(mThreadId, autoCreate, null);
    }

    /**
     * Ids below 1 return null. On a cache miss, an MmsConversation is built only when autoCreate
     * is true, and it is not added to the cache.
     */
    public static MmsConversation getMmsConversation(long mThreadId,boolean autoCreate,ContactList contacts ) {
        if (mThreadId < 1) return null;
        MmsConversation mmsConv = null;
        synchronized (cacheLock) {
             mmsConv = mmsByThreadId.get(mThreadId);
        }
        if (mmsConv==null &&(mmsConv!=null || autoCreate)){
            mmsConv = new MmsConversation(application ,mThreadId ,false ,contacts);
        }
        return mmsConv;
    }

    public static MmsConversation getMmsConversation(String number ) {
        // The number is normalized the same way as the keys in cacheAllConversations, so local and
        // international forms of a number both match.
        number = NgccTextUtils.getInternationalNumber(number);
        synchronized (cacheLock) {
           return  mmsByNumber.get(number);
        }
    }

    /**
     * A single recipient is looked up by number, and several recipients by the same contact list
     * key used to build mmsByRecipientsKey. An empty or null list returns null.
     */
    public static MmsConversation getMmsConversation( ContactList contacts ) {
        if (contacts == null || contacts.size() == 0) return null;

        MmsConversation mmsConv = null ;
        if (contacts.size() == 1){
            mmsConv =  getMmsConversation(contacts.get(0).getNumber());
        }else{
            synchronized (cacheLock) {
                mmsConv = mmsByRecipientsKey .get(contacts.getKey());
            }
        }
        return mmsConv ;
    }

    /**
     * Ids below 1 return null. On a miss, the provider is queried only when autoCreate is true,
     * and the result is not cached. Conversations filtered out of the cache, such as groups, can
     * only be found this way.
     */
    public static RcsConversation getRcsConversation(long rThreadId,boolean autoCreate) {
        if (rThreadId < 1) return null;
        RcsConversation rcsConv = null;
        synchronized (cacheLock) {
            rcsConv = rcsById.get(rThreadId);
        }
        if (rcsConv == null && (rcsConv!=null || autoCreate)) {
            rcsConv = RcsConversation.query(MmsApp.getApplication(),rThreadId);
        }
        return rcsConv ;
    }

    /**
     * Unlike the MMS lookup, the number is not normalized, so it must match the stored RCS number
     * exactly.
     */
    public static RcsConversation getRcsConversation( String number ,boolean autoCreate) {
        if (TextUtils.isEmpty(number)) return null;
        RcsConversation rcsConv ;
        synchronized (cacheLock) {
            rcsConv=rcsByNumber.get(number);
        }
        if (rcsConv ==null && (rcsConv!=null || autoCreate)){
            rcsConv = RcsConversation.query(MmsApp.getApplication(),number);
        }
        return rcsConv ;
    }

    /**
     * Same as the lookup above, but on a miss the query also filters by the given owner.
     */
    public static RcsConversation getRcsConversation( String number ,String owner,boolean autoCreate) {
        if (TextUtils.isEmpty(number)) return null;
        RcsConversation rcsConv=null;
        synchronized (cacheLock) {
            rcsConv=rcsByNumber.get(number);
        }
        if (rcsConv ==null && (rcsConv!=null || autoCreate)){
            rcsConv = RcsConversation.query(MmsApp.getApplication(),number ,owner);
        }
        return rcsConv ;
    }

}
