/*
 * Static helpers that sit between the chat screens and the message stores. They derive
 * conversation titles, avatar URIs and list descriptions, decide whether a message can be
 * forwarded or should be muted, pick a delivery route for outgoing messages, and open, fetch,
 * collect or delete single messages. Most methods read a ChatInfo, ChatInfoWrapper or
 * MergeConversation, branch on its chat type, direction and content type, and hand off to content
 * providers, the RCS message manager or the SMS/MMS senders. Deletes, SMS/MMS sends and capability
 * queries are posted to App.asyncHandler(). The lazily created AudioPlayer is the one mutable
 * static shared across calls.
 */
package com.obvalin.rongtalk.message;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.common.widget.dialog.ConfirmDialog;
import com.android.mms.MmsApp;
import com.android.mms.MmsConfig;
import com.android.mms.data.Contact;
import com.android.mms.data.ContactList;
import com.android.mms.data.MergeConversation;
import com.android.mms.data.MmsConversation;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.transaction.DoubleSimHelper;
import com.android.mms.transaction.SmsMessageSender;
import com.android.mms.ui.AsyncDialog;
import com.android.mms.ui.MessageUtils;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.ui.widget.Recip;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.Settings;
import com.obvalin.rongtalk.activites.VideoPlayerActivity;
import com.obvalin.rongtalk.activity.DownloadFileActivity;
import com.obvalin.rongtalk.activity.GalleryActivityNew;
import com.obvalin.rongtalk.activity.MessageAudioActivity;
import com.obvalin.rongtalk.activity.MessageEmoticonActivity;
import com.obvalin.rongtalk.activity.MessageTextActivity;
import com.obvalin.rongtalk.cmcc.CMCCUtils;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FetchFileMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.pdu.PduBody;
import com.google.android.interrcsmms.pdu.PduPersister;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.jalvezo.profileservice.utils.UserInfoDBHelper;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.ConversationContentProvider;
import com.quavora.ucp.ConversationDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.ChatInfoExtension;
import com.quavora.ucp.data.ConversationDescription;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.FavoriteChatInfo;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;
import com.quavora.ucp.data.MobileOperatorType;
import com.quavora.ucp.data.OppsiteStatus;
import com.quavora.ucp.data.PADetail;
import com.quavora.ucp.data.RcsConversation;
import com.quavora.ucp.data.UserInfo;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageUtil {
	private static final String TAG = "MessageUtil";
	
	//转发的信息所属类型
	public static final int FORWARDABLE = 0;
	/**
	 * Any value other than FORWARDABLE means the message must not be forwarded; showForwardToast
	 * turns UNSUPPORT, UNDOWNLOAD and FILE_NO_EXIT into specific messages and every other value
	 * into a generic error.
	 */
	public static final int UNSUPPORT = 1;
	public static final int UNDOWNLOAD = 2;
	public static final int FILE_NO_EXIT = 3;
	public static final int UNKNOWN = 4;	
	
	public static final int CARD_NONE = 0;	
	public static final int CARD_ONE = 1;	
	public static final int CARD_TWO = 2;	

	/**
	 * Decides which side of a merged thread supplies its title and avatar. For a merged thread it
	 * compares the RCS message time with the MMS date, both in milliseconds, so the newer side
	 * wins and a tie goes to MMS. For an unmerged thread it simply reports whether an RCS side
	 * exists.
	 */
	public static boolean isLastMessageRCS(MergeConversation conversation) {
        RcsConversation rcsConversation = conversation.getRConversation();
        MmsConversation mmsConversation = conversation.getMmsConversation();
        if (conversation.isMerged()) {
            return (rcsConversation.getTime().getTime() > mmsConversation.getDate());
        } else {
            return rcsConversation != null;
        }
    }

	/**
	 * Builds the one-line preview for a message list. Burn-after-reading messages always get the
	 * not-supported text, whatever their type. Audio and pictures get their own labels, and the
	 * other listed rich types get not-supported. Any type the switch does not name, such as TEXT,
	 * falls through to the raw stored content.
	 */
	public static String getMessageDescription(Context context, ChatInfoWrapper wrapper) {
		if (wrapper == null || wrapper.getChatInfo() == null) {
			return context.getString(R.string.rt_unknown);
		}

		ChatInfo chatInfo = wrapper.getChatInfo();
		ContentType contentType = chatInfo.getContentType();
		String content = chatInfo.getContent();

		if (chatInfo.getIsBurn()) {
			return context.getString(R.string.rt_message_not_support);
		}
		// A null content type would make this switch throw, so callers must supply a ChatInfo
		// whose type is set.
		switch (contentType) {
		
		case PUBLICMSG:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case REDBAG:			
			content = context.getString(R.string.rt_message_not_support);
			break;
		case CARD:			
			content = context.getString(R.string.rt_message_not_support);
			break;
		case AUDIO:
			content = context.getString(R.string.rt_audio);
			break;
		case CLOUDFILE:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case LOCATION:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case OTHER:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case PICTURE:
			content = context.getString(R.string.rt_picture);
			break;
		case VCARD:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case VEMOTICON:
			content = context.getString(R.string.rt_message_not_support);
			break;
		case VIDEO:
			content = context.getString(R.string.rt_message_not_support);
			break;
		default:
			break;
		}

		return content;
	}

	/**
	 * Returns null for null input. Otherwise it builds a new ChatInfo by passing the source's
	 * getter values to the constructor in order, including its id, so the result refers to the
	 * same stored row. collectMessage relies on this before it inserts a favourite.
	 */
	public static ChatInfo copyMessage(ChatInfo from) {

		ChatInfo chatInfo = null;

		if (null == from) {

			return null;
		}
		// The argument order has to match the ChatInfo constructor's parameter order; the trailing
		// comments name each slot.
		chatInfo = new ChatInfo(from.getId(), //id
								from.getContributionId(), // contributionId;
								from.getImdnId(), // imdnId;
								from.getMsgFrom(), // msgFrom;
								from.getMsgTo(), // msgTo;
								from.getReceiveTime(), // receiveTime;
								from.getTime(), // time;
								from.getIsSeen(), // isSeen;
								from.getIsRead(), // isRead;
								from.getIsBurn(), // isBurn;
								from.getContent(), // content;
								from.getChatType(), // chatType;
								from.getContentType(), // contentType;
								from.getStatus(), // status;
								from.getConversationId(), //conversationId;
								from.getExtensions(), // extensionString;
								from.getDuration(), //duration;
								from.getLocation(), // location;
								from.getFilepath(), // filepath;
								from.getFilename(), //inputFileName;
								from.getFilerange(), // fileRange;
								from.getSubject(), // subject;
								from.getFilesize(), // fileSize;
								from.getFilehash(), // fileHash;
								from.getIsfinish(), //isFinish;
								from.getIsNeedReport(), // isNeedReport;
								from.getThumbnail(), // thumbnail;
								from.getDirection(), // direction;
								from.getIsOpened(),	 // isOpened
								from.getTransferId(), // transferId;
								from.getFileInfo(),// fileInfo;
								from.getOwner(),
								from.getMessageType()
		);
		
		return chatInfo;
	}
	/**
	 * Mirrors copyMessage, but reads from a FavoriteChatInfo, so a saved favourite can be shown or
	 * handled through the ordinary ChatInfo paths. Null input yields null.
	 */
	public static ChatInfo convertFavoriteToMessage(FavoriteChatInfo from) {

		ChatInfo chatInfo = null;

		if (null == from) {

			return null;
		}
		chatInfo = new ChatInfo(from.getId(), //id
								from.getContributionId(), // contributionId;
								from.getImdnId(), // imdnId;
								from.getMsgFrom(), // msgFrom;
								from.getMsgTo(), // msgTo;
								from.getReceiveTime(), // receiveTime;
								from.getTime(), // time;
								from.getIsSeen(), // isSeen;
								from.getIsRead(), // isRead;
								from.getIsBurn(), // isBurn;
								from.getContent(), // content;
								from.getChatType(), // chatType;
								from.getContentType(), // contentType;
								from.getStatus(), // status;
								from.getConversationId(), //conversationId;
								from.getExtensions(), // extensionString;
								from.getDuration(), //duration;
								from.getLocation(), // location;
								from.getFilepath(), // filepath;
								from.getFilename(), //inputFileName;
								from.getFilerange(), // fileRange;
								from.getSubject(), // subject;
								from.getFilesize(), // fileSize;
								from.getFilehash(), // fileHash;
								from.getIsfinish(), //isFinish;
								from.getIsNeedReport(), // isNeedReport;
								from.getThumbnail(), // thumbnail;
								from.getDirection(), // direction;
								from.getIsOpened(),	 // isOpened
								from.getTransferId(), // transferId;
								from.getFileInfo(),// fileInfo;
								from.getOwner(),
								from.getMessageType()
		);
		
		return chatInfo;
	}
	
	
	@TargetApi(19)
    public static boolean isDefaultSmsApp(Context context) {
        String packageName = null;
        String defaultApplication = null;
        if (Build.VERSION.SDK_INT >= 19) {
            packageName = context.getPackageName();
            defaultApplication = Telephony.Sms.getDefaultSmsPackage(context);
        }
        return (defaultApplication != null && defaultApplication
                .equals(packageName));
    }
	
	
	/**
	 * Before API 19 any app may write SMS, so this returns true without checking. From 19 on, only
	 * the default SMS app may send.
	 */
	public static boolean canSendSms(Context context) {
		if (Build.VERSION.SDK_INT < 19) {
			return true;
		}
		return isDefaultSmsApp(context);
	}
	
	/**
	 * Returns true when no prompt was needed: either the platform is below API 19 or this app is
	 * already the default. Otherwise it starts the system change-default dialog for this package
	 * and returns false at once, without waiting for the user's choice.
	 */
	public static boolean promptToBeDefaultSmsApp(Context context) {
        boolean isDefault = true;
        if (Build.VERSION.SDK_INT >= 19 && !isDefaultSmsApp(context)) {
            Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
            intent.putExtra("package", context.getPackageName());
            context.startActivity(intent);
            isDefault = false;
        }
        return isDefault;
    }
	
	
	/**
	 * Precondition: the slideshow must be simple, or this throws. Only the first slide is read. An
	 * image is preferred over a video, and the chosen part's URI and MIME type go to an
	 * ACTION_VIEW intent with read permission granted, so the external viewer can open the content
	 * URI.
	 */
	public static void viewSimpleSlideshow(Context context, SlideshowModel slideshow) {
		if (!slideshow.isSimple()) {
			throw new IllegalArgumentException(
					"viewSimpleSlideshow() called on a non-simple slideshow");
		}
		SlideModel slide = slideshow.get(0);
		MediaModel mm = null;
		if (slide.hasImage()) {
            mm = slide.getImage();
        } else if (slide.hasVideo()) {
            mm = slide.getVideo();
        }
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("SingleItemOnly", true);
		String contentType;
		contentType = mm.getContentType();
		intent.setDataAndType(mm.getUri(), contentType);
		context.startActivity(intent);
	}

	public static void viewMmsMessageAttachment(final Activity activity, final Uri uri,
			final SlideshowModel slideshowModel, AsyncDialog asyncDialog) {
		viewMmsMessageAttachment(activity, uri, slideshowModel, 0, asyncDialog);
	}
	
	/**
	 * Simple slideshows open directly in an external viewer. Otherwise the model is first written
	 * back to the message's PDU parts in the background, then the slideshow activity is launched;
	 * the save step must finish first so the activity reads the current parts. A save failure is
	 * only logged, and the launch still follows.
	 */
	public static void viewMmsMessageAttachment(final Activity activity, final Uri uri,
			final SlideshowModel slideshowModel, final int requestCode, AsyncDialog asyncDialog) {
		boolean isSimple = slideshowModel == null ? false : slideshowModel.isSimple();
		if (isSimple) {
			MessageUtil.viewSimpleSlideshow(activity, slideshowModel);
		} else {
			Runnable r = new Runnable() {
				public void run() {
					if (slideshowModel != null) {
						PduPersister pduPersister = PduPersister
								.getPduPersister(activity);
						try {
							// The body is converted, persisted under uri, and then synced back
							// into the model so the model reflects the stored parts.
							PduBody pb = slideshowModel.toPduBody();
							pduPersister.updateParts(uri, pb, null);
							slideshowModel.sync(pb);
						} catch (MmsException e) {
							Log.e(TAG, "Unable to save message for preview");
						}
					}
				}
			};
			Runnable r1 = new Runnable() {
				public void run() {
					launchSlideshowActivity(activity, uri, requestCode);
				}
			};
			// The first runnable does the save and the second does the launch; the string resource
			// is the title of the progress dialog shown while building.
			asyncDialog.runAsync(r, r1, R.string.rt_building_slideshow_title);
		}
	}
	
	/**
	 * A result is only requested when requestCode is positive and the context is an Activity; the
	 * two-argument overload passes 0, so it always uses plain startActivity. SINGLE_TOP reuses an
	 * existing slideshow screen that is on top.
	 */
	public static void launchSlideshowActivity(Context context, Uri uri, int requestCode) {
		Intent intent = new Intent(context, MmsSlideshowActivity.class);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (requestCode > 0 && context instanceof Activity) {
        	((Activity) context).startActivityForResult(intent, requestCode);
        } else {
        	context.startActivity(intent);
        }
	}
	

    /**
     * Classifies a message for forwarding in a fixed order of checks. No message gives UNKNOWN;
     * wrapper type 3 (MMS) and burn messages give UNSUPPORT. Text, cards and public-account
     * messages pass. Emoticons need a file name and cloud files need content. Unfinished pictures,
     * videos and other files give UNDOWNLOAD. Everything else, including a finished picture, falls
     * to the last branch, which treats the content as a local file path.
     */
    public static int isForwardable(ChatInfoWrapper mTmpInfoWrapper) {
    	int result = FORWARDABLE;
    	if (mTmpInfoWrapper != null && mTmpInfoWrapper.getChatInfo() != null) {
    		if (mTmpInfoWrapper.getType() == 3) {
    			result = UNSUPPORT;
    		} else {
    			ChatInfo chatInfo = mTmpInfoWrapper.getChatInfo();
    			if (chatInfo.getIsBurn()) {
        			result = UNSUPPORT;
        		} else {
        			int contentType = chatInfo.getContentType().value(); 		
        			
        			if(contentType == ContentType.NOTIFICATION.value()) {
        				result = UNSUPPORT;
        			} else if(contentType == ContentType.TEXT.value()) {
        				
        			} else if(contentType == ContentType.VEMOTICON.value()) {
        				if(TextUtils.isEmpty(chatInfo.getFilename())) {
        					result = UNKNOWN;
        				}
        				
        			} else  if(contentType == ContentType.CLOUDFILE.value()) {
        				if(TextUtils.isEmpty(chatInfo.getContent())) {
        					result = UNKNOWN;
        				}
        				
        			} else   if( (contentType == ContentType.PICTURE.value()
        					|| contentType == ContentType.VIDEO.value()
        					|| contentType == ContentType.OTHER.value())
        					&& !chatInfo.getIsfinish()) {
        				result = UNDOWNLOAD;
        			}  else if( contentType == ContentType.CARD.value()){
        				
        				
        			} else if ( contentType == ContentType.PUBLICMSG.value()){
        				
        			} else {
        				// A missing file gives FILE_NO_EXIT. A null content makes the File
        				// constructor throw, which is caught and reported as UNKNOWN.
        				try {
    	        			File src = new File(chatInfo.getContent());
    	        			if (!src.exists()) {
    	        				result = FILE_NO_EXIT;
    	        			}
        				} catch(Exception e) {
        					NLog.e(TAG, e);
        					result = UNKNOWN;
        				}
        			}
        		}
    		}
    	} else {
    		result = UNKNOWN;
    	}
    	
    	return result;
    }

    /**
     * Nothing is shown for FORWARDABLE or a null context. UNKNOWN and any unrecognised value keep
     * the generic error text set first. The literal 1 passed as duration is Toast.LENGTH_LONG.
     */
    public static void showForwardToast(Context context, int value) {
    	//无特殊错误信息，不应该返回这个错误类型
    	if(context == null || value == FORWARDABLE) {
    		return;
    	}
    	String text = context.getString(R.string.rt_forward_unknown_error);
    	if(value == UNSUPPORT) {
    		text = context.getString(R.string.rt_forward_no_support);
    	} else if(value == UNDOWNLOAD) { 
    		text = context.getString(R.string.rt_forward_no_download);
    	} else if(value == FILE_NO_EXIT) { 
    		text = context.getString(R.string.rt_forward_file_no_exit);
    	}
    	Toast.makeText(context, text, 1).show();
    }
    
    private static String getContactName(Context context, String addr) {
    	
    	return ContactsAbstract.getName(addr);
    }

    /**
     * An empty title is replaced by the group-title format filled with the unknown-group label; a
     * non-empty title is returned as is.
     */
    private static String getGroupTitle(Context context, String title) {
        if (TextUtils.isEmpty(title)) {
            String unknown = context.getString(R.string.rt_group_unkown);
            title = context.getString(R.string.rt_group_title, unknown);
        }
        return title;
    }

    private static String getBroadcastTitle(Context context, String title) {
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.rt_broadcast_list);
        }
        return title;
    }
    
    private static String getPublicAccountTitle(Context context, String title) {
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.rt_public_account);
        }
        return title;
    }
    
    private static String getPcClientTitle(Context context) {
        return context.getString(R.string.rt_my_pcclient);
    }
    
    /**
     * Checks run in a fixed order. The sentinel thread ids for notification, system and
     * multi-recipient threads come first. Then, if the latest message is RCS, the RCS chat type
     * decides the title. Otherwise the SMS/MMS recipients are joined by formatNames. A null
     * conversation gives an empty string.
     */
    public static String getTitleByConversation(Context context, MergeConversation conversation) {
    	if (conversation == null) {
            return "";
        }
        String title = "";
        if (isMessageNotification(conversation.getRThreadId())) {
            title = context.getString(R.string.rt_notification_message);
        } else if (isSystemNotification(conversation.getRThreadId())) {
        	title = context.getString(R.string.rt_system_message);
        } else if (isMultiRecipientsConversation(conversation.getRThreadId())){
          //multi recipients conversation
        	title = context.getString(R.string.rt_multi_recipients_conversation);
        }else if (isLastMessageRCS(conversation)) {
        	NLog.d(TAG, "  getTitleByConversation()  isLastMessageRCS  ");

            // Gets ChatType.
            ChatType chatType = conversation.getRConversation().getChatType();
            NLog.d(TAG, "  getTitleByConversation()  chatType  "+chatType);
            
            // Single chats and any unlisted chat type show the peer number formatted by
            // formatName.
            if (ChatType.SINGLE == chatType) {
            	title = formatName(context, conversation.getRConversation().getNumber());
            } else if (ChatType.BROADCAST == chatType) {
            	// Broadcast titles prefer the joined recipient names. When there are no recipients
            	// the stored title is used, and getBroadcastTitle supplies a default if both are
            	// empty.
            	ContactList recipients = conversation.getRecipients();
                if (recipients != null && recipients.size() > 0) {
                	title = formatNames(recipients);
                } else {
                	title = conversation.getTitle();
                }
                title = getBroadcastTitle(context, title);
            } else if (ChatType.GROUP == chatType) {
            	title = getGroupTitle(context, conversation.getTitle());
            } else if (ChatType.PUBLICACCOUNT == chatType) {
            	title = getPublicAccountTitle(context, conversation.getTitle());
            }else if (ChatType.DIRECTED == chatType) {
            	title = getPcClientTitle(context);
            } else {
            	title = formatName(context, conversation.getRConversation().getNumber());
            }
        } else {
        	NLog.d(TAG, "  getTitleByConversation()  else  ");
            title = formatNames(conversation.getRecipients());
        }
        return title;
    }
    
    
    /**
     * Tries three sources in turn. First the contacts-name cache. Next a user record looked up by
     * the international form of the number, shown as "number (nickname)" through getStitchingName.
     * Last the bare number in 3-4-4 grouping. For example, a number 13812345678 with no contact
     * and nickname "bob" gives "138 1234 5678 (bob)".
     */
    public static String formatName(Context context, String number) {

    	String name = ContactsNameCache.get(number);
    	
        if (TextUtils.isEmpty(name)) {
        	UserInfo userInfo = null;
        	userInfo = UserInfoDBHelper.getUserInfoFromDB(context, NgccTextUtils.getInternationalNumber(number));
        	if(null != userInfo){
        		name = getStitchingName(MessageUtil.getPureNumber(number),userInfo.getNickname()); 
	        }else{
	        	name = MessageUtil.getFormat344Number(number);
	        }
        }
        
        return name;
    }

    /**
     * Parses two independent markers from a message string into a raw map. A prefix of the form
     * "[xy]" stores "xy" under "type". A string that splits on ':' into exactly three parts stores
     * the last two, rejoined, under "link"; for example "x:host:42" gives link "host:42". Empty
     * content gives an empty map.
     */
    public static HashMap getMessageData(final String content) {
    	final HashMap map = new HashMap();
        
        if (!TextUtils.isEmpty(content)) {
            if (content.startsWith("[") && content.length() >= 4 && TextUtils.equals(content.substring(3, 4), "]")) {
        		String type = content.substring(1, 3);
                map.put("type", type);
            }
        
            final String [] split = content.split(":");
            if (split.length == 3) {

                String hostname = split[1];
                String contactid = split[2];
                map.put("link", hostname + ":" + contactid);
            }
        }

        return map;
    }

    /**
     * Returns null for a null or empty list. Contacts whose number is empty are skipped, and the
     * rest are resolved through formatName and joined with commas. If every number is empty the
     * result is an empty string, not null.
     */
    public static String formatNames(ContactList recipients) {
        if (recipients == null || recipients.size() < 1) {
            return null;
        }

        StringBuilder nameBuffer = new StringBuilder();
        for (Contact contact : recipients) {
        	String number = contact.getNumber();
        	if (!TextUtils.isEmpty(number)) {
        		String name = formatName(MmsApp.getAppContext(), number);
        		if (nameBuffer.length() > 0) {
            		nameBuffer.append(",");
            	}
        		nameBuffer.append(name);
        	}
            
        }
        return nameBuffer.toString();
    }
    
    /**
     * Each contact with a number becomes a Recip whose label is its cached contact name, or the
     * number itself when no name is cached. Contacts without a number are left out, and an empty
     * input gives null.
     */
    public static List<Recip> getRecips(ContactList list) {
    	if (list == null || list.size() < 1) {
            return null;
        }
    	
    	List<Recip> recips = new ArrayList<Recip>();
    	StringBuilder builder = new StringBuilder();
    	
    	for (Contact c : list) {
    		String number = c.getNumber();    		
    		if (!TextUtils.isEmpty(number)) {
    			String name = ContactsNameCache.get(number);
    			
    			NLog.i(TAG, "name and number is " + name + "," + number);
    			if(TextUtils.isEmpty(name)){
    				Recip r = new Recip(number, number);
        			recips.add(r);
    			}else{
    				Recip r = new Recip(number, name);
        			recips.add(r);
    			}
    			
    		}
    	}

    	return recips;
    	
    }

    /**
     * For each contact with a number it appends one piece with no separator. Unnamed contacts add
     * a fixed carrier label from getMobileOpreator, or nothing when no carrier matches. Named
     * contacts add their number without the leading +86. A null or empty list gives null.
     */
    public static String getSubTitle(ContactList list) {
    	if (list == null || list.size() < 1) {
            return null;
        }
    	
    	StringBuilder builder = new StringBuilder();
    	String subtitleNumber = "";
    	
    	for (Contact c : list) {   
    		NLog.i(TAG, "contacturi is " + c.getUri());
    		String number = c.getNumber();    		
    		if (!TextUtils.isEmpty(number)) {
    			String name = ContactsNameCache.get(number);
    			if(TextUtils.isEmpty(name)){
    				MobileOperatorType mobileOperatorType = getMobileOpreator(number);
    				NLog.i(TAG, "mobileOperatorType is " + mobileOperatorType.value());
    				if(mobileOperatorType == MobileOperatorType.NONE ){
    					subtitleNumber = "";
    				}else if(mobileOperatorType == MobileOperatorType.MOBILE ){
    					subtitleNumber = "中国移动";
    				}else if(mobileOperatorType == MobileOperatorType.UNICOM ){
    					subtitleNumber = "中国联通";
    				}else if(mobileOperatorType == MobileOperatorType.TELECOM ){
    					subtitleNumber = "中国电信";
    				}else{
    					subtitleNumber = "";
    				}
    			}else{
    				subtitleNumber = MessageUtil.getPureNumber(number);
    			}
    			builder.append(subtitleNumber);
    		}
    	}
    	return builder.toString();
    	
    }

    /**
     * Removes spaces, then adds the +86 prefix and a _v3 suffix. For example "138 1234 5678"
     * becomes "+8613812345678_v3". The input must already lack a country code, or the prefix is
     * doubled.
     */
    public static String formatNumberV3(String phoneNumber) {

    	String phone = phoneNumber.replace(" ", "");
    	String formatNumber = "+86"+ phone + "_v3";
        return formatNumber;
    }
    
    /**
     * Strips a leading +86 and trims the address, then accepts only 11-character strings. The
     * three patterns are tried in order and the first match sets the carrier. For example
     * 13812345678 has the prefix 13 followed by 8, which falls in 3[4-9] in the first pattern, so
     * it is MOBILE. Empty input, a wrong length or no match gives NONE.
     */
    public static MobileOperatorType getMobileOpreator(String addr) {

    	MobileOperatorType mobileOperatorType = MobileOperatorType.NONE;
    	
        if (TextUtils.isEmpty(addr)) {
            return MobileOperatorType.NONE;
        }
        
        String s = NgccTextUtils.trimPhoneNumber(MessageUtil.getPureNumber(addr));
        if (TextUtils.isEmpty(s) || s.length() != 11) {
            return MobileOperatorType.NONE;
        }
        
        Pattern r1 = Pattern.compile("(^1(3[4-9]|4[7]|5[0-27-9]|7[8]|8[2-478])\\d{8}$)|(^1705\\d{7}$)");
        Matcher m1 = r1.matcher(s);
        if (m1.matches()) {
        	mobileOperatorType = MobileOperatorType.MOBILE;
        } else {
            Pattern r2 = Pattern.compile("(^1(3[0-2]|4[5]|5[56]|7[156]|8[56])\\d{8}$)|(^1709\\d{7}$)");
            Matcher m2 = r2.matcher(s);
            if (m2.matches()) {
            	mobileOperatorType = MobileOperatorType.UNICOM;
            } else {
                Pattern r3 = Pattern.compile("(^1(33|49|53|73|77|8[019])\\d{8}$)|(1700\\d{7}$)");
                Matcher m3 = r3.matcher(s);
                if (m3.matches()) {
                	mobileOperatorType = MobileOperatorType.TELECOM;
                } else {
                	mobileOperatorType = MobileOperatorType.NONE;
                }
            }
        }
        
        
        return mobileOperatorType;
    }

    /**
     * The first contact with a non-empty number decides the result: 1 when it has no cached name,
     * 0 when it has one. An empty or null list gives 1. If no contact has a number, the loop never
     * sets a value and -1 is returned.
     */
    public static int isFriendContact(ContactList list) {
    	if (list == null || list.size() < 1) {
            return 1;
        }
    	int isStranger = -1;	
    	
    	for (Contact c : list) {
    		NLog.i(TAG, "contacturi is " + c.getUri());
    		String number = c.getNumber();    		
    		if (!TextUtils.isEmpty(number)) {
    			String name = ContactsNameCache.get(number);
    			if(TextUtils.isEmpty(name)){
    				isStranger = 1;
    			}else{
    				isStranger = 0;
    			}
    		}
    		if( isStranger > -1 ){
    			break;
    		}
    	}
    	return isStranger;
    	
    }
    
    
    /**
     * Builds a title from a single message without using the thread. Single chats name the peer,
     * chosen by direction. Group, broadcast and public-account titles fall back to their default
     * labels when the looked-up record or its name is missing. Chat types not in the switch leave
     * the title null.
     */
    public static String getTitleByChatInfo(Context context, ChatInfo chatInfo) {
    	
        if (context == null || chatInfo == null) {
            return null;
        }

        String title = null;

        ChatType chatType = chatInfo.getChatType();
        switch (chatType) {
            case SINGLE:
            {
            	title = getContactName(context, (chatInfo.getDirection() == Direction.In) ? chatInfo.getMsgFrom() : chatInfo.getMsgTo());
                break;
            }
            case BROADCAST:
            {
            	// A conversation id that is not numeric becomes -1, which is then passed to the
            	// conversation query.
            	Long temp;
                try {
                    temp = Long.valueOf(chatInfo.getConversationId());
                } catch (Exception e) {
                    temp = -1l;
                }
                RcsConversation c = Urcs.Conversation.query(context, temp);
                
                if (c == null) {
                    title = getBroadcastTitle(context, title);
                } else if (c.getChatType() == ChatType.SINGLE) {
                	title = getContactName(context, chatInfo.getMsgTo());
                } else if (c.getChatType() == ChatType.BROADCAST) {
                    title = getBroadcastTitle(context, c.getSubject());
                } else {
                    title = getBroadcastTitle(context, title);
                }

                break;
            }
            case GROUP:
            {
            	String temp = chatInfo.getMsgTo();
                if (TextUtils.isEmpty(temp)) {
                    title = getGroupTitle(context, title);
                } else {
                	Groups group = Urcs.Groups.query(context, temp);
                	if (group == null || TextUtils.isEmpty(group.getName())) {
                		title = getGroupTitle(context, title);
                	} else {
                		title = getGroupTitle(context, group.getName());
                    }                        
                }
                break;
            }
            case PUBLICACCOUNT:
            {
            	// The public account is the recipient for outgoing messages and the sender for
            	// incoming ones. A NullPointerException from the detail lookup is caught and
            	// leaves detail null, which gives the default title.
            	String paMadin = (chatInfo.getDirection().getValue() == Direction.Out.getValue()) ? chatInfo.getMsgTo() : chatInfo.getMsgFrom();
            	PADetail detail = null;
            		try{
            			detail = PADetail.getPublicDetail(context, paMadin);
            		}catch(NullPointerException e){
            			NLog.e(TAG,e);
            		}
                if (detail == null || TextUtils.isEmpty(detail.getName())) { 
                	title = getPublicAccountTitle(context,  title);
                } else {
                	title = getPublicAccountTitle(context, detail.getName());
                	
                }                        
                break;
            }
            case DIRECTED:
            {            	
            	title = MessageUtil.getPcClientTitle(context);
                break;
            }
        }

        return title;
    }


    /**
     * Picks an image-loader URI scheme by chat type: tel, group, pa and dr carry the address,
     * while broadcast always uses an empty address so every broadcast shares one avatar. A null or
     * unlisted chat type gives an empty string.
     */
    public static String getAvatarUriByChatType(ChatType chatType, String address) {
        if (chatType == null) {
            return "";
        }

        String avatarUri = "";
        if (chatType == ChatType.SINGLE) {
            avatarUri = MyImageDownloader.createUri("tel", address);
        } else if (chatType == ChatType.GROUP) {
            avatarUri = MyImageDownloader.createUri("group", address);
        } else if (chatType == ChatType.PUBLICACCOUNT) {
        	avatarUri = MyImageDownloader.createUri("pa", address);
        } else if (chatType == ChatType.BROADCAST) {
        	avatarUri = MyImageDownloader.createUri("br", "");
        }else if (chatType == ChatType.DIRECTED) {
        	avatarUri = MyImageDownloader.createUri("dr", address);
        }
        

        return  avatarUri;
    }
    
    /**
     * An empty address is replaced with "-1" so a tel URI is still built.
     */
    public static String getAvatarUriBySMS(String addr) {

        if (TextUtils.isEmpty(addr)) {
            addr = "-1";
        }
        String avatarUri = MyImageDownloader.createUri("tel", addr);

        return  avatarUri;
    }
    
    public static String getAvatarUriForSystemNotification() {
    	
    	String avatarUri = MyImageDownloader.createUri("sysevt", "");
    	
    	return avatarUri;
    	
    }
    
    public static String getAvatarUriForSMSNotification() {
    	
    	String avatarUri = MyImageDownloader.createUri("sms_noft", "");
    	
    	return avatarUri;    	
    	
    }
    
    public static String getAvatarUriForMultiRecipients() {
    	
    	String avatarUri = MyImageDownloader.createUri("mul", "");
    	
    	return avatarUri;    	
    	
    }

    /**
     * Only single and group chats get an address. Single chats take the peer by direction and
     * groups take msgTo. Other chat types pass an empty address to getAvatarUriByChatType.
     */
    public static String getAvatarUriByChatInfo(ChatInfo info) {
        String address = "";
        if (ChatType.SINGLE == info.getChatType()) {
            if (Direction.In == info.getDirection()) {
                address = info.getMsgFrom();
            } else {
                address = info.getMsgTo();
            }
        } else if (info.getChatType() == ChatType.GROUP) {
            address = info.getMsgTo();
        }

        return getAvatarUriByChatType(info.getChatType(), address);
    }
    

    /**
     * Mirrors getTitleByConversation: the sentinel threads get fixed avatars, an RCS-latest thread
     * uses its chat type and number, and otherwise an SMS/MMS avatar is built. The MMS side gets a
     * number only when it has exactly one recipient; with several, the null address becomes "-1"
     * in getAvatarUriBySMS.
     */
    public static String getAvatarUriByConversation(MergeConversation mergeConversation) {
    	
    	String avatarUri = "";
    	if (mergeConversation == null) {
            return avatarUri;
        }
        
        if (isSystemNotification(mergeConversation.getRThreadId())) {
        	avatarUri = getAvatarUriForSystemNotification();
        } else if (isMessageNotification(mergeConversation.getRThreadId())) {
        	avatarUri =  getAvatarUriForSMSNotification();
        } else if (isMultiRecipientsConversation(mergeConversation.getRThreadId())) {
        	avatarUri =  getAvatarUriForMultiRecipients();
        } else if (isLastMessageRCS(mergeConversation)) {
            RcsConversation conversation = mergeConversation.getRConversation();
            if (conversation == null) {
            	avatarUri = "";
            } else {
            	avatarUri = getAvatarUriByChatType(conversation.getChatType(), conversation.getNumber());
            }
        } else {
        	MmsConversation mmsConversation = mergeConversation.getMmsConversation();
        	if (mmsConversation == null) { 
        		avatarUri =  "";
        	} else {
        		ContactList contactList = mmsConversation.getRecipients();
        		String addr = null;
        		if (contactList != null && contactList.size() == 1) {     
        			addr = contactList.get(0).getNumber();
        		}
        		avatarUri = getAvatarUriBySMS(addr);
            }
        }
      
        return  avatarUri;
    }
    
    
    
    /**
     * The sentinel ids -200, -100 and -300 mark the synthetic system-notification,
     * message-notification and multi-recipient threads; the title and avatar helpers test these
     * before anything else.
     */
    public static boolean isSystemNotification(final long threadId) {
		return (-200 == threadId);
	}
  
	public static boolean isMessageNotification(final long threadId) {
		return (-100 == threadId);
	}
	
	public static boolean isMultiRecipientsConversation(final long threadId) {
		return (-300 == threadId);
	}
  
	/**
	 * Two sentinel ids short-circuit: -2 is always muted and -1 never is. Any other id is looked
	 * up in the RCS or MMS store, depending on isRcs, and checked by the matching overload. A
	 * lookup that finds nothing gives null there, which counts as muted.
	 */
	public static boolean needMute(final long threadId, boolean isRcs) {
		if (-2 == threadId) {
			NLog.d(TAG, "neeMute, threadId is none, need mute");
			return true;
		} else if (-1 == threadId) {
			NLog.d(TAG, "neeMute, threadId is all, no need mute");
			return false;
		}
		if (isRcs) {
			RcsConversation conv = RcsConversation.query(App.getContext(), threadId);
			return needMute(conv);
		} else {
			MmsConversation conv = MergeConversation.getMmsConversation(threadId, true);
			return needMute(conv);
		}
	}
	
  
	/**
	 * A null conversation, or one without recipients, is treated as muted. The RCS side is checked
	 * first, then the MMS side. With neither, a single recipient is checked as a single chat, and
	 * several recipients leave the result false.
	 */
	public static boolean needMute(MergeConversation conversation) {
		boolean needMute = false;
		boolean validConversation = conversation == null ? false : conversation.hasRecipients();
		if (!validConversation) {
			NLog.i(TAG, "needMute, conversation is null, need mute");
			return true;
		}
		if (conversation.hasRcs()) {
			return needMute(conversation.getRConversation());
		} else if (conversation.hasMms()) {
			return needMute(conversation.getMmsConversation());
		} else {
			ContactList contactList = conversation.getRecipients();
			if (contactList.size() == 1) {
				needMute = needMute(contactList.get(0).getNumber(), ChatType.SINGLE);
			}
		}
		return needMute;
	}
	
	/**
	 * A null conversation is muted, but null recipients are not. Several recipients are joined
	 * with spaces and checked as BROADCAST. needMute(String, ChatType) returns false for BROADCAST
	 * through its default branch, so multi-recipient MMS threads are never muted.
	 */
	public static boolean needMute(MmsConversation conversation) {
		boolean needMute = true;
		
		if (conversation == null){
			NLog.d(TAG, "needMute, MmsConversation is null, need mute");
		} else if (conversation.getRecipients() == null) {
			NLog.d(TAG, "needMute, MmsConversation recipients is null, no need mute");
			return false;
		} else {
			ContactList contactList = conversation.getRecipients();
			if (contactList.size() == 1) {
				needMute = needMute(contactList.get(0).getNumber(), ChatType.SINGLE);
			} else {
				needMute = needMute(TextUtils.join(" ", contactList.getNumbers()), ChatType.BROADCAST);
			}
		}
		return needMute;
	}

	public static boolean needMute(RcsConversation conversation) {
		boolean needMute = true;
		
		if (conversation == null) {
			NLog.d(TAG, "needMute, RcsConversation is null, need mute");
		} else {
			needMute = needMute(conversation.getNumber(), conversation.getChatType());
		}
		return needMute;
	}
	
	/**
	 * Outgoing messages are never muted. Incoming group messages are keyed by the group address in
	 * msgTo; other chats use the sender.
	 */
	public static boolean needMute(ChatInfo chatInfo) {
		boolean needMute = true;
		
		if (chatInfo == null) {
			NLog.d(TAG, "needMute, ChatInfo is null, need mute");
		} else if (chatInfo.getDirection() == Direction.Out) {
			NLog.d(TAG, "needMute, ChatInfo direction is out, no need mute");
			return false;
		} else {
			String uri = chatInfo.getChatType() == ChatType.GROUP ? chatInfo.getMsgTo() : chatInfo.getMsgFrom();
			ChatType type = chatInfo.getChatType();
			needMute = needMute(uri, type);
		}
		
	
		return needMute;
	}
	
	/**
	 * Empty uri or null type counts as muted. Single chats look up the national form of the
	 * number, so "+86" and bare forms share one setting. Public accounts and groups use the uri as
	 * is. DIRECTED keeps the initial true, and any other type returns false.
	 */
	public static boolean needMute(String uri, ChatType type) {
		boolean needMute = true;
		NLog.i(TAG, "needMute, uri : " + uri + ", type : " + type);
		if (TextUtils.isEmpty(uri) || type == null) {
			NLog.d(TAG, "needMute, uri or type is null, need mute");
		} else {
			switch(type) {
			case SINGLE:
				String number = NgccTextUtils.getNationalNumber(uri);
				needMute = Settings.isMuted(number);
				break;
			case PUBLICACCOUNT:
				needMute = Settings.isMuted(uri);
				break;
			case GROUP:			    
				needMute = Settings.isMuted(uri);
				break;
			case DIRECTED:
				break;
			default:
			      return false;
		    }
		}
		
		return needMute;
	}

	/**
	 * Negative ids never match. Otherwise the message is loaded and checked by the ChatInfo
	 * overload, which also returns false when the load finds nothing.
	 */
	public static boolean checkMentionMe(final long id) {
		if (id < 0) {
			NLog.d(TAG, "checkMentionMe message id < 0");
			return false;
		}
		ChatInfo info = ChatInfo.query(App.getContext(), id);
		return checkMentionMe(info);
    }
    
	/**
	 * True only for a group message whose extension's groupCC list contains the logged-in user.
	 * Entries are separated by ';', empty entries are skipped, and both sides are compared in
	 * national form, so an entry with a +86 prefix still matches a bare login number.
	 */
	public static boolean checkMentionMe(final ChatInfo info) {
        if (info == null || info.getChatType() != ChatType.GROUP) {
        	NLog.d(TAG, "chatInfo is null or not group message");
            return false;
        }
        
        ChatInfoExtension extension = info.buildExtension();
        if (extension == null || TextUtils.isEmpty(extension.groupCC)) {
        	NLog.d(TAG, "chatInfo groupCC is null");
            return false;
        }
        
        String number = NgccTextUtils.getNationalNumber(LoginState.getNumber());
        if (TextUtils.isEmpty(number)) {
        	NLog.d(TAG, "no login, no mention me ");
            return false;
        }
        
        String [] groupCC = TextUtils.split(extension.groupCC, ";");
        String tmp;
        for (String group : groupCC) {
            if (!TextUtils.isEmpty(group)) {
                tmp = NgccTextUtils.getNationalNumber(group);
                if (number.equals(tmp)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Only text can go as SMS; any other content type shows a toast and returns false. A
     * SubChatInfo routes through its SIM subscription id. When that id is negative nothing is
     * sent, yet true is still returned.
     */
    public static boolean prepareForSMSMessage(Context context, ChatInfo chatInfo, long threadId) {
    	
    	int types = chatInfo.getContentType().value();
    	if (types == ContentType.TEXT.value()) {
    		if (chatInfo instanceof EditPanel.SubChatInfo) {
	    		EditPanel.SubChatInfo info = (EditPanel.SubChatInfo)chatInfo;
		    	if(info != null && info.getSubId() >= 0 ){
		    		sendSmsWithSubId(info.getSubId(),chatInfo.getMsgTo(), chatInfo.getContent(), threadId);
		        }
    		} else {
    			sendSms(chatInfo.getMsgTo(), chatInfo.getContent(), threadId);
    		}
    	}else {    
    		showToast(context, R.string.rt_sms_does_not_support_multi_media);
    		return false;
    	}   
    	
    	return true;
    }
    
    /**
     * The content path is first reduced through ThumbnailUtil, with MmsConfig's maximum image
     * width for both sides and 200 * 1024 = 204800 bytes as the size argument, before the image is
     * sent by MMS. A SubChatInfo with a negative id sends nothing. The method returns true on
     * every path.
     */
    public static boolean prepareForMMSMessage(Context context, ChatInfo chatInfo, long threadId, List<String> to) {

    	int types = chatInfo.getContentType().value();
    	if (chatInfo instanceof EditPanel.SubChatInfo) {
    		EditPanel.SubChatInfo info = (EditPanel.SubChatInfo) chatInfo;
    		if(info != null && info.getSubId() >= 0 ){
	    		String path = com.obvalin.ngcc.utils.ThumbnailUtil.getThumbnail(chatInfo.getContent(), true, MmsConfig.getMaxImageWidth(), MmsConfig.getMaxImageWidth(), 200 * 1024);
	    		sendMmsWithSubId(info.getSubId(), to, path, threadId);
	        }
    	} else {
	    	{ 
			  String path = com.obvalin.ngcc.utils.ThumbnailUtil.getThumbnail(chatInfo.getContent(), true, MmsConfig.getMaxImageWidth(), MmsConfig.getMaxImageWidth(), 200*1024);
			  
			  sendMms(to, path, threadId);
				
			}
    	}
    	
	
    	return true;
    }
    
    /**
     * enter:
     *    isFriend  是否是漫游联系人
     * 	  operatorStatus 在线状态
     *    message 为要更新的 chatinfo 
     *    
	 * out: message  更新 message type，owner 信息
	 * 
	 * return 更新 了 chatinfo
     */
    public static ChatInfo updateChatInfoByLoginStatus(ChatInfo message,
                                                       boolean isFriend,
                                                       PresenceEnum operatorStatus, OppsiteStatus oppositeStatus){

    	// Only the branch where both V3 and RCS are online can yield anything other than V3IP.
    	// There, an online V3 contact gets V3IP, an online RCS peer gets RCSIP, a MOBILE-carrier
    	// number gets an SMS type, and any other number gets V3IP. The owner is always set to the
    	// login number afterwards.
    	NLog.i(TAG, "oppsiteStatusV3,oppsiteStatus is " + operatorStatus + "," + oppositeStatus);
		

    	NLog.i(TAG, "LoginState.getV3LoginState() :" + LoginState.getV3LoginState());
    	//v3已登录
		if (LoginState.getV3LoginState() == LoginState.ON_LINE ) {
			//RCS在线
			if(LoginState.getOnlineState() == LoginState.ON_LINE ){
				NLog.i(TAG, "V3 online && LoginState.getOnlineState() :" + LoginState.getOnlineState());
				if((UserInfoCache.getUserInfoByNumber(message.getMsgTo()) != null || isFriend) && (operatorStatus == PresenceEnum.ONLINE ) ){
					NLog.i(TAG, "V3 online && RCS online --> V3 user && V3 online");
					message.setMessageType(MessageType.V3IP);
					
				}else{
					NLog.i(TAG, "V3 online && RCS online  -->  (V3 user && V3 not online) || (not V3 user)");
					MobileOperatorType  mobileOperatorType = MessageUtil.getMobileOpreator(message.getMsgTo());
					if (oppositeStatus == OppsiteStatus.ONLINE) {
						NLog.i(TAG, "V3 online && RCS online  --> ((V3 user && V3 not online) || (not V3 user)) && RCS online");
						message.setMessageType(MessageType.RCSIP);
						
					} else if (mobileOperatorType == MobileOperatorType.MOBILE)  {
						NLog.i(TAG, "V3 online && RCS online  --> ((V3 user && V3 not online) || (not V3 user)) && mobile");
						int type = message.getContentType().value();
						if(type == ContentType.TEXT.value()) {
							// The size is counted in bytes of the platform default charset, UTF-8
							// on Android. Text of 900 bytes or more, for example 300 three-byte
							// characters, goes as V3TORCSSMS; shorter text goes as RCSFREESMS.
							int size = message.getContent().getBytes().length;

							if(size >= 900) {
								
								//短彩信
								message.setMessageType(MessageType.V3TORCSSMS);
							} else {
								
								//短信
								message.setMessageType(MessageType.RCSFREESMS);
								
								}
						}else {
							
							//短彩信
							message.setMessageType(MessageType.V3TORCSSMS);
						}						
						
					} else {
						NLog.i(TAG, "V3 online && RCS online  --> ((V3 user && V3 not online) || (not V3 user)) && not mobile");
						message.setMessageType(MessageType.V3IP);
						
					}	
				}
				
				
			}else{//V3在线，RCS离线
				
				if(UserInfoCache.getUserInfoByNumber(message.getMsgTo()) == null && !isFriend){
					NLog.i(TAG, "V3 online && RCS offline  --> not V3 user");
					message.setMessageType(MessageType.V3IP);
				}else{
					NLog.i(TAG, "V3 online && RCS offline  --> V3 user");					
					//V3联系人在线，直接发IM消息
					if(operatorStatus == PresenceEnum.ONLINE ){
						NLog.i(TAG, "V3 online && RCS offline  --> V3 online");						
						
						message.setMessageType(MessageType.V3IP);
						
					}else{
						NLog.i(TAG, "V3 online && RCS offline  --> V3 not online");						
						message.setMessageType(MessageType.V3IP);	
					}
				}
				
			}						
			
		}else{//V3未登录
			NLog.i(TAG, " V3 not online");
			message.setMessageType(MessageType.V3IP);	
		}

		message.setOwner(LoginState.getNumber());
		
		return message;
    	
    }
		
    

    
    /**
     * Starts a download of a message's file, stopping early if there is no transfer id (except for
     * public accounts), the file is already finished, or the progress tracker shows it complete or
     * running. Public-account files are fetched over HTTP without tracker registration. Other
     * files register a starting percentage before the RCS fetch. Any exception from the fetch is
     * logged and swallowed.
     */
    public static void fetchFile(ChatInfo info) {
    	
    	NLog.i(TAG, "fetch file");    	
    	String transferId;
    	String fileType = "";
    	if( !TextUtils.isEmpty(info.getFilename()) && info.getFilename().lastIndexOf(".") > -1) {
    		fileType = info.getFilename().substring(info.getFilename().lastIndexOf("."));
    	}    		
    	File outputFile = new File(info.getFilepath());
    	transferId = info.getTransferId();	
    	if( TextUtils.isEmpty(transferId) && !info.getChatType().equals(ChatType.PUBLICACCOUNT)){
    		NLog.w(TAG, "fetch file but transfer id is empty");
    		return;
    	}
    	if( info.getIsfinish() ) {
    		NLog.w(TAG, "chatInfo.getIsfinish = true");
    		return;
    	}
    	
    	
    	Integer progress = FileTransferProgress.getInstance().getProgress(info.getImdnId());
    	if(progress != null ) {
    		if(progress == 100) {
    			NLog.w(TAG, "FileTransferProgress already SUCCESS");
    			
    			return;
    		} else if(FileTransferProgress.progressing(progress)) {
    			NLog.w(TAG, "FileTransferProgress already in progressing");
    			
    			return;
    		}
    	}
		String address = info.getMsgTo();
		int start = 0;
		// The resume offset comes from the stored file range; a null or non-numeric range leaves
		// it at 0.
		try {
			start = Integer.valueOf(info.getFilerange());
		} catch (Exception e) {
			NLog.e(TAG, e);
		}
		NLog.i(TAG, "fetch file : imdn id = " + info.getImdnId());
		ChatUri chatUri =  new ChatUri(info.getChatType(), address);
		String owner = null;
        // V3IP messages map the stored owner through LoginState.getOwnerV3 before fetching; other
        // types use the stored owner directly.
        if( MessageType.V3IP == info.getMessageType()) {
        	owner = LoginState.getOwnerV3(info.getOwner());
        } else {
        	owner = info.getOwner();
        }
		try{
			if (info.getChatType().equals(ChatType.PUBLICACCOUNT)) {
				RCSMessageManager.fetchHttpFile(owner,
						new FetchFileMessageArg(info.getImdnId(), info.getContentType(), outputFile, start, info.getFilesize().intValue(),info.getContent()), null);
			}else{
			
				
				FetchFileMessageArg fileMessageArg = new FetchFileMessageArg(info.getImdnId(), chatUri, info.getContentType(), outputFile, transferId, start, info.getFilesize().intValue(), info.getFilehash());
				// The initial percentage is start*100/size in integer arithmetic; for example a
				// 512-byte offset into a 2048-byte file registers 25. A zero file size would throw
				// here, which the surrounding catch logs.
				FileTransferProgress.getInstance().startTransfer(info.getImdnId(), ((start*100)/info.getFilesize().intValue()));
				RCSMessageManager.fetchFile(owner, fileMessageArg, null);
		
			}
		}catch (Exception e) {
			NLog.e(TAG, e);
		}

    }

	/**
	 * Only the stored row is marked opened here; the show* methods also set the in-memory flag
	 * first so the same object is not marked again.
	 */
	public static void openMessage(Context context, ChatInfo  info) {
		NLog.i(TAG, "openMessage");
    	ChatInfo.markAsOpened(context, info.getId());
    }
    
    /**
     * On the background handler it selects every burn message whose opened flag is 1, reads them
     * all into wrappers, closes the cursor, and only then deletes them one by one. Conversation
     * rows are not refreshed for these deletes.
     */
    public static void deleteOpenedBurnMessage(final Context context) {
    	if(context != null) {
	    	App.asyncHandler().post(new Runnable() {
	
				@Override
				public void run() {
					String selection = ChatInfoDao.Properties.IsBurn.columnName + " = ? AND " + ChatInfoDao.Properties.IsOpened.columnName + " = ?";
    		    	Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns, selection,new String[] {String.valueOf(1),String.valueOf(1)}, "");
    		

    		    	if (cursor != null) {
    		    		List<ChatInfoWrapper> wrappers = new ArrayList<ChatInfoWrapper>();
    		    		while(cursor.moveToNext()) {
    		    			ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(cursor);
    		    			if (wrapper != null) {
    		    				wrappers.add(wrapper);
    		    			}
    		    		}
    		    		cursor.close();
    		    		for(ChatInfoWrapper wrapper : wrappers) {
    		    			blockingRemoveMessage(context, wrapper, false);
    		    		}
    		    	}
				
				}});
    	}
    }
    
    /**
     * Deletion runs on the background handler and asks blockingRemoveMessage to refresh the
     * conversation summary afterwards. A null wrapper is ignored.
     */
    public static void removeMessage(final Context context, final ChatInfoWrapper wrapper) {
    	NLog.i(TAG, "removeMessage");
    	if (wrapper != null) {
    		App.asyncHandler().post(new Runnable() {
				@Override
				public void run() {
					blockingRemoveMessage(context, wrapper, true);
				}});
    	}
    }
    
    /**
     * Wrapper type selects the store, as the inline comment lists. An RCS row is deleted directly;
     * attached files are removed only for types other than TEXT, OTHER and PICTURE, and the
     * conversation is refreshed only when a row was actually deleted. SMS and MMS rows can be
     * deleted only while this app is the default SMS app; otherwise the user is asked to continue
     * in the default app.
     */
    private static void blockingRemoveMessage(Context context, ChatInfoWrapper wrapper, boolean needUpdateConversation) {
    	NLog.i(TAG, "blockingRemoveMessage");
        if (wrapper != null) {
            ChatInfo info = wrapper.getChatInfo();
            if (info != null) {
            	// wrapper type: 1 rcs, 2 sms, 3 mms
            	if (wrapper.getType() == 1) {
            		 if (ChatInfo.delete(context, info.getId()) > 0) {
	                     //delete file if any
	                     if (info.getContentType().value() != ContentType.TEXT.value() &&
	                             info.getContentType().value() != ContentType.OTHER.value() &&
	                             info.getContentType().value() != ContentType.PICTURE.value()) {
	                         FileTransfer.deleteFile(info.getContent());
	                         FileTransfer.deleteFile(info.getThumbnail());
	                     }
	                     //update conversation
	                    if (needUpdateConversation) {
	                    	updateConversationStatus(context, info.getConversationId());
	                    }
	                }
            	} else if (wrapper.getType() == 2) {
            		if (isDefaultSmsApp(context)) {
	            		context.getContentResolver().delete(Uri.parse("content://sms/"), "_id = ?",
									new String[] { String.valueOf(info.getId()) });
            		} else {        		
            			ConfirmToDeleteMMSSMS(context, info);
            			
            		}
	            } else if (wrapper.getType() == 3) {
	            	if (isDefaultSmsApp(context)) {
	            		context.getContentResolver().delete(Uri.parse("content://mms/"), "_id = ?",
									new String[] { String.valueOf(info.getId()) });
	            	} else {        		
	            		ConfirmToDeleteMMSSMS(context, info);
            			
            		}            		
	            }
            }
        }
    }
    
    /**
     * Confirming opens the message's thread in the default SMS app through
     * moveToDefaultSMSApplication; cancelling does nothing.
     */
    public static void ConfirmToDeleteMMSSMS(final Context context, final ChatInfo info) {
    	 ConfirmDialog dialog = new ConfirmDialog(context);
    	 dialog.setMessage(R.string.rt_confirm_deleting_mmssms_message);
         dialog.setPositiveButton(R.string.rt_ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialogInterface, int which) {
                 moveToDefaultSMSApplication(context, info);
             }
         });
         dialog.setNegativeButton(R.string.rt_cancel, null);
         dialog.show();    	
    }
	
    /**
     * The peer is the sender for incoming messages and the recipient otherwise.
     * Telephony.Threads.getOrCreateThreadId creates a thread when none exists for that number, so
     * the conversation URI is always valid.
     */
    public static void moveToDefaultSMSApplication(final Context context, final ChatInfo info) {
    	
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setType("vnd.android-dir/mms-sms");
    	
    	String number = info.getDirection() == Direction.In ?
    			info.getMsgFrom() : info.getMsgTo();
		// The conversation thread is looked up by the national form of the peer number.
		number = NgccTextUtils.getNationalNumber(number);
		NLog.i(TAG, "number is " + number);
		long threadId = Telephony.Threads.getOrCreateThreadId(context, number);
		
    	 i.setDataAndType(Uri.parse("content://mms-sms/conversations/" + threadId), "vnd.android-dir/mms-sms");
         context.startActivity(i);	
    }

    /**
     * Reloads the newest message of a conversation, by receive time with "DESC LIMIT 1" appended
     * to the sort order, and copies its id, status, time, direction, owner and a JSON description
     * into the conversation row. If the conversation has no messages left, the row is not changed.
     */
    public static void updateConversationStatus(Context context, String conversationId) {
		NLog.i(TAG, "update conversation status : " + conversationId);

		ContentResolver contentResolver = context.getContentResolver();
    	Cursor cursor = contentResolver.query(ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns,
    			ChatInfoDao.Properties.ConversationId.columnName + " = ? "  , new String[] { conversationId },
			ChatInfoDao.Properties.ReceiveTime.columnName + " DESC LIMIT 1");
    	if (cursor != null) {
    		try  {
	    		if(cursor.moveToFirst()) {
	    			NLog.i(TAG, "cursor is not null ");
	    			ChatInfoWrapper wrapper = ChatInfoWrapper.readFromMergeCursor(cursor);
	    			cursor.close();
	    			if (wrapper == null) {
	    				NLog.i(TAG, "got null chat info wrapper");
	    			} else if (wrapper.getChatInfo() != null) {
	    				ChatInfo info = wrapper.getChatInfo();
	    		
		    			//update conversation db
	    				
	    				NLog.i(TAG, " update info.getOwner() " + info.getOwner());
		    			ContentValues values = new ContentValues();		    			
		    			// The conversation's message id column stores the IMDN id, not the local
		    			// row id.
		    			values.put(ConversationDao.Properties.MessageId.columnName, info.getImdnId());		    			
		    			values.put(ConversationDao.Properties.Status.columnName, info.getStatus().getValue());
		    			values.put(ConversationDao.Properties.Time.columnName, info.getReceiveTime().getTime());
		    			values.put(ConversationDao.Properties.Direction.columnName, info.getDirection().getValue());	
		    			
		    			String selection = ConversationDao.Properties.Id.columnName + " = ? ";
		    			
		    			int type = info.getContentType().value();
		    			String description = MessageHelper.getMessageDescription(context,  wrapper.getChatInfo());
		    			
		    			// description type: 2 notification, 3 red bag
		    			if(type == ContentType.NOTIFICATION.value()) {		    				
		    				ConversationDescription descriptionMessage = new ConversationDescription(2, description);
		    				values.put(ConversationDao.Properties.Description.columnName, JsonUtils.toJson(descriptionMessage));
		    			} else if(type == ContentType.REDBAG.value()) {
		    				ConversationDescription descriptionMessage = new ConversationDescription(3, description);
		    				values.put(ConversationDao.Properties.Description.columnName, JsonUtils.toJson(descriptionMessage));
		    			} else {
		    				values.put(ConversationDao.Properties.Description.columnName, JsonUtils.toJson(new ConversationDescription(description)));
		    			}
		    			values.put(ConversationDao.Properties.Owner.columnName, info.getOwner());	
		    			
		    			int result = contentResolver.update(ConversationContentProvider.CONTENT_URI, values, selection, new String[] { conversationId });
		    			NLog.i(TAG, result + " rows updated");
	    			} else {
	    				NLog.i(TAG, "got null chat info");
	    			}
	    		}
    		} finally {
    			if (cursor != null) {
    				cursor.close();
    			}
    		}
    	}
	}


	/**
	 * Copies only non-empty text content to the clipboard; copyToClipboard also shows a
	 * confirmation toast.
	 */
	public static void copyMessage(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "copyMessage");
		if(chatInfo != null && !TextUtils.isEmpty(chatInfo.getContent())) {
			copyToClipboard(context, chatInfo.getContent());
		}
	}
	
	/**
	 * Text is resent as SMS. Any other type sends its content, treated as a file path, by MMS to
	 * the single original recipient. Thread id -1 is passed in both cases.
	 */
	public static void resendMessageAsSms(Context context, ChatInfoWrapper wrapper) {
		NLog.i(TAG, "resendMessageAsSms");
	    if (wrapper != null) {
	        ChatInfo info = wrapper.getChatInfo();
	        if (info != null) {
	            if (info.getContentType() == ContentType.TEXT) {
	            	sendSms(info.getMsgTo(), info.getContent(), -1);
	            } else {
		            List<String> recipients = new ArrayList<String>();
		            recipients.add(info.getMsgTo());
	            	sendMms(recipients, info.getContent(), -1);
	            }
	        }
	    }
	}
	
	/**
	 * Saves a copy of the message as a favourite. Incoming files, pictures and videos, and cloud
	 * files in either direction, are refused with a toast until their download has finished. A
	 * missing IMDN id is replaced by the current time in milliseconds before insertion.
	 */
	public static void collectMessage(Context context, ChatInfoWrapper wrapper) {
		NLog.i(TAG, "collectMessage");
		if(wrapper != null) {
			ChatInfo chatInfo = wrapper.getChatInfo(); 
			if (chatInfo == null) {
				NLog.w(TAG, "chatInfo is null");
				return;
			} 

			ChatInfo copyInfo = MessageUtil.copyMessage(chatInfo);
			if(copyInfo == null) {
				NLog.w(TAG, "info is null");
				return;
			}
			ContentType type = copyInfo.getContentType();
			Boolean isFinish = copyInfo.getIsfinish();
			
			
			//对方发来的文件未下载不能收藏
			if((copyInfo.getDirection() == Direction.In 
				&& (type == ContentType.OTHER || type == ContentType.PICTURE || type == ContentType.VIDEO))
					|| type == ContentType.CLOUDFILE ) {
				if(isFinish == null || !isFinish) {
					//message not download
					Toast.makeText(context, "未下载不能收藏", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			if(TextUtils.isEmpty(copyInfo.getImdnId())){
				copyInfo.setImdnId(String.valueOf(System.currentTimeMillis()));
			}
			FavoriteChatInfo.insert(context, copyInfo);
		}
	}
	
	
	
	/**
	 * Only an unopened burn message opens the text viewer; other texts are assumed to be shown
	 * inline. Either way the message is marked opened once, in memory and in storage.
	 */
	public static void showText(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "show text");
		if(context == null || chatInfo == null) {
			NLog.w(TAG, "show text, but context or info is empty");
			return;
		}
		if(chatInfo.getIsBurn() && !chatInfo.getIsOpened()) {
			Intent intent = new Intent(context, MessageTextActivity.class);
			intent.putExtra("arg_text", chatInfo.getContent());
			context.startActivity(intent);
		}
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
	}
	
	
	/**
	 * Burn images open alone by message id. Other images open the conversation gallery, starting
	 * at this message. The opened flag is set after the gallery starts.
	 */
	public static void showImage(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "show image");
		if(context == null || chatInfo == null) {
			NLog.w(TAG, "show image, but context or info is empty");
			return;
		}
		Intent intent = new Intent(context, GalleryActivityNew.class);
		Bundle bundle = new Bundle();
		if (chatInfo.getIsBurn() != null && chatInfo.getIsBurn()) {
			bundle.putBoolean("arg_is_single", true);
			bundle.putLong("arg_message_id", chatInfo.getId());
		} else {
			bundle.putBoolean("arg_is_single", false);
			bundle.putString("arg_conversation_id", chatInfo.getConversationId());
			bundle.putLong("arg_start_message_id", chatInfo.getId());
		}
		intent.putExtras(bundle);
		context.startActivity(intent);
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
	}
	
	
	/**
	 * A burn audio message that was already opened does nothing. An unopened one opens the
	 * dedicated audio screen. Other audio toggles shared playback: a second tap on the playing
	 * message stops it. The player is created before any branch so the toggle can query it.
	 */
	public static void showAudio(Context context, ChatInfo chatInfo, ImageView mAudioView) { 
		NLog.i(TAG, "show audio");
		if(context == null || chatInfo == null) {
			NLog.w(TAG, "show audio, but context or info is empty");
			return;
		}
		ensureAudioPlayer();
		if (chatInfo.getIsBurn()) {
			// 已经访问过了
			if (chatInfo.getIsOpened()) {
				return;
			}
			Intent intent = new Intent(context, MessageAudioActivity.class);
    		intent.putExtra("arg_message_id", chatInfo.getImdnId());
    		context.startActivity(intent);
		} else {
			NLog.i(TAG, "play audio ...");
			if (audioPlayer.isAudioPlaying(chatInfo, mAudioView)) {
				audioPlayer.stop();
			} else {
				audioPlayer.playAudio(mAudioView, chatInfo);
			} 
		}
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
	}
	
	/**
	 * Takes the class lock that ensureAudioPlayer also uses, so stopping cannot see a player that
	 * is only partly set up.
	 */
	public static void stopAudio() {
		synchronized(MessageUtil.class) {
			if (audioPlayer != null) {
				audioPlayer.stop();
			}
		}
	}

	public static boolean isPlayingAudioByEarpiece() {
		return audioPlayer != null && audioPlayer.isPlayingByEarpiece();
	}
	
	/**
	 * A finished file is opened in an external app, and a failed launch is caught and shown as a
	 * toast. An unfinished file opens the download screen, keyed by IMDN id. The message is marked
	 * opened in both cases.
	 */
	public static void showOtherFile(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "show other file");
		if(context == null || chatInfo == null) {
			NLog.w(TAG, "show other file, but context or info is empty");
			return;
		}
		if(chatInfo.getIsfinish() != null && chatInfo.getIsfinish()) {
			if( !TextUtils.isEmpty(chatInfo.getContent()) ) {
				Intent intent = AndroidFileUtil.openFile(new File(chatInfo.getContent()), chatInfo.getFilename());
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					NLog.e(TAG, "failed to open file :" + chatInfo.getContent(), e);
					Toast.makeText(context, R.string.rt_failed_to_open_file, Toast.LENGTH_LONG).show();
				}
				
			}
		} else {
			Intent intent = new Intent(context, DownloadFileActivity.class);
    		intent.putExtra("arg_imdn_id", chatInfo.getImdnId());
    		context.startActivity(intent);
		}
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
	}
	
	/**
	 * Downloading a cloud file needs the CMCC helper to be logged in; without login a toast is
	 * shown and the message is not marked opened.
	 */
	public static void showCloudFile(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "show cloud file");
		if (context == null || chatInfo == null) {
			NLog.w(TAG, "show cloud file, but context or info is empty");
			return;
		}
		if (chatInfo.getIsfinish() == null || !chatInfo.getIsfinish()) {
			NLog.w(TAG, "is not loaded");
			if(!CMCCUtils.getRcsHelper().isLogin()){
				Toast.makeText(context, "请登录移动通行证", Toast.LENGTH_SHORT).show();
				return ;
			}
			Intent intent = new Intent(context, DownloadFileActivity.class);
    		intent.putExtra("arg_imdn_id", chatInfo.getImdnId());
    		context.startActivity(intent);
		} else {
			NLog.w(TAG, "is loaded");
			if( !TextUtils.isEmpty(chatInfo.getFilepath()) ) {
				// Once loaded, the file path is opened; the content is the cloud file's id.
				Intent intent = AndroidFileUtil.openFile(new File(chatInfo.getFilepath()), chatInfo.getFilename());
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					NLog.e(TAG, "failed to open file :" + chatInfo.getContent());
				}
			}
		}
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
	}
	
	/**
	 * For burn emoticons, only an incoming unopened message opens the viewer; in every other burn
	 * case the method returns before marking it opened. Non-burn emoticons that have not finished
	 * are downloaded, then marked opened.
	 */
	public static void showEmoticon(Context context, ChatInfo chatInfo) {
		NLog.i(TAG, "show cloud file");
		if (context == null || chatInfo == null) {
			NLog.w(TAG, "show cloud file, but context or info is empty");
			return;
		}
		if (chatInfo.getIsBurn() != null && chatInfo.getIsBurn()) {
			// 已经访问过了
			if (chatInfo.getDirection().getValue() == Direction.In.getValue()
					&& !chatInfo.getIsOpened()) {
				Intent intent = new Intent(context, MessageEmoticonActivity.class);
	    		intent.putExtra("arg_message_id", chatInfo.getImdnId());
	    		context.startActivity(intent);
			} else {
				return;
			}
		} else {
			if (chatInfo.getIsfinish() == null || !chatInfo.getIsfinish()) {
				// 未下载
				NLog.w(TAG, "is not loaded");
				downloadEmoticon(context, chatInfo);
			}
		}
		if (!chatInfo.getIsOpened()) {
			chatInfo.setIsOpened(true);
			openMessage(context, chatInfo);
		}
		
	}
	
	/**
	 * mType and direction are passed to the player as extras. A failed launch is caught and
	 * reported with a toast, not thrown.
	 */
	public static void playVideo(Context context, String filePath, String thumbPath, boolean isIn, int mType) {
        NLog.i(TAG, "play video");
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("path", filePath);
        intent.putExtra("thumbnail", thumbPath);
        intent.putExtra("mType", mType);
        intent.putExtra("direction", isIn ? Direction.In.getValue() : Direction.Out.getValue());
        try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.rt_video_no_play), Toast.LENGTH_LONG).show();
			NLog.e(TAG, e);
		}   	
    }
	
	/**
	 * Creates the shared player on first use, so asking about playback never sees a null player.
	 */
	public static boolean isAudioPlaying(ChatInfo chatInfo, ImageView mAudioView) {
		ensureAudioPlayer();
		return audioPlayer.isAudioPlaying(chatInfo, mAudioView);
	}
	
	/**
	 * The emoticon id is carried in the message's file name field. Both it and the IMDN id must be
	 * present, or the download is skipped with a log entry.
	 */
	public static void downloadEmoticon(Context context, ChatInfo chatinfo) {
        String emoticonId = chatinfo.getFilename();
        String imdnId = chatinfo.getImdnId();
        if (TextUtils.isEmpty(emoticonId) || TextUtils.isEmpty(imdnId)) {
            NLog.i(TAG, "emoticonId or imdn id is empty, emoticonId = "
                    + emoticonId + ", imdn id = " + imdnId);
            return;
        }
        EmoticonDownloader.getInstance().downloadEmoticon(context, imdnId, emoticonId);
    }
	
	/**
	 * Builds a two-part text: a status line, then a time line. Sending and failed messages show no
	 * delivery time. Sent messages show the send time. Received broadcast messages are reported as
	 * sent, and other received messages as delivered with the wrapper's time. Any other status
	 * returns an empty string.
	 */
	public static String getMessageDeliveryInfo(Context context, ChatInfoWrapper wrapper) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(context.getString(R.string.rt_delivery_state_label));
		
		switch (wrapper.getChatInfo().getStatus()) {
			case sending:
				builder.append(context.getString(R.string.rt_chat_send_status_sending));
				builder.append("\n\r\n");
				
				builder.append(context.getString(R.string.rt_delivery_time_label));
				builder.append(context.getString(R.string.rt_delivery_time_no));
				break;
			case sent:
				builder.append(context.getString(R.string.rt_chat_send_status_sent));
				builder.append("\n\r\n");
				
				builder.append(context.getString(R.string.rt_sent_label));
				builder.append(MessageUtils.fullFormatTimeStampString(context, wrapper.getTimeInMillisecond()));
				break;
			case received:
				if (wrapper.getChatInfo().getChatType() == ChatType.BROADCAST) {
					builder.append(context.getString(R.string.rt_chat_send_status_sent));
					builder.append("\n\r\n");

					builder.append(context.getString(R.string.rt_sent_label));
					builder.append(MessageUtils.fullFormatTimeStampString(context, wrapper.getTimeInMillisecond()));
				} else {
					builder.append(context.getString(R.string.rt_chat_send_status_delivered));
					builder.append("\n\r\n");

					builder.append(context.getString(R.string.rt_delivery_time_label));
					builder.append(MessageUtils.fullFormatTimeStampString(context, wrapper.getTimeInMillisecond()));
				}
				break;
			case failed:
				builder.append(context.getString(R.string.rt_chat_send_status_failed));
				builder.append("\n\r\n");
				
				builder.append(context.getString(R.string.rt_delivery_time_label));
				builder.append(context.getString(R.string.rt_delivery_time_no));
				break;
			default:
				return "";
		}
    
		String result = builder.toString();
		builder.setLength(0);
		return result;
	} 
	
	/**
	 * The send runs on the background handler. The number string is split on ';' into several
	 * recipients. A subId above -1 selects the SIM-specific sender constructor; -1 uses the
	 * default SIM. MmsException from sendMessage is logged.
	 */
	private static void sendSmsWithSubId(final int subId, final String number, final String text, final long threadId) {
    	NLog.i(TAG, "sendSMSMessage subId is " + subId);
    	App.asyncHandler().post(new Runnable() {
			@Override
			public void run() {
				SmsMessageSender smsMessageSender = subId > -1 ? 
						new SmsMessageSender(subId ,App.getContext(),
					            TextUtils.split(number, ";"), text, threadId) :
					new SmsMessageSender(App.getContext(),
						            TextUtils.split(number, ";"), text, threadId);
				try {
					smsMessageSender.sendMessage(-1);
				} catch (MmsException e) {
					NLog.e(TAG, e);
				}
			}
    		
    	});
	}
	
	private static void sendSms( final String number, final String text, final long threadId) {
    	NLog.i(TAG, "sendSMSMessage");
    	sendSmsWithSubId(-1, number, text, threadId);
	}
	
	/**
	 * The file is turned into a file URI only when it exists; otherwise a null URI is passed on.
	 * Recipients go through a HashSet, so duplicate addresses are sent once. Any exception is
	 * logged on the background thread.
	 */
	private static void sendMmsWithSubId(final int subId, final List<String> recipients, final String path, final long threadId) {
    	NLog.i(TAG, "sendMMSMessage subId is " + subId);
    	App.asyncHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(path);
					Uri uri = null;
					if (file != null && file.exists()) {
						uri = Uri.fromFile(file);
					}
					Set<String> tos = new HashSet<String>();
					tos.addAll(recipients);
					
					MMSStorer.sendImageMms(App.getContext(), tos, uri, subId);
				} catch (Exception e) {
					NLog.e(TAG, e);
				} 
			}
		});
		
	}
	
	private static void sendMms(final List<String> recipients, final String path, final long threadId) {
    	NLog.i(TAG, "sendSMSMessage");
    	sendMmsWithSubId(-1, recipients, path, threadId);
	}
	
	/**
	 * Created on demand by ensureAudioPlayer and shared by every audio call, so starting one clip
	 * while another plays lets the player decide how to switch.
	 */
	private static AudioPlayer audioPlayer;

	/**
	 * Double-checked creation under the class lock keeps concurrent first calls from building two
	 * players.
	 */
	private static void ensureAudioPlayer() {
		if (audioPlayer == null) {
			synchronized(MessageUtil.class) {
				if (audioPlayer == null) {
					audioPlayer = new AudioPlayer(App.getContext(), true);
				}
			}
		}
	}
	
    /**
     * In dual-SIM mode with exactly two subscriptions, the message owner is compared with the
     * number registered for each card's ICC id. A match on the first card shows icon one, on the
     * second card icon two; anything else hides the view. A null view is ignored.
     */
    public static void setDoubleCardFlagView(ImageView flagView, ChatInfo chatInfo) {
    	if(flagView != null) {
    		DoubleSimHelper helper = DoubleSimHelper.current();
    		if(helper.isDoubleSimMode()) {//双卡消息的卡一卡二显示
    			List<DoubleSimHelper.SubInfo> subs = helper.getSubInfos();
    			if(subs.size() == 2) {
	    			String cardNumber = null;
	    			String mIccIdOne = subs.get(0).iccId;
					String numberOne = LoginState.getNumberByIccID(mIccIdOne);
					if(TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(numberOne)) {
						NLog.v(TAG, "card one LoginState.getNumberByIccID(subInfo.iccId) is " + numberOne);
						cardNumber = numberOne;
					}					
	            	if(TextUtils.equals(chatInfo.getOwner(), cardNumber)) {
	            		flagView.setBackground(App.getContext().getResources().getDrawable(R.drawable.dualcard_icon_one));
	            		flagView.setVisibility(View.VISIBLE);
	            		return;
	            	}
	    			cardNumber = null;
	    			String mIccIdTwo = subs.get(1).iccId;
					String numberTwo = LoginState.getNumberByIccID(mIccIdTwo);
					if(TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(numberTwo)) {
						NLog.v(TAG, "card two LoginState.getNumberByIccID(subInfo.iccId) is " + numberTwo);
						cardNumber = numberTwo;
					}					
	            	if(TextUtils.equals(chatInfo.getOwner(), cardNumber)) {
	            		flagView.setBackground(App.getContext().getResources().getDrawable(R.drawable.dualcard_icon_two));
	            		flagView.setVisibility(View.VISIBLE);
	            		return;
	            	}
	            	flagView.setVisibility(View.GONE);
	            }
    		}
    		flagView.setVisibility(View.GONE);
    	}
	}
    
    /**
     * Same result as the ChatInfo overload, but the slot is found by comparing subscription ids
     * directly. A subId matching neither slot, a single-SIM device or a subscription count other
     * than two hides the view.
     */
    public static void setDoubleCardFlagView(ImageView flagView, int subId) {
    	DoubleSimHelper helper = DoubleSimHelper.current();
		if(helper.isDoubleSimMode()) {//双卡消息的卡一卡二显示
			NLog.v(TAG, "subId is " + subId);
			List<DoubleSimHelper.SubInfo> subs = helper.getSubInfos();
			if(subs.size() == 2) {
				if(subs.get(0).subId == subId) {
					flagView.setBackground(App.getContext().getResources().getDrawable(R.drawable.dualcard_icon_one));
            		flagView.setVisibility(View.VISIBLE);
            		return;
				} else if(subs.get(1).subId == subId) {
					flagView.setBackground(App.getContext().getResources().getDrawable(R.drawable.dualcard_icon_two));
            		flagView.setVisibility(View.VISIBLE);
            		return;
				}
				flagView.setVisibility(View.GONE);
				return;
			}
		}
		flagView.setVisibility(View.GONE);
    }

	private static void copyToClipboard(Context context, String text) {
    	((ClipboardManager) context.getSystemService(
    	        Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null,text));
    	Toast.makeText(context, R.string.rt_chat_content_copied, Toast.LENGTH_SHORT).show();
    }

    private static void showToast(Context context, int string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Removes a leading +86 only. Other prefixes are left alone, and null or empty input becomes
     * an empty string. For example "+8613812345678" becomes "13812345678".
     */
    public static String getPureNumber(String address) {
        if (TextUtils.isEmpty(address)) {
            address = "";
            NLog.i(TAG, " getPureNumber(number) isEmpty is true !");
        } else {
            if (address.startsWith("+86"))
                address = address.substring(3, address.length());
        }
        return address;
    }
    
    /**
     * The number is normalised to international form, stripped of +86, and split 3-4-4 only when
     * longer than 7 characters. The second insert counts the first space, so index 8 falls after
     * seven digits: "13812345678" becomes "138 12345678" and then "138 1234 5678".
     */
    public static String getFormat344Number(String address) {
        if (TextUtils.isEmpty(address)) {
            address = "";
            NLog.i(TAG, " getFormat344Number(number) isEmpty is true !");
        } else {

            String pureAddress = getPureNumber(NgccTextUtils.getInternationalNumber(address));
            StringBuilder sb = new StringBuilder(pureAddress);
            if(sb.length() > 7 ){
            	sb.insert(3, " ");
            	sb.insert(8, " ");
            }
            
            address = sb.toString();
        }

        return address;
    }
    
    /**
     * Returns the 3-4-4 number alone when the second argument is empty, or the number followed by
     * the second argument in parentheses. An empty phone number gives an empty string even if the
     * second argument is set.
     */
    public static String getStitchingName(String phoneNumber,String OpenFireId){
    	String ContactName ="";
    	if (TextUtils.isEmpty(phoneNumber)) {
    		ContactName = "";
        } else {
    		String formatNumber = getFormat344Number(phoneNumber);
    		
        	if(TextUtils.isEmpty(OpenFireId)){
        		ContactName = getFormat344Number(phoneNumber);
			}else{
				
				StringBuilder sbName = new StringBuilder(formatNumber);
				sbName.append(" (").append(OpenFireId).append(")");
				ContactName = sbName.toString();
			}
    	}
    	return ContactName;
    }
    
    
    /**
     * Queues two capability exchanges on the background handler, the V3 one first and then the
     * other. It returns true only when the number is non-empty and V3 is online. True means the
     * queries were queued, not that any reply came back.
     */
    public static boolean getCapability(String targetNumber) {
    	if (!TextUtils.isEmpty(targetNumber) && LoginState.getV3LoginState() == LoginState.ON_LINE){
    		NLog.i(TAG, "get capability, number = " + targetNumber);
    		final String number = targetNumber;
			App.asyncHandler().post(new Runnable() {
				public void run() {
					OptionUtils.optionExchangeV3(number, null);
				}
			});

			App.asyncHandler().post(new Runnable() {
				public void run() {
					OptionUtils.optionExchange(number, null);
				}
			});
    		return true;
    	}
    	return false;
    }
    
}
