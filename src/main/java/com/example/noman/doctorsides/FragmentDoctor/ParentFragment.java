package com.example.noman.doctorsides.FragmentDoctor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The superclass of every screen: binds the {@link view} fields and {@link onClick} methods by
 * their names and holds the helpers that the screens share.
 */
public class ParentFragment extends AppCompatDialogFragment {

    public View mFragView;

    /**
     * Sets each {@link view} field of the target, and of its superclasses below this one, to the view
     * in {@link #mFragView} whose id is the field's name, and makes each {@link onClick} method the
     * click handler of the view whose id is the method's name. Fields without such a view, or of
     * another type, are left as they are.
     */
    public void initAnnotation(final Object target) {
        String pkg = getContext().getPackageName();
        for (Class<?> type = target.getClass(); type != null && type != ParentFragment.class; type = type.getSuperclass()) {
            bind(target, type, pkg);
        }
    }

    private void bind(final Object target, Class<?> type, String pkg) {
        for (Field field : type.getDeclaredFields()) {
            if (!field.isAnnotationPresent(view.class)) continue;
            View v = findById(field.getName(), pkg);
            if (v == null || !field.getType().isInstance(v)) continue;
            try {
                field.setAccessible(true);
                field.set(target, v);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        for (final Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(onClick.class)) continue;
            View v = findById(method.getName(), pkg);
            if (v == null) continue;
            method.setAccessible(true);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    try {
                        method.invoke(target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private View findById(String name, String pkg) {
        int id = getResources().getIdentifier(name, "id", pkg);
        return id == 0 || mFragView == null ? null : mFragView.findViewById(id);
    }

    /** Pages of a ViewPager that this screen hosts; screens with pages override it. */
    public Fragment getItem(int position) {
        return null;
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /** A toast shown once the keyboard of a dialog's input is hidden. */
    public void showToastHide(String msg) {
        Activity activity = getActivity();
        if (activity != null && activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        showToast(msg);
    }

    public boolean isEntered(String s) {
        return s != null && s.trim().length() > 0;
    }

    public void removeError(TextInputLayout til) {
        til.setError(null);
        til.setErrorEnabled(false);
    }

    /** Upper-cases the first letter of a text longer than 2 characters, as the push service does. */
    public String capFirst(String s) {
        return s != null && s.length() > 2 ? s.substring(0, 1).toUpperCase() + s.substring(1) : s;
    }

    /** "yyyy-MM-dd" becomes "dd MonthName, yyyy"; other lengths come back unchanged. */
    public String convertDate(String date) {
        if (date == null || date.length() < 8 || date.length() > 10) return date;
        String[] parts = date.split("-");
        if (parts.length != 3) return date;
        String[] months = {"January", "February", "March", "April", "May", "June", "July",
                "August", "September", "October", "November", "December"};
        try {
            return parts[2] + " " + months[Integer.parseInt(parts[1]) - 1] + ", " + parts[0];
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * "HH:mm[:ss]" as 12-hour "hh:mm AM/PM". A server time is UTC and is first moved to the
     * device's zone; other values are already local. Other lengths come back unchanged.
     */
    public String convertTime(String time, boolean isServerTime) {
        if (time == null || time.length() < 5 || time.length() > 8) return time;
        if (isServerTime) time = shiftZone(time, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
        String[] parts = time.split(":");
        int hours = Integer.parseInt(parts[0]);
        String amPm = hours < 12 ? "AM" : "PM";
        hours = hours % 12 == 0 ? 12 : hours % 12;
        return (hours < 10 ? "0" + hours : "" + hours) + ":" + parts[1] + " " + amPm;
    }

    /** A server (UTC) "HH:mm:ss" as the device's 24-hour "HH:mm:ss". */
    public String convertT(String time) {
        return shiftZone(time, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    /** A device-local "HH:mm[:ss]" as UTC "HH:mm:ss". */
    public String getGMTFromLocal(String time) {
        return shiftZone(time, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    private String shiftZone(String time, TimeZone from, TimeZone to) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(time.length() == 5 ? "HH:mm" : "HH:mm:ss", Locale.US);
            in.setTimeZone(from);
            Date parsed = in.parse(time);
            SimpleDateFormat out = new SimpleDateFormat("HH:mm:ss", Locale.US);
            out.setTimeZone(to);
            return out.format(parsed);
        } catch (Exception e) {
            return time;
        }
    }

    /** The current UTC time as "yyyy-MM-dd HH:mm:ss". */
    public String getGMT() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A round avatar with the first letter of the text. */
    public Drawable getTextDrawable(String text) {
        final String letter = text == null || text.length() == 0 ? "" : text.substring(0, 1).toUpperCase();
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape()) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                Rect bounds = getBounds();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(bounds.height() / 2f);
                canvas.drawText(letter, bounds.centerX(), bounds.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
            }
        };
        drawable.getPaint().setColor(Color.rgb(0x15, 0x65, 0xC0));
        drawable.setIntrinsicWidth(96);
        drawable.setIntrinsicHeight(96);
        return drawable;
    }

    /** "" when the password may be used, otherwise what is wrong with it. */
    public String getPasswordStrength(String password) {
        return password.length() < 6 ? "Password must be at least 6 characters" : "";
    }

    public String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /** A price with digit grouping, e.g. 3000 as "3,000". */
    public String formatNumber(int n) {
        return NumberFormat.getIntegerInstance(Locale.US).format(n);
    }

    /** The fragment with this tag in the activity or in any screen's child fragments, or null. */
    public Fragment getFragment(String tag) {
        return findFragment(getActivity().getSupportFragmentManager(), tag);
    }

    private Fragment findFragment(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        for (int i = 0; found == null && i < manager.getFragments().size(); i++) {
            Fragment f = manager.getFragments().get(i);
            if (f != null && f.isAdded()) found = findFragment(f.getChildFragmentManager(), tag);
        }
        return found;
    }
}
