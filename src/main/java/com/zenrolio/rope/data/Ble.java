/*
 * Holds one record of string values behind getter and setter pairs. Each setter stores its
 * argument unchanged and each getter returns the stored reference, so nothing is parsed, trimmed
 * or checked. The fields have package access, so code in com.zenrolio.rope.data can read or write
 * them directly.
 */
package com.zenrolio.rope.data;

public class Ble {

    /**
     * Every String field is null until its setter runs, so readers must handle null for any value
     * never set.
     */
    String C_DD;
    String D_DD;
    String USER_ID;
    String DEVICE_ID;

    /**
     * Like C_DD above, this group is stored as strings, so a value such as "07" keeps the leading
     * zero that an int would drop.
     */
    String C_YY;
    String C_MM;
    String C_HH;
    String C_MI;

    /**
     * The D_ group mirrors the C_ group field for field, and setting one group never changes the
     * other.
     */
    String D_YY;
    String D_MM;
    String D_HH;
    String D_MI;

    String IS_APPROVED;

    public String getC_DD() {
        return C_DD;
    }

    public void setC_DD(String value) {
        this.C_DD = value;
    }

    public String getD_DD() {
        return D_DD;
    }

    public void setD_DD(String dd) {
        this.D_DD = dd;
    }

    public String getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(String USER_ID) {
        this.USER_ID = USER_ID;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    public void setDEVICE_ID(String device_id) {
        this.DEVICE_ID = device_id;
    }

    public String getC_YY() {
        return C_YY;
    }

    public void setC_YY(String value) {
        this.C_YY = value;
    }

    public String getC_MM() {
        return C_MM;
    }

    public void setC_MM(String value) {
        this.C_MM = value;
    }

    public String getC_HH() {
        return C_HH;
    }

    public void setC_HH(String value) {
        this.C_HH = value;
    }

    public String getC_MI() {
        return C_MI;
    }

    public void setC_MI(String value) {
        this.C_MI = value;
    }

    public String getD_YY() {
        return D_YY;
    }

    public void setD_YY(String YY) {
        this.D_YY = YY;
    }

    public String getD_MM() {
        return D_MM;
    }

    public void setD_MM(String MM) {
        this.D_MM = MM;
    }

    public String getD_HH() {
        return D_HH;
    }

    public void setD_HH(String HH) {
        this.D_HH = HH;
    }

    public String getD_MI() {
        return D_MI;
    }

    public void setD_MI(String MI) {
        this.D_MI = MI;
    }

    public String getIS_APPROVED() {
        return IS_APPROVED;
    }

    public void setIS_APPROVED(String IS_APPROVED) {
        this.IS_APPROVED = IS_APPROVED;
    }
}
