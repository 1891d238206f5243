/*
 * Builds and drives a daily equipment checklist form: one fixed row per CHECKLIST entry, an "Other
 * Items" header with a plus icon, and below it free-text rows the user can add. Each row is a
 * ConstraintLayout whose children are, in order, description, checkbox, quantity and remarks.
 * generateJson, isFormInvalid and updateForm all read rows by those child positions and by the
 * row's index in itemContainer. generateJson turns the rows, the hand-over user and the captured
 * images into the submitted JSON. updateForm replaces every row with rows rebuilt from a saved
 * report.
 */
package com.jalbevo.lss.fragment.form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.UserDataSource;
import com.jalbevo.lss.to.DailyChecklist;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyChecklistFragment extends BaseFormFragment {

    /**
     * Fixed item labels, one display row each, added in list order. The list size also sets where
     * isFormInvalid starts looking for user-added rows: with 28 entries, the header sits at index
     * 28 and added rows start at 29.
     */
    private static final List<String> CHECKLIST = Arrays.asList(
            "'No Entry' or 'Danger Keep Off' Sign (A4 Size Laminated)",
            "'No Smoking', 'Trespassing 'Bomb' Sign'",
            "Access Card",
            "Aircon Remote Control",
            "Attendance Report",
            "Cashbox",
            "CCTV Monitering Screen",
            "Computer System",
            "Contact List Emergency Services",
            "Contact List Management / OPS Staff",
            "Cordon Tape",
            "Deployment Chart",
            "Digital Camera",
            "Fire Extinguisher",
            "First Aid Box",
            "Fixed Phone Line",
            "Handheld Metal Detector",
            "Incident Report File",
            "Key Press and Key Movement Register Books",
            "Keys",
            "Laptop",
            "Organization Chart",
            "Raincoat",
            "Site SOP / Company Grading Sign",
            "Torch Light",
            "Visitor Pass and Register Books",
            "Walkie Talkies and Charger",
            "Smart Phone"
    );

    /**
     * Holds every checklist row in display order: the fixed rows, then the "Other Items" header
     * row, then user-added rows. The header is the only child with two views instead of four,
     * until updateForm rebuilds the container.
     */
    private ViewGroup itemContainer;
    /**
     * Hand-over user picker. generateJson submits its valueId and isFormInvalid checks it, not the
     * shown text.
     */
    private DelayAutoCompleteTextView handOverTo;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_form_daily_checklist, container, false);

        this.handOverTo = view.findViewById(R.id.checklist_handing_personal);
        this.imageContainer = view.findViewById(R.id.checklist_thumbnails);
        this.itemContainer = view.findViewById(R.id.checklist_item);

        // Fixed rows must be added before addOtherItemField so the header and the first editable
        // row come after all of them, which is the layout isFormInvalid's index arithmetic
        // expects.
        IntStream.range(0, DailyChecklistFragment.CHECKLIST.size())
                .forEachOrdered(index -> addDisplayItem(DailyChecklistFragment.CHECKLIST.get(index)));

        addOtherItemField();
        handOverTo.setAdapter(new UserAutoCompleteAdapter(getContext()));
        view.findViewById(R.id.image_camera).setOnClickListener(v -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(v -> onSubmitStart());
        return view;
    }

    /**
     * Adds the header row with a label and a plus icon, then simulates a click on the icon so the
     * form opens with one empty editable row already below the header.
     */
    private void addOtherItemField() {
        TextView otherItem = ViewUtils.textView(getContext(), "Other Items");
        // Width 0 in a ConstraintLayout means match constraints, so the label stretches between
        // the parent's start and the plus icon.
        otherItem.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        otherItem.setTextAppearance(R.style.TextAppearanceBoldLarge);

        ImageView addItem = ViewUtils.imageView(getContext(), R.mipmap.ic_plus);
        addItem.setOnClickListener(v -> addEditableItem());

        ConstraintLayout parent = new ConstraintLayout(getContext());
        parent.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(otherItem);
        parent.addView(addItem);
        // ConstraintSet.connect refers to views by id, so the new parent needs its own id; its
        // hash code serves as one.
        parent.setId(parent.hashCode());

        ConstraintSet constraint = new ConstraintSet();
        constraint.clone(parent);
        constraint.connect(otherItem.getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, 10);
        constraint.connect(otherItem.getId(), ConstraintSet.END, addItem.getId(), ConstraintSet.START);
        constraint.connect(otherItem.getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, 20);
        constraint.connect(otherItem.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, 20);
        constraint.connect(addItem.getId(), ConstraintSet.START, otherItem.getId(), ConstraintSet.END);
        constraint.connect(addItem.getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, 10);
        constraint.connect(addItem.getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, 20);
        constraint.connect(addItem.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, 20);
        constraint.applyTo(parent);

        itemContainer.addView(parent);
        addItem.callOnClick();
    }

    /**
     * Editable rows start ticked, so an added row counts as an item unless the user unticks it;
     * generateJson drops unticked editable rows.
     */
    private ViewGroup addEditableItem() {
        return createItemRow(ViewUtils.editText(getContext(), R.string.description), true);
    }

    /**
     * Fixed and restored rows use a plain label and start unticked.
     */
    private ViewGroup addDisplayItem(String itemDescription) {
        return createItemRow(ViewUtils.textView(getContext(), itemDescription), false);
    }

    /**
     * Builds one four-view row and appends it to itemContainer. Children are added in the order
     * description, checkbox, quantity, remarks, and every reader of the rows indexes them as 0 to
     * 3.
     */
    private ViewGroup createItemRow(View itemDescription, boolean addState) {
        itemDescription.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));

        EditText quantity = ViewUtils.editText(getContext(), R.string.quantity);
        // Quantity and checkbox get fixed pixel widths (120 and 90), while description and remarks
        // use width 0 to take the space their constraints leave.
        quantity.setLayoutParams(new ConstraintLayout.LayoutParams(120, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);

        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setLayoutParams(new ConstraintLayout.LayoutParams(90, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        checkBox.setChecked(addState);
        // The checkbox gets an id here so applyConstraints can reference it.
        checkBox.setId(checkBox.hashCode());

        EditText remarks = ViewUtils.editText(getContext(), R.string.remarks);
        remarks.setLayoutParams(new ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        remarks.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ConstraintLayout parent = new ConstraintLayout(getContext());
        parent.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        parent.setPadding(5, 5, 5, 5);
        parent.setId(parent.hashCode());
        parent.addView(itemDescription);
        parent.addView(checkBox);
        parent.addView(quantity);
        parent.addView(remarks);

        applyConstraints(parent, itemDescription, quantity, checkBox, remarks);
        itemContainer.addView(parent);

        return parent;
    }

    /**
     * Places the description across the full top of the row and lines up checkbox, quantity and
     * remarks beneath it, left to right, each anchored to the row bottom. Remarks has width 0, so
     * it fills what remains after the two fixed-width views.
     */
    private void applyConstraints(ConstraintLayout parent, View itemDescription, View quantity, View checkBox, View remarks) {
        ConstraintSet constraint = new ConstraintSet();
        constraint.clone(parent);
        constraint.connect(itemDescription.getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START, 5);
        constraint.connect(itemDescription.getId(), ConstraintSet.TOP, parent.getId(), ConstraintSet.TOP, 5);
        constraint.connect(itemDescription.getId(), ConstraintSet.BOTTOM, remarks.getId(), ConstraintSet.TOP);
        constraint.connect(itemDescription.getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END, 5);

        constraint.connect(checkBox.getId(), ConstraintSet.START, parent.getId(), ConstraintSet.START);
        constraint.connect(checkBox.getId(), ConstraintSet.TOP, itemDescription.getId(), ConstraintSet.BOTTOM);
        constraint.connect(checkBox.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, 5);
        constraint.connect(checkBox.getId(), ConstraintSet.END, quantity.getId(), ConstraintSet.START);

        constraint.connect(quantity.getId(), ConstraintSet.START, checkBox.getId(), ConstraintSet.END);
        constraint.connect(quantity.getId(), ConstraintSet.TOP, itemDescription.getId(), ConstraintSet.BOTTOM);
        constraint.connect(quantity.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, 5);
        constraint.connect(quantity.getId(), ConstraintSet.END, remarks.getId(), ConstraintSet.START);

        constraint.connect(remarks.getId(), ConstraintSet.START, quantity.getId(), ConstraintSet.END);
        constraint.connect(remarks.getId(), ConstraintSet.END, parent.getId(), ConstraintSet.END);
        constraint.connect(remarks.getId(), ConstraintSet.BOTTOM, parent.getId(), ConstraintSet.BOTTOM, 5);
        constraint.connect(remarks.getId(), ConstraintSet.TOP, itemDescription.getId(), ConstraintSet.BOTTOM);
        constraint.applyTo(parent);
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.DAILY_CHECKLIST_URL;
    }

    /**
     * Swaps the last path segment of the submit endpoint for the report id: an endpoint ending in
     * "/daily" with id "42" becomes the same path ending in "/42". If the endpoint has no slash,
     * only the id is returned.
     */
    @Override
    public String fetchReport(String id) {
        String url = urlEndpoint();
        return url.substring(0, url.lastIndexOf('/') + 1) + id;
    }

    @Override
    public String generateJson() {
        DailyChecklist checklist = new DailyChecklist(SessionUtils.getSite(getContext()));
        checklist.setHandOverTo(handOverTo.valueId());

        // Only rows with four children are checklist rows; this drops the two-child header row.
        checklist.setCheckList(
                IntStream.range(0, itemContainer.getChildCount())
                        .mapToObj(index -> (ViewGroup) itemContainer.getChildAt(index))
                        .filter(viewGroup -> viewGroup.getChildCount() == 4)
                        .filter(viewGroup -> {
                            // A description that is an EditText marks a user-added row, which is
                            // sent only when ticked. Fixed rows are always sent, ticked or not,
                            // with isSelected carrying the tick.
                            if (viewGroup.getChildAt(0) instanceof EditText) {
                                return ((CheckBox)viewGroup.getChildAt(1)).isChecked();
                            }

                            return true;
                        })
                        .map(viewGroup -> {
                            // EditText is a TextView, so this cast reads the label of either row
                            // kind.
                            String item = ((TextView)viewGroup.getChildAt(0)).getText().toString();
                            boolean isSelected = ((CheckBox)viewGroup.getChildAt(1)).isChecked();
                            String quantity = ((EditText)viewGroup.getChildAt(2)).getText().toString();
                            String remarks = ((EditText)viewGroup.getChildAt(3)).getText().toString();

                            // A blank quantity is sent as 0 instead of being handed to
                            // Integer.parseInt.
                            quantity = quantity.isEmpty() ? "0" : quantity;
                            return new DailyChecklist.Check(item, Integer.parseInt(quantity), remarks, isSelected);
                        })
                        .collect(Collectors.toList())
        );

        checklist.setImages(images());
        return checklist.toString();
    }

    /**
     * Checks user-added rows, then the hand-over user, and puts an error and focus on the failing
     * field. Returns true when the form must not be submitted.
     */
    @Override
    public boolean isFormInvalid() {
        boolean invalid = false;
        TextView invalidField = null;
        String errorMessage = null;

        int trackedCount = DailyChecklistFragment.CHECKLIST.size();
        // skip the fixed checklist rows and the "Other Items" header row
        for (int i = trackedCount + 1; i < itemContainer.getChildCount(); i++) {
            // Index trackedCount + 1 is the first row after the header, so with 28 fixed items
            // checking starts at child 29. The loop does not stop at the first problem, so when
            // several ticked rows lack a description, the last one is flagged.
            ViewGroup itemRow = (ViewGroup) itemContainer.getChildAt(i);

            TextView descriptionEdit = (TextView) itemRow.getChildAt(0);
            CheckBox checkBox = (CheckBox) itemRow.getChildAt(1);

            // A ticked row needs a non-blank description after trimming. Unticked blank rows pass,
            // matching generateJson, which drops them.
            if (checkBox.isChecked() && descriptionEdit.getText().toString().trim().isEmpty()) {
                invalid = true;
                invalidField = descriptionEdit;
                errorMessage = "Enter item description";
            }
        }

        // The hand-over user is checked only when every row passed, so one error is shown at a
        // time.
        if (!invalid && handOverTo.valueId().isEmpty()) {
            invalid = true;
            invalidField = handOverTo;
            errorMessage = "Invalid user entered";
        }

        if (invalid) {
            // Asking the parent to focus the child scrolls the field into view before the error is
            // set and focus is taken.
            invalidField.getParent().requestChildFocus(invalidField, invalidField);
            invalidField.setError(errorMessage);
            invalidField.requestFocus();
        }

        return invalid;
    }

    @Override
    public void updateForm(JSONObject dailyChecklist, boolean editable) throws JSONException {
        // Opened to turn the stored user id back into a display name, and closed in the finally
        // block even when a JSON key is missing.
        UserDataSource userSource = new UserDataSource(getContext());
        userSource.open();

        try {
            updateField(handOverTo, userSource.searchById(dailyChecklist.getString("handOverTo")).getDisplayName(), editable);

            ViewGroup parent = (ViewGroup) imageContainer.getParent();
            // The camera button is reached through the thumbnail container's parent and disabled
            // for read-only views.
            parent.findViewById(R.id.image_camera).setEnabled(editable);
            JSONArray images = dailyChecklist.getJSONArray("images");

            for (int i = 0; i < images.length(); i++) {
                proxyImage(images.getJSONObject(i).getString("id"));
            }

            // All rows are dropped, including the fixed items, the header and any added rows. The
            // saved list alone decides what is shown, and every saved item returns as a display
            // row, with no "Other Items" header.
            itemContainer.removeAllViews();
            JSONArray itemList = dailyChecklist.getJSONObject("dailyCheckList").getJSONArray("data");
            for (int i = 0; i < itemList.length(); i++) {
                JSONObject checkItem = itemList.getJSONObject(i);
                ViewGroup item = addDisplayItem(checkItem.getString("question"));

                // Children 2 and 3 of a row are quantity and remarks, per the order in
                // createItemRow.
                updateField((TextView) item.getChildAt(2), checkItem.getString("quantity"), editable);
                updateField((TextView) item.getChildAt(3), checkItem.getString("remarks"), editable);

                CheckBox checkBox = (CheckBox) item.getChildAt(1);
                // New fixed rows start unticked, but here the saved tick state is restored, and
                // the box is locked when not editable.
                checkBox.setChecked(checkItem.getBoolean("isSelected"));
                checkBox.setEnabled(editable);
            }
        } finally {
            userSource.close();
        }
    }
}
