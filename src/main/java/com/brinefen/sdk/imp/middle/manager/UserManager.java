/*
 * Keeps the logged-in player's phone number, age, tourist flag and verification flag in one lazily
 * created instance shared by the whole process.
 */
package com.brinefen.sdk.imp.middle.manager;

/**
 * The logged-in player's account details that the login and user-centre pages hand over.
 */
public class UserManager {
    private static UserManager ins;
    private String touristUser = "";
    private String touristPassword = "";
    private String phoneNumber = "";
    private int age;
    private boolean tourist;
    private boolean authen;

    /**
     * The first caller creates the instance, and every later call returns that same one.
     */
    public static UserManager instance() {
        if (ins == null) {
            ins = new UserManager();
        }
        return ins;
    }

    public String getTouristUser() {
        return touristUser;
    }

    public String getTouristPassword() {
        return touristPassword;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setTourist(boolean tourist) {
        this.tourist = tourist;
    }

    public void setAuthen(boolean authen) {
        this.authen = authen;
    }

    /**
     * Puts the four session values back to the starting values of a new instance. touristUser and
     * touristPassword are left as they are.
     */
    public void clearSession() {
        phoneNumber = "";
        age = 0;
        tourist = false;
        authen = false;
    }
}
