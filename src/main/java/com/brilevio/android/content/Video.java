/*
 * A video item holding its id, slideshow location, subscription package and availability date.
 */
package com.brilevio.android.content;

/**
 * A video of a section or topic: location names its slideshow directory.
 */
public class Video extends BaseContent {
	String id;
	String location;

	/**
	 * Unlike Tips and Topic, this also sets availabilityDate, straight into the inherited field.
	 */
	public Video(String id, String name, String location, String subscriptionPkg, String availabilityDate) {
		super(name);
		this.id = id;
		this.location = location;
		this.subscriptionPkg = subscriptionPkg;
		this.availabilityDate = availabilityDate;
	}

	public String getLocation() {
		return location;
	}
}
