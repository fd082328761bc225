package com.quavorio;

import D0.e_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

// Google Play services Sign-In with access to the Drive app data folder

public class GoogleSignInHandler
{

	/**
	 * The pending flags keep silent and manual sign-in from overlapping. A sign-out requested
	 * while either one runs is deferred through signOutPending and carried out when that flow
	 * finishes.
	 */
	private boolean					silentSignInPending	= false;
	private boolean					signOutPending		= false;
	private boolean					manualSignInPending	= false;
	/**
	 * This allows only one automatic jump from silent error 4 to the manual prompt for the life of
	 * this handler. It is never reset.
	 */
	private boolean					manualFallbackTried	= false;
	private boolean                 signedIn = false;
	private MainActivity			activity;
	private com.google.android.gms.auth.api.signin.b_2 signInClient;
	private SharedPreferences		prefs;
	/**
	 * This stays "" until a sign-in succeeds and is set back to "" when a sign-out completes.
	 */
	private String					accountId			= "";
	/**
	 * This is persisted under "autoSignIn". It defaults to true when nothing is stored, is set
	 * true by requestUserSignin and false by signOut.
	 */
	private boolean					autoSignIn			= true;

	public GoogleSignInHandler(MainActivity theActivity)
	{
		activity = theActivity;
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.a_2(GoogleSignInOptions.y).b()
						.d()
						// AppFolder Drive API scope
						.e(new Scope("https://www.googleapis.com/auth/drive.appdata")).a();
		signInClient = com.google.android.gms.auth.api.signin.a_2.a(activity, signInOptions);
		prefs = activity.getSharedPreferences("GoogleLogin", Context.MODE_PRIVATE);
		autoSignIn = prefs.getBoolean("autoSignIn", true);
	}

	// -----------------------------------
	// Signed-in account handling
	// -----------------------------------
	private String describeAccount(GoogleSignInAccount account)
	{
		String account_str = account.toString();
		if (account.u0() != null) account_str = account.u0();
		else if (account.r() != null) account_str = account.r();
		else if (account.w0() != null) account_str = account.w0();

		return account_str;
	}

	private void signInSilently()
	{
		// The pending cases return without notifying the native layer. Only the already-signed-in
		// case reports back.
		if (silentSignInPending == true)
		{
			Log.v("GoogleLogin", "signInSilently(): Silent sign-in already pending");
			return;
		}

		if (manualSignInPending == true)
		{
			Log.v("GoogleLogin", "signInSilently(): Manual sign-in pending");
			return;
		}

		if (signedIn == true)
		{
			Log.v("GoogleLogin", "signInSilently(): Already signed-in");
			activity.nativeCallbackOnFinishUserProfileSync(true);
			return;
		}

        // Mark start
		silentSignInPending = true;
        signedIn = false;

		Log.v("GoogleLogin", "GoogleSignInClient.silentSignIn()");

		signInClient.B()
		        .c(activity, new D0.b_2<GoogleSignInAccount>()
				{
					@Override
					public void a(e_2<GoogleSignInAccount> completedTask)
					{
                        // Mark finished
						silentSignInPending = false;

						// The sign-out runs while signOutPending is still true, so its
						// isSignedIn() || signOutPending check passes and the library sign-out
						// really happens. The sign-in result is discarded.
						if (signOutPending == true)
						{
							signOut();
							signOutPending = false;
							return;
						}

						if (completedTask.n())
						{
                            // Successful silent sign-in!
							signedIn = true;
							// signedIn is set before the account is read, and an exception reverts
							// it. A null account leaves signedIn true and accountId unchanged.
							try
							{
								// Get the signed in account
								GoogleSignInAccount acct = completedTask.j();
								if (acct != null)
								{
									accountId = acct.r();
									Log.v("GoogleLogin", "Silent sign-in succeeded: " + describeAccount(acct));
								}
							}
							catch (Exception e)
							{
								Log.v("GoogleLogin", "Exception during silent sign-in: " + e.getMessage());
                                signedIn = false;
                            }

							// Notify native layer about user profile sync finished
							activity.nativeCallbackOnFinishUserProfileSync(true);
						}
						else
						{
							// Interrogate failed task; keeps 12500 if no ApiException is thrown
							int errCode = 12500;
							try
                            {
                                completedTask.k(ApiException.class);
                            }
                            catch (ApiException e)
                            {
                                errCode = e.b();
                            }

							Log.i("GoogleLogin", "Error " + errCode + " during silent sign-in!");
							// 4: sign-in required
							if (errCode == 4)
							{
								// On the second error 4, only a log entry is written and the user
								// must start sign-in by hand.
								if (manualFallbackTried == false)
								{
									Log.v("GoogleLogin", "Silent sign-in failed, trying manual sign-in once.");
									manualFallbackTried = true;
									requestUserSignin();
								}
								else
								{
									Log.v("GoogleLogin", "Silent sign-in failed, manual sign-in required.");
								}
							}
							// 12502: sign-in currently in progress
							else if (errCode == 12502)
							{
								// silentSignInPending stays cleared, so later silent and manual
								// sign-ins and sign-outs are not blocked.
								Log.v("GoogleLogin", "Silent sign-in failed: SIGN_IN_CURRENTLY_IN_PROGRESS");
							}
							else
							{
								// Generic login error: failed to login
								Log.v("GoogleLogin", "Error " + errCode + " during silent sign-in!");
								// Unlike error 4, this path is not limited by manualFallbackTried,
								// so every such failure opens the prompt. silentSignInPending is
								// already false here, so the request is not blocked.
								requestUserSignin();
							}

							// Notify native layer about user profile sync
							// finished
							activity.nativeCallbackOnFinishUserProfileSync(true);
						}
					}
				});
	}

	/**
	 * This returns null whenever signedIn is false, even if the library still holds an account.
	 */
	protected GoogleSignInAccount getSignedInAccount()
	{
		if (signedIn)
		{
			return com.google.android.gms.auth.api.signin.a_2.c(activity);
		}

		return null;
	}

	public String getAccountId()
	{
		return accountId;
	}

	public boolean isSignedIn()
	{
		return signedIn;
	}

	/**
	 * Returns true when the request code belongs here (SIGN_IN_REQUEST_ID or 5000), so the caller
	 * can route other codes elsewhere.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result returned from the sign-in intent started in requestUserSignin()
		if (requestCode == GoogleSignInHandler.SIGN_IN_REQUEST_ID)
		{
			// Mark manual sign-in as finished, non-pending
			manualSignInPending = false;
			if (signOutPending == true)
			{
				signOut();
				signOutPending = false;
				return true;
			}

			if (resultCode == Activity.RESULT_OK)
			{
				// The signed in account can be obtained synchronously if the
				// Intent has its result
				if (com.google.android.gms.auth.api.signin.a_2.d(data).n())
				{
					// Signed in successfully
					GoogleSignInAccount acct = com.google.android.gms.auth.api.signin.a_2.c(activity);
					if (acct != null)
					{
						accountId = acct.r();
						Log.v("GoogleLogin", "Manual sign-in succeeded: " + describeAccount(acct));
					}
					signedIn = true;
				}
				else
				{
					// Sign-in failed
					Log.e("GoogleLogin", "Sign-in failed.");
					signedIn = false;
				}

				// Notify native layer about user profile sync finished
				activity.nativeCallbackOnFinishUserProfileSync(true);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Log.v("GoogleLogin", "Sign-in canceled.");
				// A cancelled prompt still counts as signed in when an account is already present.
				GoogleSignInAccount acct = com.google.android.gms.auth.api.signin.a_2.c(activity);
				if (acct != null)
				{
					accountId = acct.r();
					Log.v("GoogleLogin", "Sign-in canceled. Already signed in.");
					signedIn = true;

					// Notify native layer about login success
					activity.nativeCallbackOnFinishUserProfileSync(true);
					return true;
				}
				signedIn = false;
				// Notify native layer about user profile sync for error
				activity.nativeCallbackOnFinishUserProfileSync(true);
			}
			else
			{
				// Notify native layer about user profile sync for error
				Log.e("GoogleLogin", "Sign-in failed.");
				signedIn = false;
				activity.nativeCallbackOnFinishUserProfileSync(true);
			}

			return true;
		}

		// Sign-in resolve request
		if (requestCode == 5000)
		{
			Log.v("GoogleLogin", "onActivityResult(): sign-in resolve result " + resultCode + " received");
			return true;
		}

		return false;
	}

	public void onCreate()
	{
	}

	public void onResume()
	{
	}

	public void onPause()
	{
	}

	/**
	 * An existing account is adopted without a network call and without the native callback. Only
	 * the silent path reports back.
	 */
	public void onStart()
	{
		// Suppressed completely if auto sign-in is disabled for user
		if (autoSignIn == true)
		{
			GoogleSignInAccount acct = com.google.android.gms.auth.api.signin.a_2.c(activity);
			if (acct != null)
			{
				signedIn = true;
				accountId = acct.r();
			}
			else
			{
				signInSilently();
			}
		}
	}

	public void onStop()
	{
	}

	public void requestUserSignin()
	{
		Log.v("GoogleLogin", "requestUserSignin()");

		// Enable auto sign-in for later starts
		autoSignIn = true;
		// clear() wipes every key in "GoogleLogin", so autoSignIn is the only one kept. This runs
		// before the guards, so even a rejected request re-enables auto sign-in.
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.putBoolean("autoSignIn", autoSignIn);
		edit.apply();

		if (isSignedIn())
		{
			Log.v("GoogleLogin", "signIn(): already signed-in");
			return;
		}

		if (silentSignInPending == true)
		{
			Log.v("GoogleLogin", "signIn(): Currently cannot manually log in due to pending onStart() login");
			return;
		}

		if (manualSignInPending == true)
		{
			Log.v("GoogleLogin", "signIn(): Manual login already pending");
			return;
		}

        // Mark start
		manualSignInPending = true;
        signedIn = false;

		// manualSignInPending stays true until onActivityResult receives SIGN_IN_REQUEST_ID.
		activity.startActivityForResult(signInClient.y(), SIGN_IN_REQUEST_ID);
		Log.v("GoogleLogin", "signIn(): Manual login started");
	}

	public void signOut()
	{
		Log.v("GoogleLogin", "signOut()");

		// A deferred sign-out leaves the preferences untouched until the pending flow calls back.
		if (silentSignInPending == true || manualSignInPending == true)
		{
			signOutPending = true;
			return;
		}

		// Disable auto sign-in in case of automatic signin earlier
		autoSignIn = false;
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.putBoolean("autoSignIn", autoSignIn);
		edit.apply();

		silentSignInPending = false;
		manualSignInPending = false;

		// Only try to sign-out if already signed in or a sign-out is pending
		if (isSignedIn() || signOutPending == true)
		{
			signInClient.A()
			        .c(activity, new D0.b_2<Void>()
					{
						@Override
						public void a(e_2<Void> task)
						{
							Log.v("GoogleLogin", "GoogleSignInClient.signOut(), task complete");
							if (task.n())
							{
								Log.v("GoogleLogin", "Sign out succeeded");
							}
							else
							{
								Log.v("GoogleLogin", "Sign out failed");
							}

							// The state is reset whether or not the task succeeded.
							signedIn = false;
							accountId = "";

							signInClient.z();

							// Notify native layer about user profile sync
							// finished
							activity.nativeCallbackOnFinishUserProfileSync(true);
						}
					});
		}
	}

	/**
	 * This must differ from 5000 and from any other request code MainActivity passes to
	 * startActivityForResult.
	 */
	protected static final int	SIGN_IN_REQUEST_ID	= 9001;

}
