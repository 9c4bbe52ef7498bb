/*
 * Keeps an in-memory snapshot of the device's phone contacts for the whole process and answers
 * lookups by phone number, by lookup key, and by typed search text. init creates a single instance
 * lazily, which registers a content observer on the contacts provider. Each change is debounced by
 * 500 ms on the main handler and then calls reloadContacts. That method queries the phone table on
 * a background task, adds pinyin readings and common numbers, and builds a first-letter index and
 * a T9 index. The new collections are swapped into the volatile fields on the main thread, and
 * registered observers are notified. A contact's id is its position in contactList, so every index
 * holds list positions that only match the list they were built with.
 */
package com.obvalin.rongtalk.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.ContactsAbstract;
import com.obvalin.rongtalk.message.ContactsNameCache;
import com.obvalin.rongtalk.utils.ImageLoader;
import com.obvalin.rongtalk.utils.PinyinUtil;
import com.obvalin.rongtalk.utils.RongTalkUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.T9Manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContactsDataGlobal {

	public static final String TAG = "ContactsDataGlobal";
	private static ContactsDataGlobal instance;
	/**
	 * Columns read from each phone row in loadContactsFunc. There is one row per phone number, so
	 * a contact with several numbers spans several rows.
	 */
	private static final String[] PROJECTION = { Phone._ID,
			Phone.CONTACT_ID,
			Phone.LOOKUP_KEY,
			Phone.DISPLAY_NAME,
			Phone.PHOTO_URI,
			Phone.NUMBER,
			Phone.TYPE,
			Phone.STARRED
	};

	/**
	 * Guards the double-checked creation in init.
	 */
	private static Object INSTANCE_LOCK = new Object();
	/**
	 * Every swap of loaded data and every observer notification is posted here, so both happen on
	 * the main thread.
	 */
	private Handler mainHandler;
	/**
	 * This field and the next three are replaced wholesale by reloadContacts. The shown code never
	 * edits the collections after they are published.
	 */
	private volatile List<ContactsAbstract> contactList;
	private volatile List<ContactsAbstract> starredContacts;
	private volatile Multimap<String, Integer> numberToContactIds;
	private volatile Map<String, ContactsAbstract> lookupKeyToContacts;
	/**
	 * False until the first load is published. It also selects which publishing branch
	 * reloadContacts takes.
	 */
	private volatile boolean ready = false;
	/**
	 * Maps an uppercase initial letter of any pinyin word to the list positions of the contacts
	 * that have such a word.
	 */
	private Map<Character, List<Integer>> pinyinIndexToContactIds;
	/**
	 * A concurrent map, so observers can be added or removed while notifyDataChanged takes its
	 * snapshot.
	 */
	private Map<String, ContactDataObserver> dataObservers;
	/**
	 * Keyed by national-form number.
	 */
	private Map<String, Boolean> onlineStatus;
	private LruCache<String, Bitmap> headerCache;
	private int clickableTextColor;
	private T9Manager t9Manager;

	/**
	 * Kept as one field because removeCallbacks needs the same object to cancel a reload that is
	 * still pending.
	 */
	private Runnable updateContactsRunnable = new Runnable() {

		@Override
		public void run() {
			NLog.d(TAG, "in updateContactsRunnable.run()");
			reloadContacts();
		}
	};

	/**
	 * With a null handler, onChange runs on whatever thread delivers the notification. It
	 * therefore only reposts work to the main handler.
	 */
	private ContentObserver contactObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			NLog.i(TAG, "Contact change");
			// Removing the pending run before posting a new one debounces the reload. A burst of
			// changes less than 500 ms apart ends in a single reload, 500 ms after the last
			// change.
			App.mainHandler().removeCallbacks(updateContactsRunnable);
			App.mainHandler().postDelayed(updateContactsRunnable, 500);
		}
	};

	/**
	 * Orders contacts by descending match score. A contact with no score counts as 0.
	 */
	class MatchScoreComparator implements Comparator<ContactsAbstract> {
		Map<ContactsAbstract, Integer> scores;

		public int compare(ContactsAbstract lhs, ContactsAbstract rhs) {
			return compareScores(lhs, rhs);
		}

		MatchScoreComparator(Map<ContactsAbstract, Integer> scores) {
			this.scores = scores;
		}

		/**
		 * The operands are swapped, so a higher score sorts first. For example, lhs scored 4 and
		 * rhs scored 2 gives 2 - 4 = -2, which puts lhs first. The scores range from 0 to 4, so
		 * the subtraction cannot overflow.
		 */
		public int compareScores(ContactsAbstract lhs, ContactsAbstract rhs) {
			Integer s1 = scores.get(lhs);
			Integer s2 = scores.get(rhs);
			int value1 = s2 != null ? s2 : 0;
			int value2 = s1 != null ? s1 : 0;
			return value1 - value2;
		}
	}

	private ContactsDataGlobal() {
		mainHandler = new Handler(Looper.getMainLooper());
		// Passing true also reports changes under descendant URIs of the contacts URI.
		App.getContext().getContentResolver()
				.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
						true, contactObserver);
		contactList = new ArrayList<ContactsAbstract>();
		numberToContactIds = ArrayListMultimap.create();
		lookupKeyToContacts = new HashMap<String, ContactsAbstract>(32);
		pinyinIndexToContactIds = new HashMap<Character, List<Integer>>();
		dataObservers = new ConcurrentHashMap<String, ContactDataObserver>();
		onlineStatus = new HashMap<String, Boolean>();
		// The cache budget is one sixth of the maximum heap in bytes. For example, a 192 MB heap
		// gives a 32 MB cache. sizeOf returns byte counts, so the units match.
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		int cacheSize = maxMemory / 6;
		headerCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return sizeOfBitmap(key, value);
			}

			protected int sizeOfBitmap(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		Context appContext = App.getContext();
		Resources resources = appContext.getResources();
		clickableTextColor = resources.getColor(R.color.activity_clickable_text_color);
		// Starts empty. Real T9 data arrives only through the managers that reloadContacts builds
		// and then swaps in.
		t9Manager = new T9Manager(App.getContext(), false);
	}

	/**
	 * Returns once the first reload has been started, not when it has finished. Callers that need
	 * the data should check isReady or register an observer.
	 */
	public static void init() {
		if (instance == null) {
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = new ContactsDataGlobal();
					NLog.d(TAG, "new instance code :" + instance.hashCode());
					ContactsNameCache.init();
					instance.reloadContacts();
				}
			}
		}
	}

	/**
	 * Any call creates the instance on first use, which also starts the first contact load.
	 */
	public static ContactsDataGlobal instance() {
		init();
		return instance;
	}

	/**
	 * Any type other than home, mobile or work, including custom types, gets the "other" label.
	 */
	private String phoneTypeLabel(int type, Context context) {
		String typeStr = "";
		switch (type) {
		case Phone.TYPE_HOME:
			typeStr = context.getString(R.string.rt_phone_type_home);
			break;
		case Phone.TYPE_MOBILE:
			typeStr = context.getString(R.string.rt_phone_type_mobile);
			break;
		case Phone.TYPE_WORK:
			typeStr = context.getString(R.string.rt_phone_type_work);
			break;
		case Phone.TYPE_OTHER:
		default:
			typeStr = context.getString(R.string.rt_phone_type_other);
			break;
		}
		return typeStr;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Loading and index building run off the main thread. Only the final field swaps are posted to
	 * the main handler, so readers see either the old data set or the new one.
	 */
	private void reloadContacts() {
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				try {
					ContactsData contactsData = loadContactsFunc();
					final List<ContactsAbstract> contacts = contactsData.contacts;
					final Multimap<String, Integer> numberIndex = contactsData.numberIndex;
					final HashMap<String, ContactsAbstract> lookupMap = contactsData.lookupMap;
					final List<ContactsAbstract>  starred = contactsData.starred;
					NLog.d(TAG, "size1:" + contacts.size() + ". size2:" + numberIndex.size());
					// Sets the pinyin readings and index letters on the freshly loaded contacts
					// before any of them is published.
					assignPinyinIndex(contacts);
					// After the first load, everything is built first and then published in one
					// post, so the contact list and its indexes change together and searches never
					// see an empty index.
					if(ready){
						final T9Manager t9tmp = new T9Manager(App.getContext(), false);
						Map<Character, List<Integer>> pinyinIndexToContactIds = new HashMap<Character, List<Integer>>();
						buildT9Index(t9tmp,contacts, pinyinIndexToContactIds);
						final Map<Character, List<Integer>> finalPinyinIndex = pinyinIndexToContactIds;
						mainHandler.post(new Runnable() {
							public void run() {
								contactList = contacts;
								numberToContactIds = numberIndex;
								lookupKeyToContacts = lookupMap;
								starredContacts = starred;
								ContactsDataGlobal.this.pinyinIndexToContactIds = finalPinyinIndex;
								t9Manager = t9tmp;
								NLog.d(TAG, "update data 2");
								notifyDataChanged();
								ready = true;
							}
						});
					}else{
						// Publish the contacts at once, then publish the search index when it is built
						mainHandler.post(new Runnable() {
							public void run() {
								contactList = contacts;
								numberToContactIds = numberIndex;
								lookupKeyToContacts = lookupMap;
								starredContacts = starred;
								pinyinIndexToContactIds = new HashMap<Character, List<Integer>>(0);
								t9Manager = new T9Manager(App.getContext(), false);
								NLog.d(TAG, "update data 2");
								notifyDataChanged();
								ready = true;
							}
						});
						// This build runs on the background thread after the first post has been
						// queued. The second post swaps in the finished indexes.
						final T9Manager t9tmp = new T9Manager(App.getContext(), false);
						final Map<Character, List<Integer>> pinyinIndexToContactIds = new HashMap<Character, List<Integer>>();
						buildT9Index(t9tmp,contacts, pinyinIndexToContactIds);
						mainHandler.post(new Runnable() {
							public void run() {
								NLog.d(TAG, "update data 3");
								ContactsDataGlobal.this.pinyinIndexToContactIds = pinyinIndexToContactIds;
								t9Manager = t9tmp;
								notifyDataChanged();
							}
						});
					}
				} catch (Exception e) {
					NLog.e(TAG, e);
				}
				return null;
			}
		};
		try {
			task.execute(1);
		} catch (Exception e) {
			NLog.e(TAG, e);
		}

	}

	/**
	 * A logout only re-notifies observers with the current data. A login does nothing here, and
	 * neither case reloads contacts.
	 */
	public void notifyLogin(boolean isLoggedIn){
		NLog.d(TAG, "notifyLogin");
		if(!isLoggedIn){
			mainHandler.post(new Runnable() {
				public void run() {
					NLog.d(TAG, "update logout");
					notifyDataChanged();	
				}
			});
		}
	}

	/**
	 * Stores each contact's pinyin readings and picks its index label. The label is "#" when the
	 * name is empty or starts with a symbol (not a letter, digit or space), when there is no
	 * reading, or when the first reading starts with a non-letter. Otherwise the label is the
	 * whole first reading, not just its initial.
	 */
	private void assignPinyinIndex(List<ContactsAbstract> contacts) {
		for (ContactsAbstract contact : contacts) {
			String name = contact.getName();

			List<String> pinyins = PinyinUtil.pinyin(name);
			if (pinyins == null)
				pinyins = new ArrayList<String>();
			contact.setPinyinS(pinyins);

			if (TextUtils.isEmpty(name)
					|| (!Character.isLetterOrDigit(name.charAt(0)) && !Character
							.isSpaceChar(name.charAt(0)))) {
				contact.setIndexPinyin("#");
			} else if (pinyins.size() > 0) {
				if (!Character.isLetter(pinyins.get(0).charAt(0))) {
					contact.setIndexPinyin("#");
				} else {
					contact.setIndexPinyin(pinyins.get(0));
				}
			} else {
				contact.setIndexPinyin("#");
			}

		}
	}

	/**
	 * For each reading, this stores a digit form at the same position in pinyinN as the letter
	 * form in pinyinS, because matchPinyin pairs the two lists by index. For example, the reading
	 * "zhang san" adds the contact's id under 'Z' and 'S' in the letter map. The digit words are
	 * added to the T9 manager under the same id.
	 */
	private void buildT9Index(T9Manager t9Manager,List<ContactsAbstract> contacts, Map<Character, List<Integer>> pinyinIndexToContactIds){
		// Clears the manager passed in; the caller has just created it for this build.
		t9Manager.resetData();
		for (ContactsAbstract contact : contacts) {
			List<String> pinyins = contact.getPinyinS();
			List<String> pinyinNLst = new ArrayList<String>();
			for (String pinyin : pinyins) {
				String pinyinN = RongTalkUtils.convertToNumber(pinyin);
				pinyinNLst.add(pinyinN);
				String[] pinyinSplit = pinyin.split(" +");
				for (int i = 0; i < pinyinSplit.length; i++) {
					Character indexC = pinyinSplit[i].charAt(0);
					if(Character.isLetter(indexC)){
						if(Character.isLowerCase(indexC)){
							indexC = Character.toUpperCase(indexC);
						}
						List<Integer> contactsOfCharacter = pinyinIndexToContactIds
								.get(indexC);
						if (contactsOfCharacter == null) {
							contactsOfCharacter = new ArrayList<Integer>();
							pinyinIndexToContactIds.put(indexC, contactsOfCharacter);
						}
						// A contact whose words share an initial, such as "san shi", is listed
						// only once under 'S'.
						if(!contactsOfCharacter.contains(contact.getId())){
							contactsOfCharacter.add(contact.getId());
						}
					}
				}
				t9Manager.addT9Data(pinyinN.split(" +"), contact.getId());
			}

			contact.setPinyinN(pinyinNLst);
		}
	}

	/**
	 * Returns null when no contact has a word starting with that letter. Otherwise it returns the
	 * live index list.
	 */
	public List<Integer> getContactsIdFromPinyinIndex(Character character) {
		return pinyinIndexToContactIds.get(character);
	}

	@Deprecated
	public ContactsAbstract getContactByIndex(int index) {
		// index is a position in the current contactList. A negative value gives null, and a value
		// past the end throws.
		return (index >= 0) ? contactList.get(index) : null;
	}

	/**
	 * Get the first contacts matched the phone number
	 */
	public ContactsAbstract getFirstContactByNumber(String number) {
		// Guava's get returns an empty collection rather than null for an unknown key. For the
		// hash multimap built by loadContactsFunc, "first" follows hash iteration order, not
		// contact order.
		Collection<Integer> contactIndex = numberToContactIds.get(number);
		ContactsAbstract contact = contactIndex != null && contactIndex.size() > 0 ? getContactByIndex(contactIndex.iterator().next()) : null;
		return contact;
	}

	/**
	 * Returns null, not an empty list, when the number is unknown.
	 */
	public List<ContactsAbstract> getContactsByNumber(String number) {
		Collection<Integer> contactIndex = numberToContactIds.get(number);
		List<ContactsAbstract> contacts = null;
		if(contactIndex != null && contactIndex.size() > 0){
			contacts = new ArrayList<ContactsAbstract>();
			for(Integer cid : contactIndex){
				contacts.add(getContactByIndex(cid));
			}
		}
		return contacts;
	}

	/**
	 * Tries an exact lookup first. Then, for numbers longer than five characters, it drops one to
	 * five leading characters and retries. For example, "+441234567" is tried as "441234567",
	 * "41234567", "1234567", "234567" and "34567", stopping at the first hit.
	 */
	public ContactsAbstract matchContactByNumber(String number) {

		if (TextUtils.isEmpty(number)) {
			return null;
		} else {
			NLog.d(TAG, "match number:" + number);
		}

		ContactsAbstract contact = getFirstContactByNumber(number);

		if (contact == null && number.length() > 5) {
			for (int i = 1; i < 6; i++) {
				contact = getFirstContactByNumber(number.substring(i));
				if (contact != null) {
					break;
				}
			}
		}

		return contact;

	}

	/**
	 * Returns null for an empty key or a key that is not in the published map.
	 */
	public ContactsAbstract getContactsByLookupKey(String lookUpKey){
		ContactsAbstract contact = null;
		if(TextUtils.isEmpty(lookUpKey)){
			NLog.i(TAG, "getContactsByLookupKey lookup key is null");
		}else{
			if(lookupKeyToContacts == null){
				NLog.i(TAG, "getContactsByLookupKey mLookupKeyToContacts is null");
			}else{
				contact = lookupKeyToContacts.get(lookUpKey);
			}
		}
		return contact; 
	}
	/**
	 * Returns a new list each time. Its entries are the separate starred copies made by
	 * extractStarred, labelled "*".
	 */
	public List<ContactsAbstract> getStarredContactsList() {
		if (starredContacts != null) {
			return new ArrayList<ContactsAbstract>(starredContacts);
		} else {
			return new ArrayList<ContactsAbstract>();
		}
	}

	/**
	 * Returns the published list itself, not a copy. Its positions are the ids used by every
	 * index, so changing it would misalign them.
	 */
	public List<ContactsAbstract> getContactsList() {
		return contactList;
	}

	/**
	 * Lookups and setIsOnline both key the number in its national form.
	 */
	public Boolean getIsOnline(String number) {
		Boolean status;
		number = NgccTextUtils.getNationalNumber(number);
		status = onlineStatus.get(number);
		// A number that has never been set reports offline.
		if (status == null) {
			status = false;
		}
		return status;
	}

	public void setIsOnline(String number, boolean online) {
		onlineStatus.put(NgccTextUtils.getNationalNumber(number), online);
	}

	/**
	 * Iterates over an array snapshot, so observers that register or unregister during a callback
	 * do not affect this round. In the shown code, this is only reached from runnables posted to
	 * mainHandler.
	 */
	private void notifyDataChanged() {
		NLog.d(TAG, "notify data changed");
		ContactDataObserver[] observers = new ContactDataObserver[dataObservers
				.values().size()];
		dataObservers.values().toArray(observers);
		for (ContactDataObserver observer : observers) {
			observer.onContactDataChange();
		}
	}

	/**
	 * Groups the phone rows into one contact per lookup key, in the provider's primary sort order.
	 * The first row of a key creates the contact, and later rows only add phones. Each number is
	 * indexed under both its international and national forms. Rows where either form comes out
	 * empty are skipped with a warning.
	 */
	public ContactsData loadContactsFunc() {
		NLog.d("ContactsDataGlobal", "in loadContactsFunc");
		ContentResolver contentResolver = App.getContext()
				.getContentResolver();
		Context appContext = App.getContext();

		List<ContactsAbstract> contactList = new ArrayList<ContactsAbstract>();
		Multimap<String, Integer> numberIndex = HashMultimap.create();

		HashMap<String, ContactsAbstract> lookupKeyToContacts = new HashMap<String, ContactsAbstract>();

		Cursor cursor = contentResolver.query(Phone.CONTENT_URI, PROJECTION,
				Phone.HAS_PHONE_NUMBER + "= ?", new String[] { "1" }, Phone.SORT_KEY_PRIMARY);
		NLog.d(TAG, "cursor count:" + cursor.getCount());
		while (cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
			String lookUpKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
			Long contact_id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
			String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
			String photo_uri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_URI));
			String numberType = phoneTypeLabel(
					cursor.getInt(cursor.getColumnIndex(Phone.TYPE)), appContext);
			String i18nNumber = NgccTextUtils.getInternationalNumber(number);
			String nationalNumber = NgccTextUtils.getNationalNumber(i18nNumber);
			Long dataId = cursor.getLong(cursor.getColumnIndex(Phone._ID));
			Integer starred = cursor.getInt(cursor.getColumnIndex(Phone.STARRED));
			if (!TextUtils.isEmpty(i18nNumber) && !TextUtils.isEmpty(nationalNumber)) {
				ContactsAbstract existingContact = lookupKeyToContacts
						.get(lookUpKey);
				if (existingContact == null) {

					Uri photoUri = null;
					Uri largePhoto = null;
					// Photo URIs are built only for rows that report a photo. The thumbnail goes
					// through ImageLoader's wrapper, while the large photo uses the display-photo
					// path.
					if (photo_uri != null) {
						Uri baseUri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI,
								contact_id);
						photoUri = ImageLoader.wrapContentUri(Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), ContactsContract.Contacts.Photo.PHOTO);
						largePhoto = Uri.withAppendedPath(baseUri,
								ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
					}
					ContactsAbstract contact = new ContactsAbstract(name,
							lookUpKey, photoUri);

					contact.setContactId(contact_id);					
					// The id is the list position at insertion time. This keeps
					// getContactByIndex(id) equal to the contact itself.
					contact.setId(contactList.size());
					contact.setIndexPinyin("#");
					contact.addPhone(dataId, i18nNumber, numberType);
					contact.setLargePhoto(largePhoto);
					contact.setStarred(starred);
					// The default memo is the first phone's type label, a space, and its number.
					// The matchers may later overwrite it.
					contact.setMemo(new SpannableString(contact.getPhones().get(0).getPhoneType() + " " + contact.getPhones().get(0).getPhoneNumber()));

					contactList.add(contact);
					// Both forms map to the same id. A HashMultimap ignores a repeated key and
					// value pair, so a number listed twice for one contact is indexed once.
					numberIndex.put(nationalNumber, contact.getId());
					numberIndex.put(i18nNumber, contact.getId());
					lookupKeyToContacts.put(lookUpKey, contact);
				} else {
					existingContact.addPhone(dataId, i18nNumber, numberType);
					numberIndex.put(nationalNumber, existingContact.getId());
					numberIndex.put(i18nNumber, existingContact.getId());
				}
			} else {
				Log.w(TAG, "loadContactsFunc() throw NULL number!"
						+ " i18nNumber:" + i18nNumber 
						+ ", nationalNumber:" + nationalNumber);
			}
		}
		cursor.close();
		// Starred contacts come from the lookup map, so their order follows hash iteration, not
		// the sort order.
		List<ContactsAbstract> starredContactsList = extractStarred(lookupKeyToContacts);
		NLog.d(TAG, "loadContactFunc, starredContactsList.size: " + starredContactsList.size());
		ContactsData data = new ContactsData(numberIndex,
				contactList, lookupKeyToContacts, starredContactsList);
		// Runs after extractStarred, so common numbers never enter the starred list.
		appendCommonNumbers(data);
		NLog.d(TAG, "finish loadContactFunc, contactList.size: " + contactList.size() + ", index size:" + numberIndex.size());
		return data;
	}

	/**
	 * Builds a separate object for each starred contact. Each copy keeps the original's id, so
	 * index lookups still resolve to the full contact, and it gets the "*" label so starred
	 * entries group apart.
	 */
	private List<ContactsAbstract> extractStarred(
			HashMap<String, ContactsAbstract> contactListMap) {
		List<ContactsAbstract> starredContactsLists = new ArrayList<ContactsAbstract>();
		Iterator<HashMap.Entry<String, ContactsAbstract>> iterator = contactListMap
				.entrySet().iterator();
		while (iterator.hasNext()) {
			ContactsAbstract contact = iterator.next().getValue();
			if (contact != null && contact.getStarred() == 1) {
				ContactsAbstract starredContact = new ContactsAbstract();
				starredContact.setId(contact.getId());
				starredContact.setContactId(contact.getContactId());
				starredContact.setLookUpKey(contact.getLookUpKey());
				starredContact.setName(contact.getName());
				starredContact.setPhotoUri(contact.getPhotoUri());
				starredContact.setLargePhoto(contact.getLargePhoto());
				starredContact.setPhones(contact.getPhones());
				starredContact.setStarred(contact.getStarred());
                starredContact.setMemo(contact.getMemo());
				starredContact.setIndexPinyin("*");
				starredContactsLists.add(starredContact);
			}
		}

		return starredContactsLists;
	}

	/**
	 * Ids continue after the device contacts. Each common number is indexed only by the value of
	 * its first phone. Its lookup key replaces any device contact stored under the same key.
	 */
	private void appendCommonNumbers(ContactsData data){
		List<ContactsAbstract> commonNumbers = CommonNumbers.getAllNumbers();
		for(ContactsAbstract contact : commonNumbers){
			contact.setId(data.contacts.size());
			data.contacts.add(contact);
			data.numberIndex.put(contact.getPhones().get(0).getPhoneNumber().val(), contact.getId());
			data.lookupMap.put(contact.getLookUpKey(), contact);
		}
	}

	/**
	 * In the shown code, callbacks arrive on the main thread, because every notifyDataChanged call
	 * is posted there.
	 */
	public interface ContactDataObserver {
		void onContactDataChange();
	}

	/**
	 * Registering under a key already in use replaces the earlier observer.
	 */
	public void registerObserver(String key, ContactDataObserver observer) {
		dataObservers.put(key, observer);
	}

	public void unRegisterObserver(String key) {
		dataObservers.remove(key);
	}

	public LruCache<String, Bitmap> getContactHeaderLruCache() {
		return headerCache;
	}

	/**
	 * All-digit input takes its candidates from the T9 index. Other input takes them from the
	 * first-letter index, using the first typed character in uppercase. Each candidate that passes
	 * matchPinyin records a score. With fewer than ten hits, every remaining contact is checked by
	 * number substring or name substring. The result is sorted by descending score. The matchers
	 * also overwrite the memo on the shared contact objects with the matched text.
	 */
	public List<ContactsAbstract> getMatchedContacts(String typing) {

		if(TextUtils.isEmpty(typing)){
			return new ArrayList<ContactsAbstract>();
		}
		Map<ContactsAbstract, Integer> scores = new HashMap<ContactsAbstract, Integer>();
		boolean isT9 = RongTalkUtils.isNumeric(typing);
		Character firstCharacter = Character.toUpperCase(typing.charAt(0));
		List<ContactsAbstract> contacts = contactList;
		List<Integer> ids = isT9 ? t9Manager.getT9IndexList(typing) : pinyinIndexToContactIds.get(firstCharacter);
		if(ids == null){
			ids = new ArrayList<Integer>();
		}
		Set<ContactsAbstract> matchedContacts = new LinkedHashSet<ContactsAbstract>();
		ContactsAbstract contact;
		for(int i : ids){
			try {
				// An id beyond the end of the list is logged and skipped.
				contact = contacts.get(i);
			} catch (Exception e) {
				NLog.e(TAG, "Failed to get contact from contactlist by t9 index!");
				continue;
			}
			if(matchPinyin(contact, typing, isT9, scores)){
				matchedContacts.add(contact);
			}	
		}
		if(matchedContacts.size() < 10){
			for(ContactsAbstract c : contacts) {
				if(!matchedContacts.contains(c)){
					// Gives each scanned contact a default score of 0 before it is tested.
					scores.put(c, 0);
					if(matchPhoneNumber(c, typing, scores)|| matchName(c, typing, scores)){
						matchedContacts.add(c);
					}
				}
			}
		}

		List<ContactsAbstract> matches = new ArrayList<ContactsAbstract>(matchedContacts);
		Collections.sort(matches, new MatchScoreComparator(scores));
		return matches;
	}

	/**
	 * Only all-digit input is checked, against each phone's national form, and the first phone
	 * that contains it wins. The score is 4 for a whole-number match, 2 for a prefix and 1
	 * elsewhere. For example, typing "1234" scores 4 against "1234", 2 against "12345" and 1
	 * against "01234".
	 */
	private boolean matchPhoneNumber(ContactsAbstract contact, String typing, Map<ContactsAbstract, Integer> scores){
		if(RongTalkUtils.isNumeric(typing)){
			for(ContactsAbstract.ContactPhone contactPhone: contact.getPhones()){
				String number = contactPhone.getPhoneNumber().nationalNumber();
				if(number != null){
					 int pos = number.indexOf(typing);
					 if(pos != -1){
					 	SpannableString memo = new SpannableString(number);
		                contact.setMemo(memo);
		                if(pos == 0){
		                	if(pos + typing.length() ==  number.length()){
		                		scores.put(contact, 4);
		                		return true;
		                	}else{
		                		scores.put(contact, 2);
		                		return true;
		                	}
		                }else{
		                	scores.put(contact, 1);
		                	return true;
		                }
		                
					 }
				}
			}
		}
		return false;
	}

	/**
	 * Matches only when the last typed character fails isAlphaOrDigit, so typed letters or digits
	 * never reach the name check here. The scoring is the same as for numbers: 4 for the whole
	 * name, 2 for a prefix and 1 for a substring elsewhere.
	 */
	private boolean matchName(ContactsAbstract contact, String typing, Map<ContactsAbstract, Integer> scores){
		String name = contact.getName();
		if(name != null ){
			int pos = name.indexOf(typing);
            boolean isAlphaNumric = RongTalkUtils.isAlphaOrDigit(typing.charAt(typing.length() -1));
			if(pos != -1 && !isAlphaNumric){
				SpannableString memo = new SpannableString(contact.getName());
				contact.setMemo(memo);
				if(pos == 0){
                	if(pos + typing.length() ==  name.length()){
                		scores.put(contact, 4);
                		return true;
                	}else{
                		scores.put(contact, 2);
                		return true;
                	}
                }else{
                	scores.put(contact, 1);
                	return true;
                }
                
			}
		}
		return false;
	}

	/**
	 * Walks the readings in order and stops at the first one that matches, so that reading alone
	 * decides the score. In T9 mode, each digit form is paired with the letter reading at the same
	 * position. The comparison string itself is used when the letter list is shorter.
	 */
	private boolean matchPinyin(ContactsAbstract contact, String typing, boolean isT9, Map<ContactsAbstract, Integer> scores){
		if (contact == null)
			return false;

		if (TextUtils.isEmpty(typing)) {
			return false;
		}

		List<String> pinyins = contact.getPinyinS();
		List<String> pinyinNs = isT9 ? contact.getPinyinN() : contact.getPinyinS();
        if(pinyinNs == null || pinyins == null || pinyinNs.isEmpty()){
            return false;
        }
		int pinyinCount = pinyins.size();
		int pinyinNCount = pinyinNs.size();
		boolean result = false;
		for (int i = 0; i < pinyinNCount; i++) {
			String pinyinN = i < pinyinCount ? pinyins.get(i): pinyinNs.get(i);
			result = matchPinyinSegment(contact, pinyinNs.get(i), pinyinN, typing, scores);
			if(result){
				break;
			}
		}
		return result;
	}

	/**
	 * Compares the typed text, with spaces removed and lowercased, character by character against
	 * one reading. It tracks two matches at once: a contiguous run that must begin at a word start
	 * and may cross the spaces between words, and a run of consecutive word initials. The letter
	 * reading must have the same length as the compared string so positions line up. The
	 * contiguous result takes priority.
	 */
	private boolean matchPinyinSegment(ContactsAbstract contact, String pinyinN, String pinyin,String typing, Map<ContactsAbstract, Integer> scores) {
		String name;
		SpannableString memo;
		if(pinyinN == null || pinyin == null || typing == null){
			return false;
		}
		
		char[] pinyinNs = pinyinN.trim().toLowerCase(Locale.US).toCharArray();
		char[] typ = typing.trim().replaceAll(" +","").toLowerCase(Locale.US).toCharArray();
		int len = pinyinNs.length;
		String pinyinTmp = pinyin.trim();
		// In T9 mode, the digit form must have one character per letter, or the segment is
		// rejected.
		if(pinyinTmp.length() != len){
			return false;
		}

		// Start of the current word, or -1 once the contiguous match has failed
		int firstJointMatchIndex = 0;
		int wordIndex = 0;
		int matchIndex = 0;
		int firstMatchPos = -1;
		int lastMatchPos = -1;
		List<Integer> jointMatchPosLst = new ArrayList<Integer>(7);
		List<Integer> jointMatchIStrLst = new ArrayList<Integer>(7);
		List<Integer> matchIStrLst = new ArrayList<Integer>(7);
		for(int i = 0; i < len; i++){
			// Spaces only move to the next word. Because the typed text has no spaces, a
			// contiguous match like "zhangs" against "zhang san" runs across the gap.
			if(pinyinNs[i] == ' '){
				firstJointMatchIndex = i + 1;
				wordIndex++;
			}else if(firstJointMatchIndex != -1){
				// Match of word initials
				if(firstJointMatchIndex == i){
					if(pinyinNs[i] == typ[jointMatchPosLst.size()]){
						jointMatchPosLst.add(i);
						if(!jointMatchIStrLst.contains(wordIndex)){
							jointMatchIStrLst.add(wordIndex);
						}
						if(jointMatchPosLst.size() ==  typ.length){
							break;
						}
					} else {
						// A mismatch at a word start drops the initials collected so far, so the
						// initials must come from consecutive words.
						jointMatchPosLst.clear();
						jointMatchIStrLst.clear();
					}
				}
				// Contiguous match
				if(pinyinNs[i] == typ[matchIndex]){
					lastMatchPos = i + 1;
					matchIndex++;
					firstMatchPos = (firstMatchPos == -1) ? i : firstMatchPos;
					if(!matchIStrLst.contains(wordIndex)){
						matchIStrLst.add(wordIndex);
					}
					if(matchIndex == typ.length){
						break;
					}
				}else{
					// After a mismatch, the -1 marker skips the rest of the word, so a new
					// contiguous attempt can only start at the next word start.
					matchIndex = 0;
					firstMatchPos = -1;
					lastMatchPos = -1;
					firstJointMatchIndex = -1;
					matchIStrLst.clear();
				}
			}
		}
		name = contact.getName();
		// For example, typing "zhang" against "zhang san" ends with firstMatchPos 0 and
		// lastMatchPos 5, which is not the length 9, so the score is 3.
		if(matchIndex == typ.length){
			if(name.equals(pinyinTmp)){
				memo = new SpannableString(pinyinTmp);
			}else{
				memo = new SpannableString(name);
			}
			// Contiguous scores are 4 when the match starts at 0 and ends at the reading's end, 3
			// when it starts at 0 only, and 2 otherwise.
			int score = (firstMatchPos == 0) ? (lastMatchPos == len ? 4 : 3): 2;
			contact.setMemo(memo);
			scores.put(contact, score);
			return true;
		}
		// For example, typing "zs" against "zhang san" fails the contiguous run at 'h' but matches
		// the initials at positions 0 and 6. The first initial is at position 0, so the score is
		// 2; initials starting later score 1.
		if(jointMatchPosLst.size() ==  typ.length){
			int score = 1;
			if(name.equals(pinyinTmp)){
				memo = new SpannableString(pinyinTmp);
			}else{
				memo = new SpannableString(name);
			}
			if(jointMatchPosLst.get(0) == 0){
				score = 2;
			}
			contact.setMemo(memo);
			scores.put(contact, score);
			return true;
		}
		return false;
	}

	/**
	 * Carries the four collections from one load together, so reloadContacts can publish them as
	 * one consistent set.
	 */
	static class ContactsData {
		Multimap<String, Integer> numberIndex;
		List<ContactsAbstract> contacts;
		HashMap<String, ContactsAbstract> lookupMap;
		List<ContactsAbstract> starred;
		
		public ContactsData(Multimap<String, Integer> numberIndex, List<ContactsAbstract> contacts,
							HashMap<String, ContactsAbstract> lookupMap, List<ContactsAbstract> starred) {
			this.numberIndex = numberIndex;
			this.contacts = contacts;
			this.lookupMap = lookupMap;
			this.starred = starred;
		}
	}

}
