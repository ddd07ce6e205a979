package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra;

import java.util.Map;

/**
 * Re-runs a network action, e.g. after the user confirms a connection error dialog.
 */
public interface RetryConnectionInterface {
	public abstract void RetryConnection();

	public abstract void addParameter(Map<String, String> param);

	public abstract String getParameter(String key);
}
