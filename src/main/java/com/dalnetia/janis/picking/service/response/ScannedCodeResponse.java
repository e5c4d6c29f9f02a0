package com.dalnetia.janis.picking.service.response;

/**
 * Body of the bridge's last scanned code: {"code": "..."}.
 */
public class ScannedCodeResponse {
    public String code;
}
