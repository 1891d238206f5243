package com.jalbevo.lss.fragment.feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalbevo.lss.R;
import com.jalbevo.lss.db.User;
import com.jalbevo.lss.to.ImageDetails;
import com.jalbevo.lss.utils.Constants;
import com.jalbevo.lss.utils.HttpUtils;
import com.jalbevo.lss.utils.LoggerUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.jalbevo.lss.utils.StringUtils;
import com.jalbevo.lss.utils.ViewUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

/**
 * tracks the work day of the user: start of work, breaks, resuming and end of work.
 */
public class TrackerFragment extends BaseFeatureFragment {

    /** user current user state */
    private String userState;

    /** user state change event listener */
    private UserStateChangeListener stateListener;

    /**
     * {@inheritDoc}
     * here we map the current user state and display the appropriate options
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracker, container, false);
        View startButton = view.findViewById(R.id.start);
        View stopButton = view.findViewById(R.id.stop);
        View resumeButton = view.findViewById(R.id.resume);
        View endButton = view.findViewById(R.id.end);
        View logout = view.findViewById(R.id.logout);

        // Start and end both open the camera. onActivityResult decides from userState whether the
        // photo starts or ends the work day.
        startButton.setOnClickListener(view1 -> accessCamera());
        stopButton.setOnClickListener(view1 -> pauseWork());
        resumeButton.setOnClickListener(view1 -> resumeWork());
        endButton.setOnClickListener(view1 -> accessCamera());
        logout.setOnClickListener(view1 -> logout());

        // restrict display options based on user state.
        userState = SessionUtils.getState(getContext());
        // getState must not return null, because switching on a null String throws
        // NullPointerException.
        switch (userState) {
            // An empty state, meaning nothing is recorded yet, is handled like a finished day:
            // only start and logout stay visible.
            case "":
            case Constants.UserState.END_WORK:
                stopButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                break;
            // While working, only break, end and logout stay visible.
            case Constants.UserState.START_WORK:
            case Constants.UserState.RESUME_WORK:
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                break;
            // On a break, only resume and logout stay visible.
            case Constants.UserState.START_BREAK:
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                break;
            // An unknown state hides every option, including logout. The only way forward is the
            // failure popup, whose dismissal calls onEndWork.
            default:
                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                logout.setVisibility(View.GONE);

                LoggerUtils.log(getClass().getSimpleName(), LoggerUtils.Type.INFO, "InvalidUserState: [ " + userState + " ]");
                failurePopup("Invalid User state from server", dialog -> stateListener.onEndWork());
                break;
        }

        return view;
    }

    /**
     * start the default user event work.
     * it is the whole working time of the user.
     *
     * @param image starting position image
     */
    private void startWork(Bitmap image) {
        // Starting work has no confirmation step, unlike ending it.
        changeState(Constants.UserState.START_WORK, "startTime", image, () -> stateListener.onStartWork());
    }

    /**
     * pause the current work time of the user for break.
     */
    private void pauseWork() {
        changeState(Constants.UserState.START_BREAK, "breakTime", () -> stateListener.onPauseBreak());
    }

    /**
     * resume the user work from a previously paused state.
     */
    private void resumeWork() {
        changeState(Constants.UserState.RESUME_WORK, "resumeTime", () -> stateListener.onResumeWork());
    }

    /**
     * end the user work for the day, post selecting an end image.
     *
     * @param image ending position image
     */
    private void endWork(Bitmap image) {
        // The request is sent only after the user confirms. Cancelling drops the captured image
        // and leaves the state unchanged.
        confirm(() -> changeState(Constants.UserState.END_WORK, "endTime", image, () -> stateListener.onEndWork()));
    }

    /**
     * signals a logout event.
     * clients supposed to handle from highest level.
     */
    private void logout() {
        stateListener.onLogout();
    }

    /**
     * end workday confirmation dialog window
     *
     * @param runnable action to perform, after dialog confirmed
     */
    private void confirm(Runnable runnable) {
        Context context = getContext();
        View view = ViewUtils.confirmDisplay(context, getLayoutInflater(), (ViewGroup) getView(), "Are you sure you want to end work?");
        AppCompatDialog dialog = ViewUtils.dialog(context, view, null);

        ViewGroup footer = view.findViewById(R.id.footer);
        // This relies on the footer's first child holding cancel at index 0 and confirm at index
        // 1. Reordering the layout swaps the actions.
        ViewGroup buttonContainer = (ViewGroup) footer.getChildAt(0);
        Button cancel = (Button) buttonContainer.getChildAt(0);
        Button confirm = (Button) buttonContainer.getChildAt(1);

        cancel.setOnClickListener(view1 -> dialog.dismiss());
        confirm.setOnClickListener(view1 -> {
            // The dialog is dismissed before the action runs, so it is gone before the request
            // starts.
            dialog.dismiss();
            runnable.run();
        });
        dialog.show();
    }

    /**
     * {@inheritDoc}
     * opens the default camera for capture images.
     */
    @Override
    protected void accessCamera() {
        // When mayRequestCamera returns false, no capture is launched and the state is unchanged
        // until the button is tapped again.
        if (!mayRequestCamera()) {
            return;
        }
        // ACTION_IMAGE_CAPTURE
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    }

    /**
     * {@inheritDoc}
     * handles the captured image from the camera. <br/>
     * {@link TrackerFragment#startWork(Bitmap)} when no work is in progress (no state / "END WORK") <br/>
     * {@link TrackerFragment#endWork(Bitmap)} otherwise <br/>
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored.
        if ((requestCode == REQUEST_CAMERA) && (resultCode == Activity.RESULT_OK)) {
            // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap
            // under the "data" extra.
            Bitmap takenImage = (Bitmap) data.getExtras().get("data");
            // This uses the userState read in onCreateView. Any value other than empty or END_WORK
            // ends the day.
            if (!"".equals(userState) && !Constants.UserState.END_WORK.equals(userState))
                endWork(takenImage);
            else
                startWork(takenImage);
        }
    }

    /**
     * user state change with image capture, used for "START WORK" and "END WORK"
     *
     * @param state      current state of the user
     * @param timeKey    title for post data specific for an event
     * @param takenImage the image capture for event as evidence
     * @param runnable   runnable for post processing
     */
    private void changeState(String state, String timeKey, Bitmap takenImage, Runnable runnable) {
        // Device wall-clock time is converted to UTC before sending. For example, 09:30 at offset
        // +04:00 is sent as 05:30 UTC.
        ZonedDateTime now = LocalDateTime.now()
                .atOffset(ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))
                .atZoneSameInstant(ZoneOffset.UTC);
        String formatted = Constants.Format.NEW_DATE_TIME.format(now);

        String image = StringUtils.toString(takenImage);
        // The images array element is ImageDetails.toString(), so that output has to be a JSON
        // object.
        ImageDetails imageDetails = new ImageDetails(image, "image.png", "image/png");

        String userRequest = "{" +
                "\"siteId\":\"" + SessionUtils.getSite(getContext()) + "\", " +
                "\"workStatus\":\"" + state + "\", " +
                "\"" + timeKey + "\":\"" + formatted + "\", " +
                "\"images\":[" + imageDetails + "]" +
                "}";

        // The new state is stored only when the server reports success (see
        // StateChangeTask.onPostExecute).
        new StateChangeTask(state, userRequest, runnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * user state change without image capture, used for "START BREAK" and "RESUME WORK"
     *
     * @param state    current state of the user
     * @param timeKey  title for post data specific for an event
     * @param runnable runnable for post processing
     */
    private void changeState(String state, String timeKey, Runnable runnable) {
        ZonedDateTime now = LocalDateTime.now()
                .atOffset(ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))
                .atZoneSameInstant(ZoneOffset.UTC);
        String formattedTime = Constants.Format.NEW_DATE_TIME.format(now);

        // This has the same body shape as the image variant, without the images array.
        String userRequest = "{" +
                "\"siteId\":\"" + SessionUtils.getSite(getContext()) + "\", " +
                "\"workStatus\":\"" + state + "\", " +
                "\"" + timeKey + "\":\"" + formattedTime + "\"" +
                "}";

        new StateChangeTask(state, userRequest, runnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * {@inheritDoc}
     * the host has to implement {@link UserStateChangeListener}.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here on attach guarantees the cast below succeeds and stateListener is set
        // before any button can fire.
        if (!(context instanceof UserStateChangeListener)) {
            throw new RuntimeException(context.toString() + " must implement UserStateChangeListener");
        }
        stateListener = (UserStateChangeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing listener makes any in-flight task's onPostExecute return early after detach.
        listener = null;
    }

    /**
     * simple interface for user state change listener
     */
    public interface UserStateChangeListener {

        /**
         * Called on the main thread after the server accepted START_WORK and the session state was
         * saved.
         */
        void onStartWork();

        void onPauseBreak();

        void onResumeWork();

        /**
         * Also called when the invalid-state popup is dismissed, without any server call.
         */
        void onEndWork();

        void onLogout();

    }

    /**
     * posts a user state change to the server.
     */
    private class StateChangeTask extends AsyncTask<Void, Void, Map<String, String>> {

        /**
         * The state that is written to the session only if the post succeeds.
         */
        private String state;

        private String requestBody;

        private Runnable postSuccess;

        /**
         * constructor
         *
         * @param state       current state of the user
         * @param requestBody json body parameter for post method
         * @param postSuccess runnable post success handler
         */
        StateChangeTask(String state, String requestBody, Runnable postSuccess) {
            this.state = state;
            this.requestBody = requestBody;
            this.postSuccess = postSuccess;
        }

        @Override
        public void onPreExecute() {
            listener.onProcessStart();
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            User user = SessionUtils.getUser(getContext());
            return HttpUtils.postRequest(user, requestBody, Constants.EndPoints.Feature.WORK_TRACKER);
        }

        @Override
        public void onPostExecute(Map<String, String> result) {
            // If the fragment was detached mid-request, the result is dropped and the session
            // state is not updated.
            if (listener == null)
                return;

            listener.onProcessComplete();
            HttpUtils.handleResponse(result,
                    message -> {
                        // The session state is saved before the callback, so whatever the listener
                        // shows next reads the new state. This fragment's userState field is not
                        // refreshed.
                        SessionUtils.updateState(getContext(), state);
                        postSuccess.run();
                    },
                    message -> failurePopup(message, dialog -> {
                    })
            );
        }
    }
}
