package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

/**
 * インインターフェイスクラス<br>
 * <br>
 * スキャンの完了を通知するインターフェイス<br>
 */
public interface AlbumAdapterInterface {

    /**
     * スキャンの完了<br>
     */
    void scanFinished();
}
