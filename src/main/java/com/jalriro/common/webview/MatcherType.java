package com.jalriro.common.webview;

/**
 * What a {@link RequestMonitor} matcher finds: requests it matches are reported as that kind of
 * media.
 */
public enum MatcherType {
    /**
     * RequestMonitor consults only Video matchers when picking media.
     */
    Video
}
