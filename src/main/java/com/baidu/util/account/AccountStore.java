/*
 * Keeps the current account name, token and session expiry in static fields shared by every
 * caller, and saves login details to two files under ImeGlobals.libDir. saveLogin packs values
 * into a type-length-value file that readEntry scans back one entry at a time.
 * writeEncryptedRecord stores an AES-encrypted newline-separated record that loadRecord decrypts
 * and splits into four strings. resetSession sets the in-memory expiry and isLoggedIn checks it
 * together with the two credential fields, which copyFrom and copyTo move to and from an
 * AccountForm.
 */
package com.baidu.util.account;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.input.pub.ResourceStrings2;

public final class AccountStore
{
  //#region 成员变量

  /** 账户名 */
  private static String accountName;

  /** 账户令牌 */
  private static String accountToken;

  /** 用户登录的过期时间 */
  private static long sessionExpireAt;

  public static String[] cachedInfo;

  public static int cachedFlag;

  //#endregion

  //#region entry的写入

  private static final int writeEntry(String string, byte type, byte[] buffer, int pos)
  {
    // Each entry is a type byte, a two-byte little-endian length, then the string bytes in the
    // default charset, and the return value is the position after it. A null string, a null buffer
    // or too little room returns pos unchanged and writes nothing. For example "ab" at pos 0 fills
    // bytes 0 to 4 with type, 2, 0, 'a', 'b' and returns 5.
    if (null == string)
    {
      return pos;
      }

    byte[] cs = string.getBytes();
    int length = cs.length;

    if (buffer != null && buffer.length >= pos + 3 + length)
    {
      buffer[pos + 0] = type;
      // Only the low 16 bits of the length are kept, low byte first.
      buffer[pos + 1] = (byte)(length & 0xff);
      buffer[pos + 2] = (byte)((length >> 8) & 0xff);

      System.arraycopy(cs, 0, buffer, pos + 3, length);

      return pos + 3 + length;
      }

    return pos;
    }

  //#endregion

  //#region 写入登陆信息
  public static final void saveLogin(String name, String token, String userId, String userName, String expireInNo,
      boolean bHKSupport)
  {
    // A null name is treated as a logout in every step below.
    boolean bLoginOK = (null != name);

    if (bHKSupport)
    {
      // Any failure while sharing the login state is swallowed, so the file is still written.
      try
      {
        if (bLoginOK)
        {
          LoginShareListener.shareLogin(name, token);
          }
        else
        {
          LoginShareListener.shareLogout();
          }
        }
      catch (Throwable e)
      {
        }
      }

    // On logout these two flag values are set back to 0.
    if (!bLoginOK && null != ImeGlobals.featureFlags)
    {
      ImeGlobals.featureFlags.writeLong((short)2421, 0L);
      ImeGlobals.featureFlags.writeLong((short)2413, 0L);
      }

    if (null == ImeGlobals.libDir || ResourceStrings2.fileNames == null)
    {
      return;
      }

    final String fileName = ImeGlobals.libDir + ResourceStrings2.fileNames[43];
    // The old file is removed first, so a call where every value is null leaves no file at all.
    FileHelper.delete(fileName);

    int size = 0;

    if (null != name)
    {
      // Each non-null value adds four bytes plus its encoded length to the buffer size.
      size += 1 + 1 + 2 + name.getBytes().length;
      }

    if (null != token)
    {
      size += 1 + 1 + 2 + token.getBytes().length;
      }

    if (null != userId)
    {
      size += 1 + 1 + 2 + userId.getBytes().length;
      }

    if (null != userName)
    {
      size += 1 + 1 + 2 + userName.getBytes().length;
      }

    if (null != expireInNo)
    {
      size += 1 + 1 + 2 + expireInNo.getBytes().length;
      }

    if (size <= 0)
    {
      return;
      }

    byte[] buffer = new byte[size];

    int pos = 0;

    // Entries go out with types 0, 1, 2 and 5 in this order; a null value returns pos unchanged,
    // so the next entry packs directly after the previous one.
    pos = writeEntry(name, (byte)0, buffer, pos);
    pos = writeEntry(token, (byte)1, buffer, pos);
    pos = writeEntry(userId, (byte)2, buffer, pos);
    pos = writeEntry(expireInNo, (byte)5, buffer, pos);

    FileHelper.writeFile(fileName, buffer);
    }

  public static void saveLoginAlt(String userName, String expireInNo, String userId, String namePs, String tokenPs,
      boolean bHKSupport)
  {
    // Arguments are passed on in a different order: userId becomes the name, namePs the token and
    // tokenPs the user id.
    saveLogin(userId, namePs, tokenPs, userName, expireInNo, bHKSupport);
    }

  //#endregion

  //#region 写入加密的存储信息：用户信息，密码信息，记住我，是否自动登录
  public static void writeEncryptedRecord(String name, String password, boolean isSelected, String autoSign)
  {
    if (null == ImeGlobals.cipher)
    {
      return;
      }

    String recordFileName = ImeGlobals.libDir + ResourceStrings2.fileNames[1];
    // Four lines, each ending in '\n': name, password, 1 or 0 for the selected flag, and autoSign;
    // string concatenation turns a null value into the text "null".
    byte[] text = (name + "\n" + password + "\n" + (isSelected ? 1 : 0) + "\n" + autoSign + "\n").getBytes();
    byte[] encodedData = ImeGlobals.cipher.AESEncrypt(text);
    FileHelper.writeFile(recordFileName, encodedData);
    }

  //#endregion

  //#region entry的读取

  public static final String readEntry(byte key)
  {
    String fileName = ImeGlobals.libDir + ResourceStrings2.fileNames[43];

    byte[] data = FileHelper.readFile(fileName, false);

    if (null != data)
    {
      int count = data.length;
      int pos = 0;

      for (; pos + 2 < count;)
      {
        byte type = data[pos++];
        int len = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);

        // The first entry with a matching type is returned; any other entry is skipped by its
        // length.
        if (type == key && pos + len < count)
        {
          return new String(data, pos, len);
          }

        pos += len;
        }
      }

    return null;
    }

  //#endregion

  //#region 获取用户信息
  public static final void copyTo(AccountForm form)
  {
    if (null != form)
    {
      form.password = accountName;
      form.username = accountToken;
      }
    }

  //#endregion

  //#region AccountForm处理

  public static final void copyFrom(AccountForm form)
  {
    if (null != form)
    {
      accountName = form.password;
      accountToken = form.username;
      }
    }

  //#endregion

  //#region 重置session
  public static void resetSession(boolean cleanUserInfo)
  {
    // true clears the credentials and makes the session expired; false pushes the expiry 86400000
    // ms, one day, past the current time.
    if (cleanUserInfo)
    {
      sessionExpireAt = 0;
      accountName = null;
      accountToken = null;
      }
    else
    {
      sessionExpireAt = System.currentTimeMillis() + 86400000L;
      }
    }

  public static boolean isLoggedIn()
  {
    final long millis = System.currentTimeMillis();
    final String userName = accountName;
    final String userToken = accountToken;

    // Logged in only while the expiry lies in the future and both name and token are non-null and
    // non-empty.
    return (sessionExpireAt > millis && null != userName && !userName.equals("") && null != userToken && !userToken.equals(""));
    }

  //#endregion

  //#region 读取保存的记录信息：用户信息，密码信息，记住我，是否自动登录

  public static String[] loadRecord()
  {
    String recordFileName = ImeGlobals.libDir + ResourceStrings2.fileNames[1];
    byte[] encodedData = FileHelper.readFile(recordFileName, false);

    if (encodedData == null)
    {
      return null;
      }

    if (null == ImeGlobals.cipher)
    {
      return null;
      }

    byte[] data = ImeGlobals.cipher.AESDecrypt(encodedData);

    if (data == null)
    {
      return null;
      }

    try
    {
      // indexes[0] holds the record start and the next four slots the newline positions; a fifth
      // newline overruns the array and the catch below returns null.
      int[] indexes = new int[5];
      int nIndex = 0;
      indexes[nIndex++] = 0;
      for (int i = 0; i < data.length; i++)
      {
        if (data[i] == '\n')
        {
          indexes[nIndex++] = i;
          }
        }

      String[] result = new String[4];
      // For data "ab\ncd\n1\nx\n" the newlines sit at 2, 5, 7 and 9, giving "ab", "cd", the flag
      // byte data[6] = '1', so "true", and "x".
      result[0] = new String(data, indexes[0], indexes[1] - indexes[0]);
      result[1] = new String(data, indexes[1] + 1, indexes[2] - indexes[1] - 1);

      int checkBox = 0;
      // indexes[3] stays 0 when fewer than three newlines were found, which leaves the flag off.
      if (indexes[3] != 0)
      {
        checkBox = data[indexes[3] - 1] - '0';
        }

      //记住我
      if (checkBox == 0)
      {
        result[2] = new String("false");
        }
      else
      {
        result[2] = new String("true");
        }

      result[3] = new String(data, indexes[3] + 1, indexes[4] - indexes[3] - 1);

      return result;
      }
    catch (Exception e)
    {
      return null;
      }
    }

  //#endregion
  }
