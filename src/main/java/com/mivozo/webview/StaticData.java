/*
 * Holds the fixed strings the activity reads: the page the web view opens first, and the store
 * addresses that its rate and more-apps buttons open.
 */
package com.mivozo.webview;

/**
 * The app's settings: the site it shows and the store pages its buttons open.
 */
public class StaticData {
    public static final String WebUrl = "http://www.site01.example/";
    /** The store's details page; the package name is appended. */
    public static final String rate_url = "market://details?id=";
    public static final String moreApps = "market://search?q=pub:Developer";
}
