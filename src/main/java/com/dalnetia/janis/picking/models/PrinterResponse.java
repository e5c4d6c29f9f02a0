package com.dalnetia.janis.picking.models;

/**
 * The outcome of one print job: whether it succeeded, the URL it went to and the text it got back.
 */
public class PrinterResponse {
    private final boolean successful;
    private final String url;
    private String body;

    public PrinterResponse(boolean successful, String url) {
        this.successful = successful;
        this.url = url;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
