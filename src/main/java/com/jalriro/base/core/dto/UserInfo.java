package com.jalriro.base.core.dto;

/**
 * The signed-in account as UserStore keeps it: the Google account's e-mail, name and photo, and the
 * backend session id that requests carry in the "Sid" header.
 */
public class UserInfo {
    public String account;
    public String name;
    public String photoUrl;
    public String sid;
}
