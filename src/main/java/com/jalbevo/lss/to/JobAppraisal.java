/*
 * Holds a job appraisal's employee id, period, date, rating, three text answers and the reviewed
 * items, and toString writes them as one JSON object. Only the three free-text answers pass
 * through StringUtils.escape. Review items nest inside performanceReview under "data".
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class JobAppraisal {
	private String employee;
	private String period;
	private LocalDateTime date;
	private String summary;
	private String strength;
	private String improvement;
	private String plan;
	private List<Review> reviewList;

	public void setEmployee(String employee) {
		this.employee = employee;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setStrength(String strength) {
		this.strength = strength;
	}

	public void setImprovement(String improvement) {
		this.improvement = improvement;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public void setReviewList(List<Review> reviewList) {
		this.reviewList = reviewList;
	}

	@Override
	public String toString() {
		// employeeId, appraisalPeriod and overallRating are written unescaped, from employee,
		// period and summary.
		return new StringBuilder()
				.append("{\"employeeId\":\"").append(employee).append('"')
				.append(", \"appraisalPeriod\":\"").append(period).append('"')
				.append(", \"appraisalDate\":\"").append(Constants.Format.NEW_DATE_TIME.format(date)).append('"')
				.append(", \"overallRating\":\"").append(summary).append('"')
				.append(", \"empStrengths\":\"").append(StringUtils.escape(strength)).append('"')
				.append(", \"empPerformanceAreas\":\"").append(StringUtils.escape(improvement)).append('"')
				.append(", \"planOfAction\":\"").append(StringUtils.escape(plan)).append('"')
				.append(", \"performanceReview\":{\"data\":").append(reviewList).append("}}")
				.toString();
	}

	/**
	 * One reviewed item and its chosen value, both written without escaping.
	 */
	public static class Review {
		private final String item;
		private final String selection;

		public Review(final String item, final String selection) {
			this.item = item;
			this.selection = selection;
		}

		@Override
		public String toString() {
			return new StringBuilder()
					.append("{\"item\":\"").append(item).append("\"")
					.append(", \"selection\":\"").append(selection).append("\"")
					.append('}')
					.toString();
		}
	}
}
