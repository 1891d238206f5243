package com.jalbevo.lss.view.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * An auto complete text view with a delayed autocomplete behavior.
 * <p/>
 * The auto complete behavior has a delay in which the UI thread waits
 * each time. If another key is pressed, the delay is reset. The text view will not
 * perform any search or any other auto complete related behavior while the user is
 * typing his words.
 * <p/>
 * Once the user stop its typing or make a break, in other words once the delay is reached,
 * the text view will perform the filtering and display the corresponding list.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    // Delay in ms between key stroke for auto completion.
    private static final int AUTOCOMPLETE_DELAY = 500;
    /**
     * One message kind, so removing it cancels any pending search.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;

    private final Handler handler;

    public DelayAutoCompleteTextView(Context context) {
        super(context);

        // The handler binds to the looper of the constructing thread, normally the UI thread. The
        // delayed search then runs there through the unmodified superclass logic.
        this.handler = new Handler(msg -> {
            DelayAutoCompleteTextView.super
                    .performFiltering((CharSequence) msg.obj, msg.arg1);
            return true;
        });
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.handler = new Handler(msg -> {
            DelayAutoCompleteTextView.super
                    .performFiltering((CharSequence) msg.obj, msg.arg1);
            return true;
        });
    }

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.handler = new Handler(msg -> {
            DelayAutoCompleteTextView.super
                    .performFiltering((CharSequence) msg.obj, msg.arg1);
            return true;
        });
    }

    /**
     * Sends a message with a delay to the handler responsible for firing the autocompletion
     * request. If another message is already in the queue, it will be removed before inserting
     * the new message.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Each keystroke cancels the pending search and restarts the 500 ms wait, so only a 500 ms
        // pause triggers a search.
        handler.removeMessages(MESSAGE_TEXT_CHANGED);
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_TEXT_CHANGED, text), AUTOCOMPLETE_DELAY);
    }

    /**
     * Resolves the typed text to an id through the adapter's exact-match lookup.
     */
    public String valueId() {
        String displayName = this.getText().toString();
        ListAdapter adapter = this.getAdapter();
        // Empty text or an adapter of another type yields "" without touching storage.
        if (displayName.equals("") || !(adapter instanceof BaseAutoCompleteAdapter)) {
            return "";
        }
        return ((BaseAutoCompleteAdapter) adapter).valueIdFirstMatch(displayName);
    }
}
