/*
 * Checked exception that CAPIXmlManager throws whenever any parse step fails.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.capi;

public class CAPIXmlParserException extends Exception {
	private static final long serialVersionUID = 1L;
}
