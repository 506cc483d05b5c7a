/*
 * Holds one accident report as plain text fields, each read and written through a plain getter and
 * setter, and some fields have a setter only. No method parses, checks or derives a value, so
 * every field keeps exactly the reference it was given, including null for a field never set.
 */
package com.zenrolio.rope.data;

import java.io.Serializable;

/**
 * One accident record from the server's device history. All fields are Strings as the server
 * sends them (latitude and longitude too). Serializable, because the list hands it to the detail
 * and edit screens as an Intent extra.
 */
public class History implements Serializable {

    /**
     * A fixed value lets an instance written by one build of this class be read back after
     * compatible field changes. Without it the runtime computes the value from the class's shape,
     * so adding a field would make reading an older form fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    String deviceHistoryId;
    String userId;
    /**
     * Kept in the server's text form. AccidentTest stores it as "2024-05-03 00:00:00", and the
     * history list shows that as "2024년 5월 3일".
     */
    String accidentDate;
    String accidentType;
    String accidentDesc;
    String dispatchName;
    /** img1 to img4: image paths or URLs; "" when there is no image. */
    String img1;
    String img2;
    String img3;
    String img4;
    /**
     * Decimal text such as "37.5665". A report saved without a position fix carries "0.0", and the
     * detail screen then leaves its map button disabled, as AccidentTest checks.
     */
    String latitude;
    String longitude;
    String zipCode;
    String majorAddr;
    String minorAddr;
    /**
     * In AccidentTest's saved records this place text is one of three things: the geocoded address
     * line without its leading country word, the place typed by hand, or the app's error_2 text
     * when a fix has no address.
     */
    String area1;
    String area2;
    String area3;
    /** year to min: the server's YY, MM, DD, HH and MI columns. */
    String year;
    String month;
    String day;
    String hour;
    String min;
    String createDate;
    String insuranceCompany;

    /**
     * Getters hand back the stored reference unchanged. AccidentTest builds a History by hand with
     * only the date, coordinates and first image set, and the detail screen still opens with every
     * other field null.
     */
    public String getDeviceHistoryId() {
        return deviceHistoryId;
    }

    public void setDeviceHistoryId(String deviceHistoryId) {
        this.deviceHistoryId = deviceHistoryId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccidentDate() {
        return accidentDate;
    }

    public void setAccidentDate(String accidentDate) {
        this.accidentDate = accidentDate;
    }

    public String getAccidentType() {
        return accidentType;
    }

    public void setAccidentType(String accidentType) {
        this.accidentType = accidentType;
    }

    public String getAccidentDesc() {
        return accidentDesc;
    }

    public void setAccidentDesc(String accidentDesc) {
        this.accidentDesc = accidentDesc;
    }

    public String getDispatchName() {
        return dispatchName;
    }

    public void setDispatchName(String dispatchName) {
        this.dispatchName = dispatchName;
    }

    public String getImg1() {
        return img1;
    }

    public void setImg1(String img1) {
        this.img1 = img1;
    }

    public String getImg2() {
        return img2;
    }

    public void setImg2(String img2) {
        this.img2 = img2;
    }

    public String getImg3() {
        return img3;
    }

    public void setImg3(String img3) {
        this.img3 = img3;
    }

    public String getImg4() {
        return img4;
    }

    public void setImg4(String img4) {
        this.img4 = img4;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setMajorAddr(String majorAddr) {
        this.majorAddr = majorAddr;
    }

    public void setMinorAddr(String minorAddr) {
        this.minorAddr = minorAddr;
    }

    public String getArea1() {
        return area1;
    }

    public void setArea1(String area1) {
        this.area1 = area1;
    }

    public String getArea2() {
        return area2;
    }

    public void setArea2(String area2) {
        this.area2 = area2;
    }

    public String getArea3() {
        return area3;
    }

    public void setArea3(String area3) {
        this.area3 = area3;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }
}
