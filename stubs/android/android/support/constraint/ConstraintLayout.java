// Stand-in for the constraint layout library's ConstraintLayout: a RelativeLayout, into whose rules
// ConstraintSet.applyTo turns the connections (a layout XML uses RelativeLayout's attributes).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {

    /**
     * Has none of the library's constraint fields.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams {

        public static final int MATCH_CONSTRAINT = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
