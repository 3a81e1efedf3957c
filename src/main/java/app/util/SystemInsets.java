package app.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import c0.e0_2;
import c0.m0_2;
import c0.y0_2;

import u.f_2;

public abstract class SystemInsets {

    public static void applyInsetsPadding(Activity activity) {
        if (activity == null) return;
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView == null) return;
        // Pads the content view's first child when it has one, otherwise the content view itself.
        if (rootView instanceof ViewGroup) {
            if (((ViewGroup)rootView).getChildCount() > 0) {
                rootView = ((ViewGroup)rootView).getChildAt(0);
            }
        }
        // Padding is captured once, so each callback adds the insets to the original values
        // instead of stacking on earlier ones.
        final int padL = rootView.getPaddingLeft();
        final int padT = rootView.getPaddingTop();
        final int padR = rootView.getPaddingRight();
        final int padB = rootView.getPaddingBottom();
        m0_2.N(rootView, new e0_2() {
            @Override
            public y0_2 a(View v, y0_2 insets) {
                f_2 in = insets.f(y0_2.n_2.c() | y0_2.n_2.a());
                v.setPadding(padL + in.a, padT + in.b, padR + in.c, padB + in.d);
                return insets;
            }
        });
        m0_2.D(rootView);
    }

}
