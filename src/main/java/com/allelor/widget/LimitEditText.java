package com.allelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * @功能描述 限制可输入内容类型的输入框
 */
public class LimitEditText extends EditText {

    public LimitEditText(Context context) {
        super(context);
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection handed to an input method is wrapped, with mutable set to false.
        return new LimitInputConnection(super.onCreateInputConnection(outAttrs), false);
    }

    class LimitInputConnection extends InputConnectionWrapper {

        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key events and selection changes pass straight through, so only composed and
            // committed text is checked.
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean setSelection(int start, int end) {
            return super.setSelection(start, end);
        }

        /**
         * The last composing text seen, reset to empty whenever composing finishes or a commit is
         * accepted.
         */
        private CharSequence composing = "";

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            composing = text == null ? "" : text;
            return super.setComposingText(text, newCursorPosition);
        }

        /**
         * 结束组合输入时, 非中文的组合文本被清除
         */
        @Override
        public boolean finishComposingText() {
            // Replacing the composing region with "" before finishing means a half-typed,
            // non-matching string is not left in the field.
            if (composing.length() > 0 && !composing.toString().matches("[\u4E00-\u9FA5]+")) {
                super.setComposingText("", 1);
            }
            composing = "";
            return super.finishComposingText();
        }

        /**
         * 只允许提交中文字符
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // The regex needs one or more characters, so an empty commit is refused too. Returning
            // false reports the commit as not performed.
            if (!text.toString().matches("[\u4E00-\u9FA5]+")){//进行正则验证
                return false;
            }else {
                composing = "";
                return super.commitText(text, newCursorPosition);
            }
        }
    }
}
