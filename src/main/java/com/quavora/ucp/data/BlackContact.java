/*
 * Plain holder for a blocked contact's number, name, call count, SMS count and row id. The fields
 * are set through constructors or setters with no checks, and any of them may be null.
 */
package com.quavora.ucp.data;

/**
 * Entity class for dao.
 * 
 * Black people from contact list, with blocked number, contact name, countcall
 * and counsms
 */
public class BlackContact {

	private String number;
	private String name;
	private Long countCall;
	private Long countSMS;
	private Long id;

	public BlackContact() {
	}

	public BlackContact(Long id) {
		this.id = id;
	}

	public BlackContact(Long id, String number, String name, Long countCall,
			Long countSMS) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.countCall = countCall;
		this.countSMS = countSMS;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCountCall() {
		return countCall;
	}

	/**
	 * Takes a primitive long, so unlike setCountSMS it cannot reset the count to null; the value
	 * is boxed into the Long field.
	 */
	public void setCountCall(long count) {
		this.countCall = count;
	}

	public Long getCountSMS() {
		return countSMS;
	}

	public void setCountSMS(Long count) {
		this.countSMS = count;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
