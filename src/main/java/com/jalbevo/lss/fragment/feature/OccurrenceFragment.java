/*
 * Fetches occurrence records for the current session site over a date window, lists them, and
 * hands off to the host activity to post a new one. The window comes either from two date fields,
 * kept in order by a pair of DateWatcher listeners, or from a Period counted back from today.
 * selection and radioChoice record which filter radio button was last checked. The view button
 * builds a JSON body from the window, OccurrenceRequestTask posts it in the background, and
 * displayOccurrences rebuilds the list from the reply. The host must implement
 * PostOccurrenceStart, or onAttach throws.
 */
package com.jalbevo.lss.fragment.feature;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbevo.lss.R;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.ViewUtils;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OccurrenceFragment extends BaseFeatureFragment {

    /*
     * Logger tag.
     */
    private static final String TAG = "OccurrenceFragment";

    /*
     * Filter options.
     */
    private static final int DATE_SELECTION = 0;
    /**
     * Values stored in selection; any value other than DATE_SELECTION is handled as a period
     * filter.
     */
    private static final int PERIOD_SELECTION = 1;

    /*
     * Occurrence container.
     */
    private ViewGroup occurrenceContainer;

    /*
     * Event listeners.
     */
    private PostOccurrenceStart postOccurrenceListener;

    /*
     * Date range widgets.
     */
    private EditText fromDate;
    private EditText toDate;

    /*
     * Period widget.
     */
    private Spinner period;

    /*
     * User filter choice.
     */
    private int selection;
    /**
     * Last checked filter button, clicked again in onResume to reapply its layout and selection.
     */
    private RadioButton radioChoice;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * Inflate fragment layout
         */
        View view = inflater.inflate(R.layout.fragment_occurrence, container, false);

        /*
         * Initialize widgets.
         */
        fromDate = view.findViewById(R.id.occ_date_from);
        toDate = view.findViewById(R.id.occ_date_to);
        period = view.findViewById(R.id.occ_period);
        occurrenceContainer = view.findViewById(R.id.occurrences);

        /*
         * Setup date pickers for date fields.
         */
        ViewUtils.dateUsingPicker(fromDate);
        ViewUtils.dateUsingPicker(toDate);

        /*
         * Create filter for period selection.
         */
        List<String> allPeriods = Arrays
                .stream(Period.values()).map(Period::title).collect(Collectors.toList());
        // The spinner shows Period titles in enum order, and Period.from maps the chosen title
        // back to its constant.
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_dropdown_item, allPeriods);
        period.setAdapter(periodAdapter);

        /*
         * Initiate choice listeners.
         */
        view.findViewById(R.id.date_range_choice).setOnClickListener(v -> {
            RadioButton button = (RadioButton)v;
            // Only a click that leaves the button checked changes state: it shows its own input
            // group, hides the other one, and records the choice.
            if(button.isChecked()) {
                radioChoice = button;
                view.findViewById(R.id.date_range_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.period_layout).setVisibility(View.GONE);
                selection = DATE_SELECTION;
            }
        });
        view.findViewById(R.id.period_choice).setOnClickListener(v -> {
            RadioButton button = (RadioButton)v;
            if(button.isChecked()) {
                radioChoice = button;
                view.findViewById(R.id.date_range_layout).setVisibility(View.GONE);
                view.findViewById(R.id.period_layout).setVisibility(View.VISIBLE);
                selection = PERIOD_SELECTION;
            }
        });

        /*
         * Default is filter via date range.
         */
        view.findViewById(R.id.date_range_choice).performClick();

        /*
         * Validate date range.
         */
        toDate.addTextChangedListener(new DateWatcher(toDate, fromDate));
        // Each field is checked against the other: after an edit to either date, DateWatcher
        // resets that field to the other date if the two would cross.
        fromDate.addTextChangedListener(new DateWatcher(fromDate, toDate));

        /*
         * Display occurrence.
         */
        view.findViewById(R.id.view_occurrence).setOnClickListener(v -> startDisplayOccurrenceService());

        /*
         * Post occurrence.
         */
        view.findViewById(R.id.post_occurrence).setOnClickListener(v -> postOccurrenceListener.openPostOccurrence());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clicking the remembered button again reapplies visibility and selection. This relies on
        // the default click in onCreateView having set radioChoice.
        radioChoice.performClick();
    }

    /*
     * Validate inputs and start display occurrence service.
     */
    private void startDisplayOccurrenceService() {
        try {
            Date from;
            Date until;
            Calendar calendar = Calendar.getInstance();
            // Current zone offset plus daylight-saving offset in milliseconds, e.g. 7200000 at
            // UTC+2. Both bounds are moved back by this amount.
            int zoneOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

            /*
             * Set date range if date filter-ing is selected.
             */
            if (selection == DATE_SELECTION) {

                /*
                 * Start and end date.
                 */
                from = Constants.Format.DATE.parse(fromDate.getText().toString());
                // from starts at midnight of the start date and is moved back by the offset, e.g.
                // two hours earlier at UTC+2.
                from.setTime(from.getTime() - zoneOffset);
                calendar.setTime(Constants.Format.DATE.parse(toDate.getText().toString()));
                // Adding a day and then taking away one millisecond makes the end inclusive: a to
                // date of 5 March becomes 5 March 23:59:59.999 before the offset shift.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                until = calendar.getTime();
                until.setTime(until.getTime() - zoneOffset);

            /*
             * Set date range if period filter-ing is selected.
             */
            } else {
                // A title that matches no Period falls back to TODAY.
                Period selectedPeriod = Period.from(period.getSelectedItem().toString());

                // The calendar is cut to today's midnight. The end bound is then today at
                // 23:59:59.999 for every period, and only the start moves back, e.g.
                // LAST_ONE_MONTH starts at midnight one month earlier.
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                /*
                 * Start and end date.
                 */
                from = selectedPeriod.mapper.apply(calendar.getTime());
                from.setTime(from.getTime() - zoneOffset);
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MILLISECOND, -1);
                until = calendar.getTime();
                until.setTime(until.getTime() - zoneOffset);
            }

            /*
             * Request body.
             */
            String body = "{\"siteId\":\"" + SessionUtils.getSite(getContext()) + "\", " +
                    "\"fromDate\":\"" + Constants.Format.DATE_TIME.format(from) + "\", " +
                    "\"toDate\":\"" + Constants.Format.DATE_TIME.format(until) + "\"}";

            // The body carries the session site and both bounds in DATE_TIME format. Each click
            // starts a new task because a task runs only once.
            new OccurrenceRequestTask(body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (ParseException e) {
            // An empty or malformed date field ends here with only a log entry, so no request is
            // sent and the list stays as it was.
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "Parsing date time for fire incident", e);
        }
    }

    /*
     * Utility to display occurrence.
     */
    private void displayOccurrence(LayoutInflater inflater, JSONObject occurrence) throws JSONException {

        /*
         * Inflate item view.
         */
        View item = inflater.inflate(R.layout.occurrence, occurrenceContainer, false);

        /*
         * Occurrence number.
         */
        TextView number = item.findViewById(R.id.number);
        // Numbers run from 1 in the order the items are added, because the container is cleared
        // before each batch.
        number.setText(String.valueOf(occurrenceContainer.getChildCount() + 1));
        number.setTextAppearance(R.style.TextAppearanceBoldLarge);
        number.setTextSize(48);

        /*
         * Subject.
         */
        TextView subject = item.findViewById(R.id.subject);
        subject.setText(occurrence.getString("subject"));
        subject.setTextAppearance(R.style.TextAppearanceBoldLarge);
        subject.setTextSize(23);

        /*
         * Date time.
         */
        ZonedDateTime datetime = LocalDateTime
                .from(Constants.Format.NEW_DATE_TIME.parse(occurrence.getString("dateTime")))
                .atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault());
        // dateTime is read as a UTC date-time, shifted to the device zone, and shown as separate
        // date and time fields.
        TextView date = item.findViewById(R.id.date);
        date.setText(Constants.Format.NEW_DATE.format(datetime));
        TextView time = item.findViewById(R.id.time);
        time.setText(Constants.Format.NEW_TIME.format(datetime));

        /*
         * Occurrence details.
         */
        TextView details = item.findViewById(R.id.details);
        details.setText(occurrence.getString("occurrence"));

        /*
         * Add occurrence view to parent container.
         */
        occurrenceContainer.addView(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        /*
         * The hosting activity.
         */
        if (context instanceof PostOccurrenceStart) {
            postOccurrenceListener = (PostOccurrenceStart) context;
        } else {
            // Attaching to a host that lacks PostOccurrenceStart fails here, because the post
            // button calls the listener directly.
            throw new RuntimeException(context.toString() +
                    " must implement PostOccurrenceStart");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        /*
         * Remove hosting activity.
         */
        postOccurrenceListener = null;
    }

    /*
     * Populate with occurrences.
     */
    private void displayOccurrences(String body) {
        // A null body leaves the current list untouched.
        if(body == null) {
            return;
        }

        /*
         * Inflater to generate views.
         */
        LayoutInflater inflater = getLayoutInflater();

        /*
         * Parse the response.
         */
        JSONObject response = JsonUtils.parseJson(body);
        // The reply must hold a data array, and each entry must hold subject, dateTime and
        // occurrence strings. A bad entry stops the loop, and earlier entries stay shown.
        try {
            /*
             * Fetch all the occurrences.
             */
            JSONArray occurrences = response.getJSONArray("data");

            /*
             * Always repaint the container as users can click
             * on the button multiple times.
             */
            occurrenceContainer.removeAllViews();

            /*
             * Display all occurrences.
             */
            for (int idx = 0; idx < occurrences.length(); idx += 1) {

                /*
                 * Display current occurrence.
                 */
                displayOccurrence(inflater, occurrences.getJSONObject(idx));
            }
        } catch (Exception e) {
            LoggerUtils.log(TAG, e);
            Log.e(TAG, "Parsing occurrence list", e);
        }
    }

    /*
     * Async task to fetch occurrences
     */
    private class OccurrenceRequestTask extends AsyncTask<Void, Void, Map<String, String>> {

        private final String requestBody;

        private OccurrenceRequestTask(String requestBody) {
            this.requestBody = requestBody;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String,String> doInBackground(Void... nothing) {
            // Posts the JSON window to the occurrence endpoint with the session user.
            return HttpUtils.postRequest(
                    SessionUtils.getUser(getContext())
                    , requestBody
                    , Constants.EndPoints.Feature.OCCURRENCE_BOOK_URL);
        }

        @Override
        public void onPostExecute(Map<String, String> response) {
            /*
             * Possible on rotation.
             */
            if(OccurrenceFragment.this.listener == null) {
                return;
            }

            /*
             * Inform listener.
             */
            listener.onProcessComplete();

            /*
             * Process body and determine success status.
             */
            String body = response.get("result");
            // Success needs transport status "success" and a body JsonUtils treats as successful.
            // Otherwise a popup shows, and dismissing it reports the failure to the host.
            if(!"success".equals(response.get("status")) || !JsonUtils.isSuccess(body)) {
                String errorTitle = "success".equals(response.get("status")) ?
                        JsonUtils.getSuccess(body) : JsonUtils.getError(body);
                failurePopup(errorTitle, dialogInterface -> listener.onProcessFailure());
                return;
            }

            /*
             * Proceed to display occurrences.
             */
            displayOccurrences(body);
        }
    }

    /*
     * Utility to keep the field's date from being later than the constraint's date.
     */
    private class DateWatcher implements TextWatcher {

        /**
         * field is the date being edited, and constraint is the other date it must not cross.
         */
        private EditText field;
        private EditText constraint;

        DateWatcher(EditText field, EditText constraint) {
            this.field = field;
            this.constraint = constraint;
        }

        Date toDate(String date) {
            try {
                return Constants.Format.DATE.parse(date);
            } catch (ParseException e) {
                LoggerUtils.log(TAG, e);
                Log.e(TAG, "Parsing date time for fire incident", e);
            }
            // An unparsable date is logged and treated as the current moment, so validation still
            // runs, against now.
            return Calendar.getInstance().getTime();
        }

        @Override
        public void afterTextChanged(Editable s) {

            /*
             * Retrieve the latest values for the fields.
             */
            String latestString = field.getText().toString();
            // There is nothing to compare while either field is empty.
            if (latestString.isEmpty()) {
                return;
            }
            Date latest = toDate(latestString);

            /*
             * Reference data.
             */
            String referenceDateString = constraint.getText().toString();
            if (referenceDateString.isEmpty()) {
                return;
            }
            Date referenceDate = toDate(referenceDateString);

            if (!validate(latest, referenceDate)) {
                // Setting the text fires this watcher again. The new value equals the constraint,
                // so validate passes and the chain stops.
                field.setText(referenceDateString);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        boolean validate(Date latest, Date referenceDate) {
            // field == toDate compares against the fragment's to-date EditText. The to date must
            // not be before the from date, and the from date must not be after the to date, e.g. a
            // from date of 10 March with a to date of 5 March resets from to 5 March.
            return field == toDate ? !latest.before(referenceDate) : !latest.after(referenceDate);
        }
    }

    /*
     * An interface that handles event to post occurrence.
     */
    public interface PostOccurrenceStart {

        /*
         * Open post occurrence screen.
         */
        void openPostOccurrence();
    }

    /**
     * Each period pairs its spinner title with a function that maps today's midnight to the start
     * of the window.
     */
    private enum Period {

        /*
         * Today.
         */
        TODAY("Today", Function.identity()),

        /*
         * Last one month.
         */
        LAST_ONE_MONTH("Last one month", date -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTime();
        }),

        /*
         * Last two months.
         */
        LAST_TWO_MONTHS("Last two months", date -> {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -2);
            return calendar.getTime();
        });

        private final String title;

        private final Function<Date, Date> mapper;

        Period(String title, Function<Date, Date> mapper) {
            this.title = title;
            this.mapper = mapper;
        }

        static Period from(String period) {
            return Arrays.stream(Period.values())
                    .filter(item -> item.title.equals(period))
                    .findFirst()
                    .orElse(TODAY);
        }

        String title() {
            return title;
        }
    }
}
