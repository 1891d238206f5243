// Stand-in for the support library's AppCompatDialog: the framework's Dialog does the work.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;

/**
 * No AppCompat theme or delegate is applied here, unlike the support library's dialog.
 */
public class AppCompatDialog extends Dialog {

    public AppCompatDialog(Context context) {
        super(context);
    }
}
