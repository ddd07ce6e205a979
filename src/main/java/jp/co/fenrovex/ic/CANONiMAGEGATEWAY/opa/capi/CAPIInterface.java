package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

/**
 * Callbacks from CAPIManager.getNBEandOPA to the screen. Each one is skipped when no listener is
 * set.
 */
public interface CAPIInterface {

	/**
	 * NBE、OPAサーバURLを表示画面クラスに送信する
	 * @param status 結果コード
	 * @param nbe NBEサーバのURL
	 * @param opa OPAサーバのURL
	 */
	void sendNBEandOPA(String status, String nbe, String opa);

	/**
	 * HTTPエラー時の処理を定義する。
	 * @param status HTTPレスポンスを表すステータスコード
	 */
	void httpError(int status);

	/**
	 * パラメータエラー時の処理を定義する。
	 */
	void parameterError();

	/**
	 * タイムアウト時の処理を定義する。
	 */
	void timeoutOccurred();

	/**
	 * CAPI通信での例外時の処理を定義する。
	 */
	void exceptionOccurred();

	/**
	 * CAPI通信のキャンセル時の処理を定義する。
	 */
	void cancelled();

}
