/*
 * Edit field that colors bracketed directives such as [..] and [pi:..] in its text. Text passed to
 * setTextHighlighted is highlighted at once. Every edit instead restarts a one-second timer on the
 * main-thread handler, and when it fires refreshHighlight re-runs highlightSpans on the live
 * Editable. highlightSpans first strips all color and absolute-size spans, so each pass rebuilds
 * the highlighting from scratch rather than adding to it.
 */
package com.daltavex.bitsensorctrlcenter.utils.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitArticleEditText extends AppCompatEditText {

    public BitArticleEditText(Context context) {
        super(context);
        addTextWatcher();
    }

    public BitArticleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextWatcher();
    }

    public BitArticleEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextWatcher();
    }

    /**
     * Field initializers run before the constructor bodies, so handler and refreshTask already
     * exist when the constructors call addTextWatcher.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = () -> refreshHighlight();

    private void cancelPendingRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * 应用语法高亮
     */
    public void setTextHighlighted(CharSequence rawText) {
        if (rawText == null) rawText = "";
        // Drops a refresh queued for earlier text; setText below still fires afterTextChanged,
        // which queues a new one.
        cancelPendingRefresh();
        if (rawText.length() == 0) {
            setText(rawText);
        } else {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(rawText);
            // The cast holds because highlightSpans returns the same object it was given.
            spannableString = (SpannableStringBuilder) highlightSpans(spannableString);
            setText(spannableString);
        }
    }

    /**
     * 清除语法高亮span
     */
    private static void clearSpans(Editable editable, int length) {
        // 清除颜色span
        ForegroundColorSpan[] colorSpans = editable.getSpans(0, length, ForegroundColorSpan.class);
        for (int i = colorSpans.length; i --> 0; ) editable.removeSpan(colorSpans[i]);
        // 清除字体大小span
        AbsoluteSizeSpan[] absoluteSizeSpan = editable.getSpans(0, length, AbsoluteSizeSpan.class);
        for (int i = absoluteSizeSpan.length; i --> 0; ) editable.removeSpan(absoluteSizeSpan[i]);
    }

    /**
     * 语法高亮Spans
     */
    private Editable highlightSpans(Editable editable) {
        try {
            final int length = editable.length();
            // Removes every span of these two types, including any that came with the text, not
            // only ones added here.
            clearSpans(editable, length);
            if (length == 0) return editable;
            // 普通格式指令
            Pattern pattern = Pattern.compile("\\[[\\s\\S]*?\\]");
            Matcher matcher = pattern.matcher(editable);
            while (matcher.find()) {
                editable.setSpan(new ForegroundColorSpan(0xffccc59d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(new AbsoluteSizeSpan(14, true), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // [pi:]、[pv:]、[pa:] 指令
            pattern = Pattern.compile("\\[p[iva]:[\\s\\S]*?\\]");
            matcher = pattern.matcher(editable);
            while (matcher.find()) {
                editable.setSpan(new ForegroundColorSpan(0xffccad9a), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.setSpan(new AbsoluteSizeSpan(14, true), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (IllegalStateException ignored) {
        }
        return editable;
    }

    private void addTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                cancelPendingRefresh();
                // Each edit cancels the previous post, so highlighting runs once, one second after
                // typing pauses.
                handler.postDelayed(refreshTask, 1000L);
            }
        });
    }

    private void refreshHighlight() {
        Editable editable = getText();
        if (editable != null) {
            highlightSpans(editable);
        }
    }
}
