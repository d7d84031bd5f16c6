/*
 * Holds one parsed contact as plain mutable fields, all null until set; the class checks, converts
 * and validates nothing. Separate name, fname and lname fields sit side by side. A single address
 * also sits beside split street, city, state, zip and country fields. Setting one form never fills
 * the other, so a reader must choose which to use.
 */
package com.MeltaRa.actions;

import java.util.Date;

/**
 * Plain holder for a contact action; the parser sets its fields and the executor reads them.
 */
public class ActionContact {
	private String title;
	private String wpexecurl;
	/**
	 * Independent of fname and lname; setting any one leaves the others as they were.
	 */
	private String name;
	private String fname;
	private String lname;
	/**
	 * Three separate phone slots, each stored as given with no format enforced.
	 */
	private String telcel;
	private String telhome;
	private String telwork;
	private String email;
	/**
	 * A second address held apart from email; either may be null.
	 */
	private String email2;
	/**
	 * Free-form address kept alongside the structured fields below; the two are not kept in sync.
	 */
	private String address;
	private String staddr1;
	private String staddr2;
	private String city;
	private String state;
	private String zip;
	private String country;
	private String company;
	private String jobtitle;
	/**
	 * Stores the Date reference passed in, so later changes to that same object show through here.
	 */
	private Date birthday;
	private String website;
	private String notes;
	private String profilepictureurl;
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returned exactly as set; this class never reads or checks its content.
	 */
	public String getWpexecurl() {
		return wpexecurl;
	}
	public void setWpexecurl(String wpexecurl) {
		this.wpexecurl = wpexecurl;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFname() {
		return fname;
	}
	public void setFname(String fname) {
		this.fname = fname;
	}
	public String getLname() {
		return lname;
	}
	public void setLname(String lname) {
		this.lname = lname;
	}
	public String getTelcel() {
		return telcel;
	}
	public void setTelcel(String telcel) {
		this.telcel = telcel;
	}
	public String getTelhome() {
		return telhome;
	}
	public void setTelhome(String telhome) {
		this.telhome = telhome;
	}
	public String getTelwork() {
		return telwork;
	}
	public void setTelwork(String telwork) {
		this.telwork = telwork;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail2() {
		return email2;
	}
	public void setEmail2(String email2) {
		this.email2 = email2;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getStaddr1() {
		return staddr1;
	}
	public void setStaddr1(String staddr1) {
		this.staddr1 = staddr1;
	}
	public String getStaddr2() {
		return staddr2;
	}
	public void setStaddr2(String staddr2) {
		this.staddr2 = staddr2;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getJobtitle() {
		return jobtitle;
	}
	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}
	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public void setProfilepictureurl(String profilepictureurl) {
		this.profilepictureurl = profilepictureurl;
	}
}
