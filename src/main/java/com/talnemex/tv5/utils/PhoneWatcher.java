/*
 * TextWatcher that keeps an EditText in the phone mask. On each change it extracts the digits
 * typed after "+7" and refills the mask with them. It writes the result back with itself detached
 * and puts the cursor at the first blank. Static helpers convert between a stored number and the
 * masked text. Subclasses learn whether the mask is full by overriding afterTextChanged(boolean).
 */
package com.talnemex.tv5.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Текст в элементе для ввода телефона имеет формат +7(___)___-__-__ - скобки, дефисы, плюс
 * и цифры 7 мы вводить не можем, только 10 цифр максимум. Но в базе номер телефона без 7,
 * а без плюс-семь-скобок-дефисов еще короче.
 */
public class PhoneWatcher implements TextWatcher {

    public static final int PHONE_WITHOUT_CC_LENGTH = 10;
    public static final String FORMAT = "+7(___)___-__-__";

    private final EditText mPhone;

    public PhoneWatcher(EditText phone) {
        mPhone = phone;
    }

    public static String editToPhoneWithoutCC(String phoneWithFormat) {
        final StringBuilder editable = new StringBuilder();
        char ch = ' ';
        // Starts at index 2 to skip "+7". The loop stops after reading the first '_', so digits
        // beyond it are ignored. Example: "+7(912)34_-__-__" gives "91234".
        for (int i = 2; i < phoneWithFormat.length() && ch != '_'; i++) {
            ch = phoneWithFormat.charAt(i);
            if (ch >= '0' && ch <= '9') {
                editable.append(ch);
            }
        }
        return editable.toString();
    }

    private static String fillFormatWithPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return FORMAT;
        } else {
            final int length = phone.length();
            final StringBuilder newPhone = new StringBuilder(FORMAT.length());
            // Fills the '_' slots left to right with the phone's characters, leaving the rest as
            // blanks. Example: "91234" gives "+7(912)34_-__-__"; characters beyond the tenth are
            // not used.
            for (int i = 0, j = 0; i < FORMAT.length(); i++) {
                char ch = FORMAT.charAt(i);
                if (ch == '_' && j < length) {
                    newPhone.append(phone.charAt(j));
                    j++;
                } else {
                    newPhone.append(ch);
                }
            }
            return newPhone.toString();
        }
    }

    public static String phoneToEdit(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return FORMAT;
        } else {
            // Keeps only the last 10 characters, so "79123456789" becomes "9123456789".
            if (phone.length() > PHONE_WITHOUT_CC_LENGTH) {
                phone = phone.substring(phone.length() - PHONE_WITHOUT_CC_LENGTH);
            }
            return fillFormatWithPhone(phone);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        afterTextChanged(isPhoneCorrect());
    }

    public boolean isPhoneCorrect() {
        // The number counts as complete once no '_' is left in the field.
        return mPhone.getText().toString().indexOf('_') == -1;
    }

    protected void afterTextChanged(final boolean isOk) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final String editStr = mPhone.getText().toString();
        // Text is cut to 16 characters, the mask's length, so a character typed past a full mask
        // is dropped.
        final String phoneWithoutCC = editToPhoneWithoutCC(editStr.length() > 16 ? editStr.substring(0, 16) : editStr);
        final String newEdit = phoneToEdit(phoneWithoutCC);

        // Detached while the text is replaced, so setText does not call onTextChanged again
        // recursively.
        mPhone.removeTextChangedListener(this);

        mPhone.setText(newEdit);

        // The cursor goes to the first blank, or to the end when the mask is full. If a '-' or ')'
        // precedes it, the cursor moves one step left. The first blank is at index 3 or later, so
        // the lookback index is never negative.
        int newCursorPosition = newEdit.indexOf('_');
        if (newCursorPosition == -1) {
            newCursorPosition = newEdit.length();
        }
        if (newEdit.charAt(newCursorPosition - 1) == '-' || newEdit.charAt(newCursorPosition - 1) == ')') {
            newCursorPosition--;
        }
        mPhone.setSelection(newCursorPosition);

        mPhone.addTextChangedListener(this);
    }
}
