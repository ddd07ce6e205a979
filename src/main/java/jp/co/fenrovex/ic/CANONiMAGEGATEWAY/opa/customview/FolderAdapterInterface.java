/*
 * Callbacks fired as folders load: once per new folder, then completion.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

public interface FolderAdapterInterface {

    /** 1件のフォルダ情報を読込み処理完了*/
    public void oneFolderLoaded();

    /** フォルダ読込み処理完了*/
    public void scanFinished();

}
