/*
 * Holds one occurrence report for a site and renders it in toString as a JSON object. Subject and
 * occurrence are escaped, and the date is turned into text by Constants.Format.NEW_DATE_TIME.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;

public class PostOccurrence {
	private String site;
	private LocalDateTime date;
	private String subject;
	private String occurrence;

	/**
	 * The site is the only value the constructor takes; the other fields stay null until their
	 * setters run.
	 */
	public PostOccurrence(final String site) {
		this.site = site;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setOccurrence(String occurrence) {
		this.occurrence = occurrence;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"subject\":\"").append(StringUtils.escape(subject)).append('"')
				.append(", \"dateTime\":\"").append(Constants.Format.NEW_DATE_TIME.format(date)).append('"')
				.append(", \"occurrence\":\"").append(StringUtils.escape(occurrence)).append('"')
				.append('}')
				.toString();
	}
}
