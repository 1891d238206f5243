/*
 * Collects a shift supervisor's checklist for one site and serializes it as a JSON request body
 * through toString. The site comes from the constructor and the rest from setters. Each of the
 * four question lists holds Response rows that print themselves as JSON objects, and List.toString
 * joins them into arrays.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.StringUtils;

import java.time.LocalDateTime;
import java.util.List;

public class ShiftSupervisorChecklist {
    /**
     * Set only by the constructor, with no getter or setter, and read only in toString, where it
     * becomes siteId.
     */
    private String site;
    private LocalDateTime date;
    private String address;
    private String supervisor;
    private String remarks;
    private List<ImageDetails> images;
    private List<Response> turnouts;
    private List<Response> occurrences;
    private List<Response> equipments;
    private List<Response> documents;

    public ShiftSupervisorChecklist(String site) {
        this.site = site;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public void setDate(LocalDateTime date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSupervisor() {
        return supervisor;
    }

    public void setSupervisor(String supervisor) {
        this.supervisor = supervisor;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public List<ImageDetails> getImages() {
        return images;
    }

    public void setImages(List<ImageDetails> images) {
        this.images = images;
    }

    public List<Response> getTurnouts() {
        return turnouts;
    }

    public void setTurnouts(List<Response> turnouts) {
        this.turnouts = turnouts;
    }

    public List<Response> getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(List<Response> occurrences) {
        this.occurrences = occurrences;
    }

    public List<Response> getEquipments() {
        return equipments;
    }

    public void setEquipments(List<Response> equipments) {
        this.equipments = equipments;
    }

    public List<Response> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Response> documents) {
        this.documents = documents;
    }

    /**
     * One checklist question with its free-text remarks and whether it was ticked; all three
     * values are fixed at construction.
     */
    public static class Response {
        private final String question;
        private final String remarks;
        private final boolean isSelected;

        public Response(String question, String remarks, boolean isSelected) {
            this.question = question;
            this.remarks = remarks;
            this.isSelected = isSelected;
        }

        @Override
        public String toString() {
            // Only the remarks pass through StringUtils.escape; the question text is quoted as is.
            // A ticked "Uniform worn" question prints as {"question":"Uniform worn",
            // "remarks":"...", "isSelected":true}, with the flag as a bare JSON boolean.
            return "{"
                    + "\"question\":\"" + question
                    + "\", \"remarks\":\"" + StringUtils.escape(remarks)
                    + "\", \"isSelected\":" + isSelected
                    + '}';
        }
    }

    @Override
    public String toString() {
        // The key order is fixed here. The date must be set, since DateTimeFormatter.format does
        // not accept null. Address and remarks go through StringUtils.escape, while the supervisor
        // id is inserted as is. Each question list is wrapped as {"data":[...]}, and a list left
        // unset appears as the literal null inside that wrapper. Images come last, with no
        // wrapper.
        return "{"
                + "\"siteId\":\"" + site
                + "\", \"dateTime\":\"" + Constants.Format.NEW_DATE_TIME.format(getDate())
                + "\", \"address\":\"" + StringUtils.escape(getAddress())
                + "\", \"securitySupervisorId\":\"" + getSupervisor()
                + "\", \"otherRemarks\":\"" + StringUtils.escape(getRemarks())
                + "\", \"turnoutBearings\":{\"data\":" + getTurnouts() + "}"
                + ", \"occurrenceBook\":{\"data\":" + getOccurrences() + "}"
                + ", \"equipment\":{\"data\":" + getEquipments() + "}"
                + ", \"documents\":{\"data\":" + getDocuments() + "}"
                + ", \"images\":" + getImages()
                + '}';
    }
}
