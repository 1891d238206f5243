/*
 * Base class for the form screens: subclasses supply validation, JSON building, the endpoint and
 * how a stored record fills their fields. onSubmitStart validates, builds the JSON and hands it
 * with the endpoint to the host's FormSubmitListener; onSubmitSuccess and onSubmitFailure show
 * popups whose dismissal reports back to that listener. onAttach requires the host context to
 * implement both FormSubmitListener and ConfirmListener. The updateField overloads set a value and
 * the enabled state for each kind of widget.
 */
package com.jalbevo.lss.fragment.form;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalbevo.lss.fragment.BaseFragment;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.view.autocomplete.DelayAutoCompleteTextView;
import com.jalbevo.lss.view.autocomplete.UserAutoCompleteAdapter;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFormFragment extends BaseFragment {
    private FormSubmitListener submitListener;
    private ConfirmListener confirmListener;

    /**
     * By default every form passes; an override returns true to block the submit.
     */
    protected boolean isFormInvalid() {
        return false;
    }

    protected abstract String generateJson() throws ParseException;

    public abstract void updateForm(JSONObject object, boolean editable) throws JSONException;

    public abstract String urlEndpoint();

    protected void  updateField(@NonNull TextView view, @NonNull String value, boolean editable) {
        // An empty value is shown as a single space.
        view.setText(value.isEmpty() ? " " : value);
        view.setEnabled(editable);
    }

    protected void  updateField(@NonNull CheckBox view, @NonNull String value, boolean editable) {
        // Only the text "true", in any case, checks the box; any other value unchecks it.
        view.setChecked(Boolean.parseBoolean(value));
        view.setEnabled(editable);
    }

    protected void  updateField(@NonNull Spinner view, @NonNull String value, boolean editable) {
        SpinnerAdapter adapter = view.getAdapter();
        // Picks the first item whose toString equals value, so with items A, B, C the value B
        // selects 1 and an unmatched Z falls back to 0.
        OptionalInt index = IntStream.range(0, adapter.getCount())
                .filter(i -> adapter.getItem(i).toString().equals(value))
                .findFirst();
        view.setSelection(index.orElse(0));
        view.setEnabled(editable);
    }

    protected void updateField(@NonNull DelayAutoCompleteTextView view, @NonNull String value, boolean editable) {
        UserAutoCompleteAdapter adapter = (UserAutoCompleteAdapter) view.getAdapter();
        // The adapter is detached while the text is set, so filling a value from code does not
        // start a lookup, then reattached.
        view.setAdapter(null);
        updateField((TextView) view, value, editable);
        view.setAdapter(adapter);
    }

    public String fetchReport(String id) {
        // An endpoint E and id 42 give E/42.
        return urlEndpoint() + "/" + id;
    }

    public void onSubmitStart() {
        // An invalid form returns here, before generateJson runs.
        if (isFormInvalid()) return;

        try {
            submitListener.onFormSubmitStart(generateJson(), urlEndpoint());
        } catch (Exception e) {
            String tag = this.getClass().getSimpleName();
            LoggerUtils.log(tag, e);
            Log.e(tag, "Form submit click", e);
            failurePopup(Constants.UNEXPECTED_ERROR, (d) -> {
                submitListener.onFormSubmitFailure();
            });
        }
    }

    public void onConfirmStart() {
        confirmListener.onConfirm();
    }

    public void onSubmitSuccess(String message) {
        successPopup(message, (d) -> submitListener.onFormSubmitSuccess());
    }

    public void onSubmitFailure(String message) {
        failurePopup(message, (d) -> submitListener.onFormSubmitFailure());
    }

    /**
     * Accept date and time text and merge to utc date
     *
     * @param date date in new date format
     * @param time time in new time format
     * @return parsed time as local date time
     */
    protected LocalDateTime mergeDateTime(String date, String time) {
        // The text is read as device-local time and converted to UTC before the zone is dropped,
        // so 10:30 on a device at UTC+2 returns 08:30.
        return LocalDateTime.from(LocalTime.from(Constants.Format.NEW_TIME.parse(time))
                .atDate(LocalDate.from(Constants.Format.NEW_DATE.parse(date)))
                .atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FormSubmitListener) {
            submitListener = (FormSubmitListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FormSubmitListener");
        }

        if (context instanceof ConfirmListener) {
            confirmListener = (ConfirmListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ConfirmListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        submitListener = null;
    }

    /**
     * The host receives the generated JSON and endpoint in onFormSubmitStart and is told the
     * outcome through the other two methods.
     */
    public interface FormSubmitListener extends ProcessListener {
        void onFormSubmitStart(String data, String endpoint);

        void onFormSubmitSuccess();

        void onFormSubmitFailure();
    }

    public interface ConfirmListener extends ProcessListener {
        void onConfirm();
    }
}
