/*
 * Shows a job appraisal form with an employee picker, a period, a date, scored performance rows
 * built in code, and free-text strengths, improvements and plan. onCreateView inflates the layout,
 * builds one row per PERF_ITEMS entry and keeps a running total of the row scores in the summary
 * field. isFormInvalid checks the fields in a fixed order and flags only the first gap.
 * generateJson reads the widgets back into a JobAppraisal, and updateForm refills them from a
 * stored JSON record, rebuilding the rows from it. These methods read every row by child position,
 * so the addView order in createItemRow is shared by all of them.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.JobAppraisal;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobAppraisalFragment extends BaseFormFragment {

  /**
   * Insertion order fixes the row order on screen. Keys are the row labels that generateJson sends
   * and updateForm looks up, and values are the help text behind each row's help icon. A stored
   * item that is not among these keys gets a null description in updateForm.
   */
  private static final Map<String, String> PERF_ITEMS = new LinkedHashMap<String, String>() {{
    put("Knowledge of Work", "Consider employee’s skill level, knowledge and understanding of all phases of the job and those requiring improved skills and/or experience.");
    put("Communication", "Measures effectiveness in listening to others, expressing ideas, both orally and in writing and providing relevant and timely information to management, co-workers, subordinates and customers.");
    put("Teamwork", "Measures how well this individual gets along with fellow employees, respect the rights of other employees and shows a cooperative spirit.");
    put("Leadership", "Measures effectiveness in accomplishing work assignments through subordinates; establishing challenging goals; delegating and coordinating effectively; promoting innovation and team effort.");
    put("Customer Responsiveness", "Measures responsiveness and courtesy in dealing with internal staff, external customers and vendors; employee projects a courteous manner.");
    put("Safety", "Measures individual’s work habits and attitudes as they apply to working safely. Consider their contribution to accident prevention, safety awareness, ability to care for SPSU property and keep workspace safe and tidy.");
  }};

  private DelayAutoCompleteTextView employee;
  private Spinner period;
  private TextInputEditText date;
  private TextView summary;
  private TextInputEditText strength;
  private TextInputEditText improvement;
  private TextInputEditText plan;

  /**
   * Holds one ConstraintLayout per performance item, in creation order.
   */
  private ViewGroup perfContainer;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_form_job_appraisal, container, false);

    employee = view.findViewById(R.id.appraisal_employee);
    period = view.findViewById(R.id.appraisal_period);
    date = view.findViewById(R.id.appraisal_date);
    summary = view.findViewById(R.id.appraisal_summary);
    strength = view.findViewById(R.id.appraisal_strength);
    improvement = view.findViewById(R.id.appraisal_improvement);
    plan = view.findViewById(R.id.appraisal_plan);
    perfContainer = view.findViewById(R.id.perf_items);

    Context context = getContext();
    employee.setAdapter(new UserAutoCompleteAdapter(context));
    // The period spinner gets the periods array through ViewUtils.spinnerDisableFirst.
    // isFormInvalid treats the text "Select Period" as no choice.
    ViewUtils.spinnerDisableFirst(context, period, getResources().getStringArray(R.array.periods));
    // One adapter over the feedback array is shared by every row's spinner.
    ArrayAdapter adapter = ArrayAdapter.createFromResource(context, R.array.feedback, R.layout.spinner_dropdown_item);
    PERF_ITEMS.keySet().forEach(i -> createItemRow(adapter, i, PERF_ITEMS.get(i)));

    // Collects the spinners from the rows just built. Child 2 of each row is the spinner wrapper
    // and its child 0 is the spinner, which matches the addView order in createItemRow.
    List<Spinner> scores = IntStream.range(0, PERF_ITEMS.size())
            .mapToObj(index -> ((ConstraintLayout) perfContainer.getChildAt(index)))
            .map(layout -> (Spinner) ((ViewGroup)layout.getChildAt(2)).getChildAt(0))
            .collect(Collectors.toList());
    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner scores its count minus its selected position, so the first option scores
        // highest and the last scores 1. With a five-option feedback array, six rows all on the
        // first option total 30, and all on the last total 6. The total is recomputed from every
        // row on each change.
        long value = scores.stream().mapToLong(s -> s.getCount() - s.getSelectedItemPosition()).sum();
        summary.setText(String.valueOf(value));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) { }
    };
    // Only these spinners get the listener. Rows rebuilt by updateForm do not, and there the
    // summary holds the stored overallRating instead.
    scores.forEach(s -> s.setOnItemSelectedListener(listener));

    ViewUtils.dateUsingPicker(date);

    view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());

    return view;
  }

  /**
   * Builds one performance row, appends it to perfContainer and returns it so updateForm can reach
   * its spinner. Children are added as help icon, label, spinner wrapper, then description, and
   * other methods depend on that index order.
   */
  private ViewGroup createItemRow(ArrayAdapter adapter, String name, String description) {
    Context context = getContext();
    ConstraintLayout parent = new ConstraintLayout(context);
    parent.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    parent.setPadding(5,8,0,8);
    // The row needs an id because applyConstraints anchors its children to layout.getId().
    parent.setId(parent.hashCode());

    TextView desc = ViewUtils.textView(context, description);
    // Width 0 lets the constraints set the width, so the text spans between its start and end
    // anchors.
    desc.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
    desc.setTextColor(Color.DKGRAY);
    desc.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    // Hidden until the help icon toggles it between GONE and VISIBLE.
    desc.setVisibility(View.GONE);

    ImageView help = ViewUtils.imageView(context, R.mipmap.ic_help);
    help.setOnClickListener(v -> desc.setVisibility(desc.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));

    TextView item = ViewUtils.textView(context, name);
    item.setLayoutParams(new ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

    ViewGroup spinnerContainer = ViewUtils.spinnerWrapped(context, adapter);
    spinnerContainer.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    spinnerContainer.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    parent.addView(help);
    parent.addView(item);
    parent.addView(spinnerContainer);
    parent.addView(desc);

    // Constraints are applied after all four children are added, because the set is cloned from
    // the row's current children.
    applyConstraints(parent, help, item, spinnerContainer, desc);

    perfContainer.addView(parent);

    return parent;
  }

  /**
   * Places the help icon at the top start and the label beside it up to the end. The spinner goes
   * below the label at the end, and the description runs full width below the spinner, pinned to
   * the row bottom. The bottoms of the icon and label are also tied to the spinner top.
   */
  private void applyConstraints(ConstraintLayout layout, View help, View item, View spinner, View description) {
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(layout);

    constraintSet.connect(help.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
    constraintSet.connect(help.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
    constraintSet.connect(help.getId(), ConstraintSet.END, item.getId(), ConstraintSet.START);
    constraintSet.connect(help.getId(), ConstraintSet.BOTTOM, spinner.getId(), ConstraintSet.TOP);

    constraintSet.connect(item.getId(), ConstraintSet.START, help.getId(), ConstraintSet.END);
    constraintSet.connect(item.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP);
    constraintSet.connect(item.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
    constraintSet.connect(item.getId(), ConstraintSet.BOTTOM, spinner.getId(), ConstraintSet.TOP);

    constraintSet.connect(spinner.getId(), ConstraintSet.TOP, item.getId(), ConstraintSet.BOTTOM);
    constraintSet.connect(spinner.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
    constraintSet.connect(spinner.getId(), ConstraintSet.BOTTOM, description.getId(), ConstraintSet.TOP);

    constraintSet.connect(description.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START);
    constraintSet.connect(description.getId(), ConstraintSet.TOP, spinner.getId(), ConstraintSet.BOTTOM);
    constraintSet.connect(description.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END);
    constraintSet.connect(description.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM);

    constraintSet.applyTo(layout);
  }

  @Override
  protected boolean isFormInvalid() {
    // Each check runs only while no earlier one has failed, so only the first missing field, in
    // this order, gets the error and focus.
    boolean hasError = false;
    String errorMessage = null;
    TextView errorField = null;

    // An empty valueId counts as no employee chosen.
    if (employee.valueId().isEmpty()) {
      errorField = employee;
      errorMessage = "Please provide employee";
      hasError = true;
    }

    if (!hasError && "Select Period".equals(period.getSelectedItem().toString())) {
      // A Spinner cannot show an error itself, so the message goes to the TextView with id error
      // in the spinner's parent.
      TextView errorView = ((ViewGroup) period.getParent()).findViewById(R.id.error);
      errorField = errorView;
      errorMessage = "Select a valid period";
      hasError = true;
    }

    // The summary is filled by the score listener or by updateForm.
    if (!hasError && summary.getText().toString().trim().isEmpty()) {
      errorField = summary;
      errorMessage = "Please provide a score";
      hasError = true;
    }

    if (!hasError && strength.getText().toString().trim().isEmpty()) {
      errorField = strength;
      errorMessage = "Please provide strengths";
      hasError = true;
    }

    if (!hasError && improvement.getText().toString().trim().isEmpty()) {
      errorField = improvement;
      errorMessage = "Please provide areas of improvements";
      hasError = true;
    }

    if (!hasError && plan.getText().toString().trim().isEmpty()) {
      errorField = plan;
      errorMessage = "Please provide a plan of action";
      hasError = true;
    }

    if (hasError) {
      // Asks the parent to bring the field into view, then shows the message and focuses the
      // field.
      errorField.getParent().requestChildFocus(errorField,errorField);
      errorField.setError(errorMessage);
      errorField.requestFocus();
    }

    return hasError;
  }

  @Override
  public String generateJson() {
    JobAppraisal appraisal = new JobAppraisal();
    appraisal.setEmployee(employee.valueId());
    appraisal.setPeriod(period.getSelectedItem().toString());

    // The picker gives only a date, so the current local time is attached. The result is read in
    // the device zone and converted to UTC before the zone is dropped. At UTC+8, a chosen day at
    // 09:30 local becomes 01:30 UTC the same day, while at 05:00 local it becomes 21:00 UTC on the
    // day before.
    LocalDateTime dateTime = LocalDateTime.from(LocalDate.from(Constants.Format.NEW_DATE.parse(date.getText().toString()))
            .atTime(LocalTime.now())
            .atZone(ZoneId.systemDefault())
      .withZoneSameInstant(ZoneOffset.UTC));
    appraisal.setDate(dateTime);
    appraisal.setSummary(summary.getText().toString());
    appraisal.setStrength(strength.getText().toString());
    appraisal.setImprovement(improvement.getText().toString());
    appraisal.setPlan(plan.getText().toString());

    // Reads the first PERF_ITEMS.size() rows by position. Child 1 is the label, used as the item
    // name, and the spinner inside child 2 gives the selection text.
    List<JobAppraisal.Review> reviews = IntStream.range(0, PERF_ITEMS.size())
            .mapToObj(index -> ((ConstraintLayout) perfContainer.getChildAt(index)))
            .map(layout -> {
              String item = ((TextView)layout.getChildAt(1)).getText().toString();
              String selection = ((Spinner) ((ViewGroup)layout.getChildAt(2)).getChildAt(0)).getSelectedItem().toString();
              return new JobAppraisal.Review(item, selection);
            })
            .collect(Collectors.toList());
    appraisal.setReviewList(reviews);

    return appraisal.toString();
  }

  @Override
  public void updateForm(JSONObject data, boolean editable) throws JSONException {

    UserDataSource userDataSource = new UserDataSource(getContext());
    userDataSource.open();
    try {

      // The employee box shows the display name found by the stored id. The data source is closed
      // in finally even when a lookup or a missing key throws.
      updateField(employee, userDataSource.searchById(data.getString("employeeId")).getDisplayName(), editable);
      updateField(period, data.getString("appraisalPeriod"), editable);
      // Stored as UTC and shifted to the device zone. Only the date part is shown, so the time
      // attached by generateJson is not restored.
      ZonedDateTime appraisalDateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(data.getString("appraisalDate")))
              .atOffset(ZoneOffset.UTC)
              .atZoneSameInstant(ZoneId.systemDefault());
      updateField(date, Constants.Format.NEW_DATE.format(appraisalDateTime), editable);

      updateField(summary, data.getString("overallRating"), editable);
      updateField(strength, data.getString("empStrengths"), editable);
      updateField(improvement, data.getString("empPerformanceAreas"), editable);
      updateField(plan, data.getString("planOfAction"), editable);

      // Rows are rebuilt from the record in its order rather than from PERF_ITEMS, so the stored
      // items decide which rows appear.
      perfContainer.removeAllViews();
      // A fresh adapter over the same feedback array serves the rebuilt rows.
      ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(), R.array.feedback, R.layout.spinner_dropdown_item);
      JSONArray performances = data.getJSONObject("performanceReview").getJSONArray("data");
      for (int i=0; i<performances.length(); i++) {
        JSONObject performance = performances.getJSONObject(i);
        String item = performance.getString("item");
        // The spinner is reached at child 0 of child 2 of the new row, as in onCreateView, and is
        // set to the stored selection.
        updateField((Spinner) ((ViewGroup)createItemRow(adapter, item, PERF_ITEMS.get(item)).getChildAt(2)).getChildAt(0), performance.getString("selection"), editable);
      }

    } finally {
      userDataSource.close();
    }

  }

  @Override
  public String urlEndpoint() {
    return Constants.EndPoints.Form.JOB_APPRAISAL_URL;
  }
}
