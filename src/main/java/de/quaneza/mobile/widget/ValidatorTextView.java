/*
 * Shows whether the text of a linked EditText meets one rule chosen by an enum index in XML. On a
 * match, its text turns green and a green check icon appears on the right; otherwise the original
 * text color returns and the icon is cleared. The linked EditText is looked up by id when this
 * view is attached, and from then on every text change re-runs the check. isValid reports the last
 * result.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;


import de.quaneza.mobile.R;

import java.util.regex.Pattern;

public class ValidatorTextView extends AppCompatTextView implements TextWatcher {

    /**
     * Each constant's index equals its ordinal, which lets values()[index] turn the XML value into
     * a constant.
     */
    @Keep
    private enum Condition {
        INVALID(0, ""),
        /**
         * For example, "abc1234" has seven characters and matches, while "abc123" does not.
         */
        SEVEN_CHARACTERS(1, ".{7,}"),
        AT_LEAST_ONE_NUMBER(2, ".*\\d+.*"),
        AT_LEAST_ONE_LOWER_CASE(3, ".*?[a-z].*"),
        AT_LEAST_ONE_UPPER_CASE(4, ".*?[A-Z].*");

        private final int index;
        private final String regex;

        Condition(final int index, final String regex) {
            this.index = index;
            this.regex = regex;
        }
    }

    private boolean valid = false;
    private int linkedViewId;
    private EditText linkedEditText;
    private Pattern pattern;
    private Drawable checkIcon;
    private int validColor;
    private int defaultTextColor;

    public ValidatorTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VALIDATOR_TEXT_VIEW);
        linkedViewId = a.getResourceId(1, 0);
        // A missing attribute falls back to INVALID, which leaves pattern null.
        final int conditionIndex = a.getInt(0, Condition.INVALID.index);
        a.recycle();
        // Without a linked id or with the INVALID rule, pattern stays null and validate always
        // reports invalid.
        if (linkedViewId != 0 && conditionIndex != Condition.INVALID.index) {
            pattern = Pattern.compile(Condition.values()[conditionIndex].regex);
        }

        // Read before any validation recolors the text, so it keeps the XML color that a failed
        // check restores.
        defaultTextColor = getCurrentTextColor();
        validColor = context.getResources().getColor(R.color.green);
        checkIcon = context.getDrawable(R.drawable.ic_validator_text_view_check);
        checkIcon.setTint(validColor);
        setCompoundDrawablePadding(16);
    }

    private void validate(final String value) {
        if (pattern == null) {
            valid = false;
            return;
        }
        // matches() must cover the whole string, which is why the patterns wrap their character
        // classes in ".*".
        if (pattern.matcher(value).matches()) {
            valid = true;
            setTextColor(validColor);
            setCompoundDrawablesWithIntrinsicBounds(null, null, checkIcon, null);
        } else {
            valid = false;
            setTextColor(defaultTextColor);
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Because of the null check, the lookup and watcher registration happen only once, even if
        // the view is attached again. An id that resolves to no view or to a non-EditText throws.
        if (linkedEditText == null && linkedViewId != 0) {
            final View view = getRootView().findViewById(linkedViewId);
            if (!(view instanceof EditText)) {
                throw new IllegalArgumentException("Linked view must have EditText type!");
            }
            linkedEditText = (EditText) view;
            linkedEditText.addTextChangedListener(this);
            // Checks the text already present, so the state is correct before the user types
            // anything.
            validate(linkedEditText.getText().toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-validates the full new text on every edit.
        validate(s.toString());
    }

}
