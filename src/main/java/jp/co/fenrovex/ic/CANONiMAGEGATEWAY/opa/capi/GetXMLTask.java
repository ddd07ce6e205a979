/*
 * Performs one HTTP GET off the main thread and hands the outcome to a listener. doInBackground
 * opens a connection to the URL in params[0], reads the body on a 200 response and returns a
 * (code, body) pair. Negative codes mark failures that happen before any HTTP status exists.
 * onPostExecute then maps those codes to the listener's error callbacks or passes real HTTP
 * results to completeCAPI. The connection is kept in a field so cancellation can close it and
 * subclasses can read its headers.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.extra.DebugLog;

public class GetXMLTask extends AsyncTask<String, Integer, Pair<Integer, String>> {
	private HttpURLConnection httpURLConnection;
	private InputStream inputStream;
	private CAPIXmlInterface inf;
	private final String TAG = GetXMLTask.class.getSimpleName();

	/**
	 * Negative so they never collide with HTTP status codes: -100 means no URL was given, -200 a
	 * timeout or interrupted I/O, -201 any other exception.
	 */
	private final int PARAMETER_ERROR = -100;
	private final int TIMEOUT_ERROR = -200;
	private final int EXCEPTION_ERROR = -201;

	private final int timeout_connection;
	private final int timeout_socket;

	/**
	 * constructor
	 * @param timeout_connection
	 * @param timeout_socket
	 */
	public GetXMLTask(int timeout_connection, int timeout_socket) {
		super();
		this.timeout_connection = timeout_connection;
		this.timeout_socket = timeout_socket;
	}

	public void setListener(CAPIXmlInterface inf) {
		this.inf = inf;
	}

	@Override
	protected Pair<Integer, String> doInBackground(String... params) {
		String ret = "";
		if (params.length < 1) {
			return new Pair<Integer, String>(PARAMETER_ERROR, "");
		}
		String url   = params[0];

		try {
			httpURLConnection = createSettingHttpUrlConnection(url);

			httpURLConnection.connect();

			int responseCode = httpURLConnection.getResponseCode();

			// Only a 200 body is read; any other status returns an empty string with the status
			// code.
			if( responseCode == HttpURLConnection.HTTP_OK ) {
				inputStream = httpURLConnection.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				String line;

				// readLine drops line terminators, so a two-line body comes back joined as one
				// line with no separator.
				while( (line = br.readLine()) != null ) {
					ret = ret + line;
				}

				br.close();
			}

			return new Pair<Integer, String>(responseCode, ret);
		} catch (InterruptedIOException e) {
			DebugLog.d(TAG, "timeout", e);
			return new Pair<Integer, String>(TIMEOUT_ERROR, ret);
		} catch (Exception e) {
			DebugLog.d(TAG, "exception", e);
			return new Pair<Integer, String>(EXCEPTION_ERROR, ret);
		} finally {
			// Runs on every path, so the connection is released once the result pair is built.
			if( httpURLConnection != null ) {
				httpURLConnection.disconnect();
			}
        }
	}
	/**
	 * create HttpURLConnection
	 * @param urlString URL
	 * @return HttpURLConnection
	 * @throws IOException
	 */
	private HttpURLConnection createSettingHttpUrlConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();

        con.setConnectTimeout(timeout_connection);
        con.setReadTimeout(timeout_socket);
        con.setRequestMethod("GET");

        return con;
	}

	protected final HttpURLConnection getConnection() {
		return httpURLConnection;
	}
	
	@Override
    protected void onPostExecute(Pair<Integer, String> params) {
        // Without a listener the result is simply dropped.
        if (inf == null) {
            return;
        }

        int resultCode = params.first;
        if (resultCode == PARAMETER_ERROR) {
            inf.parameterError();
        } else if (resultCode == TIMEOUT_ERROR) {
            inf.timeoutOccurred();
        } else if (resultCode == EXCEPTION_ERROR) {
            inf.exceptionOccurred();
        } else {
            // Any real HTTP status arrives here, including non-200 codes with an empty body.
            inf.completeCAPI(params.first, params.second);
        }
    }

	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so the listener gets
	 * cancelled rather than a result.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();

		if( httpURLConnection != null ) {
			httpURLConnection.disconnect();
		}

		if( inf != null ) {
			inf.cancelled();
		}
	}

	public boolean cancel() {
		// Interrupts the worker thread, then disconnects so that a blocked connect or read ends
		// instead of waiting for its timeout.
		boolean ret = cancel(true);

		if( httpURLConnection != null ) {
			httpURLConnection.disconnect();
		}

		return ret;
	}
}
