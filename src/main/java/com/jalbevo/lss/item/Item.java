/*
 * Catalog of the app's screens: each constant pairs a display name, a factory for the fragment
 * that renders it, and an icon resource. Item.from maps a display string back to its constant, and
 * fragment() then builds the screen for it. Constants declared without a supplier produce null
 * from fragment(), and those declared without an icon report 0, so callers must handle both.
 */
package com.jalbevo.lss.item;

import android.support.annotation.NonNull;

import com.jalbevo.lss.R;
import com.jalbevo.lss.fragment.AboutUsFragment;
import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.fragment.ContactUsFragment;
import com.jalbevo.lss.fragment.composite.ClientVisitFragment;
import com.jalbevo.lss.fragment.composite.VacationFragment;
import com.jalbevo.lss.fragment.feature.ApplyVacationFragment;
import com.jalbevo.lss.fragment.feature.ClientSatisfactionFragment;
import com.jalbevo.lss.fragment.feature.ClockingFragment;
import com.jalbevo.lss.fragment.feature.DeletePointsFragment;
import com.jalbevo.lss.fragment.feature.ELearningResultFragment;
import com.jalbevo.lss.fragment.feature.ManagementFragment;
import com.jalbevo.lss.fragment.feature.OccurrenceFragment;
import com.jalbevo.lss.fragment.feature.TrackerFragment;
import com.jalbevo.lss.fragment.feature.TrainingFragment;
import com.jalbevo.lss.fragment.feature.UploadPointsFragment;
import com.jalbevo.lss.fragment.feature.VacationBalanceFragment;
import com.jalbevo.lss.fragment.feature.VacationRequestFragment;
import com.jalbevo.lss.fragment.form.AfterActionReviewFragment;
import com.jalbevo.lss.fragment.form.DailyChecklistFragment;
import com.jalbevo.lss.fragment.form.FireIncidentFragment;
import com.jalbevo.lss.fragment.form.IncidentReportFragment;
import com.jalbevo.lss.fragment.form.JobAppraisalFragment;
import com.jalbevo.lss.fragment.form.LostAndFoundFragment;
import com.jalbevo.lss.fragment.form.OfficerFeedbackFragment;
import com.jalbevo.lss.fragment.form.OnJobTrainingFragment;
import com.jalbevo.lss.fragment.form.OperationVisitFragment;
import com.jalbevo.lss.fragment.form.PerformanceEvaluationFragment;
import com.jalbevo.lss.fragment.form.PostOccurrenceFragment;
import com.jalbevo.lss.fragment.form.RefresherTrainingFragment;
import com.jalbevo.lss.fragment.form.ShiftSupervisorChecklistFragment;
import com.jalbevo.lss.fragment.form.SiteVisitFragment;
import com.jalbevo.lss.fragment.notification.ELearningsFragment;
import com.jalbevo.lss.fragment.notification.ManagementsFragment;
import com.jalbevo.lss.fragment.notification.ReportsFragment;
import com.jalbevo.lss.fragment.notification.TrainingsFragment;
import com.jalbevo.lss.fragment.notification.VacationsFragment;
import com.jalbevo.lss.fragment.selection.ItemsFragment;
import com.jalbevo.lss.fragment.selection.SettingsFragment;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

public enum Item {
    /**
     * Each of these eight has a name, a fragment factory and an icon; the display name need not
     * match the fragment class, for example NOTIFICATIONS builds ReportsFragment.
     */
    ABOUT_US("About Us", AboutUsFragment::new, R.mipmap.ic_about),
    CONTACT_US("Contact Us", ContactUsFragment::new, R.mipmap.ic_contact),
    E_LEARNINGS("ELearnings", ELearningsFragment::new, R.mipmap.ic_file_video),
    MANAGEMENT("Management", ManagementsFragment::new, R.mipmap.ic_voice),
    NOTIFICATIONS("Notifications", ReportsFragment::new, R.mipmap.ic_notification),
    SETTINGS("Settings", SettingsFragment::new, R.mipmap.ic_settings),
    TRAININGS("Trainings", TrainingsFragment::new, R.drawable.ic_teach),
    VACATIONS("Vacations", VacationsFragment::new, R.mipmap.ic_restore_clock),

    /**
     * No icon argument, so the supplier-only constructor stores 0 as iconId; the same holds for
     * ITEMS, VACATION_BALANCE and POST_OCCURRENCE.
     */
    APPLY_VACATION("Apply Vacation", ApplyVacationFragment::new),
    CLIENT_SATISFACTION("Client Satisfaction", ClientSatisfactionFragment::new, R.drawable.ic_emoticon),
    CLOCKING("Clocking", ClockingFragment::new, R.drawable.ic_clock),
    DELETE_CLOCKING_POINTS("Delete Clocking Points", DeletePointsFragment::new, R.drawable.ic_delete),
    /**
     * Name and icon only: fragment() returns null for this constant, as it does for
     * E_LEARNING_RESPONSE and E_LEARNING_VIEW.
     */
    E_LEARNING("e-Learning", R.mipmap.ic_file_video),
    E_LEARNING_FAILED("e-Learning Failed", ELearningResultFragment::new, R.mipmap.ic_file_video),
    E_LEARNING_RESPONSE("e-Learning Response", R.mipmap.ic_file_video),
    E_LEARNING_VIEW("e-Learning View", R.mipmap.ic_file_video),
    /**
     * FEEDBACK and WARNING both build ManagementFragment; only the constant and its display name
     * tell them apart.
     */
    FEEDBACK("Management Feedback", ManagementFragment::new, R.mipmap.ic_voice),
    /**
     * Found by from("LSS"), not by its constant name; it builds ItemsFragment, the role-based
     * selection list.
     */
    ITEMS("LSS", ItemsFragment::new),
    OCCURRENCE_BOOK("Occurrence Book", OccurrenceFragment::new, R.drawable.ic_library_books),
    TRAINING("Training", TrainingFragment::new, R.drawable.ic_teach),
    UPLOAD_CLOCKING_POINTS("Upload Clocking Points", UploadPointsFragment::new, R.mipmap.ic_file_upload),
    VACATION_BALANCE("Vacation Balance", VacationBalanceFragment::new),
    VACATION_REQUEST("Vacation Request", VacationRequestFragment::new, R.mipmap.ic_restore_clock),
    WARNING("Management Warning", ManagementFragment::new, R.mipmap.ic_voice),
    WORK_TRACKER("Work Tracker", TrackerFragment::new, R.drawable.clock),

    //Composite Items
    CLIENT_VISIT("Operation Visit Report", ClientVisitFragment::new, R.drawable.ic_note_text),
    VACATION("Vacation", VacationFragment::new, R.mipmap.ic_restore_clock),

    AFTER_ACTION_REVIEW("After Action Review", AfterActionReviewFragment::new, R.drawable.ic_input),
    DAILY_CHECKLIST("Daily Checklist", DailyChecklistFragment::new, R.drawable.ic_format_list_checks),
    FIRE_INCIDENT("Fire Drill", FireIncidentFragment::new, R.drawable.ic_alert),
    INCIDENT_REPORT("Incident Report", IncidentReportFragment::new, R.drawable.ic_alert_octagon),
    JOB_APPRAISAL("Job Appraisal", JobAppraisalFragment::new, R.drawable.ic_wallet_giftcard),
    LOST_AND_FOUND("Lost and Found", LostAndFoundFragment::new, R.drawable.ic_find),
    OFFICER_FEEDBACK("Officer Feedback", OfficerFeedbackFragment::new, R.drawable.ic_message_alert),
    ON_THE_JOB_TRAINING("On the Job Training", OnJobTrainingFragment::new, R.drawable.ic_account_check),
    OPERATION_VISIT("Operation Visit", OperationVisitFragment::new, R.drawable.ic_note_text),
    POST_OCCURRENCE("Post Occurrence", PostOccurrenceFragment::new),
    PERFORMANCE_EVALUATION("Performance Eval", PerformanceEvaluationFragment::new, R.drawable.ic_trending_up),
    REFRESHER_TRAINING("Refresher Training", RefresherTrainingFragment::new, R.drawable.ic_refresh),
    SHIFT_SUPERVISOR_CHECKLIST("Shift Supervisor Checklist", ShiftSupervisorChecklistFragment::new, R.drawable.ic_format_list_checks),
    SITE_VISIT("Site Visit", SiteVisitFragment::new, R.drawable.ic_note_text);


    /**
     * Display string that from() compares case-insensitively.
     */
    private String itemName;
    /**
     * Invoked on every fragment() call; the constructor-reference suppliers create a new fragment
     * each time.
     */
    private Supplier<BaseFragment> supplier;
    /**
     * Drawable or mipmap resource id, or 0 when the constant was declared without one.
     */
    private int iconId;

    /**
     * Stores a supplier that yields null, so fragment() returns null rather than throwing for
     * these constants.
     */
    Item(@NonNull final String name, final int iconId) {
        this(name, () -> null, iconId);
    }

    /**
     * Uses 0 as the icon id; 0 is not a valid Android resource id, so callers can test for it.
     */
    Item(@NonNull final String name, @NonNull final Supplier<BaseFragment> supplier) {
        this(name, supplier, 0);
    }

    /**
     * Every other constructor delegates here; the shown methods never reassign the three fields.
     */
    Item(@NonNull final String itemName, @NonNull final Supplier<BaseFragment> supplier,  final int iconId) {
        this.itemName = itemName;
        this.supplier = supplier;
        this.iconId = iconId;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose display name equals
     * name ignoring case; for example from("site visit") gives SITE_VISIT, from("LSS") gives
     * ITEMS, and an unknown string gives Optional.empty(). name must not be null, since
     * equalsIgnoreCase is called on it. A new name that matches an existing one ignoring case
     * would be hidden by whichever is declared first.
     */
    public static Optional<Item> from(final String name) {
        return Arrays.stream(values())
                .filter(item -> name.equalsIgnoreCase(item.itemName()))
                .findFirst();
    }

    public String itemName() {
        return itemName;
    }

    /**
     * Delegates to the supplier, so each call may return a new fragment instance, and returns null
     * for E_LEARNING, E_LEARNING_RESPONSE and E_LEARNING_VIEW.
     */
    public BaseFragment fragment() {
        return supplier.get();
    }

    public int iconId() {
        return iconId;
    }
}
