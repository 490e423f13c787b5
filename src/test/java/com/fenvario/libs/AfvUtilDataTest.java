/*
 * Covers AfvUtil helpers: dropping the app's tables, the daily password, SQL date parsing, lenient
 * number parsing, Base64 text coding, file lookup by pattern and the list of states. It also
 * covers reading .eml files into MailMessage objects whose bodies are written to files, and
 * decoding synccli mail text. Every test except the last passes the splash gate first, and the
 * last needs no folders.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvario.libs.test.TestSplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AfvUtilDataTest {

	@Test
	public void dropAllTablesEmptiesTheAppDatabase() {
		TestSplash.pass();
		AfvSys.openDatabase("limpar.db");
		AfvDta.sqlRun("CREATE TABLE T_A (X INTEGER PRIMARY KEY AUTOINCREMENT)");
		AfvDta.sqlRun("INSERT INTO T_A DEFAULT VALUES");
		AfvDta.sqlRun("CREATE TABLE T_B (Y TEXT)");
		AfvDta.sqlRun("CREATE TABLE T_C (Z TEXT)");
		AfvUtil.dropAllTables();
		// Counts tables whose names start with T_, where the escape makes the _ literal, so 0
		// means all three were dropped.
		assertEquals(0, AfvDta.sqlGetInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'T\\_%' ESCAPE '\\'", -1));
	}

	@Test
	public void helpersConvertCheckAndEncode() throws Exception {
		TestSplash.pass();
		Calendar hoje = Calendar.getInstance();
		// For example, day 5 of the third month gives base 5 + 2 + 1 = 8, because Calendar.MONTH
		// counts from 0. An offset of 15 then gives 23 times the year, and -1 gives the same as no
		// offset.
		int base = hoje.get(Calendar.DAY_OF_MONTH) + hoje.get(Calendar.MONTH) + 1;
		assertEquals(String.valueOf((base + 15) * hoje.get(Calendar.YEAR)), AfvUtil.getSenhaDoDia(15));
		assertEquals(String.valueOf(base * hoje.get(Calendar.YEAR)), AfvUtil.getSenhaDoDia(-1));

		GregorianCalendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30);
		// Only yyyy-MM-dd HH:mm:ss is accepted, and a day/month/year string gives null.
		assertEquals(cal.getTime(), AfvUtil.strToDate("2024-03-05 10:20:30"));
		assertNull(AfvUtil.strToDate("05/03/2024"));
		assertEquals(cal.getTimeInMillis(), AfvUtil.convertSqlDateTimeToLong("2024-03-05 10:20:30"));
		// Blank text gives 0, and a null string gives a calendar at time 0.
		assertEquals(0L, AfvUtil.convertSqlDateTimeToLong("  "));
		assertEquals(cal.getTimeInMillis(), AfvUtil.convertSqlDateTimeToCalendar("2024-03-05 10:20:30").getTimeInMillis());
		assertEquals(0L, AfvUtil.convertSqlDateTimeToCalendar(null).getTimeInMillis());

		// parseInt: empty 0, decimals cut, bad text -1; parseDouble: comma decimal, bad text NaN.
		assertEquals(0, AfvUtil.parseInt(null));
		assertEquals(12, AfvUtil.parseInt("12,9"));
		assertEquals(-1, AfvUtil.parseInt("doze"));
		assertEquals(1.5, AfvUtil.parseDouble(" 1,5 "), 0);
		// A lone comma reads as 0.0, but trailing letters make NaN.
		assertEquals(0.0, AfvUtil.parseDouble(","), 0);
		assertTrue(Double.isNaN(AfvUtil.parseDouble("1,5x")));

		// trim drops any trailing line break the encoder adds, and decoding gives the original
		// text back.
		assertEquals("T2zh", AfvUtil.encodeToBase64("Ol\u00e1").trim());
		assertEquals("Ol\u00e1", AfvUtil.decodeFromBase64("T2zh"));

		File envia = new File(AfvSys.getDirEnvia());
		File ped = new File(envia, "PED_001.txt");
		assertTrue(ped.createNewFile());
		assertTrue(AfvUtil.fileExistsEx(ped.getPath()));
		// The last path part is a regular expression matched against file names regardless of
		// case, so ped_.*\.TXT finds PED_001.txt.
		assertTrue(AfvUtil.fileExistsEx(envia.getPath() + "/ped_.*\\.TXT"));
		assertFalse(AfvUtil.fileExistsEx(envia.getPath() + "/NF_.*"));

		AfvUtil.Estados[] ufs = AfvUtil.getEstados();
		assertEquals(27, ufs.length);
		assertEquals("AC", ufs[0].getSigla());
		// Changing the returned array does not affect the result of a later call.
		ufs[0] = null;
		assertEquals("Acre - AC", AfvUtil.getEstados()[0].getDescricao());
	}

	/** Reads one .eml holding the given Content-Type header and body, as the POP3 import does. */
	private static AfvUtil.MailMessage analisar(String contentType, String corpo) throws Exception {
		File dir = Files.createTempDirectory("emls").toFile();
		Files.write(new File(dir, "m.eml").toPath(), ("From: Empresa <empresa@empresa.com.br>\r\nTo: vendedor@empresa.com.br\r\n"
				+ "Subject: Tabela\r\nMIME-Version: 1.0\r\n" + contentType + "\r\n\r\n" + corpo).getBytes(StandardCharsets.US_ASCII));
		AfvUtil.MailMessage[] emails = AfvUtil.analisarEmls(dir.getPath());
		assertEquals(1, emails.length);
		assertTrue("message not read", emails[0] != null);
		assertEquals("Tabela", emails[0].getAssunto());
		return emails[0];
	}

	private static String ler(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mailWithUnreadableTextIsKeptWithoutBody() throws Exception {
		TestSplash.pass();
		// An unknown charset leaves the text body file name empty instead of failing the whole
		// message.
		AfvUtil.MailMessage msg = analisar("Content-Type: text/plain; charset=unknown-8bit", "precos");
		assertEquals("", msg.getArquivoCorpoTextoPuro());
	}

	@Test
	public void base64TextOfAnotherTypeIsReadAsTheBody() throws Exception {
		TestSplash.pass();
		// A text type other than plain or html, sent in Base64, is decoded and taken as the plain
		// body.
		AfvUtil.MailMessage msg = analisar("Content-Type: text/csv\r\nContent-Transfer-Encoding: base64", "Y29kaWdvO25vbWUKMTtBbmEK\r\n");
		assertEquals("codigo;nome\n1;Ana\n", ler(msg.getArquivoCorpoTextoPuro()));
	}

	@Test
	public void textAndHtmlBodiesAreKeptApart() throws Exception {
		TestSplash.pass();
		AfvUtil.MailMessage msg = analisar("Content-Type: multipart/alternative; boundary=\"b\"",
				"--b\r\nContent-Type: text/plain\r\n\r\nsegue a tabela\r\n--b\r\nContent-Type: text/html\r\n\r\n<p>segue a tabela</p>\r\n--b--\r\n");
		// Each alternative goes to its own file, one for plain text and one for HTML.
		assertEquals("segue a tabela", ler(msg.getArquivoCorpoTextoPuro()));
		assertEquals("<p>segue a tabela</p>", ler(msg.getArquivoCorpoTextoHtml()));
	}

	@Test
	public void inlineImageIsEmbeddedWhole() throws Exception {
		TestSplash.pass();
		AfvUtil.MailMessage msg = analisar("Content-Type: multipart/related; boundary=\"b\"",
				"--b\r\nContent-Type: text/html\r\n\r\n<img src=\"cid:logo@x\">\r\n--b\r\n"
				+ "Content-Type: image/gif\r\nContent-Transfer-Encoding: base64\r\nContent-ID: <logo@x>\r\n"
				+ "Content-Disposition: attachment; filename=\"logo.gif\"\r\n\r\nR0lGOA==\r\n--b--\r\n");
		String html = ler(msg.getArquivoCorpoTextoHtml());
		assertTrue(html, html.contains("<img src=\"data:image/gif;base64,R0lGOA==\">"));
	}

	@Test
	public void synccliBodyDecodesEachUtf8SequenceOrLatin1Byte() {
		// Each =XX run that forms valid UTF-8 becomes one character. A byte that does not, as in
		// =E1g or =E1=E9, is taken as Latin-1, and a trailing = is kept as it is.
		assertEquals("Subject: Pre\u00e7o\n\nPre\u00e7o \u20ac 5, p\u00e1gina \u00e1\u00e9 fim\u00e1=",
				AfvUtil.decodeSynccliEML("Subject: Pre=C3=A7o\n\nPre=C3=A7o =E2=82=AC 5, p=E1gina =E1=E9 fim=E1="));
	}
}
