/*
 * Tells a listener when the back key is released while this EditText has focus, before the input
 * method consumes the key, so a screen can react to the keyboard being dismissed.
 */
package de.quaneza.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class DismisseableEditText extends AppCompatEditText {

    public interface OnBackPressedListener {
        void onEditTextBackPressed();
    }

    private OnBackPressedListener listener;

    public DismisseableEditText(Context context) {
        super(context);
    }

    public DismisseableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DismisseableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP counts, so one press notifies once rather than on both down and up. The
        // event still goes to super, so normal back handling continues.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null) {
                listener.onEditTextBackPressed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Only one listener is held: a new call replaces the previous one, and null stops the
     * callbacks.
     */
    public void setListener(OnBackPressedListener listener) {
        this.listener = listener;
    }
}
