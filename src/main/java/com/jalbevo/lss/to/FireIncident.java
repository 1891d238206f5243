/*
 * Describes a fire incident or drill and builds its JSON request body by hand in toString. Block,
 * floor and zone are joined with slashes into one blockFloorZone value. The drill end time appears
 * only when it is set. Images and question responses are printed through their own toString
 * methods, nested under images and response.data.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class FireIncident {
	private String site;
	private String incidentType;
	private String block;
	private String floor;
	private String zone;
	private String location;
	private LocalDateTime startDateTime;
	private LocalDateTime completionTime;
	private String cause;
	private String remarks;
	private String description;
	private String security;
	private String estates;
	/**
	 * Written as a bare JSON number under involvedSOCount.
	 */
	private int officerCount;
	private List<ImageDetails> images;
	private List<Response> responseList;

	public FireIncident(final String site) {
		this.site = site;
	}

	public String getIncidentType() {
		return incidentType;
	}

	public void setIncidentType(String incidentType) {
		this.incidentType = incidentType;
	}

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		// An empty value is stored as a single space. For example, block "A", an empty floor and
		// zone "3" give "A/ /3". A null argument throws.
		this.block = block.isEmpty() ? " " : block;
	}

	public String getFloor() {
		return floor;
	}

	public void setFloor(String floor) {
		// Follows the same empty-to-space rule as setBlock, keeping the middle slash segment
		// non-empty.
		this.floor = floor.isEmpty() ? " " : floor;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		// Follows the same empty-to-space rule as setBlock for the last segment.
		this.zone = zone.isEmpty() ? " " : zone;
	}

	public LocalDateTime getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(LocalDateTime startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getEstates() {
		return estates;
	}

	public void setEstates(String estates) {
		this.estates = estates;
	}

	public int getOfficerCount() {
		return officerCount;
	}

	public void setOfficerCount(int officerCount) {
		this.officerCount = officerCount;
	}

	public LocalDateTime getCompletionTime() {
		return completionTime;
	}

	public void setCompletionTime(LocalDateTime completionTime) {
		this.completionTime = completionTime;
	}

	public List<ImageDetails> getImages() {
		return images;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	public List<Response> getResponseList() {
		return responseList;
	}

	public void setResponseList(List<Response> responseList) {
		this.responseList = responseList;
	}

	/**
	 * startDateTime must be set before this is called, because the formatter needs it.
	 * completionTime is optional, and its key is left out when it is null. incidentType,
	 * securityStaff and managementStaff are inserted unescaped, and a list that was never set
	 * prints null.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"incidentType\":\"").append(getIncidentType()).append('"')
				.append(", \"incidentDateTime\":\"").append(Constants.Format.NEW_DATE_TIME.format(getStartDateTime())).append('"')
				.append(", \"blockFloorZone\":\"").append(StringUtils.escape(getBlock())).append('/')
				.append(StringUtils.escape(getFloor())).append('/')
				.append(StringUtils.escape(getZone())).append('"')
				.append(", \"location\":\"").append(StringUtils.escape(getLocation())).append('"')
				.append(", \"cause\":\"").append(StringUtils.escape(getCause())).append('"')
				.append(", \"remarks\":\"").append(StringUtils.escape(getRemarks())).append('"')
				.append(", \"fullDescription\":\"").append(StringUtils.escape(getDescription())).append('"')
				.append(getCompletionTime() == null? "" : ", \"drillEndTime\":\"" + Constants.Format.NEW_DATE_TIME.format(getCompletionTime()) + "\"")
				.append(", \"securityStaff\":\"").append(getSecurity()).append('"')
				.append(", \"managementStaff\":\"").append(getEstates()).append('"')
				.append(", \"involvedSOCount\":").append(getOfficerCount())
				.append(", \"images\":").append(getImages())
				.append(", \"response\":{\"data\":").append(getResponseList()).append("}}")
				.toString();
	}

	/**
	 * One yes/no answer. The question text is inserted unescaped, and the boolean is written under
	 * the key response.
	 */
	public static class Response {
		private String question;
		private boolean isSelected;

		public Response(String question, boolean isSelected) {
			this.question = question;
			this.isSelected = isSelected;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("{\"question\":\"").append(question).append("\"")
					.append(", \"response\":").append(isSelected)
					.append('}')
					.toString();
		}
	}

}
