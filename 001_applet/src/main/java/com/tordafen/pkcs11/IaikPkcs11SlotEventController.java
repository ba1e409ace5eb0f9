package com.tordafen.pkcs11;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * Watches the token of a token manager on a daemon thread and tells when a
 * token comes (one already there at start included) and when it goes.
 * <p>
 * The presence is the token manager's as a whole: a token that shows under
 * another slot id after C_InitToken is no removal. The watcher opens no
 * session. It ends when the provider's library is finalized.
 */
public class IaikPkcs11SlotEventController
{
	private static final long POLL_INTERVAL = 500;

	private final TokenManager tokenManager;

	/**
	 * @param tokenManager The token manager to watch.
	 */
	public IaikPkcs11SlotEventController(TokenManager tokenManager)
	{
		this.tokenManager = tokenManager;
	}

	/**
	 * Starts watching.
	 */
	public void start()
	{
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				watch();
			}
		}, "IaikPkcs11SlotEventController");
		thread.setDaemon(true);
		thread.start();
	}

	private void watch()
	{
		boolean present = false;
		while (true)
		{
			try
			{
				boolean nowPresent = tokenManager.getToken() != null;
				if (nowPresent && !present)
				{
					present = true;
					actionTokenConnect();
				}
				else if (!nowPresent && present)
				{
					present = false;
					actionTokenDisconnect();
				}
			}
			catch (TokenException e)
			{
				if ("CKR_CRYPTOKI_NOT_INITIALIZED".equals(e.getMessage()))
				{
					return;
				}
				actionTokenException(e);
			}
			catch (Exception e)
			{
				actionTokenException(e);
			}
			try
			{
				Thread.sleep(POLL_INTERVAL);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * Called when a token is present.
	 */
	public void actionTokenConnect()
	{
	}

	/**
	 * Called when the token is gone.
	 */
	public void actionTokenDisconnect()
	{
	}

	/**
	 * Called when watching fails; does nothing by default.
	 * 
	 * @param exception The failure.
	 */
	public void actionTokenException(Exception exception)
	{
	}
}
