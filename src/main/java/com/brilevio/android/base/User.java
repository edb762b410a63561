/*
 * Plain data holder for a user's profile: every field has a getter and a setter, and no value is
 * checked, trimmed or derived.
 */
package com.brilevio.android.base;

/**
 * A registered user of the app, as stored by DataHelper.
 */
public class User {
	/**
	 * Boxed Integer, so a User built in code reads null here until a value is set.
	 */
	private Integer id;
	private String name;
	private String handle;
	/**
	 * Contact fields are stored exactly as given; no format check on the email address or the
	 * mobile number happens in this class.
	 */
	private String emailId;
	private String mobileNumber;
	private String city;
	/**
	 * Year and month fields are kept as Strings, so there is no numeric parsing or range check
	 * here, and a bad value is only caught by whoever reads it.
	 */
	private String examYear;
	private String addrLine1;
	private String addrLine2;
	private String state;
	private String country;
	/**
	 * Held as text, so leading zeros survive and no length or digit check applies.
	 */
	private String pinCode;
	private String countryLiving;
	private String degInterested;
	/**
	 * A single String; if it carries several countries, the separator is chosen by callers, not by
	 * this class.
	 */
	private String countriesInterested;
	private String joiningYear;
	private String joiningMonth;
	/**
	 * Like every field, null on a new object until its setter is called.
	 */
	private String educationInterested;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getExamYear() {
		return examYear;
	}

	public void setExamYear(String examYear) {
		this.examYear = examYear;
	}

	public String getAddrLine1() {
		return addrLine1;
	}

	public void setAddrLine1(String addrLine1) {
		this.addrLine1 = addrLine1;
	}

	public String getAddrLine2() {
		return addrLine2;
	}

	public void setAddrLine2(String addrLine2) {
		this.addrLine2 = addrLine2;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	public String getCountryLiving() {
		return countryLiving;
	}

	public void setCountryLiving(String countryLiving) {
		this.countryLiving = countryLiving;
	}

	public String getDegInterested() {
		return degInterested;
	}

	public void setDegInterested(String degInterested) {
		this.degInterested = degInterested;
	}

	public String getCountriesInterested() {
		return countriesInterested;
	}

	public void setCountriesInterested(String countriesInterested) {
		this.countriesInterested = countriesInterested;
	}

	public String getJoiningYear() {
		return joiningYear;
	}

	public void setJoiningYear(String joiningYear) {
		this.joiningYear = joiningYear;
	}

	public String getJoiningMonth() {
		return joiningMonth;
	}

	public void setJoiningMonth(String joiningMonth) {
		this.joiningMonth = joiningMonth;
	}

	public String getEducationInterested() {
		return educationInterested;
	}

	public void setEducationInterested(String educationInterested) {
		this.educationInterested = educationInterested;
	}
}
