/*
 * Holds one billing outcome. isSuccess is true for code 0 only, so every service error and every
 * negative IabHelper code counts as a failure.
 */
package com.calvotor.yts.inappbillingplugin.util;

/**
 * Outcome of a billing operation: a response code of the billing service (0 is success) or of
 * IabHelper (negative), and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * Gives log text such as "IabResult: User canceled. (response: -1005)".
	 */
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
