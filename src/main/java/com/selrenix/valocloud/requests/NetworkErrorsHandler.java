/*
 * Turns a failed RoboSpice request into one int code for callers: negative constants for local
 * failures such as no network, cancellation, timeouts or unreadable replies, the HTTP status value
 * for 4xx and 5xx replies, and special negative codes for some 422 bodies. handleError checks the
 * exception and then its cause in a fixed order, passing client and server HTTP errors to the two
 * private helpers. A 401 also posts a SystemUnauthorizedStatusMessage on the default EventBus.
 * init must be called before getMessageFor422Code, which reads a string from the stored context.
 */
package com.selrenix.valocloud.requests;

import android.content.Context;

import com.selrenix.valocloud.R;
import com.selrenix.valocloud.debug.MyLog;
import com.selrenix.valocloud.eventbus.message.system.SystemUnauthorizedStatusMessage;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.exception.RequestCancelledException;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

public class NetworkErrorsHandler {
	public static final String TAG = "NetworkErrorsHandler";

	/**
	 * Set by init and read only by getMessageFor422Code for a string resource.
	 */
	private static Context context;

	public static void init(Context context) {
		NetworkErrorsHandler.context = context;
	}

	/** DEFINED ERRORS  */
	public static final int NETWORK_ERR_UNDEFINE = 0;
	/**
	 * Local codes are negative so they stay apart from HTTP status values, which are positive; 0
	 * means the error was not recognised.
	 */
	public static final int NETWORK_ERR_CANCEL_REQUEST = -1;
	public static final int NETWORK_ERR_NO_NETWORK_EXCEPTION = -2;
	public static final int NETWORK_ERR_TIME_OUT_EXCEPTION = -3;
	public static final int NETWORK_ERR_UNKNOWN_HOST_EXCEPTION = -4;
	public static final int NETWORK_ERR_NO_SUITABLE_CONVERTER = -5;
	public static final int NETWORK_ERR_RESOURCE_ACCESS_EXCEPTION = -6;		// if connection fails
	public static final int NETWORK_ERR_NOT_READABLE_EXCEPTION = -7;
	public static final int NETWORK_ERR_EXCEPTION_IS_NULL = -8;
	public static final int NETWORK_ERR_OUT_OF_SERVER_DISK_QUOTA = -10;
	public static final int NETWORK_ERR_FILE_SIZE_TOO_BIG = -11;
	public static final int NETWORK_ERR_CHECKSUM_IS_INVALID = -12;

	public static final String ERR_422_BODY_NAME_INVALID = "name.invalid";

	public static int handleError(SpiceException spiceException) {
		if (spiceException == null) {
			MyLog.e(TAG, "SpiceException e = null");
			return NETWORK_ERR_EXCEPTION_IS_NULL;
		}

		// The checks run top to bottom and the first match decides the code.
		if (spiceException instanceof NoNetworkException) {

			MyLog.e(TAG, "NoNetworkException");
			return NETWORK_ERR_NO_NETWORK_EXCEPTION;
		}

		if (spiceException instanceof RequestCancelledException) {

			MyLog.e(TAG, "RequestCancelledException");
			return NETWORK_ERR_CANCEL_REQUEST;
		}

		if (spiceException instanceof NetworkException) {
			// ResourceAccessException is tested before SocketTimeoutException, so a timeout that
			// Spring wraps in ResourceAccessException yields -6, and -3 comes only when the
			// timeout is the direct cause.
			if((spiceException.getCause()) instanceof ResourceAccessException) {
				ResourceAccessException exception = (ResourceAccessException)spiceException.getCause();
				MyLog.e(TAG, "ResourceAccessException = " + exception.getMessage());
				return NETWORK_ERR_RESOURCE_ACCESS_EXCEPTION;
			}

			if(spiceException.getCause() instanceof SocketTimeoutException) {
				MyLog.e(TAG, "SocketTimeoutException " + spiceException.getCause().getClass().getName());
				return NETWORK_ERR_TIME_OUT_EXCEPTION;
			}

			if(spiceException.getCause() instanceof HttpMessageNotReadableException) {
				MyLog.e(TAG, "HttpMessageNotReadableException:" + spiceException.getCause().getMessage());
				return NETWORK_ERR_NOT_READABLE_EXCEPTION;
			}
		    NetworkException networkException = (NetworkException) spiceException;
			Throwable cause =  networkException.getCause();

			// A NetworkException whose cause matches none of the tests above falls through to the
			// log below and returns 0.
			if (cause instanceof HttpStatusCodeException) {
				if (cause instanceof HttpClientErrorException) {
					MyLog.e(TAG, "Error Http Status 400+");
					return handleErrorClientException((HttpClientErrorException)cause);
				}

				if (cause instanceof HttpServerErrorException) {
					MyLog.e(TAG, "Error Http Status 500+");
					return handleErrorServerException((HttpServerErrorException)cause);
				}
			}
		}

		MyLog.e(TAG, "class = " +
				(spiceException != null ? spiceException.getClass().getSimpleName() + " message = " + spiceException.getMessage(): "null") +
				" cause class = " +
				(spiceException != null && (spiceException.getCause() != null) ? spiceException.getCause().getClass().getSimpleName() + " message = " + spiceException.getCause().getMessage(): "null")
		);

		return NETWORK_ERR_UNDEFINE;
	}

	private static int handleErrorServerException(HttpServerErrorException exception) {
		// 5xx replies return the raw status, e.g. 503.
		return exception.getStatusCode().value();
	}

	private static int handleErrorClientException(HttpClientErrorException exception) {
		// common handle
		HttpStatus httpStatus = exception.getStatusCode();
		int httpStatusCodeValue = httpStatus.value();
		String responseBody = exception.getResponseBodyAsString();

		// Example: a 401 reply posts the unauthorized message so bus listeners can react, and the
		// caller still gets 401.
		if (httpStatus.value() == HttpStatus.UNAUTHORIZED.value()) {
			MyLog.e(TAG, "UNAUTHORIZED 401 - " + responseBody);
			EventBus.getDefault().post(new SystemUnauthorizedStatusMessage());
			return httpStatusCodeValue;
		}

		if (httpStatus.value() == HttpStatus.FORBIDDEN.value()) {
			MyLog.e(TAG, "FORBIDDEN 403 - " + responseBody);
			return httpStatusCodeValue;
		}

		if (httpStatus.value() == HttpStatus.NOT_FOUND.value()) {
			MyLog.e(TAG, "NOT FOUND 404");
			
			return httpStatusCodeValue;
		}

		// The body text is searched for fixed JSON fragments in order, so checksum wins over
		// quota; a 422 with none of them returns 422.
		if (httpStatus.value() == HttpStatus.UNPROCESSABLE_ENTITY.value()) {
			if (responseBody != null && responseBody.contains("\"checksum\":\"is incorrect\"")) {
				MyLog.e(TAG, "\"checksum\":\"is incorrect\"");
				return NETWORK_ERR_CHECKSUM_IS_INVALID;
			} else
				if (responseBody != null && responseBody.contains("\"size\":\"You have exceeded the disk quota.\"")) {
				MyLog.e(TAG, "\"size\":\"You have exceeded the disk quota.\"");
					return NETWORK_ERR_OUT_OF_SERVER_DISK_QUOTA;
			} else
				if (responseBody != null && responseBody.contains("\"size\":\"must be less than or equal to")) {
				MyLog.e(TAG, "\"size\":\"You have exceeded the disk quota.\"");
					return NETWORK_ERR_FILE_SIZE_TOO_BIG;
			}
		}

		MyLog.e(TAG, exception.getStatusText() + " "+ exception.getStatusCode() + " - " + responseBody);
		return httpStatusCodeValue;
	}

	/**
	 * Returns the localized quota message only when the body holds the quota fragment, otherwise
	 * an empty string, including for a null body.
	 */
	public static String getMessageFor422Code(String responseBody) {
		if (responseBody == null) return "";

		if (responseBody.contains("\"size\":\"You have exceeded the disk quota.\"")) {
			return context.getString(R.string.error_msg_exceeded_disk_quota);
		}

		return "";
	}


    private static void performToLogout() {
		EventBus.getDefault().post(new SystemUnauthorizedStatusMessage());
	}

	public static boolean handleError(SpiceException spiceException, boolean needRecreateSession) {
		return true;
	}
}
