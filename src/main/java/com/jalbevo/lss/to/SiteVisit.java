/*
 * Holds one site visit and renders it in toString as a JSON object: who conducted it, their
 * designation, the times in and out, and images. Both times pass through
 * Constants.Format.NEW_DATE_TIME. No value is escaped, and images come out through the list's
 * toString.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;

import java.time.LocalDateTime;
import java.util.List;

public class SiteVisit {
	private String site;
	private String conductor;
	private String designation;
	private LocalDateTime timeIn;
	private LocalDateTime timeOut;
	private List<ImageDetails> images;

	public SiteVisit(final String site) {
		this.site = site;
	}

	public void setConductor(String conductor) {
		this.conductor = conductor;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public void setTimeIn(LocalDateTime timeIn) {
		this.timeIn = timeIn;
	}

	public void setTimeOut(LocalDateTime timeOut) {
		this.timeOut = timeOut;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	@Override
	public String toString() {
		// The output renames conductor to conductedBy. The image list is appended without quotes,
		// so it stands as a JSON array rather than a string.
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"conductedBy\":\"").append(conductor).append('"')
				.append(", \"designation\":\"").append(designation).append('"')
				.append(", \"timeIn\":\"").append(Constants.Format.NEW_DATE_TIME.format(timeIn)).append('"')
				.append(", \"timeOut\":\"").append(Constants.Format.NEW_DATE_TIME.format(timeOut)).append('"')
				.append(", \"images\":").append(images)
				.append('}')
				.toString();
	}
}
