/*
 * Describes one form input read from JSON and builds its Android view on demand. getView
 * dispatches on type to a private builder, keeps the result in the transient view field and tags
 * it with key. Builders prefill from a Submission's stored answer for key and, for patient fields,
 * from the Patient. Radio groups with an Other choice and tables keep their inner EditTexts in
 * transient fields exposed by getters, which are filled only once that builder has run. loadImage
 * needs getView to have built an image view first, and a dob date field assumes its Activity is a
 * NewSubmissionActivity.
 */
package com.valroto.cdic.models;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.aquery.query.QueryView;
import com.valroto.cdic.DateType;
import com.valroto.cdic.R;
import com.valroto.cdic.Utils;
import com.valroto.cdic.activities.NewSubmissionActivity;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class FormField implements Serializable {

    /**
     * Must be non-null, since getView switches on it; values outside the listed cases build
     * nothing.
     */
    public String type;

    /**
     * Plain choices for radio, consent, checkbox and table fields; those builders iterate it, so
     * it must be set for them.
     */
    public String[] options;

    public String label;

    /**
     * Key of the stored answer in a Submission and tag of the built view; specific keys such as
     * gender, dob or clinic_id also switch on prefill behaviour.
     */
    public String key;

    /**
     * Read only by date fields: "past" or "future", in any case, limits the picker and any other
     * text allows any date; it must be non-null there.
     */
    public String valid;

    /**
     * Image source that loadImage fetches into view.
     */
    public String url;

    public boolean required = true;

    /**
     * Choices for select fields; a numeric stored answer is matched to Option.id, any other answer
     * to Option.name.
     */
    public List<Option> values;

    @SerializedName("is_patient_field")
    public boolean isPatientField = false;

    @SerializedName("has_other")
    public boolean hasOther = false;

    /**
     * Transient, so Java serialization skips it; holds the last view built by getView and is null
     * before the first call.
     */
    transient public View view;

    Random random = new Random();

    public FormField() {}

    /**
     * Each call builds a new view and replaces view; an unrecognised type leaves view unchanged,
     * null on a first call, and that value is returned.
     */
    public View getView(Activity activity, Patient patient, Submission submission) {
        switch (type) {
            case "checkbox":
                view = getCheckboxGroup(activity, submission);
                break;
            case "radio":
            case "consent":
                view = getRadioGroup(activity, patient, submission);
                break;
            case "select":
                view = getSelect(activity, patient, submission);
                break;
            case "header":
                view = getHeaderView(activity);
                break;
            case "table":
                view = getTableField(activity, submission);
                break;
            case "number":
            case "textarea":
            case "date":
            case "text":
            case "email":
            case "tel":
                view = getTextView(activity, patient, submission);
                break;
            case "image":
                view = getImageView(activity);
                break;
            case "info":
                view = getInfoView(activity);
                break;
            case "file":
                view = getPhotoField(activity);
                break;
        }

        // The key tag lets code that holds only the view map it back to this field.
        if(view != null) view.setTag(key);

        return view;
    }

    /**
     * Renders label as HTML in bold at 16sp, one size above info text.
     */
    private View getHeaderView(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setText(Html.fromHtml(label));
        textView.setTextSize(16);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_dark));
        return textView;
    }

    private View getImageView(Activity activity) {
        return new ImageView(activity);
    }

    /**
     * Only works after getView has built an image field, because it loads url into whatever view
     * currently holds.
     */
    public void loadImage(Context context) {
        QueryView queryView = new QueryView(context);
        queryView.setView(view);
        queryView.image(url);
    }

    /**
     * Same HTML label as a header, but at 15sp and not bold.
     */
    private View getInfoView(Activity activity) {
        TextView textView = new TextView(activity);
        textView.setText(Html.fromHtml(label));
        textView.setTextSize(15);
        textView.setTextColor(activity.getResources().getColor(R.color.text_color_dark));
        return textView;
    }

    /**
     * Picks the spinner position in one pass over values; later matches overwrite earlier ones,
     * and position 0 is used when nothing matches. With values {3, Male} and {7, Female}, a stored
     * "7" compares ids and a stored "female" compares names, and both select position 1.
     */
    private View getSelect(Activity activity, Patient patient, Submission submission) {
        List<SpinnerItem> options = new ArrayList<>();
        int index = 0;
        int selectedIndex = 0;
        for (Option option : values) {
            options.add(new SpinnerItem(option.name, option));
            // if a submission was provided, default the selected
            // entry to the nth item in the values array
            if (submission != null) {
                // A null or empty answer is not numeric and equals no name, so it selects nothing;
                // digits beyond int range make parseInt throw.
                String selectedValue = submission.getValueByKey(this.key);
                if (StringUtils.isNumeric(selectedValue)) {
                    if (Integer.parseInt(selectedValue) == option.id) {
                        selectedIndex = index;
                    }
                } else {
                    if (option.name.equalsIgnoreCase(selectedValue)) {
                        selectedIndex = index;
                    }
                }
            }
            // The patient value is consulted only while the position is still 0, so 0 doubles as
            // nothing chosen yet; keys other than the three below are ignored.
            if (this.isPatientField && patient != null && selectedIndex == 0) {
                switch (this.key) {
                    case "ethnicity_id":
                        if (option.id == patient.ethnicityId) {
                            selectedIndex = index;
                        }
                        break;
                    case "clinic_id":
                        if (option.id == patient.clinicId) {
                            selectedIndex = index;
                        }
                        break;
                    case "education_id":
                        if (option.id == patient.educationId) {
                            selectedIndex = index;
                        }
                        break;
                }
            }
            index++;
        }

        Spinner spinner = new Spinner(activity);
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(activity, R.layout.spinner_item_dark, options);

        spinner.setAdapter(adapter);
        // With no match this stays 0, so the first option shows.
        spinner.setSelection(selectedIndex);

        return spinner;
    }

    /**
     * Created only when a radio field with hasOther is built and replaced on each build; otherwise
     * null.
     */
    private transient EditText otherTextField;

    /**
     * Stored answers match option text, ignoring case; an Other answer is stored as "Other (typed
     * text)". For the gender key, the patient's gender is used only while no stored answer has
     * matched. If neither matches, no button is checked.
     */
    private View getRadioGroup(Activity activity, final Patient patient, Submission submission) {
        final RadioGroup group = new RadioGroup(activity);
        int index = 0;
        // -1 means there is no button to check.
        int selectedRadioIndex = -1;
        for (String option : options) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setText(option);
            radioButton.setTextSize(15);
            group.addView(radioButton);
            if (submission != null) {
                String selectedValue = submission.getValueByKey(key);
                // selectedValue must be non-null here. With options Yes, No, Other and hasOther
                // set, a stored "Other (family)" matches the last option by its "Other (" prefix
                // and selects index 2.
                if (selectedValue.equalsIgnoreCase(option)
                        || (hasOther && index == options.length - 1 && selectedValue.startsWith(option + " ("))) {
                    selectedRadioIndex = index;
                }
            }
            // Gender prefill runs only until something is selected and needs patient.gender to be
            // non-null; a later stored match still overrides it.
            if (selectedRadioIndex == -1 && key.equalsIgnoreCase("gender") && patient != null) {
                if (patient.gender.equalsIgnoreCase(option)) {
                    selectedRadioIndex = index;
                }
            }
            index++;
        }

        group.getCheckedRadioButtonId();

        // Set selected radio button if present
        if (selectedRadioIndex != -1) {
            ((RadioButton) group.getChildAt(selectedRadioIndex)).setChecked(true);
        }

        if (hasOther) {
            // Add text field for handling other
            otherTextField = new EditText(activity);
            otherTextField.setTextSize(15);
            // Shown at once when the stored answer is the last option, Other.
            otherTextField.setVisibility(selectedRadioIndex == options.length - 1 ? View.VISIBLE : View.GONE);
            // Without a submission the stored value is empty, so nothing below is prefilled.
            String stored = submission == null ? "" : submission.getValueByKey(key);
            if (selectedRadioIndex == options.length - 1 && stored.startsWith(options[selectedRadioIndex] + " (")
                    && stored.endsWith(")")) {
                // Strips the option text, the space and the parentheses: for "Other (family)",
                // substring(7, 13) yields "family".
                otherTextField.setText(stored.substring(options[selectedRadioIndex].length() + 2, stored.length() - 1));
            }
            otherTextField.setHint("Please specify other");
            // The field is not added to the returned group, so it reaches the screen only through
            // getOtherTextField.
            otherTextField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Registered after the initial check, so the starting visibility comes from the
            // explicit setVisibility above rather than from this callback.
            group.setOnCheckedChangeListener((group1, i) -> {
                // Reads the checked button's child position; with none checked this is -1 and the
                // field hides.
                int checkedIndex = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
                if (checkedIndex == options.length - 1) {
                    otherTextField.setVisibility(View.VISIBLE);
                } else {
                    otherTextField.setVisibility(View.GONE);
                }
            });
        }

        return group;
    }

    /**
     * Stored answers are a JSON array of chosen option texts, so ["Cough","Fever"] checks those
     * two boxes, ignoring case; malformed JSON is logged and leaves every box unchecked.
     */
    private View getCheckboxGroup(Activity activity, Submission submission) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        JSONArray existing = new JSONArray();

        if(submission != null) {
            // this whole section just checks if we have a response from an array
            // that's saved - if so, it deserializes the array of selections and
            // checks the relevant items when creating the checkbox options
            String selectedValues = submission.getValueByKey(this.key);
            if(!TextUtils.isEmpty(selectedValues)) {
                try {
                    existing = new JSONArray(selectedValues);
                } catch(Exception e) {
                    Utils.logE("Error processing checkbox selections -> " + e.getMessage());
                }
            }
        }

        // Boxes follow the order of options and carry no tag or id.
        for (String option : options) {
            CheckBox checkBox = new CheckBox(activity);
            if(existing.length() > 0) {
                for(int i = 0; i < existing.length(); i++) {
                    try {
                        if(existing.getString(i).equalsIgnoreCase(option)) {
                            checkBox.setChecked(true);
                        }
                    } catch(Exception e) {
                        Utils.logE("Error checking selection -> " + e.getMessage());
                    }
                }
            }
            checkBox.setText(option);
            checkBox.setTextSize(15);
            layout.addView(checkBox);
        }

        return layout;
    }

    /**
     * Patient prefill runs first, and a submission's answer then overwrites it whenever a
     * submission is passed, even when that answer is empty.
     */
    private View getTextView(final Activity cxt, Patient patient, Submission submission) {
        final EditText text = (EditText) View.inflate(cxt, R.layout.dynamic_edit_text, null);
        text.setTextSize(15);
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (type.equalsIgnoreCase("tel")) {
            text.setInputType(InputType.TYPE_CLASS_PHONE);
            InputFilter[] filterArray = new InputFilter[1];
            // Phone input is capped at 13 characters.
            filterArray[0] = new InputFilter.LengthFilter(13);
            text.setFilters(filterArray);
        }

        if (type.equalsIgnoreCase("textarea")) {
            text.setLines(5);
        }

        if (type.equalsIgnoreCase("email")) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        if (type.equalsIgnoreCase("number")) {
            // Allows a sign and a decimal point.
            text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        // Only the dob, date_of_detection and created_at keys prefill, each from the matching
        // Patient date run through Utils.resolveDateFormat.
        if(this.isPatientField && patient != null) {
            switch(this.key) {
                case "dob":
                    text.setText(Utils.resolveDateFormat(patient.dob));
                    break;
                case "date_of_detection":
                    text.setText(Utils.resolveDateFormat(patient.dateOfDetection));
                    break;
                case "created_at":
                    text.setText(Utils.resolveDateFormat(patient.registrationDate));
                    break;
            }
        }

        if(submission != null) {
            text.setText(submission.getValueByKey(this.key));
        }

        if (type.equalsIgnoreCase("date")) {
            // Acting on ACTION_UP opens one picker per tap; returning true consumes it, while
            // other touch events return false.
            text.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DateType dt = DateType.ANY;
                    // valid must be non-null for date fields.
                    if (valid.equalsIgnoreCase("past")) {
                        dt = DateType.PAST;
                    }
                    if (valid.equalsIgnoreCase("future")) {
                        dt = DateType.FUTURE;
                    }
                    Date date = null;
                    if(!TextUtils.isEmpty(text.getText())) {
                        // already a date in the box -
                        // open date picker with that
                        date = Utils.parseDate(text.getText().toString());
                    }
                    // The picked date is written back using the pattern "d MMM, yyyy".
                    Utils.showDatePicker(cxt, dt, date, (view, year, monthOfYear, dayOfMonth) -> text.setText(Utils.formatDate(year, monthOfYear, dayOfMonth, "d MMM, yyyy")));
                    return true;
                }
                return false;
            });

            // since we clear the sections after the date
            // text field changes (when creating submission),
            // we make the date field watch for changes and
            // force the form to clear de-selected sections
            if(this.key.equalsIgnoreCase("dob")) {
                // Attached after the prefill setText calls, so only later edits, including picker
                // results, reach dobChanged; the cast throws ClassCastException in any Activity
                // other than NewSubmissionActivity.
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        NewSubmissionActivity parent = (NewSubmissionActivity) cxt;
                        parent.dobChanged(charSequence.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            }
        }

        // Top-left gravity keeps multi-line textarea text starting at the top.
        text.setGravity(Gravity.TOP|Gravity.LEFT);
        return text;
    }

    /**
     * Only a dotted, padded placeholder; it sets no image and no click handling.
     */
    private View getPhotoField(Activity activity) {
        ImageView photoView = new ImageView(activity);
        photoView.setBackground(activity.getResources().getDrawable(R.drawable.white_dotted_background));
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setPadding(10, 10, 10, 10);
        return photoView;
    }

    /**
     * Replaced with a new list by each table build; null before the first.
     */
    private transient List<EditText> tableInputs;

    /**
     * Builds one row per option, with a label and an integer input tagged with the option. Stored
     * answers are a JSON array of "label|value" strings, so ["Insulin|2"] fills 2 into the Insulin
     * row, matched ignoring case.
     */
    private View getTableField(Activity activity, Submission submission) {
        tableInputs = new ArrayList<>();
        TableLayout table = (TableLayout) View.inflate(activity, R.layout.dynamic_table_layout, null);
        table.setBaselineAligned(false);

        JSONArray existing = new JSONArray();

        if(submission != null) {
            // this whole section just checks if we have a response from an array
            // that's saved - if so, it deserializes the array of entries and
            // fills the relevant inputs when creating the table rows
            String selectedValues = submission.getValueByKey(this.key);
            if(!TextUtils.isEmpty(selectedValues)) {
                try {
                    existing = new JSONArray(selectedValues);
                } catch(Exception e) {
                    Utils.logE("Error processing table selections -> " + e.getMessage());
                }
            }
        }

        for (String option : options) {

            TableRow row = new TableRow(activity);
            row.setPadding(0, 16, 0, 16);
            row.setBackgroundResource(R.drawable.border_bottom_gray);

            TextView labelText = new TextView(activity);
            labelText.setText(option + "\n");
            labelText.setPadding(0, 0, 16, 0);

            TableRow.LayoutParams labelLayout = new TableRow.LayoutParams();
            labelLayout.width = 0;
            labelLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            row.addView(labelText, labelLayout);

            EditText text = (EditText) View.inflate(activity, R.layout.dynamic_edit_text_wrap_content, null);
            // Has no sign or decimal flags, unlike number fields, so only whole numbers can be
            // entered.
            text.setInputType(InputType.TYPE_CLASS_NUMBER);
            // The option tag lets a reader pair each value with its row label.
            text.setTag(option);

            try {
                for(int i = 0; i < existing.length(); i++) {
                    String entry = existing.getString(i); // stored as label|value
                    // Pattern.quote is needed because split takes a regex and a bare | would split
                    // at every position; entries with other than exactly one |, like "a|b|c", are
                    // skipped.
                    String[] separated = entry.split(Pattern.quote("|"));
                    if(separated.length == 2) {
                        // should be values at this point
                        // so we check if we have data for the current
                        // field and set the value in the text field
                        if(separated[0].equalsIgnoreCase(option)) {
                            text.setText(separated[1]);
                        }
                    }
                }
            } catch(Exception e) {
                Utils.logE("Error processing table values -> " + e.getMessage());
            }

            TableRow.LayoutParams editLayout = new TableRow.LayoutParams();
            editLayout.width = 0;
            editLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            row.addView(text, editLayout);
            // Inputs are kept in the order of options.
            tableInputs.add(text);

            TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams();
            rowLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rowLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            table.addView(row, rowLayout);
        }

        return table;
    }

    /**
     * Null until a table field has been built; reflects the most recent build.
     */
    public List<EditText> getTableInputs() {
        return tableInputs;
    }

    /**
     * Null unless a radio field with hasOther has been built.
     */
    public EditText getOtherTextField() {
        return otherTextField;
    }
}
