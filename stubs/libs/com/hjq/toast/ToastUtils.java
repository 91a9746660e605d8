/*
 * Stand-in for the toast library ToastUtils (com.hjq.toast), which no Maven registry serves. It
 * keeps the members the app calls: init, setStyle, setGravity and show (text or string resource).
 * A toast is a plain Android Toast with the style's view, at the gravity set at start, shown on the
 * main thread whatever thread calls show.
 */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.hjq.toast.style.IToastStyle;

public final class ToastUtils {

    private static Application sApplication;
    private static IToastStyle<?> sStyle;
    private static int sGravity = -1;
    private static int sXOffset;
    private static int sYOffset;
    private static Toast sToast;

    private ToastUtils() {
    }

    public static void init(Application application) {
        sApplication = application;
    }

    public static void setStyle(IToastStyle<?> style) {
        sStyle = style;
    }

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        sGravity = gravity;
        sXOffset = xOffset;
        sYOffset = yOffset;
    }

    public static void show(int id) {
        show(sApplication.getResources().getText(id));
    }

    public static void show(CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> showNow(text));
        }
    }

    private static void showNow(CharSequence text) {
        // A new toast replaces the one still on screen.
        if (sToast != null) {
            sToast.cancel();
        }
        Toast toast;
        if (sStyle != null) {
            toast = new Toast(sApplication);
            View view = sStyle.createView(sApplication);
            toast.setView(view);
            // The style's view holds a TextView with id android.R.id.message, where setText writes.
            toast.setText(text);
            toast.setDuration(text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(sApplication, text, text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        }
        if (sGravity != -1) {
            toast.setGravity(sGravity, sXOffset, sYOffset);
        }
        sToast = toast;
        toast.show();
    }
}
