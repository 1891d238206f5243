/*
 * Gathers an incident report's fields through setters after the site id is given, and toString
 * writes them as one JSON object. Victim name, sex, number and address nest under
 * victimParticulars. The date is formatted with NEW_DATE_TIME, and images are appended through the
 * list's own toString.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class IncidentReport {
	private String site;
	private String report;
	private String location;
	private LocalDateTime date;
	private String subject;
	private String victimName;
	private String victimSex;
	private String victimNo;
	private String address;
	private String description;
	private String actions;
	private List<ImageDetails> images;

	public IncidentReport(final String site) {
		this.site = site;
	}

	public void setReport(String report) {
		this.report = report;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setVictimName(String victimName) {
		this.victimName = victimName;
	}

	public void setVictimSex(String victimSex) {
		this.victimSex = victimSex;
	}

	public void setVictimNo(String victimNo) {
		this.victimNo = victimNo;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	@Override
	public String toString() {
		// siteId and the victim's sex go in without escaping, unlike the other text fields, so
		// they must hold no quote or backslash.
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"reportNo\":\"").append(StringUtils.escape(report)).append('"')
				.append(", \"location\":\"").append(StringUtils.escape(location)).append('"')
				.append(", \"incidentDate\":\"").append(Constants.Format.NEW_DATE_TIME.format(date)).append('"')
				.append(", \"subject\":\"").append(StringUtils.escape(subject)).append('"')
				.append(", \"victimParticulars\":{\"name\":\"").append(StringUtils.escape(victimName)).append('"')
				.append(", \"sex\":\"").append(victimSex).append('"')
				.append(", \"victimNo\":\"").append(StringUtils.escape(victimNo)).append('"')
				.append(", \"address\":\"").append(StringUtils.escape(address)).append("\"}")
				.append(", \"incidentDescription\":\"").append(StringUtils.escape(description)).append('"')
				.append(", \"followUpActionTaken\":\"").append(StringUtils.escape(actions)).append('"')
				.append(", \"images\":").append(images)
				.append('}')
				.toString();
	}
}
