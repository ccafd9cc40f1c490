/*
 * Mutable holder for what is read from one signature of a PDF: the form field that holds it, the
 * signer's serial number and CN, the certificate's validity dates, and its issuer and subject
 * names. It has no logic and no checks, so any value stays null until its setter is called. The
 * validator reply in SignatureValidatorTest carries seven keys per signature, one for each field
 * here.
 */
package com.alsalor.digitalsign;

import java.util.Date;

/**
 * Datos de una firma del pdf
 */
public class Signature {

    /**
     * Name of the PDF form field that holds the signature, e.g. "Signature" or "Signature1" in the
     * tests.
     */
    private String field;
    /**
     * Serial number taken from the subject name: for "C=ES,SERIALNUMBER=12345678Z,CN=ANA GARCIA"
     * the tests expect "12345678Z".
     */
    private String subjectSerialNumber;
    private String subjectCN;
    /**
     * End of the certificate's validity; notBefore below is its start.
     */
    private Date notAfter;
    private Date notBefore;
    private String issuer;
    private String subject;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getSubjectSerialNumber() {
        return subjectSerialNumber;
    }

    public void setSubjectSerialNumber(String subjectSerialNumber) {
        this.subjectSerialNumber = subjectSerialNumber;
    }

    public String getSubjectCN() {
        return subjectCN;
    }

    public void setSubjectCN(String subjectCN) {
        this.subjectCN = subjectCN;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
