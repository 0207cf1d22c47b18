/*
 * Holds fixed secret ID, secret key and app ID as shared static constants.
 */
package com.sina.vdun.utils.youtu;

public class Config {

    public static final String SECRET_ID = "YOUR_SECRET_ID";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final String APP_ID        = "YOUR_APP_ID";
}
