/*
 * Reads the current theme's primary dark color through the wrapped activity and paints the status
 * bar with it on API 21 and later. setThemeAndApply switches the theme first, so that the color is
 * read from the new theme.
 */
package com.tortelor.stwidgets.Helpers;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.tortelor.stwidgets.R;

public class ThemeApplier {
    Activity activity;

    public ThemeApplier(Activity activity) {
        this.activity = activity;
    }

    public int resolveColorAttr(int resAttr) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = activity.obtainStyledAttributes(
                            typedValue.data, new int[] { resAttr });
        // If the attribute cannot be resolved, the default 0 is returned, which is a fully
        // transparent color.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public int getPrimaryDarkColor() {
         return resolveColorAttr(R.attr.colorPrimaryDark);
    }

    public void applyStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Without this flag, setStatusBarColor has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getPrimaryDarkColor());
        }
    }

    public void setThemeAndApply(int themeId) {
        activity.setTheme(themeId);
        applyStatusBarColor();
    }
}
