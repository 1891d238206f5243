/*
 * Text view that shows the session's site name, looked up through SessionUtils when the view is
 * constructed and not refreshed afterwards.
 */
package com.jalbevo.lss.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.jalbevo.lss.utils.SessionUtils;

public class SiteView extends AppCompatTextView {

    public SiteView(Context context) {
        super(context);
        loadSite(context);
    }

    public SiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadSite(context);
    }

    public SiteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSite(context);
    }

    /**
     * All three constructors call this after super, so views built in code and views inflated from
     * layout XML show the same text.
     */
    private void loadSite(Context context) {
        this.setText(SessionUtils.getSiteName(context));
    }

}
