/*
 * An EditText that shows chosen contacts as chips followed by free search text. setContacts
 * rebuilds the text so that each contact's name is covered by an image span drawn from a chip view
 * and by a clickable span. On each change the text watcher records the cursor and text. It
 * schedules a search over the text between the nearest chips, debounced by 300 ms. It also reports
 * a chip deletion when a deletion leaves the cursor right after a chip. The view registers itself
 * for touch and focus events, and stores outside listeners so they run after the clear-icon
 * handling.
 */
package com.pelnerio.norlevan.customview.chip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelnerio.norlevan.intro.TaggedImageSpan;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;

import org.norlevan.ngn.model.NgnContact;

public class CustomEditText extends EditText
        implements
        TextWatcher,
        View.OnFocusChangeListener,
        View.OnTouchListener {
    // Members

    private final int searchDelayMs = 300;

    /**
     * Cursor position captured in afterTextChanged for this instance.
     */
    private int selectionStart;
    private String currentText;
    /**
     * Text before the latest change; notifyTagDeleted compares its length with currentText to
     * detect a deletion.
     */
    private String previousText;
    /**
     * Last text sent to the search listener; setContacts appends it again after rebuilding the
     * chips.
     */
    private String lastSearchText;

    private Handler handler = new Handler();
    /**
     * Removing and then re-posting this runnable on each change means only the last change within
     * 300 ms triggers a search.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchListener != null)
                notifySearch();
        }
    };

    private OnSearchListener searchListener;
    private OnTagDeleteListener deleteTagListener;
    private OnChipClickListener chipClickListener;

    private Drawable clearIcon;

    /**
     * Set by onScrollChanged and by its delayed check 100 ms later.
     */
    int lastScrollY;
    int scrollY;
    boolean scrollSettled;

    /**
     * Outside listeners are held here because the view itself occupies the real touch and focus
     * listener slots.
     */
    private View.OnTouchListener userTouchListener;
    private View.OnFocusChangeListener userFocusListener;

    private ChipViewFactory chipViewFactory;

    // Interfaces

    public interface OnSearchListener {
        public void onSearch(String text);
    }

    public interface OnTagDeleteListener {
        public void onTagDelete(NgnContact contact);
    }

    public interface OnChipClickListener {
        public void onChipClick(NgnContact contact);
    }

    // Class methods

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
        chipViewFactory = new ChipViewFactory(context);
        // Index 2 is the right-hand compound drawable; it is kept so it can be hidden and restored
        // on focus changes.
        clearIcon = getCompoundDrawables()[2];
        // The superclass setters are called because the overridden setters below only store the
        // listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.searchListener = listener;
    }

    public void setOnDeleteTagListener(OnTagDeleteListener listener) {
        this.deleteTagListener = listener;
    }

    /**
     * Append a contact chip to built Spannable
     *
     * @param builtSp        current builder
     * @param contact        contact shown by the chip
     * @param insertionPoint offset where the chip starts
     * @return offset after the chip and its trailing spaces
     */
    private int appendChip(SpannableStringBuilder builtSp, final NgnContact contact,
                           int insertionPoint) {

        String contactName = contact.getDisplayName();
        if (builtSp == null)
            builtSp = new SpannableStringBuilder();

        TaggedImageSpan imageSpan;
        // The anonymous subclass forwards the click, with this chip's contact, to
        // chipClickListener.
        ClickableSpan contactSpan = new ContactSpan(contact) {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);

                if (chipClickListener != null)
                    chipClickListener.onChipClick(contact);
            }
        };

        View chipView = createChipView(contact);
        Bitmap bmp = viewToBitmap(chipView);
        BitmapDrawable bmpDrawable = new BitmapDrawable(bmp);
        // Bounds at the intrinsic size are needed for the ImageSpan to draw the bitmap at the
        // chip's measured size.
        bmpDrawable.setBounds(0, 0, bmpDrawable.getIntrinsicWidth(), bmpDrawable.getIntrinsicHeight());
        imageSpan = new TaggedImageSpan(bmpDrawable, contact);

        // The name plus two spaces is appended. The spans cover only the name, so the spaces stay
        // plain text between chips. For example, a 3-character name at offset 0 gets spans over
        // 0..3, and the method returns 5.
        builtSp.append(contactName + "  ");
        builtSp.setSpan(imageSpan, insertionPoint, insertionPoint + contactName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builtSp.setSpan(contactSpan, insertionPoint, insertionPoint + contactName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return insertionPoint + contactName.length() + "  ".length();
    }

    public void setContacts(List<NgnContact> contacts) {
        int count = 0;
        if (contacts.size() > 0) {
            SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder();
            for (NgnContact contact : contacts) {
                // Each chip starts where the previous one's trailing spaces end.
                count = appendChip(spanStrBuilder, contact, count);
            }

            setText(spanStrBuilder, BufferType.SPANNABLE);
            UiHelper.moveCursorToEnd(this);

        } else {
            Editable text = getText();

            ImageSpan[] imgSpans = getImageSpans(0, length() - 1);
            text.removeSpan(imgSpans);

            // With no contacts the text becomes two spaces and the cursor moves after them.
            setText("  ", BufferType.SPANNABLE);
            UiHelper.moveCursorToEnd(this);

            if (selectionStart < 0)
                return;
        }

        // Re-appends the previous search text, trimmed, so the typed query survives the rebuild.
        if (!TextUtils.isEmpty(lastSearchText))
            append(lastSearchText.trim());
    }

    private View createChipView(NgnContact contact) {
        return chipViewFactory.getChipView(contact);
    }

    @Override
    protected MovementMethod getDefaultMovementMethod() {
        // Makes ChipMovementMethod handle touches, so chips react to presses and clicks.
        return ChipMovementMethod.getInstance();
    }

    private Bitmap viewToBitmap(View v) {
        // The view is measured and laid out by hand because it is never attached to a window; draw
        // needs that layout first.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(c);
        return b;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        previousText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {
        // The cursor and text are stored first because the search runnable and notifyTagDeleted
        // both read them.
        selectionStart = getSelectionStart();
        currentText = s.toString();

        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, searchDelayMs);

        notifyTagDeleted();

    }


    /**
     * The search text runs from the end of the nearest chip left of the cursor either up to the
     * cursor, when no chip lies to the right, or up to the next chip's start. For example, with a
     * 3-character chip, two spaces, then "bo" and the cursor at 7: offset1=3, offset2=0, so the
     * substring is "  bo" and the listener receives "bo". The runnable has already checked that
     * searchListener is not null.
     */
    private void notifySearch() {
        String searchText = "";

        if (selectionStart > 0) {
            int offset1 = getLastOffsetOfLeftSpanNearestCursor();
            int offset2 = getFisrtOffsetOfRightSpanNearestCursor();

            if (selectionStart > offset1) {
                if (offset2 == 0)
                    searchText = currentText.substring(offset1, selectionStart);

                else if (selectionStart < offset2)
                    searchText = currentText.substring(offset1, offset2);

                lastSearchText = searchText;
                searchListener.onSearch(searchText.trim());
            }
        }
    }

    /**
     * Reports the chip just before the cursor when the text got shorter and the cursor sits
     * exactly at that chip's end. For example, take "Ann  " with the cursor at 5. One backspace
     * leaves the cursor at 4, not yet at the chip end at 3. A second backspace puts the cursor at
     * 3, so count=1, index 0, and that contact is reported.
     */
    private void notifyTagDeleted() {
        if (selectionStart >= 0) {
            int offset1 = getLastOffsetOfLeftSpanNearestCursor();
            int offset2 = getFisrtOffsetOfRightSpanNearestCursor();

            boolean isDeleted = currentText.length() < previousText.length();
            boolean isAtTheEnd = ((selectionStart - offset1) == 0);

            if (isDeleted && isAtTheEnd) {
                int count = countChipSpans(0, selectionStart);

                int targetTagIndex = count - 1;

                // With no chip before the cursor, offset1 is 0 and count is 0, so nothing is
                // reported.
                if (targetTagIndex >= 0) {
                    NgnContact contact = null;
                    TaggedImageSpan[] spans = getContactSpans(0,
                            selectionStart);

                    if (spans.length > 0) {
                        contact = (NgnContact) spans[targetTagIndex].getTag();

                        if (deleteTagListener != null)
                            deleteTagListener.onTagDelete(contact);
                    }
                }
            }
        }
    }

    private int countChipSpans(int spanStart, int spanEnd) {
        ImageSpan[] imgSpans = getImageSpans(spanStart, spanEnd);
        return imgSpans.length;
    }

    private ImageSpan[] getImageSpans(int spanStart, int spanEnd) {
        Editable text = getText();
        ImageSpan[] imgSpans = text.getSpans(spanStart, spanEnd,
                ImageSpan.class);

        return imgSpans;
    }

    private TaggedImageSpan[] getContactSpans(int spanStart, int spanEnd) {
        Editable text = getText();
        TaggedImageSpan[] imgSpans = text.getSpans(spanStart, spanEnd,
                TaggedImageSpan.class);

        return imgSpans;
    }

    private int getLastOffsetOfLeftSpanNearestCursor() {
        ImageSpan[] imageSpans = getImageSpans(0, selectionStart);

        // Returns 0 when no chip precedes the cursor; callers treat this as the start of the text.
        if (imageSpans.length == 0)
            return 0;

        Spannable sp = getText();
        return sp.getSpanEnd(imageSpans[imageSpans.length - 1]);
    }

    private int getFisrtOffsetOfRightSpanNearestCursor() {
        ImageSpan[] imgSpans = getImageSpans(selectionStart, length());

        // A result of 0 means no chip to the right; notifySearch relies on this to search up to
        // the cursor.
        if (imgSpans.length == 0)
            return 0;

        Spannable sp = getText();
        int position = sp.getSpanStart(imgSpans[0]);

        return position;
    }

    public void setOnShowDialogListener(OnChipClickListener listener) {
        this.chipClickListener = listener;
    }

    // <editor-fold desc="Clear Icon Events">
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        userTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
        userFocusListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // A tap counts as hitting the icon when it lands in the strip the right drawable
            // occupies inside the padding. For example, with width 600, right padding 20 and a 48
            // px icon, any x above 532 is consumed and never reaches the outside listener.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - getCompoundDrawables()[2]
                    .getIntrinsicWidth());
            if (tappedX) {
                return true;
            }
        }
        if (userTouchListener != null) {
            return userTouchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The clear icon is shown only while the field has focus.
        if (hasFocus) {
            setClearIconVisible(true);
        } else {
            setClearIconVisible(false);
        }
        if (userFocusListener != null) {
            userFocusListener.onFocusChange(v, hasFocus);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable x = visible ? clearIcon : null;
        // Only the right slot changes; the left, top and bottom drawables are passed back
        // unchanged.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], x, getCompoundDrawables()[3]);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        // Records the scroll now, then 100 ms later sets scrollSettled to whether the scroll is
        // still the same.
        lastScrollY = getScrollY();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollY = getScrollY();
                scrollSettled = (scrollY == lastScrollY);
            }
        }, 100);
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
    }
    //</editor-fold>

}
