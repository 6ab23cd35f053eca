/*
 * Plain mutable bean with one getter and one setter per field and no logic. Every field starts
 * null, including the boxed Long numbers, so check for null before unboxing any of them.
 */
package com.common.android.realname;

/**
 * A real-name verified player as UserDatabase stores it. The uid is the key; times are in
 * milliseconds; the active date is the day string of the last play.
 */
public class RealNameUser {

    private String uid;

    private String nickName;

    private String realName;

    /**
     * Stored as a String, so an ID number with leading zeros, such as the built-in test IDs, keeps
     * those zeros.
     */
    private String ID;

    /**
     * Boxed, so an age that was never set reads as null rather than 0.
     */
    private Long age;

    private Long firstInTime;

    private String activeDate;

    private Long dailyActiveTime;

    private Long totalActiveTime;

    public RealNameUser() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * Unboxing this into a long throws NullPointerException while the age is unset. The other Long
     * getters behave the same way.
     */
    public Long getAge() {
        return age;
    }

    public void setAge(Long age) {
        this.age = age;
    }

    public Long getFirstInTime() {
        return firstInTime;
    }

    public void setFirstInTime(Long firstInTime) {
        this.firstInTime = firstInTime;
    }

    public String getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(String activeDate) {
        this.activeDate = activeDate;
    }

    public Long getDailyActiveTime() {
        return dailyActiveTime;
    }

    public void setDailyActiveTime(Long dailyActiveTime) {
        this.dailyActiveTime = dailyActiveTime;
    }

    public Long getTotalActiveTime() {
        return totalActiveTime;
    }

    public void setTotalActiveTime(Long totalActiveTime) {
        this.totalActiveTime = totalActiveTime;
    }
}
