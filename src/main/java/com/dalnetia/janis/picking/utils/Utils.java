package com.dalnetia.janis.picking.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.dalnetia.janis.picking.JanisPickingApp;
import com.dalnetia.janis.picking.clients.Client;
import com.dalnetia.janis.picking.models.Order;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Helpers shared by the whole app: logging, the active client, text and number formatting, weight
 * checks, view animations and the keyboard-wedge barcode reader.
 */
public class Utils {

    public static final String LOG = "Janis";

    /**
     * Types for getAnimation: 0 fades in, 1 slides in from the left, 2 fades out and 3 slides out
     * to the left.
     */
    public static final int ANIMATION_FADE_IN = 0;
    public static final int ANIMATION_FADE_OUT = 2;

    /**
     * logcat cuts longer lines, so longInfo splits at this length.
     */
    private static final int LOG_CHUNK_LENGTH = 4000;

    /**
     * Characters typed so far by a keyboard-wedge scanner, until its Enter completes the code.
     */
    private static final StringBuilder barcodeBuffer = new StringBuilder();

    /**
     * A callback that receives a value, such as the code read by readBarcode.
     */
    public interface Runnable<T> {
        void run(T value);
    }

    // ---------------------------------------------------------------------------------------------
    // Logging

    /**
     * Null messages (e.g. an exception without message) are logged as "null".
     */
    public static void log(String message) {
        Log.d(LOG, String.valueOf(message));
    }

    /**
     * Logs text of any length in pieces that logcat keeps whole.
     */
    public static void longInfo(String text) {
        String remaining = String.valueOf(text);
        while (remaining.length() > LOG_CHUNK_LENGTH) {
            Log.i(LOG, remaining.substring(0, LOG_CHUNK_LENGTH));
            remaining = remaining.substring(LOG_CHUNK_LENGTH);
        }
        Log.i(LOG, remaining);
    }

    // ---------------------------------------------------------------------------------------------
    // App and client

    /**
     * A beta build is installed under a package name ending in "beta".
     */
    public static boolean isBetaBuild() {
        return JanisPickingApp.get().getPackageName().endsWith("beta");
    }

    /**
     * The client of this session (the hash set at login) or else the one saved on the device.
     * Returns null when neither names a known client.
     */
    public static Client getActiveClient(Context context) {
        String hash = DataHolder.getInstance().getClientHash();
        if (isEmpty(hash)) {
            hash = Client.getSavedClient(context);
        }
        try {
            return new Client(hash);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes Picasso load images through the active client's HTTP client. Picasso keeps the first
     * instance it is given, so later calls change nothing.
     */
    public static void setPicassoInstance(Context context) {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext())
                    .downloader(new OkHttp3Downloader(OkHttpFactory.getInstance().getOkHttpClient(context)))
                    .build());
        } catch (IllegalStateException e) {
            log("Picasso instance already set");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Screen

    /**
     * Whether the screen is wider than tall right now.
     */
    public static boolean inLandscapeMode(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * Logs the screen size and returns its density bucket, e.g. "xhdpi".
     */
    public static String getDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String density;
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) density = "ldpi";
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) density = "mdpi";
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) density = "hdpi";
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) density = "xhdpi";
        else if (metrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH) density = "xxhdpi";
        else density = "xxxhdpi";
        log("Screen: " + metrics.widthPixels + "x" + metrics.heightPixels + " " + density);
        return density;
    }

    // ---------------------------------------------------------------------------------------------
    // Views and animations

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setPaddingTop(View view, int paddingTop) {
        view.setPadding(view.getPaddingLeft(), paddingTop, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void fadeIn(View view, int duration) {
        fadeIn(view, duration, null);
    }

    /**
     * Shows the view and fades it in; onEnd runs once it is fully shown.
     */
    public static void fadeIn(View view, int duration, final java.lang.Runnable onEnd) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(duration).withEndAction(new java.lang.Runnable() {
            @Override
            public void run() {
                if (onEnd != null) onEnd.run();
            }
        });
    }

    public static void fadeOut(View view, int duration) {
        fadeOut(view, duration, null);
    }

    /**
     * Fades the view out and hides it (GONE); onEnd runs after that. The alpha is set back to 1,
     * so a plain setVisibility(VISIBLE) shows the view again.
     */
    public static void fadeOut(final View view, int duration, final java.lang.Runnable onEnd) {
        view.animate().alpha(0f).setDuration(duration).withEndAction(new java.lang.Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
                if (onEnd != null) onEnd.run();
            }
        });
    }

    /**
     * Builds the animation of the given type (see ANIMATION_FADE_IN) for the caller to start on
     * the view. The types that show the view make it VISIBLE at once, so that it is drawn and
     * animated; the types that hide it set it GONE when they end.
     */
    public static Animation getAnimation(int type, final View view, int duration) {
        Animation animation;
        switch (type) {
            case ANIMATION_FADE_IN:
                animation = new AlphaAnimation(0f, 1f);
                break;
            case 1:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                break;
            case ANIMATION_FADE_OUT:
                animation = new AlphaAnimation(1f, 0f);
                break;
            default:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
                break;
        }
        animation.setDuration(duration);
        final boolean shows = type == ANIMATION_FADE_IN || type == 1;
        if (shows) {
            view.setVisibility(View.VISIBLE);
        } else {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    // ---------------------------------------------------------------------------------------------
    // Keyboard-wedge scanner

    /**
     * Keys that can be part of a scanned code (letters, digits, '-', '.', '/') and Enter, which
     * ends it.
     */
    public static boolean isValidKey(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
                || keyCode == KeyEvent.KEYCODE_MINUS
                || keyCode == KeyEvent.KEYCODE_PERIOD
                || keyCode == KeyEvent.KEYCODE_SLASH
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Takes the characters a keyboard-wedge scanner types one key at a time. A line end completes
     * the code, which goes to callback; the buffer then starts empty for the next code. An Enter
     * with nothing typed is ignored.
     */
    public static void readBarcode(String character, Runnable<String> callback) {
        String code = null;
        synchronized (barcodeBuffer) {
            if (character.equals("\n") || character.equals("\r")) {
                if (barcodeBuffer.length() > 0) {
                    code = barcodeBuffer.toString();
                    barcodeBuffer.setLength(0);
                }
            } else {
                barcodeBuffer.append(character);
            }
        }
        if (code != null) callback.run(code);
    }

    // ---------------------------------------------------------------------------------------------
    // Text, numbers and JSON

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * False for null, "", "." and any other text Double.parseDouble rejects.
     */
    public static boolean isValidDouble(String text) {
        if (text == null) return false;
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Rounds half up to the given decimals, e.g. round(0.3456, 3) is 0.346.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Drops everything after the second decimal, e.g. 219.999 gives 219.99.
     */
    public static double truncateDecimals(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.DOWN).doubleValue();
    }

    /**
     * The text before the first dot, e.g. "346.0" gives "346"; text without a dot is returned as
     * is.
     */
    public static String removeCharsAfterDot(String text) {
        int dot = text.indexOf('.');
        return dot < 0 ? text : text.substring(0, dot);
    }

    /**
     * Whether the typed weight in kilograms exceeds the ordered weight in grams by more than the
     * percentage, e.g. "1.2" against 1000 with 15 is above (1200 > 1150). Text that is not a
     * number ("" or ".") is never above.
     */
    public static boolean weightIsAboveThreshold(String weightInKg, double orderedWeightInGrams, int thresholdPercentage) {
        if (!isValidDouble(weightInKg)) return false;
        double weightInGrams = round(Double.parseDouble(weightInKg) * 1000, 3);
        return weightInGrams > round(orderedWeightInGrams * (100 + thresholdPercentage) / 100d, 3);
    }

    /**
     * Whether the typed weight in kilograms falls short of the ordered weight in grams by more
     * than the percentage, e.g. "0.8" against 1000 with 15 is below (800 < 850). Text that is not
     * a number ("" or ".") is never below.
     */
    public static boolean weightIsBelowThreshold(String weightInKg, double orderedWeightInGrams, int thresholdPercentage) {
        if (!isValidDouble(weightInKg)) return false;
        double weightInGrams = round(Double.parseDouble(weightInKg) * 1000, 3);
        return weightInGrams < round(orderedWeightInGrams * (100 - thresholdPercentage) / 100d, 3);
    }

    public static JSONArray arrayToJSONArray(List<String> list) {
        return new JSONArray(list);
    }

    /**
     * Each element as text; a missing (null) array gives an empty list.
     */
    public static ArrayList<String> JSONArrayToArrayList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Time and dates

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on, e.g. 1020 gives "17:00".
     */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    /**
     * Whole minutes in the given seconds.
     */
    public static long getMinutes(int seconds) {
        return seconds / 60;
    }

    /**
     * Seconds as whole minutes, e.g. 1500 gives "25 min".
     */
    public static String formatMinutes(int seconds) {
        return getMinutes(seconds) + " min";
    }

    /**
     * Today at 00:00:00.000, local time.
     */
    public static Calendar getDateAtBeginningOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * "dd/MM/yyyy HH:mm - HH:mm", with the end date too when the span ends on another day.
     */
    public static String formatSpanBetweenDates(Date start, Date end) {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String endText = day.format(start).equals(day.format(end))
                ? hour.format(end) : day.format(end) + " " + hour.format(end);
        return day.format(start) + " " + hour.format(start) + " - " + endText;
    }

    /**
     * The order's shipping date in the device's date format, followed by its shipping hours when
     * both are known. Null when the order has no shipping date.
     */
    public static String buildShippingDateString(Context context, Order order) {
        if (order.getShippingDate() == null) return null;
        String text = android.text.format.DateFormat.getDateFormat(context).format(order.getShippingDate());
        if (order.getShippingStartHour() != null && order.getShippingEndHour() != null) {
            java.text.DateFormat hour = android.text.format.DateFormat.getTimeFormat(context);
            text += " " + hour.format(order.getShippingStartHour()) + " - " + hour.format(order.getShippingEndHour());
        }
        return text;
    }

    // ---------------------------------------------------------------------------------------------
    // Files and other apps

    /**
     * Writes the bytes to the app-private file of that name (see Context.openFileOutput),
     * replacing it.
     */
    public static void inputStreamToFile(String fileName, byte[] content, Context context) throws IOException {
        FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            output.write(content);
        } finally {
            output.close();
        }
    }

    /**
     * Downloads the URL with the system's download manager into the app's Download folder under
     * fileName, with a notification. Returns the download id that its completion broadcast
     * carries.
     */
    public static long downloadFileFromUrl(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }

    /**
     * Opens the dialer with the number; a device without a dialer only logs it.
     */
    public static void startPhoneCallIntent(Context context, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log("No dialer for " + phoneNumber);
        }
    }
}
