/*
 * Holds an after-action review of an incident and builds its JSON request body by hand in
 * toString. Free-text fields go through StringUtils.escape. Site, incident id and reporter are
 * inserted as given. The date is formatted with the shared NEW_DATE_TIME formatter, so it must be
 * set before toString is called.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

public class AfterActionReview {
	private String site;
	private String incidentType;
	private String incidentReportId;
	private String reportNo;
	private String assignmentName;
	private String location;
	private LocalDateTime date;
	private String reportedBy;
	private String description;
	private String actions;
	/**
	 * Holds entries already wrapped in double quotes, so the list's own toString prints a JSON
	 * array.
	 */
	private List<String> personalList;

	public AfterActionReview(final String site) {
		this.site = site;
	}

	public String getIncidentType() {
		return incidentType;
	}

	public void setIncidentType(String incidentType) {
		this.incidentType = incidentType;
	}

	public String getIncidentReportId() {
		return incidentReportId;
	}

	public void setIncidentReportId(String incidentReportId) {
		this.incidentReportId = incidentReportId;
	}

	public String getReportNo() {
		return reportNo;
	}

	public void setReportNo(String reportNo) {
		this.reportNo = reportNo;
	}

	public String getAssignmentName() {
		return assignmentName;
	}

	public void setAssignmentName(String assignmentName) {
		this.assignmentName = assignmentName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public String getReportedBy() {
		return reportedBy;
	}

	public void setReportedBy(String reportedBy) {
		this.reportedBy = reportedBy;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}

	public List<String> getPersonalList() {
		return personalList;
	}

	public void setPersonalList(List<String> list) {
		// Each name is quoted but not escaped. For example, Ann and Bo print as ["Ann", "Bo"]. A
		// null list throws.
		this.personalList = list.stream().map(p -> String.format("\"%s\"", p)).collect(Collectors.toList());
	}

	/**
	 * A personal list that was never set prints as null, and a date that was never set makes the
	 * formatter throw.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"incidentType\":\"").append(StringUtils.escape(getIncidentType())).append('"')
				.append(", \"incidentId\":\"").append(getIncidentReportId()).append('"')
				.append(", \"reportNo\":\"").append(StringUtils.escape(getReportNo())).append('"')
				.append(", \"assignmentName\":\"").append(StringUtils.escape(getAssignmentName())).append('"')
				.append(", \"location\":\"").append(StringUtils.escape(getLocation())).append('"')
				.append(", \"dateTime\":\"").append(Constants.Format.NEW_DATE_TIME.format(getDate())).append('"')
				.append(", \"reportedBy\":\"").append(getReportedBy()).append('"')
				.append(", \"incidentDescription\":\"").append(StringUtils.escape(getDescription())).append('"')
				.append(", \"companyActions\":\"").append(StringUtils.escape(getActions())).append('"')
				.append(", \"personalsInvolved\":").append(getPersonalList()).append('}')
				.toString();
	}
}
