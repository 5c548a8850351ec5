/*
 * Groups the digits typed into an EditText with spaces, in a layout chosen by contentType, which
 * comes from a styled attribute or from setContentType. Construction reads the attribute, sets a
 * length cap and input type, forces a single line and registers the TextWatcher. When an edit
 * needs regrouping, the watcher strips all spaces and puts them back wherever isSpacePosition says
 * one belongs. It rewrites the text while detached, then places the caret. getTextWithoutSpace
 * returns the digits without separators.
 */
package com.allelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.allelor.AppStyleables;

/**
 * 使用说明：
 * 1.正常的使用EditText的方法。
 * 2.
 *     1）假如自定义属性contentType的值是0：会展示[xxx xxxx xxxx]
 *     2）假如自定义属性contentType的值是1：会展示[xxxx xxxx xxxx ...]
 *     3）假如自定义属性contentType的值是2：会展示[xxxxxx xxxx xxxx xxxx]
 */

public class ContentWithSpaceEditText extends EditText {

    /**
     * Values other than 0, 1 and 2 leave the existing filters untouched and make isSpacePosition
     * return false, so no spaces are ever inserted.
     */
    private int contentType; // contentType的值是0：展示[xxx xxxx xxxx],是1：展示[xxxx xxxx xxxx ...],是2：展示[xxxxxx xxxx xxxx xxxx]

    public ContentWithSpaceEditText(Context context) {
        // A null AttributeSet means the attribute read finds no value, so contentType falls back
        // to 0.
        this(context, null);
    }

    public ContentWithSpaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs);
    }

    public ContentWithSpaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context,attrs);
    }

    /**
     * The caps count the spaces as well. For type 0 that is 3+4+4 digits plus 2 spaces = 13
     * characters, and for type 2 it is 6+4+4+4 plus 3 spaces = 21. Type 2 keeps whatever input
     * type was already set, and setFilters replaces any earlier filters.
     */
    private void applyLengthFilter() {
        if(contentType == 0){
            setInputType(InputType.TYPE_CLASS_NUMBER);
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
        }else if(contentType == 1){
            setInputType(InputType.TYPE_CLASS_NUMBER);
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(31)});
        }else if(contentType == 2){
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(21)});
        }
    }

    private void readAttributes(Context context, AttributeSet attrs){
        // 获取自定义属性的值
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                AppStyleables.StyleableGroup.ContentWithSpaceEditText, 0, 0);
        // Index 0 is the contentType entry of the styleable group, and a missing attribute yields
        // 0.
        contentType = typeArray.getInt(0, 0);
        typeArray.recycle();

        applyLengthFilter();

        // 设置单行显示
        setSingleLine();

        // This is registered after contentType is read, because the watcher consults it on every
        // change.
        addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if(s != null){
                boolean flag1 = false;
                boolean flag2 = false;
                // 注意这里，当在插入中间时，before=0,count=1
                // 当删除中间字符时，before=1,count=0
                // 当删除最后一个字符时，before=1,count=0
                if (start + count < s.length()) {
                    // The change did not end at the last character, so it was an edit in the
                    // middle and every later group may have shifted.
                    flag1 = true;
                }

                if(flag1 == false && isSpacePosition(s.length())){
                    // An edit at the end that made the length land on a space slot. For example,
                    // with type 0, typing the fourth digit gives "1234", length 4 is a space
                    // position, and regrouping yields "123 4".
                    flag2 = true;
                }

                // Edits at the end that do not reach a space slot are left exactly as typed.
                if (flag1 || flag2) {
                    String text = s.toString();
                    text = text.replace(" ", "");
                    StringBuilder stringBuilder = new StringBuilder();
                    int offset = 0; // 末尾偏移量

                    for (int i = 0; i < text.length(); i++) {
                        stringBuilder.append(text.substring(i, i + 1));
                        // 末尾偏移跟text相差2
                        if (isSpacePosition(i + 2 + offset)) {
                            stringBuilder.append(" ");
                            offset = offset + 1;
                        }
                    }

                    // The watcher is detached during setText so that the rewrite does not call
                    // onTextChanged again recursively.
                    removeTextChangedListener(textWatcher);

                    setText(stringBuilder);

                    // A single-character insert or delete in the middle keeps the caret next to
                    // the edit instead of sending it to the end.
                    if (flag1 && count <= 1) {
                        if (flag1) {
                            // 为了避免在空格处输入时，光标又闪到前一位
                            if (count == 0) {
                                // For a single deletion (before=1, count=0), start-before+1 equals
                                // start. If that slot is a space, the caret steps back one so it
                                // does not sit past the separator.
                                if (isSpacePosition(start - before + 1)) {
                                    setSelection((start - before > 0) ? (start - before) : 0);
                                } else {
                                    setSelection((start - before + 1 > stringBuilder.length()) ? stringBuilder.length() : (start - before + 1));
                                }
                            } else if (isSpacePosition(start - before + count)) {
                                // 为了避免在空格处输入时，光标又闪到前一位
                                setSelection((start + count - before + 1 < stringBuilder.length()) ? (start + count - before + 1) : stringBuilder.length());
                            } else {
                                // For a plain insert, the caret goes right after the new
                                // character. For example, with type 0, inserting 9 at index 1 of
                                // "123 4567" rebuilds "192 3456 7" with the caret at 2. Inserting
                                // at index 3 instead hits space slot 4 in the branch above, and
                                // the caret lands at 5, after the 9 in "123 9456 7".
                                setSelection(start + count - before);
                            }
                        }
                    } else {
                        // 多字符一次性输入或在末尾输入后，把光标定位到末尾
                        setSelection(stringBuilder.length());
                    }
                    addTextChangedListener(textWatcher);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Takes a 1-based character position and reports whether that slot holds a space for the
     * current contentType.
     */
    private boolean isSpacePosition(int offset){
        boolean flag = false;
        if(contentType == 0){
            flag = isSpacePositionType0(offset);
        }else if(contentType == 1){
            flag = isSpacePositionType1(offset);
        }else if(contentType == 2){
            flag = isSpacePositionType2(offset);
        }else{
            flag = false;
        }
        return flag;
    }

    /**
     * Spaces fall at positions 4, 9, 14 and so on, giving a group of 3 followed by groups of 4.
     */
    private boolean isSpacePositionType0(int offset){
        boolean flag = false;
        if(offset < 4){
            flag = false;
        }else{
            if(offset == 4){
                flag = true;
            }else{
                if((offset+1)%5 == 0){
                    flag = true;
                }else{
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * Every position divisible by 5 (5, 10, …) is a space, giving groups of 4.
     */
    private boolean isSpacePositionType1(int offset){
        boolean flag = false;
        if(offset % 5 == 0){
            flag = true;
        }else{
            flag = false;
        }
        return flag;
    }

    /**
     * Spaces fall at positions 7, 12, 17 and so on, giving a group of 6 followed by groups of 4.
     */
    private boolean isSpacePositionType2(int offset){
        boolean flag = false;
        if(offset <=6){
            flag = false;
        }else{
            if(offset == 7){
                flag = true;
            }else{
                if((offset-2)%5 == 0){
                    flag = true;
                }else{
                    flag = false;
                }
            }
        }
        return flag;
    }

    /**
     * 获取没有空格的text
     */
    public String getTextWithoutSpace() {
        return super.getText().toString().replace(" ", "");
    }

    /**
     * Only the cap and input type are reapplied here. Text already in the box keeps its old
     * grouping until the next edit.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
        applyLengthFilter();
    }

}
