/*
 * Holds a lost-and-found record's site id, date, location, informant, contact, images and found
 * items, and toString writes them as one JSON object. The text fields are escaped, while images
 * and items are appended through the lists' own toString. The nested Item class renders each found
 * item with a numeric count.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class LostAndFound {
	private String site;
	private LocalDateTime date;
	private String location;
	private String informant;
	private String contact;
	private List<ImageDetails> images;
	private List<Item> itemList;

	public LostAndFound(final String site) {
		this.site = site;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setInformant(String informant) {
		this.informant = informant;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	public void setItemList(List<Item> itemList) {
		this.itemList = itemList;
	}

	@Override
	public String toString() {
		// The item list nests under "items" as {"data":[...]}. A null list appends the word null
		// there.
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"dateTime\":\"").append(Constants.Format.NEW_DATE_TIME.format(date)).append('"')
				.append(", \"location\":\"").append(StringUtils.escape(location)).append('"')
				.append(", \"informant\":\"").append(StringUtils.escape(informant)).append('"')
				.append(", \"contactNo\":\"").append(StringUtils.escape(contact)).append('"')
				.append(", \"images\":").append(images)
				.append(", \"items\":{\"data\":").append(itemList).append("}}")
				.toString();
	}

	/**
	 * Each found item renders with an escaped name and a bare numeric count. For example, name
	 * "Bag" and count 2 give {"name":"Bag", "count":2}.
	 */
	public static class Item {
		private final String name;
		private final int count;

		public Item(final String name, final int count) {
			this.name = name;
			this.count = count;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("{\"name\":\"").append(StringUtils.escape(name)).append("\"")
					.append(", \"count\":").append(count)
					.append('}')
					.toString();
		}
	}
}
