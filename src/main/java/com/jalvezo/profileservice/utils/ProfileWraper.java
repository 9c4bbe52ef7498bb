/*
 * Collects profile fields through chained put calls and hands them out as a map of model objects
 * in buildValues. Each put validates its input, silently ignores values it rejects, and fills in
 * fixed preference, language and type attributes. buildValues empties every field, so the next
 * round of puts starts again from nothing. The nested enums only supply the type and label strings
 * written into those models.
 */
package com.jalvezo.profileservice.utils;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.profileservice.model.Address;
import com.jalvezo.profileservice.model.AddressEntry;
import com.jalvezo.profileservice.model.Birth;
import com.jalvezo.profileservice.model.Career;
import com.jalvezo.profileservice.model.CommAddr;
import com.jalvezo.profileservice.model.Name;
import com.jalvezo.profileservice.model.Photo;
import com.jalvezo.profileservice.model.Tel;
import com.jalvezo.profileservice.model.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileWraper {

	private CommAddr commAddr;
	private Name name;
	private Birth birth;
	private Address address;
	private Career career;
	private Photo photo;

	/**
	 * Each constant's id selects its type string in the constructor. An id outside 1 to 8 would
	 * leave type null, but every declared constant uses one of those ids.
	 */
	public enum NameType {
		Alias(1), LegalName(2), KnownAs(3), MaidenName(4), FormerName(5), NameAtBirth(
				6), OfficialName(7), Other(8);

		private String type;

		public String getType() {
			return type;
		}

		NameType(int id) {
			switch (id) {
			case 1:
				type = "Alias";
				break;
			case 2:
				type = "LegalName";
				break;
			case 3:
				type = "KnownAs";
				break;
			case 4:
				type = "MaidenName";
				break;
			case 5:
				type = "FormerName";
				break;
			case 6:
				type = "NameAtBirth";
				break;
			case 7:
				type = "OfficialName";
				break;
			case 8:
				type = "Other";
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Gives each phone kind a type string and a separate display label, for example Work gives
	 * type "Work" and label "office Phone".
	 */
	public enum PhoneType {
		Mobile(1), Fax(2), Work(3), Home(4), Fix(5), Other(6);
		private String type;
		private String label;

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		PhoneType(int id) {
			switch (id) {
			case 1:
				type = "Mobile";
				label = "Mobile";
				break;
			case 2:
				type = "Fax";
				label = "office Fax";
				break;
			case 3:
				type = "Work";
				label = "office Phone";
				break;
			case 4:
				type = "Home";
				label = "home Phone";
				break;
			case 5:
				type = "Fix";
				label = "fix Phone";
				break;
			case 6:
				type = "Other";
				label = "Other";
				break;
			default:
				break;
			}
		}
	}
	
	public enum AddressType {
		Work(1), Home(2), Other(3);
		private String type;
		private String label;

		public String getType() {
			return type;
		}

		public String getLabel() {
			return label;
		}

		AddressType(int id) {
			switch (id) {
			case 1:
				type = "Work";
				label = "Work";
				break;
			case 2:
				type = "Home";
				label = "Home";
				break;
			case 3:
				type = "Other";
				label = "Other";
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Maps to MIME type strings, which putPhoto copies into the photo model.
	 */
	public enum PhotoType {
		
		Gif(1), Png(2), Jpg(3);
		
		private String type;
		PhotoType(int id) {
			switch (id) {
			case 1:
				type = "image/gif";
				break;
			case 2:
				type = "image/png";
				break;
			case 3:
				type = "image/jpg";
				break;	
			default:
				break;
			}
		}
		
		public String getType() {
			return type;
		}
	}

	public ProfileWraper() {

	}

	/**
	 * Appends a number to the list instead of replacing it, creating the containers on first use.
	 * Null or non-numeric numbers and a null type are skipped without notice.
	 */
	public ProfileWraper putPhoneNumber(String number, PhoneType phoneType) {
		if (number != null && NgccTextUtils.isNumeric(number)
				&& phoneType != null) {
			if (commAddr == null) {
				commAddr = new CommAddr();
			}
			if (commAddr.getTels() == null) {
				commAddr.setTels(new ArrayList<Tel>());
			}

			List<Tel> tels = commAddr.getTels();
			final Tel tel = new Tel();
			tel.setData(number);
			// The preference is the 1-based position: the third number added gets pref "3".
			tel.setPref(String.valueOf(tels.size() + 1));
			tel.setType(phoneType.getType());
			tel.setLabel(phoneType.getLabel());
			tels.add(tel);
		}
		return this;
	}
	
	/**
	 * Each call installs a new one-element list, so only the most recent email is kept, always
	 * with pref "1".
	 */
	public ProfileWraper putEmail(String email) {
		if (email != null) {
			if (commAddr == null) {
				commAddr = new CommAddr();				
			}

			List<Uri> tels = new ArrayList<Uri>(1);
			commAddr.setUris(tels);
			final Uri uri = new Uri();
			uri.setPref("1");
			uri.setType("Email");
			uri.setUri(email);
			uri.setLabel("Email");
			tels.add(uri);
		}
		return this;
	}

	/**
	 * Replaces any earlier name. A null type falls back to LegalName, and the call is ignored only
	 * when both name parts are null.
	 */
	public ProfileWraper putName(String first, String family, NameType nameType) {
		if (first != null || family != null) {
			name = new Name();
			name.setFirst(first);
			name.setFamily(family);
			name.setPref("1");
			name.setLang("zh-CN");
			if (nameType != null) {
				name.setType(nameType.getType());
			} else {
				name.setType(NameType.LegalName.getType());
			}
		}
		return this;
	}
	
	public ProfileWraper putBirthDay(Date date) {
		if (date != null) {
			birth = new Birth();
			birth.setLang("en");
			// The date is written as year-month-day digits in the default time zone.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			birth.setDate(simpleDateFormat.format(date));
		}
		return this;
	}
	
	/**
	 * A null string is ignored. An empty string still creates the Address with an empty entry
	 * list, so buildValues will then include an address with no entries.
	 */
	public ProfileWraper putAddress(String addrStr, AddressType  addressType ) {
		if (addrStr != null) {
			if (address == null) {
				address = new Address();
				address.setAddressEntries(new ArrayList<AddressEntry>());
			}

			if (addrStr.length() > 0) {
				final List<AddressEntry> entries = address.getAddressEntries();
				final AddressEntry entry = new AddressEntry();
				entry.setLang("zh-CN");
				// As with phone numbers, entries get pref 1, 2, 3 in the order they were added.
				entry.setPref(String.valueOf(entries.size() + 1));
				entry.setData(addrStr);
				if (addressType != null) {
					entry.setType(addressType.getType());
					entry.setLabel(addressType.getLabel());
				} else {
					entry.setType(AddressType.Other.getType());
					entry.setLabel(AddressType.Other.getLabel());
				}
				entries.add(entry);
			}
		}
		return this;
	}
	
	/**
	 * Replaces any earlier career, and needs at least one of the two values to be non-null.
	 */
	public ProfileWraper putCareer(String company, String duty) {
		if (company != null || duty != null) {
			career = new Career();
			career.setEmployer(company);
			career.setDuty(duty);
		}
		return this;
	}
	
	/**
	 * Both the type and the data are required. The photo is marked base64 although the raw bytes
	 * are stored as given.
	 */
	public ProfileWraper putPhoto(PhotoType mimeType, byte[] data) {
		if (mimeType != null && data != null) {
			photo = new Photo();
			photo.setMimeType(mimeType.getType());
			photo.setData(data);
			photo.setEncoding("base64");
		}
		return this;
	}
	
	/**
	 * Only fields set since the last build appear in the map, and each is cleared after it is
	 * copied, so calling it twice in a row returns an empty map the second time. The language on
	 * commAddr is set here, at build time.
	 */
	public Map<String, Object> buildValues() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (commAddr != null) {
			commAddr.setLang("en");
			map.put("PROFILE_COMPANY_ADDR", commAddr);
			commAddr = null;
		}
		
		if (name != null) {
			map.put("PROFILE_NAME", name);
			name = null;
		}
		
		if (birth != null) {
			map.put("PROFILE_BIRTHDAY", birth);
			birth = null;
		}
		
		if (address != null) {
			map.put("PROFILE_ADDRESS", address);
			address = null;
		}
		
		if (career != null) {
			map.put("PROFILE_CAREER", career);
			career = null;
		}
		
		if (photo != null) {
			map.put("PROFILE_PHOTO", photo);
			photo = null;
		}
		
		return map;
	}
}
