/*
 * Builds the lost-and-found report form. onCreateView inflates the layout, caches the input fields
 * and starts with one blank item row; each row is a ConstraintLayout whose children are an item
 * name field, a quantity field and a remove icon, at positions 0, 1 and 2. The submit button calls
 * the inherited onSubmitStart. generateJson copies the fields and every filled-in item row into a
 * LostAndFound entity and returns its string form. isFormInvalid requires only a location.
 * updateForm fills the same views from a stored record: it converts the record's UTC timestamp to
 * the device zone and rebuilds the item rows.
 */
package com.jalbevo.lss.fragment.form;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.to.LostAndFound;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow user to complete the lost-and-found-form.
 * Corresponding to entity {@link LostAndFound}.
 */
public class LostAndFoundFragment extends BaseFormFragment {

    /**
     * The date and time fields are joined by mergeDateTime in generateJson, and both are filled
     * from a single UTC timestamp in updateForm.
     */
    private TextInputEditText date;
    private TextInputEditText time;
    private TextInputEditText location;
    private TextInputEditText informant;
    private TextInputEditText contact;

    /**
     * Holds one ConstraintLayout per item. generateJson and updateForm read child 0 as the name
     * field and child 1 as the quantity field, so createItemRow must keep that child order.
     */
    private ViewGroup itemContainer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_lost_and_found, parent, false);

        date = view.findViewById(R.id.lost_date);
        time = view.findViewById(R.id.lost_time);
        location = view.findViewById(R.id.lost_location);
        informant = view.findViewById(R.id.lost_informant);
        contact = view.findViewById(R.id.lost_contact);
        // Stores the thumbnail area in the inherited imageContainer field; updateForm later finds
        // the camera button through this container's parent.
        super.imageContainer = view.findViewById(R.id.lost_thumbnails);

        itemContainer = view.findViewById(R.id.lost_item);

        ViewUtils.dateUsingPicker(date);
        ViewUtils.timeUsingPicker(time);

        view.findViewById(R.id.add_item).setOnClickListener(btn -> createItemRow());
        // Firing the listener once here gives a new form one empty item row to start with.
        view.findViewById(R.id.add_item).callOnClick();

        view.findViewById(R.id.image_camera).setOnClickListener(btn -> accessCamera());
        view.findViewById(R.id.submit).setOnClickListener(btn -> this.onSubmitStart());

        return view;
    }

    /**
     * Appends one item row to itemContainer and returns it, so updateForm can fill in the row it
     * just made.
     */
    private ViewGroup createItemRow() {
        ConstraintLayout constraintLayout = new ConstraintLayout(getContext());
        constraintLayout.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        constraintLayout.setPadding(0, 5, 0, 5);
        // ConstraintSet.connect refers to the parent by id, so the row needs an id; its hashCode
        // is used as that id.
        constraintLayout.setId(constraintLayout.hashCode());

        EditText item = ViewUtils.editText(getContext(), R.string.item);
        // A MATCH_CONSTRAINT width lets the name field stretch across whatever width the
        // fixed-width quantity field and the close icon leave.
        item.setLayoutParams(new ConstraintLayout.LayoutParams
                (ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        item.setInputType(InputType.TYPE_CLASS_TEXT);

        EditText quantity = ViewUtils.editText(getContext(), R.string.quantity);
        //noinspection MagicNumber
        quantity.setLayoutParams(new ConstraintLayout.LayoutParams(150,
                ConstraintLayout.LayoutParams.WRAP_CONTENT));
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);

        ImageView close = ViewUtils.imageView(getContext(), R.mipmap.ic_close);
        // The lambda captures this row, so each close icon removes only its own row.
        close.setOnClickListener(img -> itemContainer.removeView(constraintLayout));

        constraintLayout.addView(item);
        constraintLayout.addView(quantity);
        constraintLayout.addView(close);

        // clone copies the children's current layout into the set; the connections below are added
        // to it, and applyTo writes them back to the row.
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        set.connect(item.getId(), ConstraintSet.START, constraintLayout.getId(),
                ConstraintSet.START);
        set.connect(item.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        set.connect(item.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        // This link and the next one point item and quantity at each other, forming a horizontal
        // chain: item, then quantity, then close icon.
        set.connect(item.getId(), ConstraintSet.END, quantity.getId(),
                ConstraintSet.START);

        set.connect(quantity.getId(), ConstraintSet.START, item.getId(),
                ConstraintSet.END);
        set.connect(quantity.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        set.connect(quantity.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        set.connect(quantity.getId(), ConstraintSet.END, close.getId(),
                ConstraintSet.START);

        set.connect(close.getId(), ConstraintSet.START, quantity.getId(),
                ConstraintSet.END);
        set.connect(close.getId(), ConstraintSet.TOP, constraintLayout.getId(),
                ConstraintSet.TOP);
        set.connect(close.getId(), ConstraintSet.BOTTOM, constraintLayout.getId(),
                ConstraintSet.BOTTOM);
        set.connect(close.getId(), ConstraintSet.END, constraintLayout.getId(),
                ConstraintSet.END);

        set.applyTo(constraintLayout);

        // The row is attached only after its constraints have been applied.
        itemContainer.addView(constraintLayout);
        return constraintLayout;
    }

    @Override
    public String generateJson() {
        // The site comes from the session, not from any field on this form.
        LostAndFound lostAndFound = new LostAndFound(SessionUtils.getSite(getContext()));

        lostAndFound.setDate(mergeDateTime(date.getText().toString(), time.getText().toString()));
        lostAndFound.setLocation(location.getText().toString());
        lostAndFound.setInformant(informant.getText().toString());
        lostAndFound.setContact(contact.getText().toString());
        lostAndFound.setImages(images());

        // Rows whose trimmed name or trimmed quantity is blank are dropped, so parseInt never sees
        // an empty string. For example, a row of "Wallet" and " 2 " becomes Item("Wallet", 2),
        // while a row of "Keys" with an empty quantity is skipped.
        lostAndFound.setItemList(IntStream.range(0, itemContainer.getChildCount())
                .mapToObj(idx -> (ViewGroup) itemContainer.getChildAt(idx))
                // Avoid selecting items that are empty
                .filter(viewGroup -> !((EditText) viewGroup.getChildAt(0)).getText().toString()
                        .trim().isEmpty())
                .filter(viewGroup -> !((EditText) viewGroup.getChildAt(1)).getText().toString()
                        .trim().isEmpty())
                .map(viewGroup -> {
                    String item = ((EditText) viewGroup.getChildAt(0)).getText().toString().trim();
                    String qty = ((EditText) viewGroup.getChildAt(1)).getText().toString().trim();

                    return new LostAndFound.Item(item, Integer.parseInt(qty));
                })
                .collect(Collectors.toList()));

        return lostAndFound.toString();
    }

    @Override
    protected boolean isFormInvalid() {
        // Location is the only field checked; when it has text, invalidView stays null and the
        // form counts as valid.
        TextView invalidView = null;
        String errorMessage = null;

        // TODO Decide on which fields to mark as required
        if (location.getText().toString().trim().isEmpty()) {
            invalidView = location;
            errorMessage = "Location value is required";
        }

        boolean isInvalid = null != invalidView;
        if (isInvalid) {
            // Asks the parent to scroll the field into view, then shows the error and moves focus
            // onto the field.
            invalidView.getParent().requestChildFocus(invalidView, invalidView);
            invalidView.setError(errorMessage);
            invalidView.requestFocus();
        }
        return isInvalid;
    }

    @Override
    public void updateForm(JSONObject data, boolean editable) throws JSONException {
        ZoneOffset utc = ZoneOffset.UTC;
        ZoneId local = ZoneId.systemDefault();

        // The stored string has no zone, so it is read as UTC and shifted to the device zone. For
        // example, 23:30 UTC on a device at UTC+8 shows as 07:30 on the following day.
        ZonedDateTime dateTime = LocalDateTime.from(Constants.Format.NEW_DATE_TIME.parse(data.getString("dateTime")))
                .atOffset(utc)
                .atZoneSameInstant(local);

        updateField(date, Constants.Format.NEW_DATE.format(dateTime), editable);
        updateField(time, Constants.Format.NEW_TIME.format(dateTime), editable);

        ((ViewGroup) imageContainer.getParent()).findViewById(R.id.image_camera).setEnabled(editable);

        // Each stored image id is handed to proxyImage.
        JSONArray idArray = data.getJSONArray("images");
        for (int idx = 0; idx < idArray.length(); idx++) {
            proxyImage(idArray.getJSONObject(idx).getString("id"));
        }

        updateField(location, data.getString("location"), editable);
        updateField(informant, data.getString("informant"), editable);
        updateField(contact, data.getString("contactNo"), editable);

        ((ViewGroup) itemContainer.getParent()).findViewById(R.id.add_item).setEnabled(editable);
        // Clears the default blank row and any earlier rows before rebuilding the rows from the
        // record.
        itemContainer.removeAllViews();

        // The items are nested under "items" then "data", and each entry carries a "name" and a
        // "count".
        JSONArray itemData = data.getJSONObject("items").getJSONArray("data");
        for (int idx = 0; idx < itemData.length(); idx++) {
            JSONObject jsonObject = itemData.getJSONObject(idx);
            ViewGroup viewGroup = createItemRow();
            updateField((TextView) viewGroup.getChildAt(0), jsonObject.getString("name"), editable);
            updateField((TextView) viewGroup.getChildAt(1), jsonObject.getString("count"), editable);
            // Child 2 is the close icon; disabling it keeps rows from being removed when the form
            // is read-only.
            viewGroup.getChildAt(2).setEnabled(editable);
        }
    }

    @Override
    public String urlEndpoint() {
        return Constants.EndPoints.Form.LOST_AND_FOUND_URL;
    }
}
