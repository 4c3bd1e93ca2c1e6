/*
 * Static helpers used across the app: chunked logging, conversion between stored yyyy-MM-dd date
 * text and d MMM, yyyy display text, and filling spinners and radio groups from DataItem lists.
 * parseDate and resolveDateFormat choose a format by the length of the string and then call
 * getFormatedDate or formatSQLDate. The database helpers turn a model class into its table name
 * with NamingHelper and read one newest row through BaseModel.findWithQuery, returning 0 when
 * there is no row or SQLite fails. The only state written between calls is the pattern and matcher
 * pair that isValidEmail overwrites.
 */
package com.valroto.cdic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aquery.AQuery;
import com.valroto.cdic.models.BaseModel;
import com.valroto.cdic.models.DataItem;
import com.valroto.cdic.models.Form;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.util.NamingHelper;
import com.pixplicity.easyprefs.library.Prefs;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.angmarch.views.NiceSpinner;
import org.apache.commons.lang3.StringUtils;
import org.ocpsoft.prettytime.PrettyTime;

public class Utils {

    /**
     * The local part is letters, digits, underscore or hyphen, optionally in dot-separated parts;
     * the domain is alphanumeric labels, and the last label must be at least two letters.
     */
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Both fields are replaced on every isValidEmail call and hold only the latest email check.
     */
    private static Pattern pattern;
    private static Matcher matcher;

    public static Activity currentActivity;

    public static void log(String text) {
        if(text == null) return;
        // Logcat cuts long entries, so the text goes out in 1000-character pieces; a
        // 2500-character string runs i = 0..2 and logs 0-1000, 1000-2000 and 2000-2500. A length
        // that is an exact multiple of 1000, including zero, ends with an empty piece.
        for(int i = 0; i <= text.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            end = end > text.length() ? text.length() : end;
            Log.d(Constants.LOG_TAG, text.substring(start, end));
        }
    }

    public static void logE(String text) {
        if(text == null) return;
        // Same 1000-character chunking as log, at error level.
        for(int i = 0; i <= text.length() / 1000; i++) {
            int start = i * 1000;
            int end = (i + 1) * 1000;
            end = end > text.length() ? text.length() : end;
            Log.e(Constants.LOG_TAG, text.substring(start, end));
        }
    }

    public static String formatDate(int year, int month, int day, String pattern) {
        // Month is zero-based as in Calendar, and the pattern is applied in the device's default
        // locale.
        Calendar gc = new GregorianCalendar(year, month, day);
        Date date = new Date(gc.getTimeInMillis());
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    public static String formatSQLDate(String sqlDate) {
        if(TextUtils.isEmpty(sqlDate)) return "";
        // Only a 10-character yyyy-MM-dd value is converted; any other non-empty text is returned
        // unchanged, and a 10-character value that fails to parse gives an empty string.
        if(sqlDate.length() != 10) return sqlDate;

        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
            Date date = parser.parse(sqlDate);

            SimpleDateFormat format = new SimpleDateFormat("d MMM, yyyy");
            String formattedDate = format.format(date);

            return formattedDate;
        } catch (Exception e) {
            logE("formatSQLDate() Error parsing date -> " + e.getMessage() + " : " + sqlDate);
        }

        return "";
    }

    public static String getCurrentDateFormated() {
        Calendar currDate = new GregorianCalendar();
        // The time of day is dropped because only year, month and day go through formatDate.
        return formatDate(currDate.get(Calendar.YEAR), currDate.get(Calendar.MONTH),  currDate.get(Calendar.DAY_OF_MONTH), "d MMM, yyyy");
    }

    /**
     * The result can be up to maxCharacters + 3 long because of the appended ellipsis; a null str
     * throws.
     */
    public static String truncateString(final String str, final int maxCharacters) {
        // Check we need to truncate
        if(str.length() > maxCharacters) {

            // Return the truncated string
            return str.substring(0, maxCharacters) + "...";
        }

        return str;
    }

    public static Date getFormatedDate(final String date) {
        return getFormatedDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date getFormatedDate(final String date, String format) {
        // Starting from the current time means a failed parse returns "now" rather than null.
        Date d = new Date();
        // Locale.US keeps English month names parseable regardless of device language.
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        try {
             d = parser.parse(date);
        } catch (Exception e) {
            log("getFormatedDate() Error parsing date -> " + e.getMessage());
        }

        return d;
    }

    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Matching is case-insensitive and the first hit wins; no match also returns 0, the same as a
     * match on the first item.
     */
    public static int getSpinnerItemIndex(Spinner spinner, String searchString) {
        int index = 0;
        for (int i=0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).toString().equalsIgnoreCase(searchString)){
                index = i;
                break;
            }
        }

        return index;
    }

    public static void sendLocalBroadcast(Context context, String action) {
        // The intent carries only the action, so receivers registered with LocalBroadcastManager
        // in this process get no extras.
        Intent msgRcv = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgRcv);
    }

    public static String getFormatedPrice(long price) {
        // US grouping, so 1234567 becomes 1,234,567.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        return df.format(price);
    }

    public static String getFormatedPrice(float price) {
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        // The float is formatted with up to three fraction digits, so 1234.5f gives 1,234.5.
        return df.format(price);
    }

    public static boolean isValidEmail(final String hex) {
        if(TextUtils.isEmpty(hex)) return false;

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(hex);
        return matcher.matches();
    }

    public static void populateDataItemsSpinner(NiceSpinner spinner, List<? extends DataItem> items, int selectedItemId) {
        List<String> list = new ArrayList<>();
        // A blank first entry lets the spinner show no choice, which shifts every item one
        // position down.
        list.add("");

        int selectedIndex = -1;
        int index = 0;

        for(DataItem patient : items) {
            // Ids are compared after a cast to int; if several items match, the last one is
            // selected.
            if ((int) patient.getItemId() == selectedItemId) {
                selectedIndex = index;
            }

            list.add(patient.getName());

            index++;
        }

        spinner.attachDataSource(list);
        if(selectedIndex != -1)
            spinner.setSelectedIndex(selectedIndex  + 1);
    }

    public static void populateDataItemsRadioGroup(Context context, RadioGroup group, List<? extends DataItem> items, int selectedItemId) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each button gets a 16-unit bottom margin to space the rows.
        params.setMargins(0,0,0,16);
        for(DataItem provider : items) {
            RadioButton rb = new RadioButton(context);
            rb.setText(provider.getName());
            // The full long id is kept as the tag so a handler can read which item a checked
            // button stands for.
            rb.setTag(Long.valueOf(provider.getItemId()));
            group.addView(rb, params);
            // Checking after addView lets the group track the checked button; every button whose
            // id matches is checked.
            rb.setChecked((int) provider.getItemId() == selectedItemId);
        }
    }

    public static String getDateFromTimestamp(long timestamp) {
        PrettyTime p = new PrettyTime();
        // The timestamp is in seconds and is turned into milliseconds; PrettyTime phrases it
        // relative to the present moment.
        String time = p.format(new Date(TimeUnit.SECONDS.toMillis(timestamp)));

        return time;
    }

    public static float getFloatVal(AQuery aq, int id) {
        String val =  aq.id(id).text();
        try {
            // Empty or non-numeric text, and a null text, all end in the catch and give 0.
            return Float.parseFloat(val);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    public static void showDatePicker(Context context, DateType type, final DatePickerDialog.OnDateSetListener callback) {
        showDatePicker(context, type, null, callback);
    }

    public static void showDatePicker(Context context, DateType type, final Date defDate, final DatePickerDialog.OnDateSetListener callback) {
        GregorianCalendar defCalendar = new GregorianCalendar();
        // With no default date the picker opens on today.
        if(defDate != null) defCalendar.setTime(defDate);
        GregorianCalendar currCalendar = new GregorianCalendar();

        SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder()
                .context(context)
                .callback(callback)
                .showTitle(true)
                .showDaySpinner(true)
                .defaultDate(defCalendar.get(Calendar.YEAR), defCalendar.get(Calendar.MONTH), defCalendar.get(Calendar.DAY_OF_MONTH));

        // FUTURE makes today the earliest selectable day and PAST makes it the latest; any other
        // type leaves the range open.
        if(type == DateType.FUTURE) {
            builder.minDate(currCalendar.get(Calendar.YEAR), currCalendar.get(Calendar.MONTH), currCalendar.get(Calendar.DAY_OF_MONTH));
        }
        if(type == DateType.PAST) {
            builder.maxDate(currCalendar.get(Calendar.YEAR), currCalendar.get(Calendar.MONTH), currCalendar.get(Calendar.DAY_OF_MONTH));
        }

        builder.build().show();
    }

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform default charset, so the same text can hash differently
            // under another charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255 before conversion; 16 digest
                // bytes give 32 hex characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // A byte below 0x10 keeps its leading zero, so every byte gives two digits.
                if (h.length() == 1) hexString.append('0');
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static long getMaxId(Class<?> cls) {
        try {
            String name = NamingHelper.toSQLName(cls);

            Utils.log("getMaxId() -> " + name);

            // The newest row is the one with the highest ID; the row is mapped onto BaseModel
            // whatever class was passed, since only the id is read.
            String query = "SELECT * FROM `" + name+"` ORDER BY ID DESC LIMIT 1";
            Utils.log(query);

            List<BaseModel> list = BaseModel.findWithQuery(BaseModel.class, query);

            if(list.size() > 0 ) {
                return list.get(0).getId();
            }
        } catch (SQLiteException e) {
            Utils.logE("SQLiteException: " + e.getMessage());
        }

        return 0;
    }

    public static long getLastUpdated(Class<?> cls) {
        return getLastUpdated(cls, null);
    }

    public static long getLastUpdated(Class<?> cls, String target) {
        try {
            String name = NamingHelper.toSQLName(cls);

            Utils.log("getLastUpdated() -> " + name);

            String query = "SELECT * FROM `" + name+"` ORDER BY updated DESC LIMIT 1";

            // The clinic filter applies only to the PATIENT and VISIT tables; for other tables
            // target is ignored.
            if(target != null && (name.equalsIgnoreCase("PATIENT") || name.equalsIgnoreCase("VISIT"))) {
                // The clinic id comes from the signed-in profile, so AccountManager must have a
                // profile loaded before a filtered call.
                long clinicId = AccountManager.getProfile().clinicId;

                // "own" keeps rows of the user's clinic and "other" keeps rows of every other
                // clinic; any other target value keeps the unfiltered query.
                if(target.equalsIgnoreCase("own")) {
                    query = "SELECT * FROM `" + name + "` WHERE CLINIC_ID = " + clinicId + " ORDER BY updated DESC LIMIT 1";
                } else if(target.equalsIgnoreCase("other")) {
                    query = "SELECT * FROM `" + name + "` WHERE CLINIC_ID <> " + clinicId + " ORDER BY updated DESC LIMIT 1";
                }
            }

            Utils.log(query);

            List<BaseModel> list = BaseModel.findWithQuery(BaseModel.class, query);

            if(list.size() > 0 ) {
                // Returns the updated value of the most recently updated row, or 0 below when the
                // table is empty.
                return list.get(0).updated;
            }
        } catch (SQLiteException e) {
            Utils.logE("SQLiteException: " + e.getMessage());
        }

        return 0;
    }

    public static String randomString(final int max) {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder(max);
        // Letters of both cases plus spaces
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ   abcdefghijklmnopqrstuvwxyz";
        for( int i = 0; i < max; i++ )
            sb.append( chars.charAt( rand.nextInt(chars.length()) ) );
        return sb.toString();
    }

    public static String resolveDateFormat(String date) {
        if(TextUtils.isEmpty(date)) return "";

        // A 10-character value is treated as yyyy-MM-dd and reformatted for display; longer or
        // shorter text is assumed to be display text already.
        if(date.length() == 10) {
            return formatSQLDate(date);
        } else {
            return date;
        }
    }

    public static Date parseDate(String date) {
        if(TextUtils.isEmpty(date)) return null;

        Date d =  null;

        if(date.length() == 10) {
            d = getFormatedDate(date, "yyyy-MM-dd");
        } else if(date.length() == 12 || date.length() == 11) {
            d = getFormatedDate(date, "d MMM, yyyy");
        }

        return d;
    }

    public static int getVersionCode(Context context) {
        // Stays 0 when the package cannot be looked up.
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logE("Error getting version code -> " + e.getMessage());
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getGlucoseMeter(final String glucose) {
        if(TextUtils.isEmpty(glucose)) return "";

        // Underscores become spaces and only the first character is upper-cased, so
        // "fasting_value" gives "Fasting value".
        String text = glucose.replace("_", " ");
        return StringUtils.capitalize(text);
    }

    public static Form getFormById(int id) {
        // Forms are stored as one JSON list under SURVEY_FORMS and are parsed again on every call.
        String formsJson = Prefs.getString(Constants.SURVEY_FORMS, null);
        if(!TextUtils.isEmpty(formsJson)) {
            List<Form> forms = new Gson().fromJson(formsJson, new TypeToken<List<Form>>() {
            }.getType());

            for (Form form : forms) {
                // The first form with the id is returned; null means no stored JSON or no match.
                if(form.id == id) return form;
            }
        }

        return null;
    }

    public static String capitalizeString(String str) {
        String capStr ;

        boolean capitalizeNext = false;
        // Everything is lowered first, then one letter is raised at the start and after each
        // space, period or apostrophe: "o'neil mc" becomes "O'Neil Mc".
        char[] chars = str.toLowerCase().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!capitalizeNext && Character.isLetter(chars[i])) {
                chars[i] = Character.toUpperCase(chars[i]);
                capitalizeNext = true;
            } else if (Character.isWhitespace(chars[i]) || chars[i] == '.' || chars[i] == '\'') {
                capitalizeNext = false;
            }
        }

        capStr = String.valueOf(chars);

        return capStr;
    }

    /*
        Obtains the name for a view's ID.
        @param view    View whose ID is looked up.
        @param cls    Type of class holding the ID constants.
        @return    The name of the key if found, an empty string otherwise.
    */
    public static String getIDName(View view, Class<?> cls) throws Exception {
        String query = "";
        Integer id = view.getId();
        Field[] fields = cls.getFields();
        for(int i=0;i<fields.length;i++){
            // Fields are read with a null target, so only static constants can be read; the first
            // whose Integer value equals the view ID gives the name.
            Object value = fields[i].get(null);
            if(value!=null&&value instanceof Integer){
                if(((Integer)value).intValue() == id.intValue()){
                    query = fields[i].getName();
                    break;
                }
            }
        }

        return query;
    }

    /**
     * The JVM system property cdic.server_url, when set, points the app at another server, such
     * as the stand-in server of tests and local runs.
     */
    public static String getServerAPIUrl() {
        // The property is read on each call, so setting it at runtime changes the URL returned on
        // the next call; without it the built-in default is used.
        return System.getProperty("cdic.server_url", "https://api.example/");
    }

}
