/*
 * Builds and runs an employee performance evaluation form. onCreateView inflates the layout, fills
 * the rating legend, adds one rating row per criterion and wires the submit button to
 * onSubmitStart. Each criterion row is a ConstraintLayout with a fixed child order: help icon,
 * label, spinner wrapper, help text. generateJson and updateForm read those children back by
 * position. isFormInvalid checks the user pickers and text fields; generateJson then copies every
 * input into a PerformanceEvaluation and returns its string form. updateForm goes the other way,
 * filling fields from a saved JSON record, turning user ids into display names through
 * UserDataSource and rebuilding the criterion rows from the record's own list.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.PerformanceEvaluation;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceEvaluationFragment extends BaseFormFragment {
    private DelayAutoCompleteTextView empName;
    private DelayAutoCompleteTextView evaluator;
    private Spinner period;
    private TextInputEditText objectives;
    private TextInputEditText accomplishments;
    private TextInputEditText summary;
    private TextInputEditText plan;
    private TextInputEditText target;
    private TextInputEditText performance;
    private ViewGroup performanceContainer;
    /**
     * Rating labels mapped to their short codes. LinkedHashMap keeps insertion order, which sets
     * the spinner order from best to worst and lets onCreateView pair entry i with
     * PERF_DEFINITIONS[i].
     */
    private static final Map<String, String> PERF_VALUES = new LinkedHashMap<String, String>() {{
        put("Far Exceeds", "FE");
        put("Exceeds", "E");
        put("Fully Meets", "FM");
        put("Marginally Meets", "MM");
        put("Do Not Meet", "DNM");
    }};

    /**
     * Must match PERF_VALUES in length and order, because onCreateView indexes this array by entry
     * position; a sixth rating without a sixth definition would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] PERF_DEFINITIONS = new String[]{
            "Performance is exceptional and consistently far exceeds expectations.",
            "Performance consistently exceeds normal expectations and job requirements.",
            "Performance consistently meets expectations and job requirements.",
            "Performance consistently marginally meets below the acceptable expectations. Requires constant supervision.",
            "Performance fails to meet minimum acceptable standards."
    };

    /**
     * Criterion names mapped to their help texts. Insertion order decides the row order on screen,
     * and the size (nine) is how many rows generateJson reads back.
     */
    private static final Map<String, String> PERF_ITEMS = new LinkedHashMap<String, String>() {{
        put("Job Performance", "Understands job related procedures, methods, equipment and scope of responsibility.");
        put("Planning and Organizing", "Sets direction, goals, objectives and prioritizes tasks and projects.");
        put("Teamwork", "Cooperation with others and contributions to team efforts. Committed to the team’s continued success.");
        put("Communication skills", "The manner in which the employee puts forth ideas and provides information to others in a clear and concise way.");
        put("Interaction skills", "The ability to engage with others in a warm and friendly manner.");
        put("Flexibility and Availability", "Maintaining effectiveness when experiencing major changes in personal work tasks or the work environment: adjusting effectively to work within new work structures, processes, requirements of cultures.");
        put("Customer Focus", "Making customers and their needs a primary focus of one’s actions, developing and sustaining productive customer relationships.");
        put("Dependency", "The reliance which can be placed on an employee to persevere and carry through to completion any task assigned. This also applies to attendance and punctually.");
        put("Initiative", "Initiates activities without being told to do so, requires minimal supervision, completes tasks without follow up, seeks out new tasks when work is completed.");
    }};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_performance_evaluation, container, false);
        empName = view.findViewById(R.id.eval_emp_name);
        evaluator = view.findViewById(R.id.eval_name);
        period = view.findViewById(R.id.eval_period);
        objectives = view.findViewById(R.id.eval_objectives);
        accomplishments = view.findViewById(R.id.eval_accomplishments);
        summary = view.findViewById(R.id.eval_summary);
        plan = view.findViewById(R.id.eval_plan);
        target = view.findViewById(R.id.eval_target);
        performance = view.findViewById(R.id.eval_performance);
        performanceContainer = view.findViewById(R.id.eval_items);
        Context context = getContext();
        // Pre-fills the evaluator with the logged-in user's display name; the field stays
        // editable.
        evaluator.setText(SessionUtils.getUser(getContext()).getDisplayName());

        // One adapter backs both user pickers.
        final UserAutoCompleteAdapter adapter = new UserAutoCompleteAdapter(context);
        evaluator.setAdapter(adapter);
        empName.setAdapter(adapter);

        final List<Map.Entry<String, String>> perfEntries = new ArrayList<>(PERF_VALUES.entrySet());
        ViewGroup definitionContainer = view.findViewById(R.id.definition);

        // Index-based so each rating entry is paired with the definition at the same position; for
        // example, i = 2 gives "Fully Meets (FM)" above the text about meeting expectations.
        IntStream.range(0, perfEntries.size())
                .forEachOrdered(i -> createDefinition(definitionContainer, perfEntries.get(i), PERF_DEFINITIONS[i]));

        // Shared by all nine criterion spinners, and its items are the full labels. getView is
        // overridden only for the closed spinner, which shows the short code (choosing "Fully
        // Meets" displays "FM"), while the dropdown keeps the full labels. getSelectedItem still
        // returns the full label.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, new ArrayList<>(PERF_VALUES.keySet())) {
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                String item = getItem(position);
                return ViewUtils.textView(getContext(), PERF_VALUES.get(item));
            }
        };

        // Appends one row per criterion to performanceContainer in PERF_ITEMS order; the returned
        // row is not needed here.
        PERF_ITEMS.keySet().forEach(itemKey -> {
            createPerformanceCriteria(arrayAdapter, itemKey, PERF_ITEMS.get(itemKey));
        });

        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());
        return view;
    }

    /**
     * Builds one legend entry and appends it to container: the rating name with its code in bold
     * on top and the definition below, stacked inside a full-width ConstraintLayout.
     */
    private void createDefinition(ViewGroup container, Map.Entry<String, String> entry, String definition) {
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        constraintLayout.setPadding(5, 10, 0, 10);
        // The layout needs an id so the ConstraintSet connections to the parent have something to
        // reference; its hash code serves as that id.
        constraintLayout.setId(constraintLayout.hashCode());

        TextView key = ViewUtils.textView(getContext(), String.format("%s (%s)", entry.getKey(), entry.getValue()));
        key.setTextAppearance(R.style.TextAppearanceBoldLarge);
        key.setTextColor(getResources().getColor(R.color.app_dark_grey, null));
        key.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView value = ViewUtils.textView(getContext(), definition);
        value.setTextColor(getResources().getColor(R.color.app_light_grey, null));
        value.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Children are added before clone, because clone copies constraints from the views already
        // in the layout and applyTo acts on those children.
        constraintLayout.addView(key);
        constraintLayout.addView(value);

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(key.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
        constraintSet.connect(key.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
        constraintSet.connect(key.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
        // Key bottom to value top, together with value top to key bottom, forms a vertical chain,
        // so the two texts stack without overlapping.
        constraintSet.connect(key.getId(), ConstraintSet.BOTTOM, value.getId(), ConstraintSet.TOP);

        constraintSet.connect(value.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
        constraintSet.connect(value.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
        constraintSet.connect(value.getId(), ConstraintSet.TOP, key.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(value.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);

        constraintSet.applyTo(constraintLayout);

        container.addView(constraintLayout);
    }

    /**
     * Builds one criterion row, appends it to performanceContainer and returns it so updateForm
     * can reach its spinner. The addView order below fixes the child indexes: 0 help icon, 1
     * label, 2 spinner wrapper, 3 help text. generateJson and updateForm cast by these indexes, so
     * reordering the calls breaks both.
     */
    private ViewGroup createPerformanceCriteria(ArrayAdapter<String> adapter, String key, String value) {
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());

        constraintLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        constraintLayout.setPadding(5, 10, 0, 10);
        constraintLayout.setId(constraintLayout.hashCode());

        TextView helpContent = ViewUtils.textView(getContext(), value);
        // MATCH_CONSTRAINT makes the help text take its width from its start and end constraints,
        // which is the full row. It starts hidden, and tapping the help icon toggles it between
        // GONE and VISIBLE.
        helpContent.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT));
        helpContent.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        helpContent.setVisibility(View.GONE);
        ImageView helpImage = ViewUtils.imageView(getContext(), R.mipmap.ic_help);
        helpImage.setOnClickListener(v -> helpContent.setVisibility(helpContent.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));

        TextView label = ViewUtils.textView(getContext(), key);
        // Width comes from constraints, so the label fills the space between the help icon and the
        // spinner.
        label.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View spinnerWrapper = ViewUtils.spinnerWrapped(getContext(), adapter);
        // The fixed width is in raw pixels, because LayoutParams sizes are pixels.
        spinnerWrapper.setLayoutParams(new ConstraintLayout.LayoutParams(275, ViewGroup.LayoutParams.WRAP_CONTENT));

        constraintLayout.addView(helpImage);
        constraintLayout.addView(label);
        constraintLayout.addView(spinnerWrapper);
        constraintLayout.addView(helpContent);
        applyConstraints(constraintLayout, helpImage, label, spinnerWrapper, helpContent);
        performanceContainer.addView(constraintLayout);
        return constraintLayout;
    }

    /**
     * Lays out a row as a horizontal chain of help icon, label and spinner across the top, each
     * with its bottom tied to the help text, which spans the full width beneath them. While the
     * help text is GONE, ConstraintLayout treats it as a point, so the row collapses to its top
     * line.
     */
    private void applyConstraints(ConstraintLayout constraintLayout, View helpImage,
                                  View label, View spinnerWrapper, View helpContent) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        // Only the icon gets a start margin, of ten pixels.
        constraintSet.connect(helpImage.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 10);
        constraintSet.connect(helpImage.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
        constraintSet.connect(helpImage.getId(), ConstraintSet.END, label.getId(), ConstraintSet.START);
        constraintSet.connect(helpImage.getId(), ConstraintSet.BOTTOM, helpContent.getId(), ConstraintSet.TOP);

        constraintSet.connect(label.getId(), ConstraintSet.START, helpImage.getId(), ConstraintSet.END);
        constraintSet.connect(label.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
        constraintSet.connect(label.getId(), ConstraintSet.END, spinnerWrapper.getId(), ConstraintSet.START);
        constraintSet.connect(label.getId(), ConstraintSet.BOTTOM, helpContent.getId(), ConstraintSet.TOP);

        constraintSet.connect(spinnerWrapper.getId(), ConstraintSet.START, label.getId(), ConstraintSet.END);
        constraintSet.connect(spinnerWrapper.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP);
        constraintSet.connect(spinnerWrapper.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
        constraintSet.connect(spinnerWrapper.getId(), ConstraintSet.BOTTOM, helpContent.getId(), ConstraintSet.TOP);

        constraintSet.connect(helpContent.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START);
        constraintSet.connect(helpContent.getId(), ConstraintSet.TOP, label.getId(), ConstraintSet.BOTTOM);
        constraintSet.connect(helpContent.getId(), ConstraintSet.END, constraintLayout.getId(), ConstraintSet.END);
        constraintSet.connect(helpContent.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(), ConstraintSet.BOTTOM);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Checks fields in screen order and stops at the first failure, since each later test is
     * guarded by !invalid, so only one error shows at a time. Returns true when the form must not
     * be submitted. The period and criterion spinners are not checked.
     */
    @Override
    protected boolean isFormInvalid() {
        boolean invalid = false;
        String inputError = "";
        TextView invalidView = null;

        // The user pickers are tested through valueId rather than through their visible text.
        if (empName.valueId().isEmpty()) {
            inputError = "Invalid user entered";
            invalid = true;
            invalidView = empName;
        }

        if (!invalid && evaluator.valueId().isEmpty()) {
            inputError = "Invalid user entered";
            invalid = true;
            invalidView = evaluator;
        }

        // trim makes whitespace-only input count as empty.
        if (!invalid && objectives.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = objectives;
        }

        if (!invalid && accomplishments.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = accomplishments;
        }

        if (!invalid && summary.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = summary;
        }

        if (!invalid && plan.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = plan;
        }

        if (!invalid && target.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = target;
        }

        if (!invalid && performance.getText().toString().trim().isEmpty()) {
            inputError = "Provide details";
            invalid = true;
            invalidView = performance;
        }

        // requestChildFocus asks the parent to bring the failing field into view before the error
        // is set and focus moves to it.
        if (invalid) {
            invalidView.getParent().requestChildFocus(invalidView, invalidView);
            invalidView.setError(inputError);
            invalidView.requestFocus();
        }
        return invalid;
    }

    /**
     * Copies the inputs into a PerformanceEvaluation and returns its toString. Users are stored by
     * valueId, and ratings by their full label (for example "Exceeds", not "E").
     */
    @Override
    public String generateJson() {
        PerformanceEvaluation pe = new PerformanceEvaluation();
        pe.setEmployee(empName.valueId());
        pe.setEvaluator(evaluator.valueId());
        pe.setPeriod(period.getSelectedItem().toString());
        pe.setObjectives(objectives.getText().toString());
        pe.setAccomplishments(accomplishments.getText().toString());
        pe.setTarget(target.getText().toString());
        pe.setPlan(plan.getText().toString());
        pe.setSummary(summary.getText().toString());
        pe.setPerformance(performance.getText().toString());
        // Reads the first PERF_ITEMS.size() rows of performanceContainer by position. The
        // criterion is each row's label text (child 1), and the rating is the selection of the
        // Spinner that is child 0 of the wrapper at child 2. The rows must come from
        // createPerformanceCriteria for these casts to hold.
        pe.setCriteriaList(IntStream.range(0, PERF_ITEMS.size())
                .mapToObj(i -> (ViewGroup) performanceContainer.getChildAt(i))
                .map(vg -> {
                    String key = ((TextView) vg.getChildAt(1)).getText().toString();
                    Spinner spinner = (Spinner) ((ViewGroup) vg.getChildAt(2)).getChildAt(0);
                    String value = spinner.getSelectedItem().toString();
                    return new PerformanceEvaluation.Criteria(key, value);
                }).collect(Collectors.toList()));
        return pe.toString();
    }

    /**
     * Fills the form from a saved record. The data source is opened first and closed in finally,
     * so it is released even when a lookup or a missing key throws. Fields are set one after
     * another, so a JSONException partway through leaves the earlier fields already updated.
     */
    @Override
    public void updateForm(JSONObject jsonObject, boolean editable) throws JSONException {
        UserDataSource dataSource = new UserDataSource(getContext());
        dataSource.open();
        try {
            // The record holds user ids, which are looked up so the pickers show display names.
            updateField(this.empName, dataSource.searchById(jsonObject.getString("employeeId")).getDisplayName(), editable);
            this.updateField(this.evaluator, dataSource.searchById(jsonObject.getString("evaluatorId")).getDisplayName(), editable);
            this.updateField(this.period, jsonObject.getString("reviewPeriod"), editable);
            this.updateField(this.objectives, jsonObject.getString("objectives"), editable);
            this.updateField(this.accomplishments, jsonObject.getString("accomplishments"), editable);
            this.updateField(this.target, jsonObject.getString("nextYearTarget"), editable);
            this.updateField(this.plan, jsonObject.getString("developmentPlan"), editable);
            this.updateField(this.summary, jsonObject.getString("performanceSummary"), editable);
            this.updateField(this.performance, jsonObject.getString("overallPerformance"), editable);
            // Clears the nine rows built in onCreateView so the record's rows replace them instead
            // of adding to them; the row count now follows the record's data array.
            performanceContainer.removeAllViews();
            // Unlike the adapter in onCreateView, this one has no getView override, so these
            // spinners show the full label when closed.
            ArrayAdapter<String> perfAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item, new ArrayList<>(PerformanceEvaluationFragment.PERF_VALUES.keySet()));
            JSONArray criteriaData = jsonObject.getJSONObject("performanceCriteria")
                    .getJSONArray("data");

            for (int i = 0; i < criteriaData.length(); i++) {
                JSONObject criteria = criteriaData.getJSONObject(i);
                String key = criteria.getString("criteria");
                // A criterion name missing from PERF_ITEMS yields null here, and that null is
                // passed on as the row's help text.
                String value = PerformanceEvaluationFragment.PERF_ITEMS.get(key);
                ViewGroup criteriaContainer = createPerformanceCriteria(perfAdapter, key, value);

                // Uses the same child indexes as generateJson: the wrapper at index 2 and the
                // Spinner as its first child.
                Spinner view = (Spinner) ((ViewGroup) criteriaContainer.getChildAt(2)).getChildAt(0);
                String selection = criteria.getString("selection");
                updateField(view, selection, editable);
            }
        } finally {
            dataSource.close();
        }

    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.PERFORMANCE_EVALUATION_URL;
    }
}
