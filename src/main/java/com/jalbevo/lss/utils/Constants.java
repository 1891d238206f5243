/*
 * Gathers the shared string keys, messages, date formats and server endpoint URLs used by the
 * app's HTTP and form code. The status and result keys and the header names are what HttpUtils
 * uses to build its result maps and request headers. Both base URLs are read from JVM system
 * properties once, when their class is first initialized. Every endpoint string is that base
 * joined with a fixed path, so changing a property after first use has no effect.
 */
package com.jalbevo.lss.utils;

import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Constants {
    public final static String SERVER_ERROR = "Error Occurred";
    public final static String UNEXPECTED_ERROR = "Unexpected error, please contact product support.";
    public final static String INVALID_CREDENTIALS = "Invalid Credentials";
    public final static String EXPIRED_TOKEN = "Expired token received for JSON Web Token validation";

    public final static String USER_NAME ="userName";

    /**
     * In the maps HttpUtils returns, STATUS maps to SUCCESS or ERROR and RESULT holds the raw
     * response body.
     */
    public final static String ERROR = "error";
    public final static String SUCCESS = "success";
    public final static String INFO_MESSAGE = "infoMessage";
    public final static String STATUS = "status";
    public final static String GET = "GET";
    public final static String POST = "POST";
    public final static String RESULT = "result";
    /**
     * Charset name passed to OutputStreamWriter when HttpUtils writes request bodies.
     */
    public final static String UTF_8 = "utf-8";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String DELETE = "DELETE";
    public final static String AUTHORIZATION = "Authorization";
    /**
     * Names of the two custom headers that HttpUtils adds to its GET, DELETE and POST calls;
     * authenticate does not send them.
     */
    public final static String SOURCE_SYSTEM = "source-system";
    public final static String CHANNEL = "channel";
    public final static String USER_AGENT = "User-Agent";
    /**
     * Reads the lss.web property, with a built-in fallback. This value is separate from the API
     * base held inside EndPoints.
     */
    public final static String SERVER_URL = System.getProperty("lss.web", "https://203.0.113.10/");

    /**
     * Literal labels for the work-state changes, each in upper case with a space between the
     * words.
     */
    public static class UserState {
        public final static String START_WORK = "START WORK";
        public final static String START_BREAK = "START BREAK";
        public final static String RESUME_WORK = "RESUME WORK";
        public final static String END_WORK = "END WORK";
    }

    public static final class UserRole {
        public final static String SO = "SO";
        public final static String OE = "OE";
    }

    public final static class Format {
        /**
         * DATE_TIME and NEW_DATE_TIME share one pattern. The trailing Z is quoted, so it is
         * printed as a literal letter and no time-zone conversion takes place. Locale.US keeps the
         * output independent of the device locale.
         */
        public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        public static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        public static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.US);
        /**
         * The java.time formatter that OperationVisit and ShiftSupervisorChecklist apply to their
         * LocalDateTime values.
         */
        public static final DateTimeFormatter NEW_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        public static final DateTimeFormatter NEW_DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd", Locale.US);
        public static final DateTimeFormatter NEW_TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    }

    public final static class EndPoints {
        /**
         * Shadows the outer SERVER_URL, so every URL in EndPoints, Feature and Form resolves this
         * name to the lss.server value, not to lss.web. It must stay above the fields that use it,
         * since a static initializer cannot read a later-declared field by its simple name.
         */
        private static final String SERVER_URL = System.getProperty("lss.server", "https://203.0.113.10:4000/api/");
        /**
         * Each path is appended straight to the base, so a base set through the property must end
         * with a slash.
         */
        public final static String AUTH_URL = SERVER_URL + "v1/authenticate";
        public final static String USERS_URL = SERVER_URL + "v1/users";
        public final static String IMAGES_URL = SERVER_URL + "v1/image";
        public final static String SITES_URL = SERVER_URL + "v1/sites";
        public final static String SITE_NAMES_URL = SERVER_URL + "v1/siteNames";
        public final static String NOTIFICATION_URL = SERVER_URL + "v1/user/notifications";
        public final static String LOGGER_URL = SERVER_URL + "v1/logger";
        public final static String NOTIFICATION_UPDATE_URL = SERVER_URL + "v1/notification/update";
        public final static String REG_FIREBASE_ID_URL = SERVER_URL + "v1/user/registerFCMToken";
        public final static String REMOVE_FIREBASE_ID_URL = SERVER_URL + "v1/user/removeFCMToken";

        /**
         * Feature and Form are nested inside EndPoints, so SERVER_URL here also means the
         * lss.server base.
         */
        public final static class Feature {
            public final static String CLOCKING_URL = SERVER_URL + "v2/clocking/add";
            public final static String WORK_TRACKER = SERVER_URL + "v2/workLog";
            public final static String TRAINING_URL = SERVER_URL + "v1/training/";
            public final static String ELEARNING_URL = SERVER_URL + "v1/eLearning/";
            public final static String ELEARNING_RESULT_URL = SERVER_URL + "v1/eLearningResponse/";
            public final static String CLOCKING_POINTS_URL = SERVER_URL + "v1/clockingPoints/";
            public final static String FEEDBACK_URL = SERVER_URL + "v1/feedback/";
            public final static String CLOCKING_POINTS_DELETE_URL = SERVER_URL + "v1/qrCodes/delete/";
            public final static String CLOCKING_POINTS_UPLOAD_URL = SERVER_URL + "v1/qrCodes/add";
            public final static String VACATION_TYPES = SERVER_URL + "v1/leaveType/lookup";
            public final static String VACATION_DETAILS = SERVER_URL + "v1/vacation/";
            public final static String VACATION_BALANCE = SERVER_URL + "v1/vacationBalance/";
            public final static String VACATION_UPDATE = SERVER_URL + "v1/vacation/approveReject";
            public final static String APPLY_VACATION = SERVER_URL + "v1/applyVacation";
            public final static String CLIENT_SATISFACTION_URL = SERVER_URL + "v1/clientSatisfaction";
            public final static String OCCURRENCE_BOOK_URL = SERVER_URL + "v1/occurrenceBook/list";
        }

        public final static class Form {
            public final static String FIRE_INCIDENT_URL = SERVER_URL + "v1/fireIncident";
            public final static String REFRESHER_TRAINING_URL = SERVER_URL + "v1/refresherTraining";
            public final static String ON_JOB_TRAINING_URL = SERVER_URL + "v1/jobTraining";
            public final static String OFFICER_FEEDBACK_URL = SERVER_URL + "v1/officerFeedback";
            public final static String PERFORMANCE_EVALUATION_URL = SERVER_URL + "v1/performanceEvaluation";
            public final static String JOB_APPRAISAL_URL = SERVER_URL + "v1/jobAppraisal";
            public final static String POST_OCCURRENCE_URL = SERVER_URL + "v1/occurrenceBook/add";
            public final static String INCIDENT_REPORT_URL = SERVER_URL + "v1/incidentReport";
            public final static String SHIFT_SUPERVISOR_URL = SERVER_URL + "v1/supervisorChecklist";
            public final static String OPERATION_VISIT_URL = SERVER_URL + "v1/operationVisit";
            public final static String SITE_VISIT_URL = SERVER_URL + "v1/siteVisit";
            public final static String ACTION_AFTER_REVIEW_URL = SERVER_URL + "v1/actionReview";
            public final static String DAILY_CHECKLIST_URL = SERVER_URL + "v1/daily-checklist/add";
            public final static String LOST_AND_FOUND_URL = SERVER_URL + "v1/items/found";
        }
    }
}
