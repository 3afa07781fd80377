/*
 * Shows a modal dialog that edits one profile value and writes the accepted text back into a
 * caller's TextView. The constructor picks a title and keyboard from the type code, then watches
 * the EditText. On every edit afterTextChanged runs the type's rule, turns the confirm button on
 * or off, and sets an error on the field when the text fails. Confirm copies the text into the
 * TextView and dismisses; cancel or a touch outside dismisses without writing. Validation goes
 * through small regex helpers that must match the whole string.
 */
package com.solvanex.patient.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvanex.patient.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyInfoDialog extends Dialog implements TextWatcher, View.OnClickListener {

    /**
     * Type codes passed to the constructor; each selects a title, an input type and a rule in
     * afterTextChanged, and any other value falls to the default branch.
     */
    public static final int MODIFY_NAME = 1;
    public static final int MODIFY_PHONE = 2;
    public static final int MODIFY_HEIGHT = 3;
    public static final int MODIFY_WEIGHT = 4;
    public static final int MODIFY_MYDP = 5;
    public static final int MODIFY_MYSP = 6;
    public static final int MODIFY_MYPR = 7;
    public static final int MODIFY_MYMPR = 8;
    public static final int MODIFY_WAIST = 9;
    public static final int MODIFY_NATION = 10;
    public static final int MODIFY_ADDRESS = 11;
    public static final int MODIFY_BLOOD = 12;
    public static final int MODIFY_SPO2 = 13;
    public static final int MODIFY_NECK_GIRTH = 14;

    private Button mConfrim, mCancel;
    private EditText mEdit;

    private TextView textView;
    /**
     * Fixed at construction; afterTextChanged reads it on each edit to choose the rule.
     */
    private int type;

    private Context context;

    public MyInfoDialog(Context context, int type, String text, final TextView textView) {
        super(context, R.style.mydialog);
        this.context = context;
        this.textView = textView;
        this.type = type;
        setContentView(R.layout.activity_myinfo_modify);
        TextView title = (TextView) findViewById(R.id.wifi_dialog_title);
        mConfrim = (Button) findViewById(R.id.confirm);
        mCancel = (Button) findViewById(R.id.cancel);
        mEdit = (EditText) findViewById(R.id.modify_edit);
        switch (type) {
            case MODIFY_NAME:
                title.setText(R.string.modify_name);
                break;
            case MODIFY_PHONE:
                title.setText(R.string.modify_phone_number);
                // Digits-only keyboard; MODIFY_WAIST, MODIFY_BLOOD, MODIFY_SPO2 and
                // MODIFY_NECK_GIRTH below also add the decimal flag so a point can be typed.
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_HEIGHT:
                title.setText(R.string.modify_height);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_WEIGHT:
                title.setText(R.string.modify_weight);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_MYDP:
                title.setText(R.string.modify_mydp);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_MYSP:
                title.setText(R.string.modify_mysp);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_MYPR:
                title.setText(R.string.modify_mypr);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_MYMPR:
                title.setText(R.string.modify_mympr);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case MODIFY_WAIST:
                title.setText(R.string.modify_waist);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case MODIFY_NATION:
                title.setText(R.string.modify_nation);
                break;
            case MODIFY_ADDRESS:
                title.setText(R.string.modify_address);
                break;
            case MODIFY_BLOOD:
                title.setText(R.string.modify_blood);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case MODIFY_SPO2:
                title.setText(R.string.modify_spo2);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case MODIFY_NECK_GIRTH:
                title.setText(R.string.modify_neck_girth);
                mEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            // Unknown codes get a generic title and keep the layout's input type; their rule in
            // afterTextChanged accepts 2 to 6 characters.
            default:
                title.setText(R.string.modify_information);
                break;
        }

        mCancel.setOnClickListener(this);
        mConfrim.setOnClickListener(this);
        // The watcher is attached before setText, so setting the initial text already runs
        // afterTextChanged; the line after then forces confirm off, so an unchanged starting value
        // can't be confirmed until the user edits it.
        mEdit.addTextChangedListener(this);
        mEdit.setText(text);
        mConfrim.setEnabled(false);
        this.setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        Display d = dialogWindow.getWindowManager().getDefaultDisplay();
        // Five sixths of the display width, e.g. 1080 px gives 1080 * 5 / 6 = 900 px; multiplying
        // before dividing keeps the integer result close.
        lp.width = d.getWidth() * 5 / 6;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text disables confirm before any type rule is applied.
        if (s.toString().length() == 0) {
            mConfrim.setEnabled(false);
        } else if (type == MODIFY_PHONE) {
            boolean valid = isValidPhoneNumber(s.toString());
            mConfrim.setEnabled(valid);
            if (!valid) {
                mEdit.setError(context.getString(R.string.phone_number_error));
            }
        } else if (type == MODIFY_NAME) {
            boolean valid = isValidNickname(s.toString());
            mConfrim.setEnabled(valid);
            if (!valid) {
                mEdit.setError(context.getString(R.string.name_error));
            }
        } else if (type == MODIFY_HEIGHT | type == MODIFY_WEIGHT | type == MODIFY_MYDP
                | type == MODIFY_MYSP | type == MODIFY_MYPR | type == MODIFY_BLOOD | type == MODIFY_SPO2) {
            boolean valid = isValidNumber(s.toString().trim());
            mConfrim.setEnabled(valid);
            if (!valid) {
                mEdit.setError(context.getString(R.string.number_error));
            }
        } else if (type == MODIFY_MYMPR) {
            // Integer.parseInt runs only when valid is true, because && short-circuits; a decimal
            // such as "6.5" passes isValidNumber but would throw NumberFormatException here, so
            // valid also requires the value to have no decimal point.
            String value = s.toString().trim();
            boolean valid = isValidNumber(value) && value.indexOf('.') < 0;
            // Confirm needs at most three characters, no decimal point and a value from 0 to 250,
            // e.g. "180" passes and "251" fails; the error check below is the exact negation, so
            // the error shows exactly when confirm is off.
            mConfrim.setEnabled(value.length() <= 3 && valid &&
                    Integer.parseInt(value) <= 250 && Integer.parseInt(value) >= 0);
            if (value.length() > 3 || !valid ||
                    Integer.parseInt(value) > 250 || Integer.parseInt(value) < 0) {
                mEdit.setError(context.getString(R.string.number_error));
            }
        } else if (type == MODIFY_WAIST | type == MODIFY_NECK_GIRTH) {
            // Waist and neck girth accept any non-empty text without a format check.
            mConfrim.setEnabled(true);
        } else if (type == MODIFY_NATION) {
            boolean valid = isValidNation(s.toString());
            mConfrim.setEnabled(valid);
            if (!valid) {
                mEdit.setError(context.getString(R.string.nation_error));
            }
        } else if (type == MODIFY_ADDRESS) {
            // Address reuses the nickname rule, so it must be 2 to 20 letters, digits or
            // ideographs with no spaces or punctuation.
            boolean valid = isValidNickname(s.toString());
            mConfrim.setEnabled(valid);
            if (!valid) {
                mEdit.setError(context.getString(R.string.address_error));
            }
        } else {
            // Fallback for unknown type codes: confirm is on only for 2 to 6 characters, counted
            // without trimming.
            int length = s.toString().length();
            if (length >= 2 && length <= 6) {
                mConfrim.setEnabled(true);
            } else {
                mConfrim.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mCancel) {
            dismiss();
        } else if (v == mConfrim) {
            // Copies the text untrimmed; the trimmed checks above only decide whether confirm is
            // enabled.
            String string = mEdit.getText().toString();
            textView.setText(string);
            dismiss();
        }
    }

    private boolean isValidNickname(String n) {
        String regex = "^[0-9a-zA-Z\u4e00-\u9fa5]{2,20}";
        return match(regex, n);
    }

    private boolean isValidNation(String n) {
        // Same character set as isValidNickname, but a single character is enough.
        String regex = "^[0-9a-zA-Z\u4e00-\u9fa5]{1,20}";
        return match(regex, n);
    }

    private boolean isValidPhoneNumber(String phone) {
        // Exactly 11 digits starting with 1, e.g. "12345678901"; shorter input keeps confirm off
        // and shows the error while typing.
        String regex = "^[1][0-9]{10}";
        return match(regex, phone);
    }


    private boolean isValidNumber(String n) {
        // Integer part 1 to 999 with no leading zero, then an optional point with one or two
        // digits; "0", "07" and "5." all fail.
        String regex = "^([1-9][0-9]{0,2}){1}(\\.[0-9]{1,2})?";
        return match(regex, n);
    }

    private Boolean match(String regex, String text) {
        // The pattern is compiled on every call, and matches() requires the whole input to match,
        // so the leading ^ adds nothing.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }
}
