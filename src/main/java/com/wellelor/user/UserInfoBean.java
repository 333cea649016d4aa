/*
 * Holds one user's account record as Gson reads and writes it. Gson matches JSON keys to field
 * names exactly, which is why the fields keep their capitalized names. The login code stores
 * {"UserId", "Passwd", "Mode"}, and UserSettings.getUserInfo reads that back into this class. Only
 * those three fields get filled; the rest stay null or 0, and the stored number 1 reads into Mode
 * as "1". Renaming a field changes its JSON key and stops stored or received data from reaching
 * it.
 */
package com.wellelor.user;

public class UserInfoBean {

    private String UserId;
    private String UserName;
    private String Passwd;
    private String Sex;
    private String Phone;
    private String QQ;
    private String Weixin;
    private String EMail;
    private String Address;
    /**
     * Integral and Amount are primitives, so a missing key leaves them at 0.0 rather than null.
     */
    private double Integral;
    private double Amount;
    private String Problem;
    private String Answer;
    private String CreateTime;
    private String State;
    private String Token;
    private String Mode;
    private String NickName;

    public String getAddress() {
        return Address;
    }

    public double getAmount() {
        return Amount;
    }

    public String getAnswer() {
        return Answer;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public String getEMail() {
        return EMail;
    }

    public double getIntegral() {
        return Integral;
    }

    public String getMode() {
        return Mode;
    }

    public String getNickName() {
        return NickName;
    }

    public String getPasswd() {
        return Passwd;
    }

    public String getPhone() {
        return Phone;
    }

    public String getProblem() {
        return Problem;
    }

    public String getQQ() {
        return QQ;
    }

    public String getSex() {
        return Sex;
    }

    public String getState() {
        return State;
    }

    public String getToken() {
        return Token;
    }

    public String getUserId() {
        return UserId;
    }

    public String getUserName() {
        return UserName;
    }

    public String getWeixin() {
        return Weixin;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setAmount(double amount) {
        Amount = amount;
    }

    public void setAnswer(String answer) {
        Answer = answer;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public void setEMail(String e_mail) {
        EMail = e_mail;
    }

    public void setIntegral(double integral) {
        Integral = integral;
    }

    public void setMode(String mode) {
        Mode = mode;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public void setPasswd(String passwd) {
        Passwd = passwd;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setProblem(String problem) {
        Problem = problem;
    }

    public void setQQ(String qq) {
        QQ = qq;
    }

    public void setSex(String sex) {
        Sex = sex;
    }

    public void setState(String state) {
        State = state;
    }

    public void setToken(String token) {
        Token = token;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public void setWeixin(String weixin) {
        Weixin = weixin;
    }

    @Override
    public String toString() {
        // The labels differ from the field names, and Token, Mode and NickName are left out. This
        // text therefore does not match the JSON form and cannot be fed back to
        // GsonHelper.fromJson.
        return "UserInfoBean [userId=" + UserId + ", userName=" + UserName
                + ", userPasswd=" + Passwd + ", userSax=" + Sex
                + ", userPhone=" + Phone + ", userQQ=" + QQ + ", userWeixin="
                + Weixin + ", userEMail=" + EMail + ", userAddress=" + Address
                + ", userIntegral=" + Integral + ", userAmount=" + Amount
                + ", userProblem=" + Problem + ", userAnswer=" + Answer
                + ", userCreateTime=" + CreateTime + ", userState=" + State
                + "]";
    }


}
