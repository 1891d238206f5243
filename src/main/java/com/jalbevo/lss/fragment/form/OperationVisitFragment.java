/*
 * Builds, checks and fills an operation-visit report form. onCreateView binds the inflated widgets
 * and builds rows in code: seven rated points, seven yes/no checks and a removable list of officer
 * names. isFormInvalid checks the required text fields in a fixed order. generateJson walks the
 * same rows by child position to build an OperationVisit and return its string form. updateForm
 * rebuilds every row from a saved JSON record and can disable the inputs for viewing only. The row
 * builders and the readers share one layout rule: child 0 is the label or name field, and child 1
 * is the input or the remove control.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintLayout.LayoutParams;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.OperationVisit;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.support.constraint.ConstraintSet.BOTTOM;
import static android.support.constraint.ConstraintSet.END;
import static android.support.constraint.ConstraintSet.START;
import static android.support.constraint.ConstraintSet.TOP;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.ArrayAdapter.createFromResource;
import static com.jalbevo.lss.utils.Constants.Format.NEW_DATE;
import static com.jalbevo.lss.utils.Constants.Format.NEW_DATE_TIME;
import static com.jalbevo.lss.utils.Constants.Format.NEW_TIME;
import static com.jalbevo.lss.utils.SessionUtils.getSite;
import static com.jalbevo.lss.utils.SessionUtils.getUser;
import static com.jalbevo.lss.utils.ViewUtils.dateUsingPicker;
import static com.jalbevo.lss.utils.ViewUtils.imageView;
import static com.jalbevo.lss.utils.ViewUtils.spinnerWrapped;
import static com.jalbevo.lss.utils.ViewUtils.textView;
import static com.jalbevo.lss.utils.ViewUtils.timeUsingPicker;
import static java.util.Arrays.asList;

public class OperationVisitFragment extends BaseFormFragment {
  /**
   * Labels for the rated rows. Each label's text is later read back from the row's TextView and
   * sent as the criterion name, so changing a label changes the submitted data.
   */
  private final static List<String> POINT_ITEMS =
      asList("Alertness of SO", "Personal Grooming", "Morale of SO", "Familiar with premises",
          "Familiar with SOPs", "Equipment Maintenance", "Performance of Duty");
  /**
   * Labels for the checkbox rows. Their text is read back by generateJson in the same way as the
   * point labels.
   */
  private final static List<String> SELECTION_ITEMS =
      asList("Attendance (Punctuality)", "Any SO found sleeping", "Advance entry in occurrence book",
          "Barrier down at Main Gate", "Side entrance locked/closed",
          "Record of taxi/visitors/contractors", "People oriented (politeness)");

  /**
   * Filled only by updateForm, from the site record found by the stored siteId.
   */
  private TextView site;
  /**
   * Its valueId() must be non-empty for the form to pass validation, and that value is what gets
   * submitted as the conductor.
   */
  private DelayAutoCompleteTextView conductor;
  private TextInputEditText date;
  private TextInputEditText time;
  private Spinner performance;
  private TextInputEditText feedback;
  private TextInputEditText comments;
  private TextInputEditText clientName;
  private TextInputEditText clientDesignation;
  /**
   * Holds one ConstraintLayout row per officer. Child 0 of each row is the name field and child 1
   * is the remove icon.
   */
  private ViewGroup officerContainer;
  private ViewGroup pointContainer;
  private ViewGroup selectionContainer;

  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_form_operation_visit, container, false);
    site = view.findViewById(R.id.op_site);
    conductor = view.findViewById(R.id.op_conductor);
    date = view.findViewById(R.id.op_date);
    time = view.findViewById(R.id.op_time);
    performance = view.findViewById(R.id.op_performance);
    feedback = view.findViewById(R.id.op_feedback);
    comments = view.findViewById(R.id.op_comments);
    clientName = view.findViewById(R.id.op_client_name);
    clientDesignation = view.findViewById(R.id.op_client_designation);
    // imageContainer is not declared here, so it comes from the superclass. It is bound before any
    // image code can use it.
    imageContainer = view.findViewById(R.id.op_thumbnails);
    officerContainer = view.findViewById(R.id.op_officer);
    pointContainer = view.findViewById(R.id.op_point);
    selectionContainer = view.findViewById(R.id.op_selection);

    dateUsingPicker(date);
    timeUsingPicker(time);

    final UserAutoCompleteAdapter userCompleteAdapter = new UserAutoCompleteAdapter(getContext());
    // Defaults the conductor to the logged-in user's display name. The adapter is attached after
    // the text is set.
    conductor.setText(getUser(getContext()).getDisplayName());
    conductor.setAdapter(userCompleteAdapter);

    // One adapter backs every point spinner. Each spinner still keeps its own selected position.
    final SpinnerAdapter pointAdapter = createFromResource(getContext(), R.array.points, R.layout.spinner_dropdown_item);
    POINT_ITEMS.forEach(point -> createPointItem(point, pointAdapter));
    SELECTION_ITEMS.forEach(this::createSelectionItem);

    final View addOfficerButton = view.findViewById(R.id.add_officer);
    addOfficerButton.setOnClickListener((clickView) -> createOfficer(userCompleteAdapter));
    // Fires the listener once so the form starts with one empty officer row.
    addOfficerButton.callOnClick();
    view.findViewById(R.id.image_camera).setOnClickListener(cameraView -> accessCamera());

    view.findViewById(R.id.submit).setOnClickListener(submit -> onSubmitStart());
    return view;
  }

  private ViewGroup createSelectionItem(final String selection) {
    final Context context = getContext();
    final ConstraintLayout layout = new ConstraintLayout(context);
    layout.setLayoutParams(new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    layout.setPadding(0, 5, 0, 5);
    // ConstraintSet links views by id, so each view that takes part needs a distinct id. The row
    // and the checkbox take theirs from hashCode.
    layout.setId(layout.hashCode());

    final TextView point = textView(context, selection);
    // A width of 0 means match constraints. Once the chain below is applied, the label fills
    // whatever space the checkbox leaves.
    point.setLayoutParams(new LayoutParams(0, WRAP_CONTENT));

    final CheckBox checkBox = new CheckBox(context);
    checkBox.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    checkBox.setId(checkBox.hashCode());

    // Adding the label first and the checkbox second fixes them as child 0 and child 1.
    // generateJson and updateForm cast the children by these positions.
    layout.addView(point);
    layout.addView(checkBox);

    final ConstraintSet set = new ConstraintSet();
    // Selection TextView
    set.clone(layout);
    set.connect(point.getId(), START, layout.getId(), START);
    set.connect(point.getId(), TOP, layout.getId(), TOP);
    set.connect(point.getId(), BOTTOM, layout.getId(), BOTTOM);
    // The label's end and the checkbox's start are linked to each other, which forms a horizontal
    // chain across the row.
    set.connect(point.getId(), END, checkBox.getId(), START);
    // Selection CheckBox
    set.connect(checkBox.getId(), START, point.getId(), END);
    set.connect(checkBox.getId(), TOP, layout.getId(), TOP);
    set.connect(checkBox.getId(), BOTTOM, layout.getId(), BOTTOM);
    // The trailing 5 is a margin that keeps the checkbox 5 pixels from the row's end.
    set.connect(checkBox.getId(), END, layout.getId(), END, 5);
    set.applyTo(layout);

    // The row is appended to selectionContainer, and the same row is also returned so updateForm
    // can set its checkbox.
    selectionContainer.addView(layout);
    return layout;
  }

  private ViewGroup createPointItem(final String pointName, final SpinnerAdapter pointAdapter) {
    final Context context = getContext();
    final ConstraintLayout layout = new ConstraintLayout(context);
    layout.setLayoutParams(new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    layout.setPadding(0, 5, 0, 5);
    layout.setId(layout.hashCode());

    final TextView point = textView(context, pointName);
    point.setLayoutParams(new LayoutParams(0, WRAP_CONTENT));

    // The spinner sits inside a wrapper group. Readers reach it as child 0 of the row's child 1.
    final ViewGroup pointSpinner = spinnerWrapped(context, pointAdapter);
    pointSpinner.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    pointSpinner.setLayoutParams(new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

    layout.addView(point);
    layout.addView(pointSpinner);

    final ConstraintSet set = new ConstraintSet();
    // Point TextView
    set.clone(layout);
    set.connect(point.getId(), START, layout.getId(), START);
    set.connect(point.getId(), TOP, layout.getId(), TOP);
    set.connect(point.getId(), BOTTOM, layout.getId(), BOTTOM);
    set.connect(point.getId(), END, pointSpinner.getId(), START);
    // Point Spinner
    set.connect(pointSpinner.getId(), START, point.getId(), END);
    set.connect(pointSpinner.getId(), TOP, layout.getId(), TOP);
    set.connect(pointSpinner.getId(), BOTTOM, layout.getId(), BOTTOM);
    // Unlike the checkbox row, the spinner's end is linked with no margin.
    set.connect(pointSpinner.getId(), END, layout.getId(), END);
    set.applyTo(layout);

    pointContainer.addView(layout);
    return layout;
  }

  /**
   * Adds one officer row to officerContainer and returns it. updateForm calls this with a null
   * adapter, so officer rows rebuilt from a record get no adapter.
   */
  private ViewGroup createOfficer(final UserAutoCompleteAdapter userCompleteAdapter) {
    final ConstraintLayout layout = new ConstraintLayout(getContext());
    layout.setLayoutParams(new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    layout.setPadding(0, 10, 10, 10);
    layout.setId(layout.hashCode());

    final AutoCompleteTextView officer = new DelayAutoCompleteTextView(getContext());
    officer.setHint("Officer Name");
    officer.setAdapter(userCompleteAdapter);
    officer.setId(officer.hashCode());
    officer.setLayoutParams(new LayoutParams(0, WRAP_CONTENT));
    // Allows plain text input with the auto-complete flag, so the field can show suggestions from
    // the adapter while typing.
    officer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

    final ImageView remove = imageView(getContext(), R.mipmap.ic_close);
    // The listener captures this row, so a tap removes only its own row. generateJson then no
    // longer sees that officer.
    remove.setOnClickListener(v -> officerContainer.removeView(layout));

    layout.addView(officer);
    layout.addView(remove);

    final ConstraintSet set = new ConstraintSet();
    // Officer Name
    set.clone(layout);
    set.connect(officer.getId(), START, layout.getId(), START);
    set.connect(officer.getId(), TOP, layout.getId(), TOP);
    set.connect(officer.getId(), BOTTOM, layout.getId(), BOTTOM);
    set.connect(officer.getId(), END, remove.getId(), START);
    // Remove Button
    set.connect(remove.getId(), START, officer.getId(), END);
    set.connect(remove.getId(), TOP, layout.getId(), TOP);
    set.connect(remove.getId(), BOTTOM, layout.getId(), BOTTOM);
    set.connect(remove.getId(), END, layout.getId(), END);
    set.applyTo(layout);

    officerContainer.addView(layout);
    return layout;
  }

  @Override
  protected boolean isFormInvalid() {
    // Only the first failing check is reported, because each later check runs only while invalid
    // is still false. For example, if both feedback and comments are blank, only feedback gets an
    // error.
    boolean invalid = false;
    String errorMessage = null;
    TextView errorView = null;

    // An empty valueId() counts as invalid even when display text is present, since only text
    // typed into the field is not accepted as a user.
    if (conductor.valueId().isEmpty()) {
      invalid = true;
      errorView = conductor;
      errorMessage = "Invalid user entered";
    }
    if (!invalid && feedback.getText().toString().trim().isEmpty()) {
      invalid = true;
      errorView = feedback;
      errorMessage = "Provide a feedback";
    }
    if (!invalid && comments.getText().toString().trim().isEmpty()) {
      invalid = true;
      errorView = comments;
      errorMessage = "Provide review comments";
    }
    if (!invalid && clientName.getText().toString().trim().isEmpty()) {
      invalid = true;
      errorView = clientName;
      errorMessage = "Provide client name";
    }
    if (!invalid && clientDesignation.getText().toString().trim().isEmpty()) {
      invalid = true;
      errorView = clientDesignation;
      errorMessage = "Provide client designation";
    }
    if (invalid) {
      // Asks the parent to bring the failing field into view before the error is shown and focus
      // is moved to it.
      errorView.getParent().requestChildFocus(errorView, errorView);
      errorView.setError(errorMessage);
      errorView.requestFocus();
    }
    return invalid;
  }

  @Override
  public String generateJson() {
    final OperationVisit operationVisit = new OperationVisit(getSite(getContext()));
    operationVisit.setConductor(conductor.valueId());
    // The date and time are kept in two separate fields and merged here into one value before they
    // are stored.
    operationVisit.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
    operationVisit.setPerformance(performance.getSelectedItem().toString());
    operationVisit.setFeedback(feedback.getText().toString());
    operationVisit.setComments(comments.getText().toString());
    operationVisit.setClientName(clientName.getText().toString());
    operationVisit.setClientDesignation(clientDesignation.getText().toString());
    operationVisit.setImages(images());

    // Rows are read in display order. Officers with an empty valueId() are dropped, and each kept
    // id is wrapped in double quotes, so an id abc becomes "abc" including the quote marks.
    operationVisit.setOfficers(IntStream.range(0, officerContainer.getChildCount())
        .mapToObj(i -> (ViewGroup) officerContainer.getChildAt(i))
        .map(group -> (DelayAutoCompleteTextView) group.getChildAt(0))
        .map(officer -> officer.valueId())
        .filter(id -> !id.isEmpty())
        .map(id -> "\"" + id + "\"")
        .collect(Collectors.toList()));

    operationVisit.setPointList(IntStream.range(0, pointContainer.getChildCount())
        .mapToObj(i -> (ViewGroup) pointContainer.getChildAt(i))
        .map(group -> {
          String point = ((TextView) group.getChildAt(0)).getText().toString();
          // Integer.parseInt throws NumberFormatException if the selected entry from
          // R.array.points is not a whole number.
          String rating = ((Spinner) ((ViewGroup) group.getChildAt(1)).getChildAt(0)).getSelectedItem().toString();
          // Each rated row becomes a PointCriteria holding the label text and the parsed rating.
          return new OperationVisit.PointCriteria(point, Integer.parseInt(rating));
        })
        .collect(Collectors.toList()));

    operationVisit.setSelectionList(IntStream.range(0, selectionContainer.getChildCount())
        .mapToObj(i -> (ViewGroup) selectionContainer.getChildAt(i))
        .map(group -> {
          String point = ((TextView) group.getChildAt(0)).getText().toString();
          // The checkbox state is sent as the row's boolean answer, and an unchecked box gives
          // false.
          boolean rating = ((CheckBox) group.getChildAt(1)).isChecked();
          return new OperationVisit.SelectionCriteria(point, rating);
        })
        .collect(Collectors.toList()));
    return operationVisit.toString();
  }

  @Override
  public void updateForm(final JSONObject object, final boolean enabled) throws JSONException {
    // Both data sources are opened before the try, and the finally block closes them. A
    // JSONException from a missing key therefore still releases them.
    final UserDataSource userDataSource = new UserDataSource(getContext());
    userDataSource.open();
    final SiteDataSource siteDataSource = new SiteDataSource(getContext());
    siteDataSource.open();
    try {
      updateField(site, siteDataSource.search(object.getString("siteId")), enabled);
      updateField(conductor, userDataSource.searchById(object.getString("conductedBy")).getDisplayName(), enabled);
      // The stored visitDate is parsed with no zone, treated as UTC, and then shifted into the
      // device's zone. For example, 20:00 UTC on a device at UTC+05:30 shows as 01:30 on the
      // following date.
      final ZonedDateTime zonedDateTime = LocalDateTime.from(NEW_DATE_TIME.parse(object.getString("visitDate")))
          .atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
      updateField(date, NEW_DATE.format(zonedDateTime), enabled);
      updateField(time, NEW_TIME.format(zonedDateTime), enabled);
      ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(enabled);
      final JSONArray imageArray = object.getJSONArray("images");
      for (int i = 0; i < imageArray.length(); i++) {
        // Each image object in the record must have an id key, otherwise getString throws a
        // JSONException.
        proxyImage(imageArray.getJSONObject(i).getString("id"));
      }
      updateField(performance, object.getString("overallPerformance"), enabled);
      updateField(feedback, object.getString("feedbackFromSiteOfficer"), enabled);
      updateField(comments, object.getString("commentsRecommendations"), enabled);
      updateField(clientName, object.getString("clientName"), enabled);
      updateField(clientDesignation, object.getString("clientDesignation"), enabled);
      ((ViewGroup) officerContainer.getParent()).findViewById(R.id.add_officer).setEnabled(enabled);
      // Clears the blank officer row that onCreateView added, so the list shows only the officers
      // stored in the record.
      officerContainer.removeAllViews();
      final JSONArray officersArray = object.getJSONArray("securityOfficers");
      for (int i = 0; i < officersArray.length(); i++) {
        // Each stored officer id is looked up to get a display name. getChildAt(1) is the remove
        // icon, and it is disabled along with the field.
        final ViewGroup group = createOfficer(null);
        updateField((TextView) group.getChildAt(0),
            userDataSource.searchById(officersArray.getString(i)).getDisplayName(), enabled);
        group.getChildAt(1).setEnabled(enabled);
      }

      // Point rows are rebuilt from the record's criteria instead of POINT_ITEMS, so a saved form
      // shows its own labels and row count.
      pointContainer.removeAllViews();
      final SpinnerAdapter adapter =
          ArrayAdapter.createFromResource(getContext(), R.array.points, R.layout.spinner_dropdown_item);
      final JSONObject ratings = object.getJSONObject("officerRatings");
      final JSONArray ratingArray = ratings.getJSONArray("data");
      for (int index = 0; index < ratingArray.length(); index++) {
        JSONObject jsonObject = ratingArray.getJSONObject(index);
        final ViewGroup group = createPointItem(jsonObject.getString("criteria"), adapter);
        final Spinner spinner = (Spinner) ((ViewGroup) group.getChildAt(1)).getChildAt(0);
        // The stored integer is turned back into text so it can be matched against the spinner's
        // string entries.
        updateField(spinner, String.valueOf(jsonObject.getInt("point")), enabled);
      }

      // Selection rows are rebuilt the same way, from the officerDuties data instead of
      // SELECTION_ITEMS.
      selectionContainer.removeAllViews();
      final JSONObject plan = object.getJSONObject("officerDuties");
      final JSONArray planArray = plan.getJSONArray("data");
      for (int i = 0; i < planArray.length(); i++) {
        final JSONObject jsonObject = planArray.getJSONObject(i);
        final ViewGroup group = createSelectionItem(jsonObject.getString("criteria"));
        final CheckBox checkBox = (CheckBox) group.getChildAt(1);
        // Each selection item's stored response sets the checkbox, and the checkbox follows the
        // enabled flag.
        checkBox.setChecked(jsonObject.getBoolean("response"));
        checkBox.setEnabled(enabled);
      }
    } finally {
      userDataSource.close();
      siteDataSource.close();
    }
  }

  @Override
  public String urlEndpoint() {
    // Returns the endpoint constant for this form, which sends it to the operation-visit URL.
    return Constants.EndPoints.Form.OPERATION_VISIT_URL;
  }
}
