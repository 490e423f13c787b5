/*
 * Checks AfvCrypt's Base64 encoding and decoding, and its quoted-printable decoding in two
 * charsets, on accented text.
 */
package com.fenvario.libs.beta;

import static org.junit.Assert.assertEquals;

import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfvCryptTest {

	@Test
	public void accentedTextSurvivesBase64AndQuotedPrintable() throws Exception {
		TestSplash.pass();
		String texto = "Comunicação às 10h: pedidos já enviados";

		String base64 = AfvCrypt.onEncodeStringBase64(texto);
		// The fixed expected value pins the exact encoding, not just the round trip.
		assertEquals("Q29tdW5pY2HDp8OjbyDDoHMgMTBoOiBwZWRpZG9zIGrDoSBlbnZpYWRvcw==", base64);
		assertEquals(texto, AfvCrypt.onDecodeStringBase64(base64));

		// A mail's quoted-printable body is read in the charset the mail declares.
		assertEquals("Comunicação às 10h", AfvCrypt.onQuotedPrintableDecode("Comunica=C3=A7=C3=A3o =C3=A0s 10h", "utf-8"));
		// The same text written with single-byte codes decodes to the same string when decoded
		// with the charset named alongside it.
		assertEquals("Comunicação às 10h", AfvCrypt.onQuotedPrintableDecode("Comunica=E7=E3o =E0s 10h", "iso-8859-1"));
	}
}
