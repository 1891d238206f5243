/*
 * Records an on-the-job training assessment and builds its JSON request body in toString.
 * Competency progress goes under trainingProgress.data and the concerns under areasOfConcern.data.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

public class OnJobTraining {
	private String site;
	private String mentor;
	private String trainee;
	private String period;
	private String rating;
	private String location;
	private LocalDateTime date;
	private List<ImageDetails> images;
	private List<Competency> competencyList;
	/**
	 * Holds escaped, quoted strings, ready to print as a JSON array.
	 */
	private List<String> concernList;

	public OnJobTraining(final String site) {
		this.site = site;
	}

	public String getMentor() {
		return mentor;
	}

	public void setMentor(String mentor) {
		this.mentor = mentor;
	}

	public String getTrainee() {
		return trainee;
	}

	public void setTrainee(String trainee) {
		this.trainee = trainee;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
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

	public List<ImageDetails> getImages() {
		return images;
	}

	public void setImages(List<ImageDetails> images) {
		this.images = images;
	}

	public List<Competency> getCompetencyList() {
		return competencyList;
	}

	public void setCompetencyList(List<Competency> competencyList) {
		this.competencyList = competencyList;
	}

	public List<String> getConcernList() {
		return concernList;
	}

	public void setConcernList(List<String> list) {
		// Each entry is escaped and then quoted, so a concern containing a double quote still
		// prints as a valid array element. A null list throws.
		this.concernList = list.stream().map(l -> String.format("\"%s\"", StringUtils.escape(l))).collect(Collectors.toList());
	}

	/**
	 * Mentor, trainee, period and site are inserted unescaped, while rating and location are
	 * escaped. The date must be set before this is called, because the formatter needs it.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"mentorId\":\"").append(getMentor()).append('"')
				.append(", \"traineeId\":\"").append(getTrainee()).append('"')
				.append(", \"trainingPeriod\":\"").append(getPeriod()).append('"')
				.append(", \"overallRating\":\"").append(StringUtils.escape(getRating())).append('"')
				.append(", \"location\":\"").append(StringUtils.escape(getLocation())).append('"')
				.append(", \"trainingDate\":\"").append(Constants.Format.NEW_DATE_TIME.format(getDate())).append('"')
				.append(", \"images\":").append(getImages())
				.append(", \"trainingProgress\":{\"data\":").append(getCompetencyList()).append('}')
				.append(", \"areasOfConcern\":{\"data\":").append(getConcernList()).append('}')
				.append('}')
				.toString();
	}

	/**
	 * Both values are written between quotes without escaping.
	 */
	public static class Competency {
		private final String competency;
		private final String progress;

		public Competency(final String competency, final String progress) {
			this.competency = competency;
			this.progress = progress;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("{\"competency\":\"").append(competency).append("\"")
					.append(", \"progress\":\"").append(progress).append("\"")
					.append('}')
					.toString();
		}
	}
}
