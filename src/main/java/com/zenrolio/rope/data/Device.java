/*
 * Holds one record of twenty-two string fields behind getter and setter pairs that store and
 * return values unchanged. DEVICE_ID, PRODUCT_ID, MEMBER_ID and USER_ID share names with fields in
 * Ble and BleData, so a value can be copied between these records through the matching accessors.
 * The fields are package-private and start as null.
 */
package com.zenrolio.rope.data;

public class Device {

    String MODEL_NAME;
    String SERIAL_NO;
    /**
     * FW_VERSION and FW_ID share names with FwInfo fields. Nothing here links the two classes, so
     * keeping the values consistent is up to the caller.
     */
    String FW_VERSION;
    String DEVICE_ID;
    String PRODUCT_ID;
    String MEMBER_ID;
    String USER_ID;
    String MAC_ADDR;
    String DEVICE_EUI;
    String DEVICE_APP_KEY;
    String APP_EUI;
    /**
     * LAST_COMM_TIME is a string, so no time format is enforced, and comparing two values is a
     * text comparison.
     */
    String LAST_COMM_TIME;
    String DELIVERY_STATUS;
    String FW_ID;
    String FW_UPDATE_HISTORY_ID;
    /**
     * STATUS, IS_ACCIDENT and IS_APPROVED accept any string, including null or empty.
     */
    String STATUS;
    String IS_ACCIDENT;
    String IS_APPROVED;

    /**
     * CREATED, CREATED_BY, UPDATED and UPDATED_BY change only through their own setters. Setting
     * another field does not refresh UPDATED or UPDATED_BY.
     */
    String CREATED;
    String CREATED_BY;
    String UPDATED;
    String UPDATED_BY;

    public String getMODEL_NAME() {
        return MODEL_NAME;
    }

    public void setMODEL_NAME(String MODEL_NAME) {
        this.MODEL_NAME = MODEL_NAME;
    }

    public String getSERIAL_NO() {
        return SERIAL_NO;
    }

    public void setSERIAL_NO(String value) {
        this.SERIAL_NO = value;
    }

    public String getFW_VERSION() {
        return FW_VERSION;
    }

    public void setFW_VERSION(String value) {
        this.FW_VERSION = value;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    /**
     * Replaces the id and leaves every other field as it was.
     */
    public void setDEVICE_ID(String device_id) {
        this.DEVICE_ID = device_id;
    }

    public String getPRODUCT_ID() {
        return PRODUCT_ID;
    }

    public void setPRODUCT_ID(String product_id) {
        this.PRODUCT_ID = product_id;
    }

    public String getMEMBER_ID() {
        return MEMBER_ID;
    }

    public void setMEMBER_ID(String MEMBER_ID) {
        this.MEMBER_ID = MEMBER_ID;
    }

    public String getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(String USER_ID) {
        this.USER_ID = USER_ID;
    }

    public String getMAC_ADDR() {
        return MAC_ADDR;
    }

    public void setMAC_ADDR(String value) {
        this.MAC_ADDR = value;
    }

    public String getDEVICE_EUI() {
        return DEVICE_EUI;
    }

    public void setDEVICE_EUI(String value) {
        this.DEVICE_EUI = value;
    }

    public String getDEVICE_APP_KEY() {
        return DEVICE_APP_KEY;
    }

    public void setDEVICE_APP_KEY(String value) {
        this.DEVICE_APP_KEY = value;
    }

    public String getAPP_EUI() {
        return APP_EUI;
    }

    public void setAPP_EUI(String value) {
        this.APP_EUI = value;
    }

    public String getLAST_COMM_TIME() {
        return LAST_COMM_TIME;
    }

    public void setLAST_COMM_TIME(String value) {
        this.LAST_COMM_TIME = value;
    }

    public String getDELIVERY_STATUS() {
        return DELIVERY_STATUS;
    }

    public void setDELIVERY_STATUS(String value) {
        this.DELIVERY_STATUS = value;
    }

    public String getFW_ID() {
        return FW_ID;
    }

    public void setFW_ID(String value) {
        this.FW_ID = value;
    }

    public String getFW_UPDATE_HISTORY_ID() {
        return FW_UPDATE_HISTORY_ID;
    }

    public void setFW_UPDATE_HISTORY_ID(String value) {
        this.FW_UPDATE_HISTORY_ID = value;
    }

    public String getSTATUS() {
        return STATUS;
    }

    public void setSTATUS(String STATUS) {
        this.STATUS = STATUS;
    }

    public String getIS_ACCIDENT() {
        return IS_ACCIDENT;
    }

    public void setIS_ACCIDENT(String value) {
        this.IS_ACCIDENT = value;
    }

    public String getIS_APPROVED() {
        return IS_APPROVED;
    }

    public void setIS_APPROVED(String IS_APPROVED) {
        this.IS_APPROVED = IS_APPROVED;
    }

    public String getCREATED() {
        return CREATED;
    }

    public void setCREATED(String CREATED) {
        this.CREATED = CREATED;
    }

    public String getCREATED_BY() {
        return CREATED_BY;
    }

    public void setCREATED_BY(String CREATED_BY) {
        this.CREATED_BY = CREATED_BY;
    }

    public String getUPDATED() {
        return UPDATED;
    }

    public void setUPDATED(String value) {
        this.UPDATED = value;
    }

    public String getUPDATED_BY() {
        return UPDATED_BY;
    }

    public void setUPDATED_BY(String value) {
        this.UPDATED_BY = value;
    }
}
