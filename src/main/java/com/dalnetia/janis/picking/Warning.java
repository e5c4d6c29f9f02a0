package com.dalnetia.janis.picking;

/**
 * A check result that lets the action go on once the picker has seen its message.
 */
public class Warning {
    private final String message;

    public Warning(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
