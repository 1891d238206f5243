/*
 * Holds one officer feedback entry, with the site fixed at construction and contact and comments
 * set later, and renders it in toString as a JSON object whose two free-text values pass through
 * StringUtils.escape.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.StringUtils;

public class OfficerFeedback {
	private String site;
	private String contact;
	private String comments;

	public OfficerFeedback(final String site) {
		this.site = site;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"contactNo\":\"").append(StringUtils.escape(contact)).append('"')
				.append(", \"comments\":\"").append(StringUtils.escape(comments)).append('"')
				.append('}')
				.toString();
	}
}
