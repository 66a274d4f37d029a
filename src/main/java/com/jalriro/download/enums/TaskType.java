package com.jalriro.download.enums;

/**
 * The task type the new download form offers: Automatic decides by the address and its content.
 */
public enum TaskType {
    /**
     * FLV_Live and TS_Live make Plan.typeOf return 7 and 8 whatever the address.
     */
    Automatic, FLV_Live, TS_Live
}
