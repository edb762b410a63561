/*
 * Base type of every navigation item, holding the fields all items share.
 */
package com.brilevio.android.content;

import java.io.Serializable;

/**
 * Common part of every navigation item (sections, topics, tests, tips, videos). Items travel in
 * intents, so everything held here is Serializable. toString is the name shown in list rows.
 */
public class BaseContent implements Serializable {
	/**
	 * The fields are package-private so subclasses in this package set them directly: Tips, Topic
	 * and Video fill subscriptionPkg, and Section.addTopic fills parent.
	 */
	String name;
	String remoteLocation;
	String subscriptionPkg;
	String availabilityDate;
	/**
	 * Both versions default to 0 until their setters run.
	 */
	int appVersion = 0;
	int version = 0;
	boolean encrypted = false;
	/**
	 * The item this one was added to, or null for a top-level item.
	 */
	BaseContent parent;

	public BaseContent(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Items are clickable unless a subclass says otherwise.
	 */
	public boolean isClickable() {
		return true;
	}

	public String getSubscriptionPkg() {
		return subscriptionPkg;
	}

	public String getAvailabilityDate() {
		return availabilityDate;
	}

	public void setAvailabilityDate(String availabilityDate) {
		this.availabilityDate = availabilityDate;
	}

	public String getRemoteLocation() {
		return remoteLocation;
	}

	public void setRemoteLocation(String remoteLocation) {
		this.remoteLocation = remoteLocation;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public BaseContent getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return name;
	}
}
