/*
 * Persists chat messages as MMS rows in the telephony provider and updates their state. The static
 * sendImageMms builds a one-slide image slideshow, writes it into the outbox and hands it to
 * MmsMessageSender; reSendImageMms resets an existing row and sends it again. The instance methods
 * use the Context and ContentResolver captured by getMMSStorer. insert writes a SendReq header row
 * plus its parts through PduPersister and tags the row with the chat's IMDN id as transaction id.
 * updateStatus, readMessage and deleteMessage later find that same row through a "tr_id = ?"
 * selection.
 */
package com.obvalin.rongtalk.message;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.provider.Telephony_;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.mms.model.ImageModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.transaction.DoubleSimHelper;
import com.android.mms.transaction.MessageSender;
import com.android.mms.transaction.MmsMessageSender;
import com.android.mms.ui.MessagingPreferenceActivity;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.enums.ContentType;
import com.google.android.interrcsmms.InvalidHeaderValueException;
import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.pdu.EncodedStringValue;
import com.google.android.interrcsmms.pdu.PduBody;
import com.google.android.interrcsmms.pdu.PduPart;
import com.google.android.interrcsmms.pdu.PduPersister;
import com.google.android.interrcsmms.pdu.SendReq;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Status;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public class MMSStorer {
    /**
     * Shared instance; getMMSStorer replaces it whenever a caller passes a Context that is not
     * equal to the stored one.
     */
    private static MMSStorer sInstance ;
	private final Context context;
    private ContentResolver contentResolver;

    public static final String CUSTOM_CONTENT_TYPE_LOCATION = "custom/location";
    public static final String CUSTOM_CONTENT_TYPE_EXPANSION = "custom/expansion";


    private MMSStorer(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    public static MMSStorer getMMSStorer(Context context){
        if(sInstance == null || !context.equals(sInstance.context)) {
            sInstance = new MMSStorer(context);
        }
        return sInstance;
    }

    /**
     * @param dests    destination addresses
     * @param messageUri uri of the image to send
     * @return uri of the persisted message, or null if sending failed
     */
    public static Uri sendImageMms(Context context, Set<String> dests, Uri messageUri) {
        return sendImageMms(context, dests, messageUri, -1);
    }

    /**
     * Order matters: build the slideshow, create the thread and outbox row, persist the PDU,
     * resize, then send. A failure while adding the image or persisting returns null before
     * anything is sent.
     */
    public static Uri sendImageMms(Context context, Set<String> dests, Uri messageUri, int subId) {
        PduPersister persister = PduPersister.getPduPersister(context);

        SlideshowModel slideshowModel = SlideshowModel.createNew(context);
        SlideModel slide = new SlideModel(slideshowModel);
        slideshowModel.add(slide);
        try {
            slide.add(new ImageModel(context, messageUri, slideshowModel.getLayout().getImageRegion()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        SendReq req = new SendReq();
        // The Set is copied to an array so each destination becomes one encoded To address; setTo
        // is skipped when encoding yields null.
        EncodedStringValue[] encodedStringValues = EncodedStringValue.encodeStrings(dests.toArray(new String[dests.size()]));
        if (encodedStringValues != null) {
            NLog.v("MMSStorer","req is " + req);
            req.setTo(encodedStringValues);
        }
        // The PDU date is in seconds, so 5500 ms becomes 5.
        req.setDate(System.currentTimeMillis() / 1000);

        long threadId = Telephony_.Threads.getOrCreateThreadId(context, dests);
        ContentValues values = new ContentValues();
        values.put("msg_box", 4);
        values.put("thread_id", threadId);
        values.put("m_type", 128); // set m_type
        values.put("text_only", 0);
        // sub_id is written only in double-SIM mode and only for a non-negative subId, so the -1
        // passed by the shorter overload never sets it.
        if (DoubleSimHelper.current().isDoubleSimMode() && subId >= 0) {
            values.put("sub_id", subId);
        }
        Uri outboxUri = SqliteWrapper.insert(context, context.getContentResolver()
                , Telephony.Mms.Outbox.CONTENT_URI, values);

        Uri persistUri;

        try {
            PduBody pduBody = slideshowModel.toPduBody();
            req.setBody(pduBody);
            // Persists into the new outbox row, or into the Draft table when the outbox insert
            // returned null.
            persistUri = persister.persist(req, outboxUri != null ? outboxUri : Telephony.Mms.Draft.CONTENT_URI, true
                    , MessagingPreferenceActivity.getIsGroupMmsEnabled(context), null);
            slideshowModel.sync(pduBody);
        } catch (MmsException e) {
            return null;
        }

        // Resize errors are swallowed so sending still goes ahead with the persisted message.
        try {
            slideshowModel.finalResize(persistUri);
        } catch (Exception e1) {
            // Ignore
        }

        MessageSender sender = new MmsMessageSender(context, persistUri, slideshowModel.getCurrentMessageSize());
        try {
            sender.sendMessage(threadId);
        } catch (Exception e) {
            // If sending throws, the persisted row is deleted and null is returned, so callers see
            // null both for build failures and send failures.
            SqliteWrapper.delete(context, context.getContentResolver(), persistUri, null, null);
            persistUri = null;
        }
        return persistUri;
    }

    /**
     * Reuses the already persisted row at persistUri and the slideshow size from msgItem; the row
     * is reset by setNoErrorMessage before sending and deleted if sending throws.
     */
    public static Uri reSendImageMms(Context context, Uri persistUri, MessageItem msgItem, int subId) {
        NLog.v("MMSStorer", "reSendImageMms");
        setNoErrorMessage(context, persistUri);

        NLog.v("MMSStorer", "begin restart mms");
        MessageSender sender = new MmsMessageSender(context, persistUri, msgItem.getSlideshow().getCurrentMessageSize());
        try {
            sender.sendMessage(msgItem.getMessageId());
        } catch (Exception e) {
            SqliteWrapper.delete(context, context.getContentResolver(), persistUri, null, null);
            persistUri = null;
        }
        return persistUri;
    }

    /**
     * isDown selects an incoming message (stored in Inbox) versus an outgoing one (stored in
     * Sent). Returns the new row's Uri, or null when persisting fails, the parsed id is negative,
     * or a header, MMS or missing-file exception occurs.
     */
    @SuppressLint("NewApi")
	public Uri insert(ChatInfo chatInfo, boolean isDown) {
        // Incoming single chats record the sender, incoming group chats and every outgoing message
        // record msgTo; any other chat type leaves the recipient null.
        String recipient = null;
        if(isDown) {
            switch(chatInfo.getChatType()) {
                case SINGLE:
                    recipient = chatInfo.getMsgFrom();
                    break;
                case GROUP:
                    recipient = chatInfo.getMsgTo();
                    break;
            }
        } else {
            recipient = chatInfo.getMsgTo();
        }
        SendReq req = new SendReq();
        EncodedStringValue[]encodedStringValue={new EncodedStringValue(recipient)};
        req.setTo(encodedStringValue);
        PduBody body = new PduBody();
    	PduPart part = new PduPart();
    	
    	String content = chatInfo.getContent();
    	ContentType contentType = chatInfo.getContentType();
    	
    	// Marks parts whose content string is a file path; those get it as content location and
    	// have their bytes streamed from that file instead of set inline.
    	boolean fileContent = false;
		switch(contentType){
		//text type content
		case TEXT:
			 part.setData(content.getBytes());
		     part.setContentType("text/plain".getBytes());
			break;
		case VCARD:
			part.setData(content.getBytes());
			part.setContentType("text/x-vCard".getBytes());
			break;
        //audio type content
        case AUDIO:
        	// The MIME type comes from the path's extension, e.g. "a.mp3" gives extension "mp3"
        	// and type "audio/mpeg"; when no type is found it falls back to audio/amr.
        	String extension = MimeTypeMap.getFileExtensionFromUrl(content);
        	String tempMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        	
        	NLog.d("MMSStorer","content = " + content + ", extension = " + extension + ", mimetype = " + tempMimeType);
        	if(TextUtils.isEmpty(tempMimeType)) {
        		part.setContentType("audio/amr".getBytes());
        	} else {
        		part.setContentType(tempMimeType.getBytes());
        	}
			
			fileContent = true;
			break;
        //picture type content
        case PICTURE:
        	// Same extension lookup as audio, with image/jpeg as the fallback type.
        	extension = MimeTypeMap.getFileExtensionFromUrl(content);
        	tempMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        	
        	NLog.d("MMSStorer", "content = " + content + ", extension = " + extension + ", mimetype = " + tempMimeType);
        	if(TextUtils.isEmpty(tempMimeType)) {
        		part.setContentType("image/jpeg".getBytes());
        	} else {
        		part.setContentType(tempMimeType.getBytes());
        	}
			
			fileContent = true;
			break;
        //location type content
        case LOCATION:
            // The location text goes into the subject header, while the part itself uses the
            // custom location type and is still read from the file named by content.
            String location = chatInfo.getLocation();
            EncodedStringValue stringValue = new EncodedStringValue(location);
            req.setSubject(stringValue);
            part.setContentType(CUSTOM_CONTENT_TYPE_LOCATION.getBytes());
            fileContent = true;
            break;
        case OTHER:
            part.setData(content.getBytes());
            part.setContentType("text/plain".getBytes());
		default:
			break;
		}
        
		if(fileContent){
			part.setContentLocation(content.getBytes());
		}
        
        req.setBody(body);
        // Expiry is given in seconds: 7 * 24 * 3600 = 604800, one week.
        req.setExpiry(7 * 24 * 3600);
        // Incoming messages are dated by their receive time, outgoing ones by their chat time,
        // both converted from milliseconds to seconds.
        if(isDown) {
            req.setDate(chatInfo.getReceiveTime().getTime() / 1000L);
        } else {
            req.setDate(chatInfo.getTime().getTime() / 1000L);
        }
        req.setMessageClass("auto".getBytes());
        req.setContentType("application/vnd.wap.multipart.related".getBytes());
        try {
            req.setPriority(129);
            req.setDeliveryReport(0);
            req.setMmsVersion(0X12);
            req.setMessageType(128);
            // The IMDN id becomes the transaction id (tr_id), the key that the update, read and
            // delete methods match on.
            req.setTransactionId(chatInfo.getImdnId().getBytes());
            Uri uri = isDown ? Telephony.Mms.Inbox.CONTENT_URI : Telephony.Mms.Sent.CONTENT_URI;

            PduPersister pduPersister = PduPersister.getPduPersister(this.context);
            // The header row is persisted before any part, because persistPart needs the new row's
            // id.
            Uri dbUri = pduPersister.persist(req, uri, true, false, null);
            if(dbUri == null) {
                return null;
            }

            long mmsId = ContentUris.parseId(dbUri);
            if(mmsId < 0) {
                return null;
            }
            
            // For file content, the path string serves as the part's data Uri and as the key into
            // the stream map, so the persister reads the part bytes from the opened file.
            if(fileContent){
            	String src = chatInfo.getContent();
            	Uri tempUri = Uri.parse(src);
            	FileInputStream fileInput = new FileInputStream(src);
            	HashMap<Uri, InputStream> params = new HashMap<Uri, InputStream>();
            	part.setDataUri(tempUri);
            	params.put(tempUri, fileInput);
            	pduPersister.persistPart(part, mmsId, params);
            }else{
            	pduPersister.persistPart(part, mmsId, null);
            }
            
            // Non-empty extension text is stored as an extra inline part of type custom/expansion
            // on the same message.
            String expansion = chatInfo.getExtensions();
            if(!TextUtils.isEmpty(expansion)) {
            	part = new PduPart();
                part.setData(expansion.getBytes());
                part.setContentType(CUSTOM_CONTENT_TYPE_EXPANSION.getBytes());
                pduPersister.persistPart(part, mmsId, null);
            }
            // Read, seen and date_sent are written afterwards with a plain update on the new row.
            updateNewMessageStatus(dbUri, chatInfo);
            NLog.d("MMSStorer",dbUri.toString());
            return dbUri;
        } catch (InvalidHeaderValueException e) {
            NLog.e("MMSStorer","Invalide header value", e);
        } catch (MmsException e) {
            NLog.e("MMSStorer","Persist message failed", e);
        } catch (FileNotFoundException e) {
            NLog.e("MMSStorer","file not found", e);
        }
        return null;
	}

	/**
	 * Finds rows by tr_id and maps the chat status to column values: failed sets msg_box 5, sent
	 * sets d_rpt 129, sending sets d_rpt 0, and received sets d_rpt 128 only on rows whose msg_box
	 * is 2. Any other status returns 0 without touching the provider.
	 */
	@SuppressLint("NewApi")
	public int updateStatus(ChatInfo chatInfo) {
		int updateCount = 0;
		NLog.d("MMSStorer","update status");
		ContentValues values = new ContentValues();
		Status status = chatInfo.getStatus();
		String where = "tr_id = ?";
		String[] selectionArgs = new String[] {chatInfo.getImdnId()};
		if(status.getValue() == Status.failed.getValue()) {
			values.put("msg_box", 5);
		} else if(status.getValue() == Status.sent.getValue()) {
			//update message
			values.put("d_rpt", 129);
		} else if(status.getValue() == Status.sending.getValue()) {
			values.put("d_rpt", 0);
		} else if(status.getValue() == Status.received.getValue()) {
			where += " AND msg_box = ?";
			selectionArgs = new String[] {chatInfo.getImdnId(), String.valueOf(2)};
			values.put("d_rpt", 128);
		} else {
			return updateCount;
		}

        // Returns the number of rows changed, 0 when no row has the given IMDN id.
        updateCount = SqliteWrapper.update(context, contentResolver, Telephony.Mms.CONTENT_URI, values, where, selectionArgs);

		return updateCount;
	}

    /**
     * Sets d_rpt to 128 and stamps the same instant twice: date in seconds and date_sent in
     * milliseconds.
     */
    @SuppressLint("NewApi")
    public static int setNoErrorMessage(Context context, Uri uri) {
        NLog.i("MMSStorer", "setNoErrorMessage");
        ContentValues values = new ContentValues();
        values.put("d_rpt", 128);
        Date date = new Date();
        values.put("date", date.getTime() / 1000L);
        values.put("date_sent", date.getTime());
        ContentResolver contentResolver = context.getContentResolver();
        return SqliteWrapper.update(context, contentResolver, uri, values, null, null);
    }

    /**
     * time is an age in milliseconds; Sent rows dated before now minus that age whose d_rpt is
     * still 0 (the value updateStatus writes for sending) get msg_box 5, the value it writes for
     * failed. For example, time = 60000 affects rows more than 60 seconds old.
     */
    @SuppressLint("NewApi")
	public int failedMessage(long time) {
        ContentValues values = new ContentValues();
        String where = "date < ? AND d_rpt = ?";
        // The cutoff is converted to seconds to match the seconds-based date column.
        String[] selectionArgs = new String[] {String.valueOf((System.currentTimeMillis() - time) / 1000L), String.valueOf(0)};
        values.put("msg_box", 5);
 
        return SqliteWrapper.update(context, contentResolver, Telephony.Mms.Sent.CONTENT_URI, values, where, selectionArgs);
	}

    /**
     * Runs two updates on the thread: first all unseen rows become seen, then unread rows become
     * read except messages owning a part of type audio/amr.
     */
    @SuppressLint("NewApi")
	public int readThread(Long threadId) {
		ContentValues values = new ContentValues();
		String where = "thread_id = ? AND seen <> ?";
		String[] selectionArgs = new String[] {String.valueOf(threadId), String.valueOf(1)};
		
		values.put("seen", 1);
		int updateCount1 = SqliteWrapper.update(context, contentResolver, Telephony.Mms.CONTENT_URI, values, where, selectionArgs);
		String tempCt = "audio/amr";
        where = "thread_id = ? AND read <> ? AND _id NOT IN (SELECT mid FROM part WHERE ct = ?)";
    	selectionArgs = new String[] {String.valueOf(threadId), String.valueOf(1), tempCt};
    	values = new ContentValues();
        values.put("read", 1);
        int updateCount2 = SqliteWrapper.update(context, contentResolver, Telephony.Mms.CONTENT_URI, values, where, selectionArgs);
       
        // The sum can count one row twice when both updates changed it.
        return updateCount1 + updateCount2;
	}

    @SuppressLint("NewApi")
	public int readMessage(ChatInfo chatInfo) {
		ContentValues values = new ContentValues();
		String where = "tr_id = ?";
		String[] selectionArgs = new String[] {chatInfo.getImdnId()};
		
		values.put("read", 1);
		
        return SqliteWrapper.update(context, contentResolver, Telephony.Mms.CONTENT_URI, values, where, selectionArgs);
	}

    /**
     * Deletes every MMS row in the given thread and returns the deleted count.
     */
    @SuppressLint("NewApi")
	public int deleteThreads(long threadId) {
		String[] selectionArgs = new String[] {String.valueOf(threadId)};
		String where = "thread_id = ?";
		
        return SqliteWrapper.delete(context, contentResolver, Telephony.Mms.CONTENT_URI, where, selectionArgs);
	}

    /**
     * Deletes the rows whose transaction id equals the chat's IMDN id.
     */
    @SuppressLint("NewApi")
	public int deleteMessage(ChatInfo chatInfo) {
		String[] selectionArgs = new String[] {chatInfo.getImdnId()};
		String where = "tr_id = ?";
		
        return SqliteWrapper.delete(context, contentResolver, Telephony.Mms.CONTENT_URI, where, selectionArgs);
	}

    /**
     * Returns only the _id column of rows not yet seen, in ascending id order; the caller owns and
     * must close the cursor.
     */
    @SuppressLint("NewApi")
	public Cursor getUnReadMessage() {
		ContentValues values = new ContentValues();
		String where = "seen <> ?";
		String[] selectionArgs = new String[] {String.valueOf(1)};
		String[] projection = {"_id"};
		
		String orderBy = "_id ASC";
		
        return SqliteWrapper.query(context, contentResolver, Telephony.Mms.CONTENT_URI, projection, where, selectionArgs, orderBy);
	}
    
    /**
     * Called at the end of insert; date_sent takes the chat time in milliseconds for incoming and
     * outgoing messages alike.
     */
    @SuppressLint("NewApi")
	private int updateNewMessageStatus(Uri messageUri, ChatInfo chatInfo){
    	NLog.d("MMSStorer","update new message status, read = " + (chatInfo.getIsRead() ? 1 : 0));
        ContentValues values = new ContentValues();
        values.put("read", chatInfo.getIsRead() ? 1 : 0);
        values.put("seen", chatInfo.getIsSeen() ? 1 : 0);
        values.put("date_sent", chatInfo.getTime().getTime());
        int updateCount = SqliteWrapper.update(context, contentResolver,
        		messageUri, values, null, null);
        return updateCount;
    }
}
