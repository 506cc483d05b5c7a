/*
 * Holds one record of ten string fields behind getter and setter pairs that pass values through
 * unchanged. The fields are package-private and start as null.
 */
package com.zenrolio.rope.data;

public class FwInfo {

    String FW_ID;
    String FW_NAME;
    String FW_DESC;
    /**
     * IMAGE_PATH is stored as given; no path or file check runs when it is set.
     */
    String IMAGE_PATH;
    String FW_VERSION;
    String MANUFACTURE;
    /**
     * MANUFACTURE_DATE is a string, so no date format is enforced, and comparing two values is a
     * text comparison.
     */
    String MANUFACTURE_DATE;
    /**
     * TEL_NO and EMAIL accept any string, including empty, with no format check.
     */
    String TEL_NO;
    String EMAIL;
    String IS_APPROVED;

    public String getFW_ID() {
        return FW_ID;
    }

    public void setFW_ID(String FW_ID) {
        this.FW_ID = FW_ID;
    }

    public String getFW_NAME() {
        return FW_NAME;
    }

    public void setFW_NAME(String FW_NAME) {
        this.FW_NAME = FW_NAME;
    }

    public String getFW_DESC() {
        return FW_DESC;
    }

    public void setFW_DESC(String FW_DESC) {
        this.FW_DESC = FW_DESC;
    }

    public String getIMAGE_PATH() {
        return IMAGE_PATH;
    }

    public void setIMAGE_PATH(String value) {
        this.IMAGE_PATH = value;
    }

    public String getFW_VERSION() {
        return FW_VERSION;
    }

    public void setFW_VERSION(String FW_VERSION) {
        this.FW_VERSION = FW_VERSION;
    }

    public String getMANUFACTURE() {return MANUFACTURE;}

    public void setMANUFACTURE(String MANUFACTURE) {
        this.MANUFACTURE = MANUFACTURE;
    }

    public String getMANUFACTURE_DATE() {
        return MANUFACTURE_DATE;
    }

    public void setMANUFACTURE_DATE(String MANUFACTURE_DATE) {
        this.MANUFACTURE_DATE = MANUFACTURE_DATE;
    }

    public String getTEL_NO() {
        return TEL_NO;
    }

    public void setTEL_NO( String value ) {
        this.TEL_NO = value;
    }

    public String getEMAIL() {
        return EMAIL;
    }

    public void setEMAIL( String value ) {
        this.EMAIL = value;
    }

    public String getIS_APPROVED( ) {
        return IS_APPROVED;
    }

    public void setIS_APPROVED( String value ) {
        this.IS_APPROVED = value;
    }
}
