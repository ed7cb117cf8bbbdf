package com.velderex.mobile.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.AuthActivity;
import com.velderex.mobile.activity.ChooseFrameActivity;
import com.velderex.mobile.activity.DetailMessageActivity;
import com.velderex.mobile.activity.MainActivity;
import com.velderex.mobile.activity.NotificationActivitiesActivity;
import com.velderex.mobile.activity.SearchActivity;
import com.velderex.mobile.activity.SettingActivity;
import com.velderex.mobile.activity.ShopActivity;
import com.velderex.mobile.activity.SingleFragmentToolbarActivity;
import com.velderex.mobile.activity.WebViewActivity;
import com.velderex.mobile.callback.BeOurCommunityCallback;
import com.velderex.mobile.callback.FeedCallback;
import com.velderex.mobile.callback.ToDoAfterUtilDownloadCallback;
import com.velderex.mobile.data.Comment;
import com.velderex.mobile.data.Contest;
import com.velderex.mobile.data.FollowingFeed;
import com.velderex.mobile.data.Group;
import com.velderex.mobile.data.Like;
import com.velderex.mobile.data.Media;
import com.velderex.mobile.data.Notification;
import com.velderex.mobile.data.PopularFeed;
import com.velderex.mobile.data.PopularProfile;
import com.velderex.mobile.data.RequestFollow;
import com.velderex.mobile.data.SearchUser;
import com.velderex.mobile.data.Story;
import com.velderex.mobile.data.SuggestedUser;
import com.velderex.mobile.data.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so every field here is shared process-wide by all callers.
 */
public class Utils {

    private static Pattern pattern;
    static {
        pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    /**
     * These formatters use the default locale and time zone, so month abbreviations follow the
     * device language while the api formats stay numeric. SimpleDateFormat keeps mutable state
     * while formatting, so a shared instance assumes calls come from one thread at a time.
     */
    public static SimpleDateFormat userDateTimeFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm");
    public static SimpleDateFormat apiDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat userDateFormat = new SimpleDateFormat("dd MMM, yyyy");
    public static SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Parses the text as an int first, so non-numeric or out-of-range text throws
     * NumberFormatException; e.g. "1234567" becomes "1,234,567". The US locale plus an explicit
     * comma separator keeps the grouping character fixed whatever the device locale is.
     */
    public static String thousandFormat(String count) {
        int number = Integer.valueOf(count);
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df.format(number);
    }

    /**
     * Same grouping for an int value; e.g. 2500 gives "2,500".
     */
    public static String thousandFormat(int number) {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df.format(number);
    }

    /**
     * Long overload for counts beyond int range; e.g. 3000000000 gives "3,000,000,000".
     */
    public static String thousandFormat(long number) {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df.format(number);
    }

    public static boolean isAdmin(int userId) {
        Context context = com.velderex.mobile.VeldeRexApp.getInstance();
        String[] adminList = context.getResources().getStringArray(
                R.array.admin_list);

        boolean isAdmin = false;
        for (int index = 0; index < adminList.length; index++) {
            // Each entry of the admin resource array is parsed as an int, so a non-numeric entry
            // throws NumberFormatException; the loop keeps scanning after a match and only the
            // final flag matters.
            int admin = Integer.valueOf(adminList[index]);
            if (userId == admin) {
                isAdmin = true;
            }
        }

        return isAdmin;
    }
    public static boolean isAdmin() {
        // Without a signed-in session nobody counts as an admin.
        if(VeldeRexApp.getInstance().getSession()==null) return false;

        String userId =String.valueOf(VeldeRexApp.getInstance().getSession().getUserid());
        Context context = com.velderex.mobile.VeldeRexApp.getInstance();
        String[] adminList = context.getResources().getStringArray(
                R.array.admin_list);

        boolean isAdmin = false;
        for (int index = 0; index < adminList.length; index++) {
            // Here the id is compared as text, ignoring case, so a non-numeric entry simply never
            // matches instead of throwing as in the int overload.
            if (userId.equalsIgnoreCase(adminList[index])) {
                isAdmin = true;
            }
        }

        return isAdmin;
    }

    public static String formatUsername(String userName) {
        String result = "";
        // The literal text "null", as produced when a missing field is turned into a string, is
        // treated like no name; e.g. "anna" gives "@anna", while null, "" or "null" give "".
        if (userName != null && !userName.isEmpty() && !userName.equals("null")) {
            result = "@" + userName;
        }

        return result;
    }

    public static String formatedDate(Date date) {
        // Uses the shared userDateFormat, so the result is day, month abbreviation and year.
        return userDateFormat.format(date);
    }

    public static void galleryScanPict(Uri photoUri, Context context)
    {
        // ask media scanner to scan this new image
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(photoUri);
        // Broadcasts a media-scanner request so a newly saved image appears in gallery apps; the
        // URI should point at the saved file.
        context.sendBroadcast(scanFileIntent);

    }

    public static File getPictureDir(Context c) {
        File r = null;
        // With external storage mounted the folder is a VeldeRex subfolder of the shared Pictures
        // directory; otherwise it falls back to the app's private cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            r = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (r != null) {
                if (!r.exists()) {
                    // The Pictures folder is created first because mkdir makes only one level, so
                    // the subfolder could not be made without its parent.
                    r.mkdir();
                }
                r = new File(r, "VeldeRex");
            }
        } else {
            r = c.getCacheDir();
        }
        // Creates the VeldeRex subfolder (or cache directory); mkdir's result is not checked, so
        // the returned folder may still be missing if creation failed.
        if (r!=null && !r.exists()) {
            r.mkdir();
        }

        return r;
    }

    public static File getTempDir(Context c) {
        // Prefers the app cache directory and only falls back to a tmp folder under getPictureDir
        // when the cache directory is null or absent.
        File r = c.getCacheDir();

        if(r == null || !r.exists()){
            r = new File(getPictureDir(c), "tmp");
            if(!r.exists()){
                r.mkdir();
            }
        }
        return r;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Creating the destination first lets the check below treat a destination that could not
        // be created the same as a missing source: both end the call quietly.
        if(!dst.exists()){
            dst.createNewFile();
        }
        if(!dst.exists() || !src.exists()){
            return;
        }
        // Copies only into an empty destination, so an existing non-empty file is left as it is;
        // e.g. copying twice to the same path writes the bytes once and the second call does
        // nothing.
        if(dst.length()<1) {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; each pass moves at
            // most 1024 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    public static boolean hasPermission(String permission) {
        boolean isGranted = true;
        // Before Android 6.0 permissions are granted at install time, so the method reports true
        // without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStatus = ContextCompat.checkSelfPermission(VeldeRexApp.getInstance(), permission);
            isGranted = permissionStatus == PackageManager.PERMISSION_GRANTED;
        }

        return isGranted;
    }

    public static boolean hasUngrantedPermissions(Set<String> permissions) {
        // Returns true at the first permission not granted; an empty set, or any pre-6.0 device,
        // gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int permissionStatus = ContextCompat.checkSelfPermission(VeldeRexApp.getInstance(), permission);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }

        return false;
    }

    public static Set<String> findUngrantedPermission(String[] permissions) {
        // Collects the permissions still needing a grant; null or empty input gives an empty set
        // and duplicate names collapse into one entry.
        Set<String> set = new HashSet<String>();
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    set.add(permission);
                }
            }
        }

        return set;
    }

    public static void requestPermission(final Activity activity,
                                         final Fragment fragment,
                                         final String permissionName,
                                         final int requestCode,
                                         boolean hasForced) {

        // Asks for one permission, first showing an explanation dialog when hasForced is set and
        // the system says a rationale should be shown; the dialog's OK button then makes the real
        // request through the array overload. Below Android 6.0 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Nothing to ask for, so the call returns without a request.
            if (permissionName == null || permissionName.isEmpty()) {
                return;
            }

            // The rationale flag comes from the activity when one is given, otherwise from the
            // fragment; with neither it stays false and the dialog is skipped, which also keeps
            // fragment.getContext() below from being reached with a null fragment.
            boolean showRequestPermission = false;
            if (activity != null) {
                showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
            } else {
                if (fragment != null) {
                    showRequestPermission = fragment.shouldShowRequestPermissionRationale(permissionName);
                }
            }

            if (hasForced && showRequestPermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity == null ? fragment.getContext() : activity,
                        android.R.style.Theme_Material_Light_Dialog_Alert);

                builder.setTitle(R.string.request_permission_title);

                int status = -1;
                // Maps the permission to a status code that the second switch turns into a
                // message; WRITE and READ external storage share one message. An unlisted
                // permission keeps -1, so its dialog shows only the title.
                switch (permissionName) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        status = 5;
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        status = 0;
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        status = 1;
                        break;
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        status = 2;
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        status = 3;
                        break;
                    case Manifest.permission.CAMERA:
                        status = 4;
                        break;
                }

                switch (status) {
                    case 5:
                        builder.setMessage(R.string.request_permission_location_message);
                        break;
                    case 4:
                        builder.setMessage(R.string.request_permission_camera_message);
                        break;
                    case 3:
                        builder.setMessage(R.string.request_permission_microphone_message);
                        break;
                    case 2:
                        builder.setMessage(R.string.request_permission_external_storage_message);
                        break;
                    case 1:
                        builder.setMessage(R.string.request_permission_external_storage_message);
                        break;
                    case 0:
                        builder.setMessage(R.string.request_permission_phone_message);
                        break;
                }

                // The request is made only when the user taps OK; dismissing the dialog any other
                // way leaves the permission unrequested.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission(activity, fragment, new String[]{permissionName},requestCode );
                    }
                });
                builder.create().show();
            } else {
                // Fine location is asked through this path only once per install: the first call
                // clears the stored first-time flag, and every later call returns here without
                // asking.
                if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    boolean firstTime = isFirstTimeAskingPermission(VeldeRexApp.getInstance(), permissionName);
                    if(firstTime){
                        firstTimeAskingPermission(VeldeRexApp.getInstance(), permissionName, false);
                    }else{
                        return;
                    }
                }
                // Reached for every other permission, and for the first location request.
                requestPermission(activity, fragment, new String[]{permissionName},requestCode );
            }
        }

    }
    public static void requestPermissionForced(final Activity activity,
                                               final Fragment fragment,
                                               final String permissionName,
                                               final int requestCode,
                                               boolean hasForced) {

        // Same flow as requestPermission, but without the once-only rule for fine location, so the
        // system request is made every time the explanation dialog is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissionName == null || permissionName.isEmpty()) {
                return;
            }

            boolean showRequestPermission = false;
            if (activity != null) {
                showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
            } else {
                if (fragment != null) {
                    showRequestPermission = fragment.shouldShowRequestPermissionRationale(permissionName);
                }
            }

            if (hasForced && showRequestPermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        activity == null ? fragment.getContext() : activity,
                        android.R.style.Theme_Material_Light_Dialog_Alert);

                builder.setTitle(R.string.request_permission_title);

                int status = -1;
                switch (permissionName) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        status = 5;
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        status = 0;
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        status = 1;
                        break;
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        status = 2;
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        status = 3;
                        break;
                    case Manifest.permission.CAMERA:
                        status = 4;
                        break;
                }

                switch (status) {
                    case 5:
                        builder.setMessage(R.string.request_permission_location_message);
                        break;
                    case 4:
                        builder.setMessage(R.string.request_permission_camera_message);
                        break;
                    case 3:
                        builder.setMessage(R.string.request_permission_microphone_message);
                        break;
                    case 2:
                        builder.setMessage(R.string.request_permission_external_storage_message);
                        break;
                    case 1:
                        builder.setMessage(R.string.request_permission_external_storage_message);
                        break;
                    case 0:
                        builder.setMessage(R.string.request_permission_phone_message);
                        break;
                }

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission(activity, fragment, new String[]{permissionName},requestCode );
                    }
                });
                builder.create().show();
            } else {

                requestPermission(activity, fragment, new String[]{permissionName},requestCode );
            }
        }

    }

    @SuppressLint("NewApi")
    public static void requestPermission(Activity activity, Fragment fragment, String[] permissions, int requestCode) {

        // Returns without asking while a monkey test is driving the device, so no system prompt
        // appears during such runs.
        if (ActivityManager.isUserAMonkey()) {
            return;
        }

        // The result arrives in onRequestPermissionsResult of whichever activity or fragment made
        // the request, tagged with requestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null && permissions.length > 0) {
            // The activity wins when both are passed; the fragment route delivers results to the
            // fragment's own callback instead.
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                }
            }
        }
    }

    public static String getDeviceId(Context c) {
        // Uses the Firebase instance ID; if that is null or empty a random UUID is returned, which
        // is not stored anywhere, so each such call yields a different id.
        String deviceId = FirebaseInstanceId.getInstance().getId();
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
    /**
     * Maps each power of 1000 to a suffix letter; format looks up the largest key not above the
     * value, and TreeMap keeps the keys ordered for that lookup.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<Long, String>();
    static {
        suffixes.put(1_000L, "K");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }
    /**
     * Shortens a count to a few digits plus a suffix, truncating rather than rounding; e.g. 1234
     * gives "1.2K", 15000 gives "15K", 1000 gives "1K" and 999999 gives "999K".
     */
    public static String format(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE)
            value = -Long.MAX_VALUE;
        // Negative values reuse the positive formatting behind a minus sign; e.g. -2500 gives
        // "-2.5K".
        if (value < 0)
            return "-" + format(-value);
        if (value < 1000)
            return Long.toString(value); //deal with easy case

        // Never null here, because values below 1000 already returned and the smallest key is
        // 1000.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one extra digit; e.g. 1234 / (1000 / 10) = 12,
        // meaning 1.2 units.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only when the number part is below 10 units and its tenths digit is
        // not zero: 12 gives 1.2, but 10 gives 1 and 150 gives 15.
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }
	public static String createdFormat(Context context, int createdAt) {
		String result = "";
		// Treats createdAt as an age in seconds and picks the largest whole unit that fits, using
		// 30-day months and 7-day weeks with truncating division; e.g. 200000 seconds is 0 weeks
		// but 2 days, giving "2" plus the day resource text. Zero or negative ages fall through to
		// the seconds branch and print as they are.
		int monthAgo = createdAt/2592000;
		int weekAgo = createdAt/604800;
		int daysAgo = createdAt/86400;
		int hoursAgo = createdAt/3600;
		int minutesAgo = createdAt/60;
		
		if(monthAgo > 0){
			result = monthAgo+context.getResources().getString(R.string.mon);
		}else if(weekAgo > 0){
			result = weekAgo+context.getResources().getString(R.string.wek);
		}else if(daysAgo > 0){
			result = daysAgo+context.getResources().getString(R.string.day);
		}else if(hoursAgo > 0){
			result = hoursAgo+context.getResources().getString(R.string.hor);
		}else if(minutesAgo > 0){
			result = minutesAgo+context.getResources().getString(R.string.min);
		}else{
			result = createdAt+context.getResources().getString(R.string.sec);
		}
		
		return result;
	}

	public static String timeMessage(long createdInSeconds, Context context) {
		String result = "";
		// Same unit ladder as createdFormat plus 365-day years, but each unit uses a formatted
		// string resource, choosing the plural variant when the count exceeds 1; e.g. 90 seconds
		// gives the singular minute message with 1.
		int year = (int) (createdInSeconds/31536000);
		int month = (int) (createdInSeconds/2592000);
		int week = (int) (createdInSeconds/604800);
		int day = (int) (createdInSeconds/86400);
		int hour = (int) (createdInSeconds/3600);
		int minute = (int) (createdInSeconds/60);

		if (year > 0) {
			result = context.getString(year > 1 ? R.string.time_messeage_in_year_plural: R.string.time_messeage_in_year, year);
		} else if (month > 0) {
			result = context.getString(month > 1 ? R.string.time_messeage_in_month_plural: R.string.time_messeage_in_month, month);
		} else if (week > 0) {
			result = context.getString(week > 1 ? R.string.time_messeage_in_week_plural: R.string.time_messeage_in_week, week);
		} else if (day > 0) {
			result = context.getString(day > 1 ? R.string.time_messeage_in_day_plural: R.string.time_messeage_in_day, day);
		} else if (hour > 0) {
			result = context.getString(hour > 1 ? R.string.time_messeage_in_hour_plural: R.string.time_messeage_in_hour, hour);
		} else if (minute > 0) {
			result = context.getString(minute > 1 ? R.string.time_messeage_in_minute_plural: R.string.time_messeage_in_minute, minute);
		}else{
			// Ages of zero or less are shown as one second, so the message never reads zero or
			// negative seconds.
			createdInSeconds = createdInSeconds > 0? createdInSeconds: 1;
			result = context.getString(createdInSeconds > 1 ? R.string.time_messeage_in_second_plural: R.string.time_messeage_in_second, createdInSeconds);
		}

		return result;
	}

    public static String timeGroupDetailMessage(long createdInSeconds) {
        // The argument is subtracted from the current time, so it must be an age in seconds rather
        // than a timestamp; the resulting instant is printed as weekday, day, month and year in
        // the default locale and time zone.
        long timeDifference = (System.currentTimeMillis() - (createdInSeconds*1000));
        final Date date = new Date(timeDifference);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, dd MMM yyyy");
        String dateFormatted = simpleDateFormat.format(date);
        return dateFormatted;
    }
    public static String timeDetailMessage(long createdInSeconds) {
        // Same age-to-instant conversion, printed as hour and minutes with an AM/PM marker.
        long timeDifference = (System.currentTimeMillis() - (createdInSeconds*1000));
        final Date date = new Date(timeDifference);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
        String dateFormatted = simpleDateFormat.format(date);
        return dateFormatted;
    }
    
    public static void setStatusText(final Context context, TextView statusText, String text, boolean isHashtagOnly, final SpannableString spanString) {
    	// Scans text once, marking runs that begin with '#' or '@' (or, when isHashtagOnly is set,
    	// a fixed domain token with or without a scheme or www prefix) and end at a space, '!',
    	// newline, '.', ',' or the last character, then attaches a clickable span to each run in
    	// spanString. spanString must hold the same characters as text, because indexes found in
    	// text are used for its spans.
    	int startIndexOfHashtag = -1;
    	for(int index = 0; index < text.length(); index++){
    		// A second '#' or '@' inside an open run does not restart it, so "#a#b " becomes one
    		// span over "#a#b".
    		if(text.charAt(index) == '#' || text.charAt(index) == '@'){
                if (startIndexOfHashtag == -1) {
                    startIndexOfHashtag = index;
                }
            } else if(isHashtagOnly && index+8 < text.length() && text.charAt(index) == 'p' && text.charAt(index + 1) == 'i' && text.charAt(index + 2) == 'c' && text.charAt(index + 3) == 'm' && text.charAt(index + 4) == 'i' && text.charAt(index + 5) == 'x' && text.charAt(index + 6) == '.' && text.charAt(index + 7) == 'i' && text.charAt(index + 8) == 't'){
                // velderex.it links start a clickable span like tags do
                if (startIndexOfHashtag == -1) {
                    // This branch matches the nine-character domain token starting at the current
                    // character, compared one character at a time; the bound index+8 < length
                    // keeps every charAt in range.
                    startIndexOfHashtag = index;
                }
            } else if(isHashtagOnly && index+15 < text.length() && text.charAt(index) == 'h' && text.charAt(index + 7) == 'p'&& text.charAt(index + 8) == 'i'&& text.charAt(index + 9) == 'c'&& text.charAt(index + 10) == 'm'&& text.charAt(index + 11) == 'i'&& text.charAt(index + 12) == 'x'&& text.charAt(index + 13) == '.'&& text.charAt(index + 14) == 'i'&& text.charAt(index + 15) == 't'){
                if (startIndexOfHashtag == -1) {
                    startIndexOfHashtag = index;
                }
            } else if(isHashtagOnly && index+16 < text.length() && text.charAt(index) == 'h' && text.charAt(index + 8)=='p'&& text.charAt(index + 9) == 'i'&& text.charAt(index + 10) == 'c'&& text.charAt(index + 11) == 'm'&& text.charAt(index + 12) == 'i'&& text.charAt(index + 13) == 'x'&& text.charAt(index + 14) == '.'&& text.charAt(index + 15) == 'i'&& text.charAt(index + 16) == 't'){
                if (startIndexOfHashtag == -1) {
                    startIndexOfHashtag = index;
                }
            } else if(isHashtagOnly && index+12 < text.length() && text.charAt(index) == 'w' && text.charAt(index + 4) == 'p'&& text.charAt(index + 5) == 'i'&& text.charAt(index + 6) == 'c'&& text.charAt(index + 7) == 'm'&& text.charAt(index + 8) == 'i'&& text.charAt(index + 9) == 'x'&& text.charAt(index + 10) == '.'&& text.charAt(index + 11) == 'i'&& text.charAt(index + 12) == 't'){
                if (startIndexOfHashtag == -1) {
                    startIndexOfHashtag = index;
                }
            } else if(text.charAt(index) == ' ' || index == text.length() - 1 || text.charAt(index) == '!' || text.charAt(index) == '\n' || text.charAt(index) == '.' || text.charAt(index) == ',' ){
    			// Terminators met outside a run are ignored.
    			if(startIndexOfHashtag != -1){
    				final int begin;

    				// At the last character the run ends after it, so a final word is kept whole,
    				// even when that character is punctuation: in "hi #cat" the '#' is at 3 and
    				// the span covers 3 to 7. For an inner space or punctuation the terminator
    				// itself is left out.
    				if(index == text.length() - 1){
    					begin = index + 1;
    				}else{
    					begin = index;
    				}
    				
    				final String tag = text.substring(startIndexOfHashtag, begin);
    				
    				   ClickableSpan clickableSpan = new ClickableSpan() {
    					    @Override
    					    public void onClick(View textView) {
                                // The first character picks the action: '#' opens the hashtag
                                // screen without the '#', '@' opens a profile looked up by
                                // username, and anything else is treated as a link and opened in
                                // the in-app web view.
                                if (tag.charAt(0) == '#') {
                                    // When the context is already the toolbar activity the hashtag
                                    // is handled in place instead of stacking a new screen.
                                    if (context instanceof SingleFragmentToolbarActivity) {
                                        ((SingleFragmentToolbarActivity) context).onHashtagClicked(tag.substring(1));
                                    } else {
                                        Intent newIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                                        newIntent.setData(Uri.parse("velderex://hashtag/"));
                                        newIntent.putExtra("hashtag", tag.substring(1));
                                        context.startActivity(newIntent);
                                    }
                                } else if (tag.charAt(0) == '@') {
                                    // The profile is requested with id 0 and the tag text, '@'
                                    // included, as the username; on the bundle path the tag is
                                    // also trimmed.
                                    if (context instanceof FeedCallback) {
                                        ((FeedCallback) context).onUserSelected(User.buildUri(0), tag, "");
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("uri", User.buildUri(0));
                                        bundle.putString("username", tag.trim());
                                        bundle.putString("name", "");

                                        context.startActivity(new Intent(context, SingleFragmentToolbarActivity.class)
                                                .putExtras(bundle)
                                        );
                                    }
                                }else{
                                    Intent browserIntent = new Intent(context, WebViewActivity.class);
                                    browserIntent.putExtra("url",tag);
                                    context.startActivity(browserIntent);
                                }
    					    }    					
    					    @Override
    					    public void updateDrawState(TextPaint ds) {// override updateDrawState
    					        // Colours the run with the app's primary colour and drops the
    					        // default link underline.
    					        ds.setColor(context.getResources().getColor(R.color.primary_color));
    					        ds.setUnderlineText(false); // set to false to remove underline
    					    }
    					};
    					// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span;
    					// resetting the start lets the next run begin.
    					spanString.setSpan(clickableSpan, startIndexOfHashtag, begin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    					startIndexOfHashtag = -1;
    				}
    			}
    		}

        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the spans
        // would draw but never respond.
        statusText.setMovementMethod(LinkMovementMethod.getInstance());
        // Only in full-text mode are web URLs detected and their default URLSpans replaced, so
        // taps go through LinkSpan instead of the system handler.
        if (!isHashtagOnly) {
            Linkify.addLinks(spanString, Linkify.WEB_URLS);
            URLSpan[] urls = spanString.getSpans(0, spanString.length(), URLSpan.class);
            for (URLSpan span : urls) {
                makeLinkClickable(spanString, span, context);
            }
        }

        statusText.setText(spanString);

    }

    public static void setPosted(Context context, TextView postDesc, String poster, int postStatus, int postTypeFlag, long createdAt) {
        // Builds the post header line: an optional prefix naming the poster from the poster JSON,
        // a word for the post type, an icon drawn over two placeholder spaces and, for
        // postTypeFlag 1, a relative age from createdFormat.
        String postText = "";
        int startIndex = 0;
        int endIndex = 0;
        try {
            // An empty value or the JSON text "[]" means no poster; a malformed object or one
            // without "name" falls back to the same unknown prefix through the catch.
            if (poster != null && !poster.isEmpty() && !poster.equals("[]")) {
                JSONObject object = new JSONObject(poster);
                String name = object.getString("name");

                postText = context.getResources().getString(R.string.post_on) + " ";
                // The bold name span starts at the space before the name; e.g. with a prefix of
                // length 8 the span runs from 7 to the end of the name.
                startIndex = postText.length() - 1;

                postText += name;
                endIndex = postText.length();

                postText += " " + context.getResources().getString(R.string.post_am) + " ";
            } else {
                postText = context.getResources().getString(R.string.post_un) + " ";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            postText = context.getResources().getString(R.string.post_un) + " ";
        }

        int postTypeStartIndex = 0;
        int postTypeEndIndex = 0;

        Drawable icon;
        // Each post status picks a label resource and an icon: 1 and 5 share the videocam icon, 2,
        // 4 and unknown values use the photo icon, 6 the album icon and 3 the group icon. The
        // label span again starts on the preceding space.
        switch (postStatus) {
            case 2:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.picture);
                icon = context.getResources().getDrawable(R.drawable.ic_photo_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            case 4:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.pictguide_picture);
                icon = context.getResources().getDrawable(R.drawable.ic_photo_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            case 6:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.yoyo);
                icon = context.getResources().getDrawable(R.drawable.ic_album_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            case 5:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.video);
                icon = context.getResources().getDrawable(R.drawable.ic_videocam_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            case 1:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.picture_video);
                icon = context.getResources().getDrawable(R.drawable.ic_videocam_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            case 3:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.pictguide);
                icon = context.getResources().getDrawable(R.drawable.ic_group_white_24dp);
                postTypeEndIndex = postText.length();
                break;
            default:
                postTypeStartIndex = postText.length() - 1;
                postText += context.getResources().getString(R.string.picture);
                icon = context.getResources().getDrawable(R.drawable.ic_photo_white_24dp);
                postTypeEndIndex = postText.length();
                break;
        }

        if (icon != null) {
            // setBounds gives the drawable its own size, without which it would not be drawn; the
            // two spaces added after a separating space are the range the ImageSpan replaces with
            // the icon.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
            int iconStartIndex = 0;
            int index = 0;
            postText += " ";
            index = postText.length();
            iconStartIndex = index;
            postText += "  ";
            index = postText.length();
            int iconEndIndex = index;
            postText += " ";
            // createdAt is cast to int for createdFormat, so it is expected to be an age in
            // seconds that fits in an int.
            if (postTypeFlag == 1) {
                postText += createdFormat(context, (int) createdAt);
            }

            final SpannableStringBuilder sb = new SpannableStringBuilder(postText);
            // The name span is applied only when a poster name was added; otherwise both indexes
            // stay 0.
            if (endIndex > startIndex) {
                final ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.argb(221, 0, 0, 0));
                final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
                sb.setSpan(fgcspan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.setSpan(bss, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            // The type label gets a lighter black (alpha 137) than the name (alpha 221), both
            // bold.
            if (postTypeEndIndex > postTypeStartIndex) {
                final ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.argb(137, 0, 0, 0));
                final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
                sb.setSpan(fgcspan, postTypeStartIndex, postTypeEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                sb.setSpan(bss, postTypeStartIndex, postTypeEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            sb.setSpan(imageSpan, iconStartIndex, iconEndIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            postDesc.setText(sb, TextView.BufferType.SPANNABLE);
        }
    }

    public static void setTag(final Context context, final JSONArray array, ViewGroup container, float targetWidth, List<TextView> tvList, List<ImageView> ivList, float startX, float startY) throws JSONException {
        // Places a pulsing mark and a text label for each tag in the JSON array onto container,
        // scaling tag coordinates from the width they were recorded at (base) to targetWidth and
        // offsetting them by startX and startY. tvList and ivList are cleared and refilled with
        // the created views so callers can reach them later; both must be non-null, since items
        // are added to them without a check. A missing key throws JSONException, leaving views
        // already added in place.
        if (tvList != null) {
            tvList.clear();
        }

        if (ivList != null) {
            ivList.clear();
        }


        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            final String text = item.getString("text");
            float x = item.getInt("x");
            float y = item.getInt("y");
            float baseWidth = item.getInt("base");
            String xDirection = item.getString("xdirection");
            String yDirection = item.getString("ydirection");
            // e.g. base 1080 and targetWidth 540 give ratio 0.5, so a tag at x=400 lands at
            // startX+200.
            final float ratio = targetWidth / baseWidth;
            float px = startX + x * ratio;
            float py = startY + y * ratio;

            // Subtracting half the mark size centres the mark on the tag point.
            float topMargin = py - (context.getResources().getDimensionPixelOffset(R.dimen.mark_width)/2);
            float leftMargin = px - (context.getResources().getDimensionPixelOffset(R.dimen.mark_width)/2);

            RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(
                    context.getResources().getDimensionPixelOffset(R.dimen.mark_width),
                    context.getResources().getDimensionPixelOffset(R.dimen.mark_width)
            );

            final ImageView bigMark = new ImageView(context);

            bigMark.setImageResource(R.drawable.item_mark);
            bigMark.setLayoutParams(markParams);

            bigMark.setX(leftMargin);
            bigMark.setY(topMargin);

            final ObjectAnimator scaleDown_x = ObjectAnimator.ofFloat(bigMark, "scaleX", 1.3f, 1f);
            final ObjectAnimator scaleDown_y = ObjectAnimator.ofFloat(bigMark, "scaleY", 1.3f, 1f);

            final AnimatorSet scaleAnim = new AnimatorSet();
            scaleAnim.setDuration(500);
            // Each mark starts 500 ms after the previous one, so the marks pulse in order: index 0
            // at once, index 2 after one second.
            scaleAnim.setStartDelay(index * 500);
            scaleAnim.play(scaleDown_x).with(scaleDown_y);

            scaleAnim.start();
            // After each pulse the same set restarts with a delay as long as the whole sequence,
            // keeping the marks in step, but only while the mark is still in a window; a detached
            // mark stops looping.
            scaleAnim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (bigMark.getWindowToken() != null) {
                        scaleAnim.setStartDelay(array.length() * 500);
                        scaleAnim.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Restarts the pulse when the mark is attached again and its animation is not already
            // running.
            bigMark.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!scaleAnim.isStarted()) {
                        scaleAnim.start();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });

            RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            TextView textView = new TextView(context);
            textView.setText(text);
            // measure(0, 0) measures with no constraints so the natural text size is known before
            // layout; it runs before the padding is set, which is why the positions below add the
            // padding back in.
            textView.measure(0, 0);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            textView.setLayoutParams(tvParams);

            // The four direction pairs choose a bubble background, and the left and right padding
            // values are swapped between right-facing and left-facing bubbles; any other pair
            // keeps the default background and padding.
            if (xDirection.equals("right") && yDirection.equals("top")) {
                textView.setBackgroundResource(R.drawable.text_top_right_tag_bg);
                textView.setPadding(
                        context.getResources().getDimensionPixelSize(R.dimen.padding_right_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_left_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag)
                );
            } else if (xDirection.equals("right") && yDirection.equals("bottom")) {
                textView.setBackgroundResource(R.drawable.text_bottom_right_tag_bg);
                textView.setPadding(
                        context.getResources().getDimensionPixelSize(R.dimen.padding_right_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_left_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag)
                );
            } else if (xDirection.equals("left") && yDirection.equals("top")) {
                textView.setBackgroundResource(R.drawable.text_top_left_tag_bg);
                textView.setPadding(
                        context.getResources().getDimensionPixelSize(R.dimen.padding_left_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_right_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag)
                );
            } else if (xDirection.equals("left") && yDirection.equals("bottom")) {
                textView.setBackgroundResource(R.drawable.text_bottom_left_tag_bg);
                textView.setPadding(
                        context.getResources().getDimensionPixelSize(R.dimen.padding_left_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_right_tag),
                        context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag)
                );
            }

            // A right-facing label starts three quarters of a mark to the right of the mark's left
            // edge; a left-facing one is placed so its right edge sits a quarter of a mark inside
            // the mark, using the measured width plus both paddings.
            if (xDirection.equals("right")) {
                float newLeft = leftMargin + ((context.getResources().getDimensionPixelOffset(R.dimen.mark_width) * 3) / 4);
                textView.setX(newLeft);
            } else {
                float newLeft = (leftMargin - (textView.getMeasuredWidth() + context.getResources().getDimensionPixelSize(R.dimen.padding_left_tag) + context.getResources().getDimensionPixelSize(R.dimen.padding_right_tag)) + (context.getResources().getDimensionPixelOffset(R.dimen.mark_width) / 4) );
                textView.setX(newLeft);
            }


            // A "top" label sits above the mark, overlapping it by a quarter mark; otherwise it
            // starts three quarters of a mark below the mark's top edge.
            if (yDirection.equals("top")) {
                float newTopView = topMargin - ((textView.getMeasuredHeight() + (context.getResources().getDimensionPixelSize(R.dimen.padding_top_bottom_tag) * 2)) + (context.getResources().getDimensionPixelOffset(R.dimen.mark_width) / 4));
                textView.setY(newTopView);
            } else {

                float newTopView = topMargin + ((context.getResources().getDimensionPixelOffset(R.dimen.mark_width) * 3) / 4);
                textView.setY(newTopView);
            }

            // The lists were cleared at the start, so index here matches the position of the views
            // just added.
            tvList.add(textView);
            ivList.add(bigMark);

            // The label is added before the mark, so the mark is drawn above it.
            container.addView(tvList.get(index));
            container.addView(ivList.get(index));

            // Tapping a label opens its text as a hashtag, the same way a caption tag does.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof SingleFragmentToolbarActivity) {
                        ((SingleFragmentToolbarActivity) context).onHashtagClicked(text);
                    } else {
                        Intent newIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                        newIntent.setData(Uri.parse("velderex://hashtag/"));
                        newIntent.putExtra("hashtag", text);
                        context.startActivity(newIntent);
                    }
                }
            });

        }

    }

	public static void flog(Object message) {
		// Debug log under a fixed tag; String.valueOf makes a null message print as "null".
		Log.d("VeldeRex", String.valueOf(message));
	}

	public static void hideKeyboard(Context context, Window win) {
        // Hides the keyboard for the window's focused view; with no focus, or a null context or
        // window, nothing happens, and failures are reported to Crashlytics rather than thrown.
        if (context != null && win != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = win.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
	}
	
	public static boolean saveImage(Context _context, File dst, Bitmap bitmap){
        // Writes the bitmap as JPEG at quality 85, replacing dst; returns true only after the
        // stream is closed, and false after logging any failure.
        try{
            FileOutputStream fos = new FileOutputStream(dst);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.close();

            return true;
        }catch(FileNotFoundException ex){
            Log.e("Utils", "FileNotFoundException:"+ex.getMessage());
        }catch(Exception e){
            Log.e("Utils", "Exception:"+e.getMessage());
        }

        return false;
    }
	
	public static void writeToFile(File file, String data){
	    // Replaces the file's contents with data in the platform default charset; write failures
	    // are logged, not thrown.
	    try {
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
	        outputStreamWriter.write(data);
	        outputStreamWriter.close();
	    }
	    catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	    } 
	}

	public static String readFromFile(File file) {

	    // Reads the whole file line by line and returns it with "\n" after every line, so a
	    // missing final newline is added and "\r\n" becomes "\n"; a missing or unreadable file
	    // gives an empty string.
	    String ret = "";

	    try {
	        InputStream inputStream = new FileInputStream(file);

	        if ( inputStream != null ) {
	            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
	            String receiveString = "";
	            StringBuilder stringBuilder = new StringBuilder();

	            while ( (receiveString = bufferedReader.readLine()) != null ) {
	                stringBuilder.append(receiveString + "\n");
	            }

	            inputStream.close();
	            ret = stringBuilder.toString();
	        }
	    }
	    catch (FileNotFoundException e) {
	        Log.e("Exception", "File not found: " + e.toString());
	    } catch (IOException e) {
	        Log.e("Exception", "Can not read file: " + e.toString());
	    }

	    return ret;
	}
	
	public static void browseExternalUrl(Context context, String url){
		try{
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
		}catch(Exception e){
			Log.e(Utils.class.getName(), "Exception:"+e.getMessage());
		}
	}
	public static boolean isTextTruncated(TextView textView) {
	    // Only the last line is checked, since with maxLines and ellipsize the ellipsis appears
	    // there; before the view is laid out there is no Layout and the answer is false.
	    if(textView == null) return false;
	    Layout layout = textView.getLayout();
	    if(layout == null) return false;
	    int lines = layout.getLineCount();
	    if (lines > 0) {
	        int ellipses = layout.getEllipsisCount(lines - 1);
	        return (ellipses > 0);
	    }

	    return false;
	}
	public static int parseVersion(String param) {
		// Turns a dotted version into an int by dropping the dots and padding to three digits: "1"
		// gives 100, "1.2" gives 120, "1.2.3" gives 123. Longer digit strings stay as they are, so
		// "1.10.2" gives 1102; an empty or non-numeric value gives 0.
		String data = param.replace(".", "");
        if(data.length()<2){
            data = data+ "00";
        }else if(data.length()<3){
            data = data+ "0";
        }

        int target = 0;
        try {
            target = Integer.valueOf(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return target;
    }

    public static float parseVersionString(String param) {
    	float result = 0f;
        try {
            // Keeps the first dot and removes any later ones before parsing, so "1.2.3" becomes
            // 1.23 and "2" becomes 2.0; a leading dot, as in ".5", is parsed as is, and failures
            // give 0.
            int index = param.indexOf(".");

            if (index > 0) {
                String integerPart = param.substring(0, index);
                String fractionPart = param.substring(index).replace(".", "");
                result = Float.parseFloat(integerPart + "." + fractionPart);
            } else {
                result = Float.parseFloat(param);
            }
        } catch (Exception ex) {
            Log.e("Utils", "Exeption:" + ex.getMessage());
        }

		return result;
	}

    public static void updateFollow(String isRequest, String statusRequest, String isFollowing, String userId){

        // Applies a follow change for one user to each locally cached table that shows follow
        // state, so the lists agree without a reload; values arrive as "1" or "0" strings.
        ContentValues updateFollower = new ContentValues();
        ContentValues updateFollowedFeed = new ContentValues();
        ContentValues updateStory = new ContentValues();
        ContentValues updateActivities = new ContentValues();
        ContentValues updateUserSearch = new ContentValues();
        ContentValues updateUserRequest = new ContentValues();
        ContentValues updateSuggestedAccount = new ContentValues();

        // Suggested accounts always get the follow state as "true" or "false", even for
        // request-based accounts.
        updateSuggestedAccount.put("isfollow", isFollowing.equals("1")? "true": "false");

        // For a request-based account being followed, only status_request is updated and the
        // follow columns stay as they are; otherwise the follow flag is written under each table's
        // own column name.
        if(isRequest.equals("1") && isFollowing.equals("1")){
            updateFollower.put("status_request", statusRequest);
            updateFollowedFeed.put("status_request", statusRequest);
            updateStory.put("status_request", statusRequest);
            updateActivities.put("status_request", statusRequest);
            updateUserSearch.put("status_request", statusRequest);
            updateUserRequest.put("status_request", statusRequest);
        }else{
            updateFollower.put("is_follower", isFollowing);
            updateFollowedFeed.put("followed", isFollowing);
            updateStory.put("followed", isFollowing);
            // Notification rows store the flag as "true"/"false" rather than "1"/"0".
            updateActivities.put("following", isFollowing.equals("1")? "true": "false");
            updateUserSearch.put("is_follower", isFollowing);
            updateUserRequest.put("is_following", isFollowing);
        }

        // userId is joined straight into each selection, so it must be a plain numeric id; the
        // column holding the user differs per table (_id, uploader, userid, user_id).
        VeldeRexApp.getInstance().getContentResolver().update(User.CONTENT_URI, updateFollower, "_id = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(PopularProfile.CONTENT_URI, updateFollowedFeed, "uploader = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(PopularFeed.CONTENT_URI, updateFollowedFeed, "uploader = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(Media.CONTENT_URI, updateFollowedFeed, "uploader = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(FollowingFeed.CONTENT_URI, updateFollowedFeed, "uploader = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(Story.CONTENT_URI, updateStory, "uploader = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(Notification.CONTENT_URI, updateActivities, "userid = "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(SearchUser.CONTENT_URI, updateUserSearch, "userid= "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(RequestFollow.CONTENT_URI, updateUserRequest, "user_id= "+userId, null);
        VeldeRexApp.getInstance().getContentResolver().update(SuggestedUser.CONTENT_URI, updateSuggestedAccount, "userid= "+userId, null);
    }

    public static void goToLoginPage(Context context, String idTopUp){
        // Always opens the login page, passing idTopUp under AuthActivity.ID_UPLOAD for the auth
        // screen.
        context.startActivity(new Intent(context, AuthActivity.class)
                .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN)
                .putExtra(AuthActivity.ID_UPLOAD, idTopUp)
        );
    }

    public static void goToLoginPage(Context context){
        // With a temporary session the user is asked to complete the profile instead of seeing the
        // login page.
        if(VeldeRexApp.getInstance().getSessionTemp() != null){
            showDialogBeOurCommunity(context, null);
        }else {
            context.startActivity(new Intent(context, AuthActivity.class)
                    .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN)
            );
        }


    }
    public static void goToLoginPageWithResult(Context context, Fragment fragment, int requestCode){
        // Like goToLoginPage but with a result: a fragment gets it in its own onActivityResult,
        // otherwise an AppCompatActivity context does; any other context starts nothing.
        if(VeldeRexApp.getInstance().getSessionTemp() != null){
            showDialogBeOurCommunity(context, null);
        }else {
            Intent intent=new Intent(context, AuthActivity.class);
            intent.putExtra(AuthActivity.ARGS_NEED_RESULT, true);
            intent.putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_LOGIN);
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof AppCompatActivity) {
                    ((AppCompatActivity) context).startActivityForResult(intent, requestCode);
                }
            }
        }
    }
    public static void showDialogBeOurCommunity(final Context context, final BeOurCommunityCallback callback){

        // Shows the complete-profile dialog. With a callback it cannot be cancelled by back or an
        // outside touch, so the user must pick an option, and the skip button reports to the
        // callback; without one, skip only closes it.
        final AppCompatDialog dialog = new AppCompatDialog(context);
        // Widens the dialog window to the full screen width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.item_dialog_complete_profile);
        TextView completeProfile = (TextView) dialog.findViewById(R.id.tv_profile_button);
        TextView laterProfile = (TextView) dialog.findViewById(R.id.tv_skip_profile);

        if(callback != null){
            dialog.setCancelable(false);
        }

        completeProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Completing goes to the edit-profile page of AuthActivity; the callback is not
                // called on this path.
                context.startActivity(new Intent(context, AuthActivity.class)
                        .putExtra(AuthActivity.ARGS_PAGE, AuthActivity.PAGE_EDITPROFILE)
                );

            }
        });

        laterProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(callback != null) callback.laterCompleteProfile();
            }
        });

        // Exceptions from show are printed and dropped, so a context that can no longer host a
        // dialog does not crash the caller.
        try{
            dialog.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void goToMainActivity(Context context, Uri data){
        // Routes a deep link through MainActivity as the "deeplinkuri" extra; CLEAR_TOP reuses a
        // running MainActivity and finishes screens above it.
        Intent mainIntent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("deeplinkuri", data);
        mainIntent.putExtras(bundle);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainIntent);
    }

    public static boolean deeplinkTargetPage(Intent intent, String pageName){
        // True when the intent's data uses the velderex scheme and its host equals pageName
        // exactly, case-sensitive unlike the dispatcher below; a null intent or data gives false.
        Uri uri = null;
        if(intent != null){
            uri = intent.getData();
        }

        if(uri != null&& uri.getScheme().equals("velderex") && uri.getHost().equals(pageName)){
            return true;
        }

        return false;
    }

    public static String getPathTargetDeeplink(Uri uri){
        List<String> paths = uri.getPathSegments();
        String path = "";

        if(paths.size() > 0 && paths != null) path = paths.get(0);

        return path;
    }

    public static void handleUriVelderexScheme(Uri data, Context context){
        String host = data.getHost();
        Intent nextIntent = null;
        List<String> paths = data.getPathSegments();
        String path = null;

        if(paths.size() > 0 && paths != null) path = paths.get(0);

        // A link without a host is ignored.
        if (host == null) {

        }else{
            if(host.equalsIgnoreCase("login")){
                Utils.goToLoginPage(context);
            } else if(host.equalsIgnoreCase("topup")){
                if (context instanceof MainActivity) {
                    ((MainActivity) context).openTopUp();
                } else {
                    goToMainActivity(context, data);
                }
            } else if(host.equalsIgnoreCase("detail") && isNumericId(path)){
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context)
                            .onMediaSelected(
                                    Media.CONTENT_URI,
                                    0,
                                    Long.parseLong(path),
                                    "false",
                                    "",
                                    ""

                            );

                } else {
                    // The photo id travels as a long under "photoid", with uploader 0.
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", Media.CONTENT_URI)
                            .putExtra("uploader", 0)
                            .putExtra("photoid", Long.parseLong(path));
                }
            } else if(host.equalsIgnoreCase("profile") && isNumericId(path)){
                if (context instanceof SingleFragmentToolbarActivity) {
                    Uri uri = User.buildUri(Long.parseLong(path));
                    ((FeedCallback) context).onUserSelected(uri,"","");
                } else {
                    // Outside the toolbar activity the profile opens as a new toolbar screen keyed
                    // by the user URI alone.
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class)
                            .putExtra("uri", User.buildUri(Long.parseLong(path)));
                }
            } else if(host.equalsIgnoreCase("contest")){
                // A numeric segment opens that contest's gallery; without one the contest list in
                // MainActivity is shown.
                if(isNumericId(path)) {
                    if (context instanceof SingleFragmentToolbarActivity) {
                        ((FeedCallback) context).onContestGalleryClicked(Contest.buildUri(Long.parseLong(path)));
                    } else {
                        nextIntent = new Intent(context, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", Contest.buildUri(Long.parseLong(path)));
                    }
                } else {
                    if(context instanceof MainActivity){
                        ((MainActivity) context).onContestClicked();
                    } else {
                        goToMainActivity(context, data);
                    }

                }
            } else if(host.equalsIgnoreCase("board")){
                if(context instanceof MainActivity){
                    ((MainActivity) context).onBoardsSlideMenuClicked(true);
                } else {
                    goToMainActivity(context, data);
                }
            } else if(host.equalsIgnoreCase("hashtag")){
                nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                nextIntent.setData(Uri.parse("velderex://hashtag/"));
                nextIntent.putExtra("hashtag", path);
            } else if(host.equalsIgnoreCase("frame")){
                // The shop opens on the frame or sticker menu with the path as category id, which
                // may be null.
                nextIntent = new Intent(context, ShopActivity.class).putExtra("targetMenu", ShopActivity.FLAG_FRAME).putExtra("categoryId", path);
            } else if(host.equalsIgnoreCase("sticker")){
                nextIntent = new Intent(context, ShopActivity.class).putExtra("targetMenu", ShopActivity.FLAG_STICKER).putExtra("categoryId", path);
            } else if(host.equalsIgnoreCase("package")){
                // Both package hosts open shop menu 5; packageid also passes the path as category
                // id.
                nextIntent = new Intent(context, ShopActivity.class).putExtra("targetMenu", 5);
            } else if(host.equalsIgnoreCase("packageid")){
                nextIntent = new Intent(context, ShopActivity.class).putExtra("targetMenu", 5).putExtra("categoryId", path);
            } else if(host.equalsIgnoreCase("story")){
                if(isNumericId(path)) {
                    if (context instanceof SingleFragmentToolbarActivity) {
                        long storyId = Long.parseLong(path);
                        ((FeedCallback) context).onDetailArticleClicked(
                                Story.buildUri(storyId),
                                0,
                                "",
                                "",
                                storyId,
                                "",
                                "",
                                ""
                        );

                    } else {
                        long storyId = Long.parseLong(path);
                        nextIntent = new Intent(context, SingleFragmentToolbarActivity.class)
                                .putExtra("uri", Story.buildUri(storyId))
                                .putExtra("photoid", storyId);
                    }
                } else {
                    // Without an id the feed opens in place only when MainActivity is current and
                    // the app's story setting is "1"; otherwise the link goes through
                    // MainActivity.
                    if(context instanceof MainActivity && VeldeRexApp.getInstance().getStory().equalsIgnoreCase("1")){
                        ((MainActivity) context).openFeedsFromDeeplink();
                    } else {
                        goToMainActivity(context, data);
                    }
                }
            } else if(host.equalsIgnoreCase("shop")){
                nextIntent = new Intent(context, ShopActivity.class);
            } else if(host.equalsIgnoreCase("create")){
                // Only the three listed kinds open the creation flow, each with its own target
                // page; any other or missing path does nothing.
                if(path != null){
                    if(path.equalsIgnoreCase("video")){
                        nextIntent = new Intent(context, ChooseFrameActivity.class).putExtra("targetPage", 3);
                    } else if(path.equalsIgnoreCase("picture")){
                        nextIntent = new Intent(context, ChooseFrameActivity.class).putExtra("targetPage", 1);
                    } else if(path.equalsIgnoreCase("yoyo")){
                        nextIntent = new Intent(context, ChooseFrameActivity.class).putExtra("targetPage", 5);
                    }
                }
            } else if(host.equalsIgnoreCase("search")){
                nextIntent = new Intent(context, SearchActivity.class);
            } else if(host.equalsIgnoreCase("notifications")){
                // Both activity hosts share one screen, differing only in the starting tab, 0 or
                // 1.
                nextIntent = new Intent(context, NotificationActivitiesActivity.class).putExtra("targetPage", 0);
            } else if(host.equalsIgnoreCase("followingactivities")){
                nextIntent = new Intent(context, NotificationActivitiesActivity.class).putExtra("targetPage", 1);
            } else if(host.equalsIgnoreCase("offaccounts")){
                if(context instanceof MainActivity){
                    ((MainActivity) context).onOfficialAccountClicked();
                } else {
                    goToMainActivity(context, data);
                }
            } else if(host.equalsIgnoreCase("browser")){
                nextIntent = new Intent(context, WebViewActivity.class);
                String scheme = path == null ? null : Uri.parse(path).getScheme();
                boolean isWebUrl = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                nextIntent.putExtra("url", isWebUrl ? path:"http://"+path);
            } else if(host.equalsIgnoreCase("settings")){
                nextIntent = new Intent(context, SettingActivity.class);
            } else if(host.equalsIgnoreCase("privatemessage")){
                // Private messages need a session; without one the login flow from goToLoginPage
                // runs. A path names the other party of the conversation, otherwise the message
                // list is shown.
                if(VeldeRexApp.getInstance().getSession() == null){
                    goToLoginPage(context);
                } else {
                    if (path != null) {
                        nextIntent = new Intent(context, DetailMessageActivity.class);
                        nextIntent.putExtra("fromid", path);
                    } else {
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).onPMClicked();
                        } else {
                            goToMainActivity(context, data);
                        }
                    }
                }
            } else if(host.equalsIgnoreCase("comment") && isNumericId(path)){
                if (context instanceof SingleFragmentToolbarActivity) {
                    // Opens the comments of a numeric photo id; the true argument is what
                    // separates this host from commentlist, which passes false.
                    long photoId = Long.valueOf(path);
                    ((FeedCallback) context).onCommentSelected(
                            photoId,
                            "",
                            0,
                            true,
                            "",
                            "",
                            ""
                    );

                } else {
                    // Bundle keys mirror the detail link: the comment URI plus the photo id as a
                    // long.
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Comment.CONTENT_URI);
                    bundle.putLong("photoid", Long.valueOf(path));
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("group_comment")){
                // Group variants pass the path as text rather than a number, so no numeric guard
                // applies.
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).onCommentSelected(
                            path,
                            "",
                            0,
                            true,
                            "",
                            "",
                            ""
                    );

                } else {
                    // Group comments carry the id as text under "feedtextid".
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Comment.CONTENT_URI);
                    bundle.putString("feedtextid", path);
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("options") || host.equalsIgnoreCase("group_options")){
                // Options links act only inside SingleFragmentToolbarActivity; elsewhere they are
                // ignored.
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).optionsClicked(path);
                }
            } else if(host.equalsIgnoreCase("share") || host.equalsIgnoreCase("group_share")){
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).onShareClicked(
                            path,
                            "",
                            "",
                            "",
                            ""
                    );

                } else {
                    // Outside the toolbar activity the share screen is chosen through targetPage 1
                    // with the photo id as text.
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("targetPage", 1);
                    bundle.putString("photoid", path);
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("likelist")){
                // likelist and grouplikelist differ only in the feedText flag, false and true.
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).onExpandLikeSelected(Like.CONTENT_URI, path, false);
                } else {
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Like.CONTENT_URI);
                    bundle.putString("photoid", path);
                    bundle.putBoolean("feedText", false);
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("grouplikelist")){
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).onExpandLikeSelected(Like.CONTENT_URI, path, true);
                } else {
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Like.CONTENT_URI);
                    bundle.putString("photoid", path);
                    bundle.putBoolean("feedText", true);
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("commentlist") && isNumericId(path)){
                if (context instanceof SingleFragmentToolbarActivity) {
                    long photoId = Long.valueOf(path);
                    ((FeedCallback) context).onCommentSelected(
                            photoId,
                            "",
                            0,
                            false,
                            "",
                            "",
                            ""
                    );

                } else {
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Comment.CONTENT_URI);
                    bundle.putLong("photoid", Long.valueOf(path));
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("groupcommentlist")){
                if (context instanceof SingleFragmentToolbarActivity) {
                    ((FeedCallback) context).onCommentSelected(
                            path,
                            "",
                            0,
                            false,
                            "",
                            "",
                            ""
                    );

                } else {
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("uri", Comment.CONTENT_URI);
                    bundle.putString("feedtextid", path);
                    nextIntent.putExtras(bundle);
                }
            } else if(host.equalsIgnoreCase("closebrowser")){
                // closebrowser finishes a WebViewActivity or steps back in the toolbar activity;
                // other contexts ignore it.
                if(context instanceof  WebViewActivity){
                    ((WebViewActivity) context).finish();
                } else if(context instanceof SingleFragmentToolbarActivity){
                    ((SingleFragmentToolbarActivity) context).onBackPressed();
                }
            } else if(host.equalsIgnoreCase("group")){
                // A group id opens that group; without one the groups feed in MainActivity is
                // shown.
                if(path != null){
                    nextIntent = new Intent(context, SingleFragmentToolbarActivity.class);
                    nextIntent.putExtra("uri", Group.CONTENT_URI);
                    nextIntent.putExtra("groupid", path);

                } else {
                    if(context instanceof MainActivity) {
                        ((MainActivity) context).openFeedsGroup();
                    } else{
                        goToMainActivity(context, data);
                    }
                }
            } else if(host.equalsIgnoreCase("picmixjob")){
                // The job page opens inside MainActivity when current, otherwise in the web view
                // with the URL kept by the application, a single title and target page 2.
                if(context instanceof MainActivity){
                    ((MainActivity) context).openVeldeRexJob();
                }else{
                    nextIntent = new Intent(context, WebViewActivity.class);
                    nextIntent.putExtra("url", VeldeRexApp.getInstance().getVelderexJobUrl());
                    nextIntent.putExtra("single_title", true);
                    nextIntent.putExtra("target_page", 2);
                }
            }

        }
        // Only branches that built an intent start an activity here; the in-place branches have
        // already acted.
        if(nextIntent != null) context.startActivity(nextIntent);
    }

    public static void settingWebview(WebSettings setting, Context context){
        // Configures a WebView for in-app pages: JavaScript, file access and DOM storage on, pages
        // fitted to the width in a single column, pinch zoom without on-screen controls, and no
        // cache, so each load goes to the network. An app marker is appended to the default user
        // agent, and from Lollipop mixed HTTP content on HTTPS pages is always loaded.
        setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setLoadWithOverviewMode(true);
		setting.setUseWideViewPort(true);
		setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(false);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setDomStorageEnabled(true);
        setting.setUserAgentString(setting.getUserAgentString() + "[VELDEREX_AN, 7.02]");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    public static Uri getShareUri(File temp) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(VeldeRexApp.getInstance().getApplicationContext(), "com.velderex.mobile.provider", temp);
        } else {
            uri = Uri.fromFile(temp);
        }
        return uri;
    }

    public static void downloadFileManually(final String fileURL, final File dest, final ToDoAfterUtilDownloadCallback callback) throws IOException {
        // Downloads fileURL into dest on a background AsyncTask and calls callback on the main
        // thread afterwards. The callback always receives dest, even after a failure that deleted
        // it, so it should check that the file exists.
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                HttpURLConnection httpConn = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    URL url = new URL(fileURL);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setDoInput(true);
                    httpConn.connect();

                    // getInputStream throws for HTTP error responses, which jumps to the catch and
                    // deletes dest, including a copy that existed before the call.
                    inputStream = httpConn.getInputStream();
                    // An existing file is removed first so the download starts from an empty file.
                    if (dest.exists()) {
                        dest.delete();
                    }
                    dest.createNewFile();
                    outputStream = new FileOutputStream(dest);

                    int bytesRead = -1;
                    byte[] buffer = new byte[4096];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    Log.e("Utils", "Exception while downloading: " + e.getMessage());
                    // The partial file is removed so a failed download does not leave truncated
                    // data behind.
                    dest.delete();
                } finally {
                    // Streams and the connection are released on every path; errors while closing
                    // are ignored.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            //do nothing
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            //do nothing
                        }
                    }
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
                return dest;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                // Runs on the main thread after the download ends; callback must not be null.
                callback.toDoAfterDownload(file);
            }
        };
        task.execute();
    }
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        // Stores the first-time flag for one permission in a private preferences file keyed by the
        // permission name; apply writes it in the background.
        SharedPreferences sharedPreference = context.getSharedPreferences("permission_first_time_flags", Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        // A permission never recorded counts as first-time, through the default true.
        return context.getSharedPreferences("permission_first_time_flags", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

    public static boolean isForeverDeniedUntilSettings(Activity activity, String permission){
        // Separates a permanent denial from a permission never asked: the rationale check is false
        // in both cases, so the stored first-time flag decides. Within this class only
        // requestPermission clears that flag, and only for ACCESS_FINE_LOCATION, so other
        // permissions report true only if callers record the flag themselves.
        if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){//get called after checking
            // if user already denied the access because this call will return false the first time
            if (!Utils.isFirstTimeAskingPermission(activity, permission)){
                return true;
            }
        }
        return false;
    }
    public static String getTypeGroup(int groupType) {
        String result = "Public";
        // Group type 2 gives "Closed" and 3 gives "Private"; 1 and any other value give "Public".
        switch (groupType){
            case 1 :
                result="Public";
                break;
            case 2 :
                result="Closed";
                break;
            case 3 :
                result="Private";
                break;
            default:
                result="Public";
                break;
        }
        return result;
    }
    public static void setAnimation(Context context, View viewToAnimate) {
    }

    private static void makeLinkClickable(final SpannableString strBuilder, final URLSpan span, final Context context)
    {
        // Swaps a Linkify URLSpan for a LinkSpan over the same range; removing the original leaves
        // a single click handler on the link.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        ClickableSpan clickable = new LinkSpan(span.getURL(), context);
        strBuilder.setSpan(clickable, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        strBuilder.removeSpan(span);
    }

    private static boolean isNumericId(String path) {
        // Accepts anything Long.parseLong accepts, including a leading minus such as "-5"; null,
        // empty, non-digit or out-of-range text gives false.
        if (path == null) return false;
        try {
            Long.parseLong(path);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
