/*
 * Runs the inherited GET request and then decides whether the server is in maintenance. After the
 * base class returns its (code, body) pair, the connection it used is inspected. A 200 response
 * whose Content-Type contains the HTML type, or a 503 response, sets the flag, which callers read
 * through isMaintenance once the task has run.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.util.Pair;

import java.net.HttpURLConnection;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.Util;

public class GetSettingTask extends GetXMLTask {
	private boolean	isMaintenance = false;
	//メンテナンス中判定用ヘッダ情報
	private static final String HOOK_HEADER_NAME = "Content-Type";
	//メンテナンス中判定用ヘッダ値
	private static final String HOOK_HEADER_VALUE = "text/html";

	/**
	 * constructor
	 * @param timeout_connection
	 * @param timeout_socket
	 */
	public GetSettingTask(int timeout_connection, int timeout_socket) {
		super(timeout_connection, timeout_socket);
	}

	@Override
	protected Pair<Integer, String> doInBackground(String... params) {
		// Reset on every run. Any outcome not matched below, such as 404 or the negative local
		// error codes, leaves it false.
		isMaintenance = false;
		Pair<Integer,String> result = super.doInBackground(params);
		HttpURLConnection con = getConnection();

		if( con == null ) {
			return result;
		}
		else {
			if( result.first == HttpURLConnection.HTTP_OK
					&& con.getHeaderFields().containsKey(HOOK_HEADER_NAME) ) {
				String value = con.getHeaderField(HOOK_HEADER_NAME);
				if( params.length < 1 || Util.isNullOrEmpty(value)) {
					return result;
				}
				// For example, "text/html; charset=UTF-8" sets true, while an XML content type
				// leaves it false.
				isMaintenance = value.contains(HOOK_HEADER_VALUE);
			}
			else if( result.first == HttpURLConnection.HTTP_UNAVAILABLE ) {
				isMaintenance = true;
			}
		}
		
		return result;
	}

	/**
	 * メンテナンスが入ってるかどうか
	 * @return メンテナンス中ならtrue
	 */
	public boolean isMaintenance() {
		return isMaintenance;
	}
}
