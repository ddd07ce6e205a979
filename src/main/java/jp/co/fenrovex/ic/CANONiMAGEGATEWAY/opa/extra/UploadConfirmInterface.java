package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

/**
 * Called when the user confirms the upload in the upload confirmation dialog.
 */
public interface UploadConfirmInterface {
	/**
	 * @param resize true when the resized upload was chosen
	 * @param deletePrivacy true when private information is to be removed before the upload
	 */
	public abstract void startUpload(boolean resize, boolean deletePrivacy);
}
