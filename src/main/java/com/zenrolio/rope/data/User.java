/*
 * Holds the signed-in user's profile as plain text fields with plain accessors, several of them
 * setter-only, and toString is the one method that does more than store or return a value.
 * AccidentTest builds one with an id, login, name, type and insurance company and installs it
 * through ApplicationClass.setUserInfo. The accident screens then show that insurance company.
 */
package com.zenrolio.rope.data;

/**
 * The signed-in user as the server's user record gives it (or as an SNS sign-in fills it in).
 * All fields are Strings; type is the login type: "E" e-mail, "Z" identity-verified, "N", "K",
 * "G" for Naver, Kakao and Google.
 */
public class User {

    String type;
    String userId;
    /**
     * AccidentTest puts the e-mail address here, the same value as the LOGIN_ID column of the user
     * row it stores.
     */
    String loginId;
    String name;
    String gender;
    String birth;
    String phoneNo;
    String telNo;
    String carName;
    String carNo;
    /**
     * AccidentTest sets "Samsung" here and expects the new-report form, the history rows and the
     * detail screen to show that name.
     */
    String insuranceCompany;
    String insuranceTelNo;
    String insuranceDate;
    String osType;
    String phoneNo1;
    String phoneNo2;
    String phoneNoE;
    String isEmergencyCall;
    /** The SNS account id; SNS users sign in with it as their password. */
    String snsId;

    /**
     * No accessor trims or validates. A setter keeps any text it gets, null included, and the
     * getter returns that reference.
     */
    public String getType() {
        return type;
    }

    /**
     * Any text is accepted, including one outside the five login types listed above.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setTelNo(String telNo) {
        this.telNo = telNo;
    }

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsuranceTelNo() {
        return insuranceTelNo;
    }

    public void setInsuranceTelNo(String insuranceTelNo) {
        this.insuranceTelNo = insuranceTelNo;
    }

    public String getInsuranceDate() {
        return insuranceDate;
    }

    public void setInsuranceDate(String insuranceDate) {
        this.insuranceDate = insuranceDate;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setPhoneNo1(String phoneNo1) {
        this.phoneNo1 = phoneNo1;
    }

    public void setPhoneNo2(String phoneNo2) {
        this.phoneNo2 = phoneNo2;
    }

    public void setPhoneNoE(String phoneNoE) {
        this.phoneNoE = phoneNoE;
    }

    public void setIsEmergencyCall(String isEmergencyCall) {
        this.isEmergencyCall = isEmergencyCall;
    }

    public String getSnsId() {
        return snsId;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    /** For logs; leaves out snsId, which serves as the SNS user's password. */
    @Override
    public String toString() {
        // Builds one line with every field except snsId, each in quotes. A field never set prints
        // as the text null inside its quotes, for example name='null', because string
        // concatenation turns a null reference into "null".
        return "User{"
                + "type='" + type + '\''
                + ", userId='" + userId + '\''
                + ", loginId='" + loginId + '\''
                + ", name='" + name + '\''
                + ", gender='" + gender + '\''
                + ", birth='" + birth + '\''
                + ", phoneNo='" + phoneNo + '\''
                + ", telNo='" + telNo + '\''
                + ", carName='" + carName + '\''
                + ", carNo='" + carNo + '\''
                + ", insuranceCompany='" + insuranceCompany + '\''
                + ", insuranceTelNo='" + insuranceTelNo + '\''
                + ", insuranceDate='" + insuranceDate + '\''
                + ", osType='" + osType + '\''
                + ", phoneNo1='" + phoneNo1 + '\''
                + ", phoneNo2='" + phoneNo2 + '\''
                + ", phoneNoE='" + phoneNoE + '\''
                + ", isEmergencyCall='" + isEmergencyCall + '\''
                + '}';
    }
}
