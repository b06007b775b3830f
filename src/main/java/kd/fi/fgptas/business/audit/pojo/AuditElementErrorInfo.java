/*
 * Holds one error record for an audit element: a numeric step and type, an error code, a display
 * message and free-text details. The two main constructors turn ErrorStep and ErrorType enums into
 * ints and choose the message from the PreProcessError catalogue. The no-argument constructor and
 * the setters let the fields be filled one at a time instead.
 */
package kd.fi.fgptas.business.audit.pojo;

import kd.fi.fgptas.business.audit.PreProcessError;
import kd.fi.fgptas.business.enums.ErrorStep;
import kd.fi.fgptas.business.enums.ErrorType;

public class AuditElementErrorInfo {

    private int    errorStep;
    private int    errorType;
    private String errorCode;
    private String errorMsg;
    private String details;

    public int getErrorStep() {
        return errorStep;
    }

    public void setErrorStep(int errorStep) {
        this.errorStep = errorStep;
    }

    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public AuditElementErrorInfo(ErrorStep errStep, ErrorType errType, String errCode, String details) {
        // A null step or type is stored as 0, so 0 marks a value that was not supplied.
        this.errorStep = errStep == null ? 0 : errStep.getStep();
        this.errorType = errType == null ? 0 : errType.getType();
        this.errorCode = errCode;
        // The code is looked up in PreProcessError. A known code takes the catalogue message; an
        // unknown or null-matching code falls back to details, so errorMsg and details then hold
        // the same text.
        PreProcessError preProcessError = PreProcessError.getByErrCode(errCode);
        this.errorMsg = preProcessError != null ? preProcessError.getErrMsg() : details;
        this.details = details;
    }

    /**
     * The error argument must be non-null, because its code and message are read directly; here
     * errMsg goes only into details and never replaces the catalogue message.
     */
    public AuditElementErrorInfo(ErrorStep errStep, ErrorType errType, PreProcessError error, String errMsg) {
        this.errorStep = errStep == null ? 0 : errStep.getStep();
        this.errorType = errType == null ? 0 : errType.getType();
        this.errorCode = error.getErrCode();
        this.errorMsg = error.getErrMsg();
        this.details = errMsg;
    }

    public AuditElementErrorInfo() {
    }
}
