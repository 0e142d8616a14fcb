package com.box.androidsdk.content.utils;

/**
 * Stand-in for the Box SDK's string helper.
 */
public class SdkUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
