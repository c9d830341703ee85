package com.obnomex.util.thumbs;

/**
 * Will be called upon completion of dload/retrieval or on error
 * 
 * 
 */


public interface ThumbListener {
	/**
	 * All error codes are negative. -1 to -5 name specific causes, and ERR_UNKNOWN is set apart
	 * from that range.
	 */
	public static final int ERR_UNKNOWN = -100;
	public static final int ERR_NO_NETWORK = -1;
	/**
	 * Connection timeout
	 */
	public static final int ERR_TIMEOUT = -2;
	/**
	 * no images could be retrieved from image
	 */
	public static final int ERR_DECODE_ERROR = -3;
	public static final int ERR_MAX_FILE_SIZE_EXCEEDED = -4;
	public static final int ERR_INVALID_THUMB_URL = -5;

	/**
	 * 
	 * @param t
	 * @return true if thumb was used (e.g. now referrs to Thumb t and is still
	 *         active. False if no loading task is running for URL t refers to.
	 */
	public boolean thumbAvailable(Thumb t);

	/**
	 * Will be called on error if thumb can not be retrieved
	 * 
	 * @param t
	 * @param errorCode
	 *            one of @see{@link #ERR_MAX_FILE_SIZE_EXCEEDED} etc.
	 */
	public void thumbError(Thumb t, int errorCode);


}
