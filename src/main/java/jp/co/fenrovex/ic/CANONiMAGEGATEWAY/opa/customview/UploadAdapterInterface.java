/*
 * Callbacks an upload adapter gives its host: scan end, a file loaded, selection changes and
 * limits exceeded.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

public interface UploadAdapterInterface {
    void scanFinished(boolean isCW, boolean isCWAllSelected);
    void oneFileLoaded();
    void selectionChanged(int selSum);
    void selectionOver(int selLimit);
    void cwSelectionOver(int selLimit);
    void cwNotExistFileDetected();
}
