/*
 * Stand-in for the sign-in SDK (the account service, and the share manager that hands a sign-in
 * from one app to another). It has no sign-in screen and reaches no server: it is never signed in
 * unless a call of the app or a test signs it in, which is ShareManager.shareLogin with a token;
 * ShareManager.shareLogout and AccountService.logout sign it out again.
 */
package com.baidu;

public enum LoginValidity {
    VALID,
    INVALID
}
