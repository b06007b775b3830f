/*
 * Seal recognition outcomes, each with the code that SealHelper writes into an entry's
 * sealocrstatus field.
 */
package kd.fi.fgptas.business.audit.seal;

public enum SealOcrStatus {
    SUCCESS("1"),
    FAIL("2"),
    NOT_NEED("3"),
    NULL(" ");

    private final String status;

    public String getStatus() {
        return status;
    }

    SealOcrStatus(String status) {
        this.status = status;
    }

}
