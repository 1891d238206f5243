/*
 * Builds the app's form widgets in code and wires their behaviour: labels, inputs and images, date
 * and time fields filled by picker dialogs, spinners whose first entry is a prompt that can't be
 * picked, a dialog without a title, and two inflated popup layouts. The static methods hold no
 * state. Callers place the returned views and attach handlers themselves, reaching popup buttons
 * through the footer's children.
 */
package com.jalbevo.lss.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalbevo.lss.R;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;

/**
 * Views built in code. Each view gets an id, so that a ConstraintSet can connect it.
 */
public class ViewUtils {

    public static TextView textView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(10, 10, 10, 10);
        textView.setId(textView.hashCode());
        return textView;
    }

    public static EditText editText(Context context, String hint) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setId(editText.hashCode());
        return editText;
    }

    public static EditText editText(Context context, int hintRes) {
        // Resolves the string resource first, so hintRes must name a string resource.
        return editText(context, context.getString(hintRes));
    }

    public static ImageView imageView(Context context, int res) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(res);
        imageView.setId(imageView.hashCode());
        return imageView;
    }

    /**
     * @param size width and height in pixels
     */
    public static ImageView imageView(Context context, int res, int size) {
        // Delegates to the one-argument version, so the view also gets its id there; only the
        // square size is added.
        ImageView imageView = imageView(context, res);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return imageView;
    }

    /**
     * Starts the field with today's date; a click picks another one.
     */
    public static void dateUsingPicker(TextView view) {
        view.setText(LocalDate.now().format(Constants.Format.NEW_DATE));
        // Not focusable, so a tap goes to the click listener and opens the picker instead of
        // giving the field a cursor for typing.
        view.setFocusable(false);
        view.setOnClickListener(v -> {
            // The picker opens on today each time, not on the date already in the field.
            LocalDate today = LocalDate.now();
            // The dialog counts months from 0, hence the minus one going in and the plus one
            // coming back: picking March hands back 2, and LocalDate.of gets 3.
            new DatePickerDialog(view.getContext(),
                    (picker, year, month, day) -> view.setText(LocalDate.of(year, month + 1, day).format(Constants.Format.NEW_DATE)),
                    today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth()).show();
        });
    }

    public static void timeUsingPicker(TextView view) {
        timeUsingPicker(view, true);
    }

    /**
     * A click picks a time; the field starts with the current time, or empty when now is false.
     */
    public static void timeUsingPicker(TextView view, boolean now) {
        // When now is false, the text is left as it is, so a caller can preset it or keep it
        // empty.
        if (now) {
            view.setText(LocalTime.now().format(Constants.Format.NEW_TIME));
        }
        view.setFocusable(false);
        view.setOnClickListener(v -> {
            LocalTime time = LocalTime.now();
            // The last argument asks for a 24-hour picker; it opens on the current time, not on
            // the field's time.
            new TimePickerDialog(view.getContext(),
                    (picker, hour, minute) -> view.setText(LocalTime.of(hour, minute).format(Constants.Format.NEW_TIME)),
                    time.getHour(), time.getMinute(), true).show();
        });
    }

    /**
     * The first item is a prompt that can't be picked.
     */
    public static void spinnerDisableFirst(Context context, Spinner spinner, List<String> items) {
        // The prompt is handled by overriding two methods of an ArrayAdapter that uses the app's
        // dropdown row layout.
        spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, items) {
            @Override
            public boolean isEnabled(int position) {
                // Position 0 is the prompt; returning false keeps it from being chosen in the
                // dropdown.
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // isEnabled alone only stops the pick; disabling the row's view as well lets its
                // drawing follow the disabled state.
                view.setEnabled(isEnabled(position));
                return view;
            }
        });
    }

    public static void spinnerDisableFirst(Context context, Spinner spinner, String[] items) {
        // Arrays.asList wraps the array without copying, so the adapter gets a fixed-size list,
        // and adding to it through the adapter would throw.
        spinnerDisableFirst(context, spinner, Arrays.asList(items));
    }

    /**
     * @return a layout whose child 0 is a spinner on the adapter
     */
    public static ViewGroup spinnerWrapped(Context context, SpinnerAdapter adapter) {
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        // RelativeLayout params to match the wrapper it goes into: full width, and the height of
        // its content.
        spinner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout wrapper = new RelativeLayout(context);
        wrapper.addView(spinner);
        // Only the wrapper gets an id; callers reach the spinner as child 0.
        wrapper.setId(wrapper.hashCode());
        return wrapper;
    }

    public static AppCompatDialog dialog(Context context, View view, DialogInterface.OnDismissListener onDismiss) {
        AppCompatDialog dialog = new AppCompatDialog(context);
        // The no-title feature must be requested before setContentView, since Android refuses
        // window features once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }

    /**
     * @param texts {title, message}
     * @return a popup whose footer's child 0 is its button
     */
    public static View popupDisplay(Context context, LayoutInflater inflater, ViewGroup parent, int icon, int background,
                                    String[] texts, String buttonText) {
        // Inflated with attachToRoot false: the parent only supplies layout parameters, and the
        // caller adds or shows the view itself.
        View view = inflater.inflate(R.layout.popup_display, parent, false);
        view.findViewById(R.id.header).setBackgroundResource(background);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.title)).setText(texts[0]);
        ((TextView) view.findViewById(R.id.message)).setText(texts[1]);
        // The footer layout must keep the button as its first child, since the button is reached
        // by position and cast to Button.
        ViewGroup footer = view.findViewById(R.id.footer);
        ((Button) footer.getChildAt(0)).setText(buttonText);
        return view;
    }

    /**
     * @return a view whose footer's child 0 holds two buttons, cancel then confirm
     */
    public static View confirmDisplay(Context context, LayoutInflater inflater, ViewGroup parent, String message) {
        // The buttons are left unwired; the caller finds them under the footer and attaches the
        // cancel and confirm handlers.
        View view = inflater.inflate(R.layout.confirm_display, parent, false);
        ((TextView) view.findViewById(R.id.message)).setText(message);
        return view;
    }
}
