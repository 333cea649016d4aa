/*
 * Wraps AccountService for login: startLogin requests a login with this object as token listener,
 * and onTokenReceived, also fed by fetchTokenAsync's background thread, encrypts the token and
 * posts this object to the handler. run then saves the token through AccountStore and reports to
 * the callback, with result code 1 when an encrypted token exists and 0 otherwise. destroy nulls
 * the service, handler and callback, so later tokens are dropped and queries return false or null.
 * The static helpers build a throwaway instance for one check and destroy it.
 */
package com.baidu.util;

import android.content.Context;
import android.os.Handler;

import com.baidu.AccountService;
import com.baidu.UiCallback2;
import com.baidu.input.ImeMainConfigActivity;
import com.baidu.input.ImeSubConfigActivity;
import com.baidu.input.pub.ImeGlobals;
import com.baidu.util.account.AccountStore;

public final class AccountLoginHelper implements AccountService.TokenListener, Runnable
{	
	private AccountService accountService;
	private String accountToken;
	private Context context;
	/**
	 * Bound to the looper of the constructing thread, so run executes there; destroy nulls it to
	 * stop further posts.
	 */
	private Handler handler = new Handler();
	private UiCallback2 resultCallback;

	public AccountLoginHelper(Context c, UiCallback2 callback) 
	{
		accountService = new AccountService(c);
		context = c;
		resultCallback = callback;
	}

	public static void logoutIfLoggedIn(Context c) 
	{
		if (ImeGlobals.lastKeyCode < 5)
		{
			return;
		}

		AccountLoginHelper tmp = new AccountLoginHelper(c, null);
		if (tmp != null)
		{
			// A locked account keeps its stored login even when logged in.
			if (tmp.isLoggedIn() && !tmp.isAccountLocked())
			{
				AccountStore.saveLogin(null, null, null, null, null, false);
			}
			tmp.destroy();
		}
	}

	public static boolean isLoggedInStatic(Context c) 
	{
		boolean result = false;
	if (ImeGlobals.lastKeyCode < 5)
	{
			return result;
	}
		AccountLoginHelper tmp = new AccountLoginHelper(c, null);
		if (tmp != null)
		{
			result = tmp.isLoggedIn();
			tmp.destroy();
		}
		return result;
	}

	/**
	 * Null or empty input, a failed encryption, a decode exception or an empty result all give
	 * null, which run reports as failure.
	 */
	private final String encryptToken(String s) 
	{
		String accountToken = null;
		if (s != null && !s.equals(""))
		{
			byte[] ret = ImeGlobals.cipher.AESB64Encrypt(s.getBytes());
			if(ret != null && ret.length > 0)
			{
				try
				{
					accountToken = new String(ret,"UTF-8");
				}
				catch(Exception ev)
				{
				}
				if(accountToken != null && accountToken.equals(""))
					return null;
			}
		}
		
		return accountToken;
	}

	@Override
	public final void onTokenReceived(String token) 
	{
		// Reads the field once, so a destroy between the check and the post cannot leave a null
		// handler here.
		Handler h = handler;
		if (h == null)
			return;
		accountToken = encryptToken(token);
		h.post(this);
	}

	public final void destroy() 
	{
		accountService = null;
		this.handler = null;
		accountToken = null;
		resultCallback = null;
	}
	
	public final boolean isLoggedIn() 
	{
		return accountService != null && accountService.isLoggedIn();
	}

	public final boolean isAccountLocked() 
	{
		return accountService != null && accountService.isAccountLocked();
	}

	public final void logout() 
	{
		if (accountService != null) accountService.logout("com.baidu");
	}
	
	@Override
	public final void run() 
	{
		if (resultCallback != null)
		{
			// Saved even when null, so a failed login also overwrites the stored token.
			AccountStore.saveLogin(accountToken, null, null, null, null, false);
			if(accountToken == null)
			{
				resultCallback.toUI(0, 0);
				return;
			}
			resultCallback.toUI(0, 1);
		}
	}

	public final void startLogin() 
	{
		// Sets a flag on the caller when it is one of these two config activities, before the
		// login request is made.
		if (context instanceof ImeSubConfigActivity)
		{
			((ImeSubConfigActivity) context).returningFromSubScreen = true;
		}
		else if (context instanceof ImeMainConfigActivity)
		{
			((ImeMainConfigActivity) context).suppressFinishOnStop = true;
		}
		
		if (accountService != null) 
		{
			accountService.requestLogin("com.baidu", this);
		}
	}
	
	public final void fetchTokenAsync() 
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				String token = null;
				try 
				{
					// If the service or handler is already gone, token stays null and
					// onTokenReceived either returns early or reports failure.
					if (accountService != null && handler != null) 
					{
						token = accountService.fetchToken(true);
					}
				} catch (Throwable t) 
				{
					// ignore
				}
				onTokenReceived(token);
			}
		}).start();
	}
	
	public String getSessionId() 
	{
		return accountService != null ? accountService.getSessionId() : null;
	}
}
