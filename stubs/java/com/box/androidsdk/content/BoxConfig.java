package com.box.androidsdk.content;

/**
 * Stand-in for the Box SDK's configuration (the SDK is not served here): the app's client
 * settings, read by the stand-in session.
 */
public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
}
