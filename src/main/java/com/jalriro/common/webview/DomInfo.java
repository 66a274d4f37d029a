package com.jalriro.common.webview;

/**
 * The page element under a long press.
 */
public class DomInfo {

    /** The link target, or null when the element is not a link. */
    public String aHref;
}
