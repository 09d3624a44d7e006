package sollevia.ipwebcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ExtendedEditText extends EditText {

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false after dispatching lets the input method still see the key, while this view
     * also receives it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // hand the released back key to this view instead of letting the keyboard consume it
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dispatchKeyEvent(event);
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
