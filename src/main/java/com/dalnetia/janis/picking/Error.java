package com.dalnetia.janis.picking;

/**
 * A check result that stops the action; its message is shown to the picker.
 */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
