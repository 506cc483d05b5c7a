/*
 * Holds the values for one list row. The type field selects which group is filled: the summary row
 * (name, phone, dates, car number), a contact row (add name and add phone), or neither for the
 * add-button row. F1_ListAdapter reads the type to pick a layout and the field getters to fill it.
 * The image, day, accident, insurance and imagePath fields form a separate group with plain
 * getters and setters.
 */
package com.zenrolio.rope.main_tab_page;

import android.graphics.Bitmap;

public class ItemData {
    /**
     * Name, phone, the two date label texts and the car label are filled only for summary rows.
     * The date fields hold already formatted display text.
     */
    private String name; // F1
    private String ph_number;
    private String jn_number;
    private String ex_number;
    private String car_number;
    /**
     * Contact row values. On summary rows add_name also holds the subscriber name.
     */
    private String add_name;
    private String add_ph_number;
    private Bitmap image; // F2
    private String day;
    private String accident;
    private String insurance;
    /**
     * One of F1_ListAdapter's row kinds, 0, 1 or 2. The default 0 means a summary row.
     */
    private int type;

    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getDay() {
        return day;
    }

    public String getAccident() {
        return accident;
    }

    public String getInsurance() {
        return insurance;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setAccident(String accident) {
        this.accident = accident;
    }

    public void setInsurance(String insurance) {
        this.insurance = insurance;
    }

    public String getCarNumber() {
        return car_number;
    }

    public void setCarNumber(String car_number) { this.car_number = car_number; }

    // Tab F1
    public String getName(){
        return name;
    }

    public String getPhnumber(){
        return ph_number;
    }

    public String getJoinday(){
        return jn_number;
    }

    public String getAddName(){return add_name;}

    public String getAddPhnumber(){ return add_ph_number;}

    public String getExpireday() {return ex_number;}

    public void setName(String name){
        this.name = name;
    }

    public void setPhnumber(String ph_number){
        this.ph_number = ph_number;
    }

    public void setJoinday(String jn_number){
        this.jn_number = jn_number;
    }

    public void setAddName(String add_name){
        this.add_name = add_name;
    }

    public void setAddPhnumber(String add_ph_number){
        this.add_ph_number = add_ph_number;
    }

    public void setExpireday(String ex_number){
        this.ex_number = ex_number;
    }
}
