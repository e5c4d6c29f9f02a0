/*
 * Reports uncaught exceptions to Bugfender, titled JANIS-CRASH or JANIS-BETA-CRASH. It then passes
 * them to the handler that was the default when init ran, keeping the platform's normal crash
 * handling.
 */
package com.dalnetia.janis.picking.utils;

import com.bugfender.sdk.Bugfender;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class JanisExceptionHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler defaultHandler;

    private JanisExceptionHandler(Thread.UncaughtExceptionHandler pDefaultHandler) {
        defaultHandler = pDefaultHandler;
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (null != e) {
            Bugfender.sendIssue(
                "JANIS-" + ((Utils.isBetaBuild()) ? "BETA-" : "") + "CRASH",
                ExceptionUtils.getStackTrace(e)
            );
        }

        if (null != defaultHandler) {
            defaultHandler.uncaughtException(t, e);
        }
    }


    /**
     * Each call wraps the current default again, so calling twice reports every crash twice.
     */
    public static void init() {
        Thread.setDefaultUncaughtExceptionHandler(
            new JanisExceptionHandler(Thread.getDefaultUncaughtExceptionHandler())
        );
    }
}
