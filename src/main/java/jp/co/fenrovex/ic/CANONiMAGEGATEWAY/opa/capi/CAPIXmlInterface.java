package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

/**
 * CAPIXML通知用コールバックのインターフェース
 *
 */
public interface CAPIXmlInterface {

	/**
	 * 通信完了時の処理を定義する。完了処理をするか否かを返す。
	 * @param status HTTPレスポンスを表すステータスコード
	 * @param response レスポンス文字列
	 * @return 完了処理をするか否か
	 */
	boolean completeCAPI(int status, String response);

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
