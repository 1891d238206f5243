/*
 * Holds the answers of one site operation visit and turns them into the JSON text sent for it. The
 * site is fixed at construction and every other field is filled through setters, so a caller
 * builds an instance, sets the values, then calls toString to get the request body. The nested
 * PointCriteria and SelectionCriteria rows print themselves as JSON objects, and the list fields
 * rely on List.toString to join those rows into arrays.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class OperationVisit {
    /**
     * Set only by the constructor and has no setter; toString writes it under the key siteId.
     */
    private final String site;
    private String conductor;
    private LocalDateTime date;
    private String performance;
    private String feedback;
    private String comments;
    private String clientName;
    private String clientDesignation;
    private List<ImageDetails> images;
    private List<String> officers;
    private List<PointCriteria> pointList;
    private List<SelectionCriteria> selectionList;

    public OperationVisit(String site) {
        this.site = site;
    }

    public String getConductor() {
        return conductor;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public String getPerformance() {
        return performance;
    }

    public void setPerformance(String performance) {
        this.performance = performance;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getClientDesignation() {
        return clientDesignation;
    }

    public void setClientDesignation(String clientDesignation) {
        this.clientDesignation = clientDesignation;
    }

    public List<ImageDetails> getImages() {
        return images;
    }

    public void setImages(List<ImageDetails> images) {
        this.images = images;
    }

    public List<String> getOfficers() {
        return officers;
    }

    public void setOfficers(List<String> officers) {
        this.officers = officers;
    }

    public List<PointCriteria> getPointList() {
        return pointList;
    }

    public void setPointList(List<PointCriteria> pointList) {
        this.pointList = pointList;
    }

    public List<SelectionCriteria> getSelectionList() {
        return selectionList;
    }

    public void setSelectionList(List<SelectionCriteria> selectionList) {
        this.selectionList = selectionList;
    }

    /**
     * One rated row, a criterion text with an integer score, both fixed once built.
     */
    public static class PointCriteria {
        private final String criteria;
        private final int point;

        public PointCriteria(String criteria, int point) {
            this.criteria = criteria;
            this.point = point;
        }

        @Override
        public String toString() {
            // Example: criteria "Alertness" with point 4 gives {"criteria":"Alertness",
            // "point":4}. The score is left unquoted so it stays a JSON number, and the criterion
            // text is quoted as it stands, with no StringUtils.escape call.
            return "{"
                    + "\"criteria\":\"" + criteria
                    + "\", \"point\":" + point
                    + '}';
        }
    }

    /**
     * One yes/no row, a criterion text and whether it was ticked, both fixed once built.
     */
    public static class SelectionCriteria {
        private final String criteria;
        private final boolean isSelected;

        public SelectionCriteria(String criteria, boolean isSelected) {
            this.criteria = criteria;
            this.isSelected = isSelected;
        }

        @Override
        public String toString() {
            // The flag goes out under the key response as a bare true or false, e.g.
            // {"criteria":"Patrol", "response":true}.
            return "{"
                    + "\"criteria\":\"" + criteria
                    + "\", \"response\":" + isSelected
                    + '}';
        }
    }

    @Override
    public String toString() {
        // Builds the body by concatenation in a fixed key order. The date must be set before this
        // runs, because DateTimeFormatter.format does not accept null. Feedback, comments, client
        // name and designation pass through StringUtils.escape, while site, conductor and
        // performance go in as they are. A list that was never set prints as the bare word null,
        // and a set list prints as [a, b] from its elements' toString. The two criteria lists are
        // each wrapped in an object under data.
        return "{"
                + "\"siteId\":\"" + site
                + "\", \"conductedBy\":\"" + getConductor()
                + "\", \"visitDate\":\"" + Constants.Format.NEW_DATE_TIME.format(getDate())
                + "\", \"overallPerformance\":\"" + getPerformance()
                + "\", \"feedbackFromSiteOfficer\":\"" + StringUtils.escape(getFeedback())
                + "\", \"commentsRecommendations\":\"" + StringUtils.escape(getComments())
                + "\", \"clientName\":\"" + StringUtils.escape(getClientName())
                + "\", \"clientDesignation\":\"" + StringUtils.escape(getClientDesignation())
                + "\", \"images\":" + getImages()
                + ", \"securityOfficers\":" + getOfficers()
                + ", \"officerRatings\":{\"data\":" + getPointList() + "}"
                + ", \"officerDuties\":{\"data\":" + getSelectionList() + "}"
                + '}';
    }
}
