/*
 * Holds one record of five string fields behind getter and setter pairs that store and return
 * values unchanged. The fields are package-private and start as null.
 */
package com.zenrolio.rope.data;

public class Sms {

    String USER_ID;
    String SMS_CONTENT_ID;
    /**
     * Both phone numbers are strings, so leading zeros or a leading plus sign are kept as written.
     */
    String SOURCE_PHONE_NO;
    String TARGET_PHONE_NO;

    /**
     * STATUS accepts any string, and setting it changes no other field.
     */
    String STATUS;

    public String getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(String USER_ID) {
        this.USER_ID = USER_ID;
    }

    public String getSMS_CONTENT_ID() {
        return SMS_CONTENT_ID;
    }

    public void setSMS_CONTENT_ID(String SMS_CONTENT_ID) {
        this.SMS_CONTENT_ID = SMS_CONTENT_ID;
    }

    public String getSOURCE_PHONE_NO() {
        return SOURCE_PHONE_NO;
    }

    public void setSOURCE_PHONE_NO(String SOURCE_PHONE_NO) {
        this.SOURCE_PHONE_NO = SOURCE_PHONE_NO;
    }

    public String getTARGET_PHONE_NO() {
        return TARGET_PHONE_NO;
    }

    public void setTARGET_PHONE_NO( String value ) {
        this.TARGET_PHONE_NO = value;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String value) {
        this.STATUS = value;
    }
}
