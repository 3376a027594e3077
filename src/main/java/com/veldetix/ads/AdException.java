package com.veldetix.ads;

/**
 * Carries one of the VeldeTixPrivate error codes, and getType returns that code.
 */
public class AdException extends Exception implements VeldeTixPrivate
{
	private static final long serialVersionUID = 1L;
	private int type;

	/**
	 * Create an AdException with native exception. 
	 * The type will be set as unknown error
	 */
	public AdException(Exception e){
		// The cause is kept, but the type is always UNKOWN_ERROR (-1), whatever e was.
		super(e);
		this.type = UNKOWN_ERROR;
	}
	
	/**
	 * Create an AdException with a pre-defined exception type.
	 */
	public AdException(int type){
		// The message comes from getErrorMessage, so an unlisted code gets UNKOWN_ERROR_MSG.
		super(getErrorMessage(type));
		this.type = type;
	}
	
	/**
	 * Creates an AdException with custom message and corresponding type
	 */
	public AdException(int type, String msg){
		// The type is stored as given and is not checked against the known codes.
		super(msg);
		this.type = type;
	}
	
	public int getType(){
		return this.type;
	}
	
	/**
	 * get Error message by type 
	 * @param type of the Error message
	 * @return Error message
	 */
	private static String getErrorMessage(int type){
		// Any type without a case below, UNKOWN_ERROR included, keeps this default.
		String message = UNKOWN_ERROR_MSG;
		switch(type){
		case NO_APIKEY:
			message = NO_APIKEY_MSG;
			break;
		case NO_ACTIVITY:
			message = NO_ACTIVITY_MSG;
			break;
		case NO_INTERNET_CONNECTION:
			message = NO_INTERNET_CONNECTION_MSG;
			break;
		case NO_DEVICE_ID:
			message = NO_DEVICE_ID_MSG;
			break;
		case NO_NETWORK_STATUS:
			message = NO_NETWORK_STATUS_MSG;
			break;
		case AD_TIMEOUT:
			message = AD_TIMEOUT_MSG;
			break;
		case NO_APP_VERSION:
			message = NO_APP_VERSION_MSG;
			break;
		case INVALID_ADREQEST_IMPRESSION:
			message = INVALID_ADREQEST_IMPRESSION_MSG;
			break;
		case INVALID_ADREQEST_IMAGE:
			message = INVALID_ADREQEST_IMAGE_MSG;
			break;
		case INVALID_ADREQEST_DISPLAYED:
			message = INVALID_ADREQEST_DISPLAYED_MSG;
			break;
		case INVALID_ADREQEST_CLICKED:
			message = INVALID_ADREQEST_CLICKED_MSG;
			break;
		case AD_IMPRESSION_EXPIRED:
			message = AD_IMPRESSION_EXPIRED_MSG;
			break;
		case INVALID_ADREQEST_ACTIVE:
			message = INVALID_ADREQEST_ACTIVE_MSG;
			break;
		case INVALID_SESSION_REQUEST:
			message = INVALID_SESSION_REQUEST_MSG;
			break;
		case INVALID_PUSH_RUN_REQUEST:
			message = INVALID_PUSH_RUN_REQUEST_MSG;
			break;
		default:
			break;
		}
		return message;
	}
	
}
