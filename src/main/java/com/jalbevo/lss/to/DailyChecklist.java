/*
 * Carries a daily-checklist handover with its images and checked items, and builds the JSON
 * request body in toString, where the Check rows are nested under dailyCheckList.data.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.StringUtils;

import java.util.List;

public class DailyChecklist {
	private String site;
	private String handOverTo;
	private List<ImageDetails> images;
	private List<Check> checkList;

	public DailyChecklist(final String site) {
		this.site = site;
	}

	public String getHandOverTo() {
		return handOverTo;
	}

	public void setHandOverTo(String handOverTo) {
		this.handOverTo = handOverTo;
	}

	public List<ImageDetails> getImages() {
		return images;
	}

	public void setImages(List<ImageDetails> images) {

		this.images = images;
	}

	public List<Check> getCheckList() {
		return checkList;
	}

	public void setCheckList(List<Check> checkList) {
		this.checkList = checkList;
	}

	/**
	 * Each list is appended through its own toString, so every ImageDetails and Check must print
	 * as a JSON object, and a list that was never set prints null. handOverTo and site are
	 * inserted unescaped.
	 */
	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"handOverTo\":\"").append(getHandOverTo()).append('"')
				.append(", \"images\":").append(getImages())
				.append(", \"dailyCheckList\":{\"data\":").append(getCheckList()).append("}}")
				.toString();
	}

	/**
	 * Immutable checklist row. The question and remarks are escaped, while quantity and isSelected
	 * are written as a bare JSON number and boolean.
	 */
	public static class Check {
		private final String question;
		private final int quantity;
		private final String remarks;
		private final boolean isSelected;

		public Check(final String question, final int quantity,
					 final String remarks, final boolean isSelected) {
			this.question = question;
			this.quantity = quantity;
			this.remarks = remarks;
			this.isSelected = isSelected;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("{\"question\":\"").append(StringUtils.escape(question)).append("\"")
					.append(", \"quantity\":").append(quantity)
					.append(", \"remarks\":\"").append(StringUtils.escape(remarks)).append("\"")
					.append(", \"isSelected\":").append(isSelected)
					.append('}')
					.toString();
		}
	}
}
