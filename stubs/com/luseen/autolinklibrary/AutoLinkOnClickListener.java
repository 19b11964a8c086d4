// Stand-in for the AutoLinkTextView library (not served by any registry): the link tap listener.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
