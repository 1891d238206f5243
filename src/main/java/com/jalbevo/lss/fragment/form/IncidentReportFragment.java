/*
 * Shows an incident report form, turns its fields into a report string for submission, and refills
 * the fields from a stored JSON record for viewing or editing. onCreateView binds the widgets that
 * generateJson and updateForm later read and write, so it must run before either of them.
 * updateForm also records the linked after-action review id. onConfirmStart then checks that id to
 * decide whether to ask the host activity to open a new review or to show a notice before the base
 * confirm step.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.SiteDataSource;
import com.jalbevo.lss.to.IncidentReport;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.SiteView;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentReportFragment extends BaseFormFragment {

  private static final String TAG = "IncidentReportFragment";

  /**
   * Host activities must implement this. onAttach rejects any other host, and onConfirmStart calls
   * openAfterActionReview when no review is linked yet.
   */
  public interface IncidentReportSubmitListener extends FormSubmitListener {
    void openAfterActionReview();
  }

  /**
   * Held from onAttach to onDetach and null outside that window.
   */
  private IncidentReportSubmitListener listener;

  private SiteView site;
  private TextInputEditText incidentNo;
  private TextInputEditText location;
  private TextInputEditText date;
  private TextInputEditText time;
  private TextInputEditText subject;
  private TextInputEditText victim;
  private Spinner sex;
  private TextInputEditText nric;
  private TextInputEditText address;
  private TextInputEditText description;
  private TextInputEditText followUp;

  /**
   * Set only by updateForm. It stays null for a new form or when the loaded record has no aarId
   * key, and that null is what makes onConfirmStart offer a new review.
   */
  private String aarId; // AAR Id of incident report

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_form_incident_report, container, false);

    site = view.findViewById(R.id.incident_site);
    incidentNo = view.findViewById(R.id.incident_no);
    location = view.findViewById(R.id.incident_location);
    date = view.findViewById(R.id.incident_date);
    time = view.findViewById(R.id.incident_time);
    subject = view.findViewById(R.id.incident_subject);
    victim = view.findViewById(R.id.incident_victim);
    sex = view.findViewById(R.id.incident_sex);
    nric = view.findViewById(R.id.incident_nric);
    address = view.findViewById(R.id.incident_address);
    description = view.findViewById(R.id.incident_description);
    followUp = view.findViewById(R.id.incident_follow_up);
    // imageContainer is inherited. updateForm later finds the camera button by searching under
    // this container's parent, so the layout must keep both under that parent.
    imageContainer = view.findViewById(R.id.incident_thumbnails);

    ViewUtils.dateUsingPicker(date);
    ViewUtils.timeUsingPicker(time);

    view.findViewById(R.id.image_camera).setOnClickListener(v -> accessCamera());
    view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());

    return view;
  }

  @Override
  public String generateJson() {

    // The site comes from the session, not from the site field, so a site shown by updateForm does
    // not feed back into the output.
    IncidentReport incidentReport = new IncidentReport(SessionUtils.getSite(getContext()));
    incidentReport.setReport(incidentNo.getText().toString());
    incidentReport.setLocation(location.getText().toString());
    // Date and time are entered separately and joined by mergeDateTime into one value.
    incidentReport.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
    incidentReport.setSubject(subject.getText().toString());
    incidentReport.setVictimName(victim.getText().toString());
    incidentReport.setVictimSex(sex.getSelectedItem().toString());
    incidentReport.setVictimNo(nric.getText().toString());
    incidentReport.setAddress(address.getText().toString());
    incidentReport.setDescription(description.getText().toString());
    incidentReport.setActions(followUp.getText().toString());
    incidentReport.setImages(images());

    return incidentReport.toString();
  }

  @Override
  public void updateForm(JSONObject data, boolean editable) throws JSONException {

    // The data source is opened for the site lookup and closed in finally, so it is released even
    // when a missing key makes getString throw JSONException.
    SiteDataSource siteDataSource = new SiteDataSource(getContext());
    siteDataSource.open();
    try {

      // optString with a null default leaves aarId null when the key is absent, unlike the
      // getString calls below, which throw.
      aarId = data.optString("aarId", null);

      updateField(site, siteDataSource.search(data.getString("siteId")), editable);
      updateField(incidentNo, data.getString("reportNo"), editable);
      updateField(location, data.getString("location"), editable);
      // The stored time is read as UTC and shifted to the device zone before being split into the
      // date and time fields. For example, 23:30 UTC shows as 07:30 the next day on a device at
      // UTC+8.
      ZonedDateTime incidentDateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(data.getString("incidentDate")))
              .atOffset(ZoneOffset.UTC)
              .atZoneSameInstant(ZoneId.systemDefault());
      updateField(date, Constants.Format.NEW_DATE.format(incidentDateTime), editable);
      updateField(time, Constants.Format.NEW_TIME.format(incidentDateTime), editable);
      updateField(subject, data.getString("subject"), editable);

      JSONObject victimObj = data.getJSONObject("victimParticulars");
      updateField(victim, victimObj.getString("name"), editable);
      updateField(sex, victimObj.getString("sex"), editable);
      updateField(nric, victimObj.getString("victimNo"), editable);
      updateField(address, victimObj.getString("address"), editable);
      updateField(description, data.getString("incidentDescription"), editable);

      updateField(followUp, data.getString("followUpActionTaken"), editable);
      ViewGroup container = (ViewGroup) imageContainer.getParent();
      // The camera button is enabled only for editable forms.
      container.findViewById(R.id.image_camera).setEnabled(editable);

      JSONArray images = data.getJSONArray("images");
      // Each stored image is loaded by its id through proxyImage.
      for (int i=0; i<images.length(); i++) {
        proxyImage(images.getJSONObject(i).getString("id"));
      }

    } finally {
      siteDataSource.close();
    }
  }

  @Override
  public void onConfirmStart() {
    // With no linked review the host opens one, and the base confirm step is not called here. With
    // a linked review, the base step runs only from the popup's callback.
    if (aarId == null) {
      listener.openAfterActionReview();
    } else {
      successPopup("AAR for this incident is already submitted", view -> IncidentReportFragment.super.onConfirmStart());
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement the listener is logged and rejected with a RuntimeException,
    // so the fragment cannot attach without one.
    if (context instanceof IncidentReportSubmitListener) {
      listener = (IncidentReportSubmitListener) context;
    } else {
      RuntimeException ex = new RuntimeException(context.toString()
              + " must implement IncidentReportSubmitListener");
      LoggerUtils.log(TAG, ex);
      throw ex;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropping the reference stops the fragment from holding the detached activity.
    listener = null;
  }

  @Override
  public String urlEndpoint() {
    return Constants.EndPoints.Form.INCIDENT_REPORT_URL;
  }
}
