/*
 * Plain stand-in for the budiyev code-scanner library (com.budiyev.android.codescanner), not the
 * author's code: only the members this app calls.
 */
package com.budiyev.android.codescanner;

public enum ScanMode { SINGLE, CONTINUOUS }
