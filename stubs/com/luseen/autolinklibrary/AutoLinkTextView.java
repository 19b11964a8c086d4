// Stand-in for the AutoLinkTextView library (not served by any registry): a TextView whose
// hashtags show in their colour and tell the listener when tapped.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {
    private final List<AutoLinkMode> modes = new ArrayList<>();
    private int hashtagColor = 0xFF0000FF;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode m : autoLinkModes)
            if (!modes.contains(m)) modes.add(m);
    }

    public void setHashtagModeColor(int color) {
        hashtagColor = color;
    }

    public void setSelectedStateColor(int color) {
        setHighlightColor(color);
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) {
        this.listener = listener;
    }

    /** Shows text with a tappable span on each match of the modes added. */
    public void setAutoLinkText(String text) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        for (final AutoLinkMode mode : modes) {
            Matcher m = Pattern.compile(mode.pattern).matcher(s);
            while (m.find()) {
                final String match = m.group();
                s.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) listener.onAutoLinkTextClick(mode, match);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // In this stub, matches of every mode take the hashtag colour, while the
                        // AutoLinkTextView library colours each mode through its own setter, such
                        // as setMentionModeColor or setUrlModeColor.
                        ds.setColor(hashtagColor);
                    }
                }, m.start(), m.end(), 0);
            }
        }
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(s);
    }
}
