/*
 * Holds one record that mixes identifiers, location text, six string time parts and nine integer
 * readings. Getter and setter pairs copy values in and out with no conversion or checks. LATITUDE
 * and LONGITUDE are strings, so any arithmetic on them needs parsing first. The fields are
 * package-private, so code in the same package can bypass the accessors.
 */
package com.zenrolio.rope.data;

public class BleData {

    /**
     * DATA_INDEX is an int, so an unset record reads 0 rather than null, and that cannot be told
     * apart from a stored 0.
     */
    int DATA_INDEX;
    /**
     * The String fields below stay null until their setters are called.
     */
    String MEMBER_ID;
    String USER_ID;
    String PRODUCT_ID;
    String DEVICE_ID;
    String DATA_TYPE;
    String LATITUDE;
    String LONGITUDE;
    String ZIP_CODE;
    String MAJOR_ADDRESS;
    String MINOR_ADDRESS;
    String AREA1;
    String AREA2;
    String AREA3;

    /**
     * YY through SS are strings, so sorting or comparing them goes by text: "9" sorts after "10"
     * unless both are zero-padded to the same width.
     */
    String YY;
    String MM;
    String DD;
    String HH;
    String MI;
    String SS;

    /**
     * AX through MZ are primitive ints, so they default to 0 and cannot hold null. A caller
     * holding a long must narrow it to the range -2147483648 to 2147483647 before a setter accepts
     * it.
     */
    int AX;
    int AY;
    int AZ;
    int GR;
    int GP;
    int GY;
    int MX;
    int MY;
    int MZ;

    /**
     * IS_APPROVED is a free string here; nothing in the class limits which values it may take.
     */
    String IS_APPROVED;

    public int getDATA_INDEX() {
        return DATA_INDEX;
    }

    public void setDATA_INDEX(int DATA_INDEX) {
        this.DATA_INDEX = DATA_INDEX;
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

    public String getPRODUCT_ID() {
        return PRODUCT_ID;
    }

    public void setPRODUCT_ID(String product_id) {
        this.PRODUCT_ID = product_id;
    }

    public String getDEVICE_ID() {
        return DEVICE_ID;
    }

    public void setDEVICE_ID(String device_id) {
        this.DEVICE_ID = device_id;
    }

    public String getDATA_TYPE() {
        return DATA_TYPE;
    }

    public void setDATA_TYPE(String DATA_TYPE) {
        this.DATA_TYPE = DATA_TYPE;
    }

    public String getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(String value) {
        this.LATITUDE = value;
    }

    public String getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(String value) {
        this.LONGITUDE = value;
    }

    public String getZIP_CODE() {
        return ZIP_CODE;
    }

    public void setZIP_CODE(String value) {
        this.ZIP_CODE = value;
    }

    public String getMAJOR_ADDRESS() {
        return MAJOR_ADDRESS;
    }

    public void setMAJOR_ADDRESS(String value) {
        this.MAJOR_ADDRESS = value;
    }

    public String getMINOR_ADDRESS() {
        return MINOR_ADDRESS;
    }

    public void setMINOR_ADDRESS( String value ) {
        this.MINOR_ADDRESS = value;
    }

    public String getAREA1() {
        return AREA1;
    }

    public void setAREA1(String value) {
        this.AREA1 = value;
    }

    public String getAREA2() {
        return AREA2;
    }

    public void setAREA2(String value) {
        this.AREA2 = value;
    }

    public String getAREA3() {
        return AREA3;
    }

    public void setAREA3(String value) {
        this.AREA3 = value;
    }

    public String getYY() {
        return YY;
    }

    public void setYY(String YY) {
        this.YY = YY;
    }

    public String getMM() {
        return MM;
    }

    public void setMM(String MM) {
        this.MM = MM;
    }

    public String getDD() {
        return DD;
    }

    public void setDD(String DD) {
        this.DD = DD;
    }

    public String getHH() {
        return HH;
    }

    public void setHH(String HH) {
        this.HH = HH;
    }

    public String getMI() {
        return MI;
    }

    public void setMI(String MI) {
        this.MI = MI;
    }

    public String getSS() {
        return SS;
    }

    public void setSS(String SS) {
        this.SS = SS;
    }

    public int getAX() {
        return AX;
    }

    /**
     * Stores the value exactly as given, with no scaling or range check, so passing -512 makes
     * getAX return -512.
     */
    public void setAX(int value) {
        this.AX = value;
    }

    public int getAY() {
        return AY;
    }

    public void setAY(int value) {
        this.AY = value;
    }

    public int getAZ() {
        return AZ;
    }

    public void setAZ(int value) {
        this.AZ = value;
    }

    public int getGR() {
        return GR;
    }

    public void setGR(int value) {
        this.GR = value;
    }

    public int getGP() {
        return GP;
    }

    public void setGP(int value) {
        this.GP = value;
    }

    public int getGY() {
        return GY;
    }

    public void setGY(int value) {
        this.GY = value;
    }

    public int getMX() {
        return MX;
    }

    public void setMX(int value) {
        this.MX = value;
    }

    public int getMY() {
        return MY;
    }

    public void setMY(int value) {
        this.MY = value;
    }

    public int getMZ() {
        return MZ;
    }

    public void setMZ(int value) {
        this.MZ = value;
    }

    public String getIS_APPROVED() {
        return IS_APPROVED;
    }

    public void setIS_APPROVED(String value) {
        this.IS_APPROVED = value;
    }

}
