/*
 * Gathers one performance review through setters and renders it in toString as a JSON object;
 * nothing is sent or parsed here. The free-text fields pass through StringUtils.escape, while the
 * ids and the period go in as they are. The criteria sit under performanceCriteria.data. They are
 * written by the list's own toString, which calls each nested Criteria's toString.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.StringUtils;

import java.util.List;

public class PerformanceEvaluation {
	private String employee;
	private String evaluator;
	private String period;
	private String objectives;
	private String accomplishments;
	private String target;
	private String plan;
	private String summary;
	private String performance;
	private List<Criteria> criteriaList;

	public void setEmployee(String employee) {
		this.employee = employee;
	}

	public void setEvaluator(String evaluator) {
		this.evaluator = evaluator;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public void setObjectives(String objectives) {
		this.objectives = objectives;
	}

	public void setAccomplishments(String accomplishments) {
		this.accomplishments = accomplishments;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setPerformance(String performance) {
		this.performance = performance;
	}

	public void setCriteriaList(List<Criteria> criteriaList) {
		this.criteriaList = criteriaList;
	}

	@Override
	public String toString() {
		// JSON keys differ from field names: employee becomes employeeId and target becomes
		// nextYearTarget. With two criteria in a standard list, the end reads
		// "performanceCriteria":{"data":[{...}, {...}]}}, with the list supplying the brackets and
		// the comma-space separators.
		return new StringBuilder()
				.append("{\"employeeId\":\"").append(employee).append('"')
				.append(", \"evaluatorId\":\"").append(evaluator).append('"')
				.append(", \"reviewPeriod\":\"").append(period).append('"')
				.append(", \"objectives\":\"").append(StringUtils.escape(objectives)).append('"')
				.append(", \"accomplishments\":\"").append(StringUtils.escape(accomplishments)).append('"')
				.append(", \"nextYearTarget\":\"").append(StringUtils.escape(target)).append('"')
				.append(", \"developmentPlan\":\"").append(StringUtils.escape(plan)).append('"')
				.append(", \"performanceSummary\":\"").append(StringUtils.escape(summary)).append('"')
				.append(", \"overallPerformance\":\"").append(StringUtils.escape(performance)).append('"')
				.append(", \"performanceCriteria\":{\"data\":").append(criteriaList).append("}}")
				.toString();
	}

	/**
	 * One criterion and the option chosen for it, both fixed at construction.
	 */
	public static class Criteria {
		private final String criteria;
		private final String selection;

		public Criteria(final String criteria, final String selection) {
			this.criteria = criteria;
			this.selection = selection;
		}

		@Override
		public String toString() {
			// Neither value is escaped; for ("Punctuality", "Good") the text is
			// {"criteria":"Punctuality", "selection":"Good"}.
			return new StringBuilder()
					.append("{\"criteria\":\"").append(criteria).append("\"")
					.append(", \"selection\":\"").append(selection).append("\"")
					.append('}')
					.toString();
		}
	}
}
