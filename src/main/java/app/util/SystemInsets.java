/*
 * Pads the activity's content view by the system bar and display cutout insets, on top of the
 * padding it already declares.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class SystemInsets {

    public static void applyInsetsPadding(Activity activity) {
        if (activity == null) return;
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView == null) return;
        // Uses the first child of the content frame when there is one, otherwise the frame itself.
        if (rootView instanceof ViewGroup) {
            if (((ViewGroup)rootView).getChildCount() > 0) {
                rootView = ((ViewGroup)rootView).getChildAt(0);
            }
        }
        // Base padding is captured once, so repeated inset passes do not stack: top padding 16
        // with a 72 inset stays 88.
        final int padL = rootView.getPaddingLeft();
        final int padT = rootView.getPaddingTop();
        final int padR = rootView.getPaddingRight();
        final int padB = rootView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets in = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(padL + in.left, padT + in.top, padR + in.right, padB + in.bottom);
                // Returning the insets unconsumed lets child views still receive them.
                return insets;
            }
        });
        // Requests a fresh pass so the padding applies even if insets were dispatched before the
        // listener was set.
        ViewCompat.requestApplyInsets(rootView);
    }

}
