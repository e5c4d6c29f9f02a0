/*
 * Plain stand-in for the budiyev code-scanner library (com.budiyev.android.codescanner), not the
 * author's code: only the members this app calls.
 */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
