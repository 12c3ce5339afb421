/*
 * Decodifica Base64 dei dati delle immagini nei file XML delle acconciature.
 */
package utils;

public class Base64 {

	/**
	 * Decodifica il testo Base64, anche se diviso su piu' righe.
	 */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
