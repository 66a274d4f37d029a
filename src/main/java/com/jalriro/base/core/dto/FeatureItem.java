package com.jalriro.base.core.dto;

/**
 * One premium feature: its title and the description shown on request.
 */
public class FeatureItem {
    public String title;
    public String desc;

    public FeatureItem(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }
}
