// Stand-in for the AutoLinkTextView library (not served by any registry): the link kinds.
package com.luseen.autolinklibrary;

public enum AutoLinkMode {
    /**
     * Only hashtags here; the library also has mention, URL, phone and email modes.
     */
    MODE_HASHTAG("#\\w+");

    final String pattern;

    AutoLinkMode(String pattern) {
        this.pattern = pattern;
    }
}
