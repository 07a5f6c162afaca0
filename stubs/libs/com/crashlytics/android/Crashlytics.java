/*
 * Stand-in for the Crashlytics kit, which no registry here serves. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
