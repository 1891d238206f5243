/*
 * Holds one refresher training session for a site and renders it in toString as a JSON object.
 * Only the topic is escaped. Images and attendees are appended as lists, so they come out as JSON
 * arrays built from their elements' toString text.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

public class RefresherTraining {
	private String site;
	private String conductor;
	private String topic;
	private LocalDateTime date;
	private String duration;
	private List<ImageDetails> images;
	private List<String> officerList;

	public RefresherTraining(final String site) {
		this.site = site;
	}

	public void setConductor(String conductor) {
		this.conductor = conductor;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	public void setOfficerList(List<String> list) {
		// Each id is wrapped in double quotes here, so the list's later toString yields a JSON
		// array of strings: ids o1 and o2 come out as ["o1", "o2"] rather than [o1, o2].
		this.officerList = list.stream().map(o -> String.format("\"%s\"", o)).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"conductedBy\":\"").append(conductor).append('"')
				.append(", \"trainingTopic\":\"").append(StringUtils.escape(topic)).append('"')
				.append(", \"trainingDuration\":\"").append(duration).append('"')
				.append(", \"trainingDate\":\"").append(Constants.Format.NEW_DATE_TIME.format(date)).append('"')
				.append(", \"images\":").append(images)
				.append(", \"attendees\":").append(officerList)
				.append('}')
				.toString();
	}
}
