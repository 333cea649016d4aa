package com.wellelor.user;

import java.util.regex.Pattern;

/**
 * 账号输入校验：手机号与密码格式。
 */
public class InputValidator {

    // 11位手机号，以1开头
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    // 密码为6至12位的数字或者英文字母组成
    private static final Pattern PASSWORD = Pattern.compile("^[0-9A-Za-z]{6,12}$");

    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
