package com.fenvario.libs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.fenvario.libs.stringutils.StringUtils;
import com.fenvario.libs.ui.AfvActivity;
import com.fenvario.libs.ui.AfvInputDlg;
import com.p.libs.FileSystem;
import com.p.libs.Util;
import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.apache.commons.io.IOUtils;

public class AfvUtil extends Util {
	
	private static final Pattern PatternSeparator = Pattern.compile("\\\\|\\/");

	// Filtro de Mascara para utilizar na varredura de diretorios
	public static class FileFilter implements FilenameFilter {

		private final Pattern _ptrnPattern;

		public FileFilter(String mask) {
			this._ptrnPattern = Pattern.compile(
					// Compilando um padrao de analise da mascara, observe que o
					// parametro CASE INSENSITIVE esta sendo usado.
					mask, Pattern.CASE_INSENSITIVE);
		}

		/**
		 * Verifica se o nome informado atende a mascara. Tambem e possivel
		 * testar diretorios colocando <b>.*</b> na mascara
		 * 
		 * @param dir
		 *            Diretorio
		 * @param name
		 *            Nome do arquivo ou nome fisico de um diretorio
		 * @return Verdadeiro se o nome atende a mascara
		 */
		@Override
		public boolean accept(File dir, String name) {

			File file = new File(name);
			if (file != null) {

				// testamos usando o matcher
				if (this._ptrnPattern.matcher(file.getName()).matches()) {

					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Versao do Honeycomb
	 */
	public static final int BUILD_VERSION_CODES_HONEYCOMB = 11;

	/**
	 * Versao do Kitkat.
	 */
	public static final int Build_VERSION_CODES_KITKAT_WATCH = 19;

	// ---------------------------------------------
	// Metodo para proteger strings com aspas simples
	// ---------------------------------------------
	public static String aspas(String str) {
		return (str == null ? "''" : new StringBuffer().append('\'').append(
				str.replace("'", "''")).append('\'').toString());
	}

	/**
	 * Metodo responsavel por fazer cast na string para integer.
	 * 
	 * Caso o valor seja null ele devolve zero.
	 * 
	 * @param text
	 *            Texto.
	 * @return Integer.
	 */
	public static int parseInt(String text) {

		try {
			if (text == null || text.length() == 0) {

				return 0;
			}
			// se contem um '.' ou ',' eh porque eh double
			if (text.indexOf('.') != -1 || text.indexOf(',') != -1) {

				double dbl = parseDouble(text);
				if (Double.isNaN(dbl)) {

					return -1;
				}
				return (int) dbl;
			}
			return Integer.valueOf(text, 10); // int
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return -1;
		}
	}

	/**
	 * Metodo responsavel por converter a string para float.
	 * 
	 * @param text
	 *            Texto.
	 * @return Float.
	 */
	public static float parseFloat(String text) {

		try {
			if (text == null) {

				return 0.0f;
			}
			// aparar a string
			String string = text.trim();

			// pega o tamanho da string
			int sizeString = string.length();

			// se nula devolve zero
			if (sizeString == 0) {

				return 0.0f;
			}

			// se o tamanho for 1 e o caracter for '.' ou ',' eh porque retorna
			// zero
			if (sizeString == 1 && (string.equals(".") || string.equals(","))) {

				return 0.0f;
			}

			// altera a virgula para ponto
			if (string.indexOf(',') != -1) {

				string = string.replace(',', '.');
			}
			return Float.valueOf(string);
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return Float.NaN;
		}
	}

	/**
	 * Metodo responsavel por converter a string para double.
	 * 
	 * Null devolve zero; texto invalido devolve NaN.
	 * 
	 * @param text
	 *            Texto.
	 * @return Double.
	 */
	public static double parseDouble(String text) {

		try {
			if (text == null) {

				return 0.0;
			}
			// aparar a string
			String string = text.trim();

			// pega o tamanho da string
			int sizeString = string.length();

			// se nula devolve zero
			if (sizeString == 0) {

				return 0.0;
			}

			// se o tamanho for 1 e o caracter for '.' ou ',' eh porque retorna
			// zero
			if (sizeString == 1 && (string.equals(".") || string.equals(","))) {

				return 0.0;
			}

			// altera a virgula para ponto
			if (string.indexOf(',') != -1) {

				string = string.replace(',', '.');
			}
			return Double.valueOf(string);
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return Double.NaN;
		}
	}

	/**
	 * Metodo responsavel por gravar a configuracao de compilacao.
	 * 
	 * @return Boolean.
	 */
	public static boolean setComCfg() {

		return AfvSysDb.getInstance().setComCfg();
	}

	/**
	 * Metodo responsavel por obter a data de compilacao do programa do
	 * cliente...
	 * 
	 * @return Calendar.
	 */
	public static Calendar getComCfg() {

		return AfvSysDb.getInstance().getComCfg();
	}

	/**
	 * Metodo responsavel por verificar se o contexto atual é algum dos
	 * Activitys do framework.
	 * 
	 * @return Boolean.
	 */
	public static boolean isMainContextFrameworkActivity() {

		return isFrameworkActivity(AfvSys.getMainContext());
	}

	/**
	 * Metodo sobrescrito responsvavel por indicar se o contexto atual é algum
	 * dos Activitys do framework.
	 * 
	 * @param ctx
	 *            Contexto.
	 * @return Booliano.
	 */
	public static boolean isFrameworkActivity(Context ctx) {

		// verifica se é framework compativel
		boolean bResult = com.p.libs.Util.isFrameworkActivity(ctx);
		if (bResult) {
			return bResult;
		}
		// verifica se é um classe do aca
		bResult = (ctx instanceof AfvActivity)
				|| ctx.getClass() == AfvActivity.class
				|| ctx.getClass().getGenericSuperclass() == AfvActivity.class;
		return bResult;
	}

	/**
	 * Metodo responsavel por codificar a texto enviado para o padrao Base64
	 * 
	 * @param src
	 *            Texto original
	 * @return Texto codificado
	 * @throws Exception
	 */
	public static String encodeToBase64(String src) throws Exception {

		return base64Parser(src, true);
	}

	/**
	 * Metodo responsavel por decodificar a texto enviado para o padrao Base64
	 * para um formato legível por humanos
	 * 
	 * @param src
	 *            Texto codificado
	 * @return Texto original
	 * @throws Exception
	 */
	public static String decodeFromBase64(String src) throws Exception {// Decode

		return base64Parser(src, false);
	}

	/**
	 * Metodo responsavel por passar pelo message e seu content em busca de suas
	 * partes e de seus anexos.
	 * 
	 * @param mm
	 *            MimeMessage.
	 * @return Lista com objetos Mimebodypart
	 */
	public static ArrayList<MimeBodyPart> getAllParts(MimeMessage mm) {

		try {
			// Declarando o array de partes do email
			ArrayList<MimeBodyPart> ret = new ArrayList<MimeBodyPart>();

			// se esta vazio devolve uma lista null
			if (mm.getContent() == null) {

				return null;
			}

			// E uma lista de objetos mime?
			if (mm.getContent() instanceof MimeMultipart) {

				// forca o tipo
				MimeMultipart mmp = (MimeMultipart) mm.getContent();

				for (int i = 0; i < mmp.getCount(); i++) {

					// faz a separacao e adicionando os anexos.
					ArrayList<MimeBodyPart> arr = getAllParts(
							mmp.getBodyPart(i), i);
					if (arr != null) {

						ret.addAll(arr);
					}
				}
				return ret;
			}

			// Simplesmente não há partes em anexo, é
			// Apenas conteúdo simples de texto

			// Declara a parte
			MimeBodyPart mbp = new javax.mail.internet.MimeBodyPart();

			// Declara o contéudo
			mbp.setContent(mm.getContent(), mm.getContentType());

			// Declarando o  content-type
			mbp.setHeader("Content-Type", mm.getContentType());

			// e o encoding, se houver
			String strEncoding = mm.getEncoding();
			if (strEncoding != null && strEncoding.length() > 0) {

				mbp.setHeader("content-transfer-encoding", strEncoding);
			}

			// Cualquer ID
			String strContentID = mm.getContentID();
			if (strContentID != null && strContentID.length() > 0) {

				mbp.setHeader("Content-ID", strContentID);
			}

			// Cualquer posição (opcional)
			String strContentDisposition = mm.getDisposition();
			if (strContentDisposition != null
					&& strContentDisposition.length() > 0) {

				mbp.setHeader("Content-Disposition", strContentDisposition);
			}
			ret.add(mbp);

			return ret;
		} catch (RuntimeException runtimeEx) {

			AfvSys.addLog(runtimeEx);
			return null;
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return null;
		}
	}

	/**
	 * Metodo responsavel por passar pela parte (Body Part) e seu content em
	 * busca de seus anexos.
	 * 
	 * @param bp
	 *            BodyPart.
	 * @return Lista com objetos Mimebodypart
	 */
	public static ArrayList<MimeBodyPart> getAllParts(BodyPart bp, int index) {

		try {
			// Declarando o array de partes do email
			ArrayList<MimeBodyPart> ret = new ArrayList<MimeBodyPart>();

			// se esta vazio devolve uma lista null
			if (bp == null) {

				return null;
			}

			// E uma lista de objetos mime?
			if (bp.getContent() instanceof MimeMultipart) {

				// forca o tipo
				MimeMultipart mmp = (MimeMultipart) bp.getContent();

				for (int i = 0; i < mmp.getCount(); i++) {

					// faz a separacao e adicionando os anexos.
					ArrayList<MimeBodyPart> arr = getAllParts(
							mmp.getBodyPart(i), i);
					if (arr != null) {

						ret.addAll(arr);
					}
				}
				return ret;
			}

			// Simplesmente não há partes em anexo, é
			// Apenas conteúdo simples de texto

			// Declara a parte
			Multipart multipart = bp.getParent();
			BodyPart bodyPart = multipart.getBodyPart(index);
			if (bodyPart instanceof MimeBodyPart == false) {

				return ret;
			}
			MimeBodyPart mbp = (MimeBodyPart) bodyPart;

			// Declara o contéudo (mbp eh a propria bp, e setContent apaga o content-type dela)
			String strContentType = bp.getContentType();
			mbp.setContent(bp.getContent(), strContentType);

			// Declarando o  content-type
			mbp.setHeader("Content-Type", strContentType);

			// e o encoding (se for anexo sem encoding declara base64)
			String[] strEncoding = bp.getHeader("content-transfer-encoding");
			if (strEncoding != null && strEncoding.length > 0) {

				mbp.setHeader("content-transfer-encoding", strEncoding[0]);
			} else if ("attachment".equalsIgnoreCase(StringUtils.defaultString(mbp
					.getDisposition()))) {

				mbp.setHeader("content-transfer-encoding", "base64");
			}

			// Cualquer ID
			String[] strContentID = bp.getHeader("Content-ID");
			if (strContentID != null && strContentID.length > 0) {

				mbp.setHeader("Content-ID", strContentID[0]);
			}

			// Cualquer posição (opcional)
			String[] strContentDisposition = bp
					.getHeader("Content-Disposition");
			if (strContentDisposition != null
					&& strContentDisposition.length > 0) {

				mbp.setHeader("Content-Disposition", strContentDisposition[0]);
			}
			ret.add(mbp);

			return ret;
		} catch (RuntimeException runtimeEx) {

			AfvSys.addLog(runtimeEx);
			return null;
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return null;
		}
	}

	/**
	 * Metodo responsavel por passar pelo MimePart e parsea-lo para obter o
	 * corpo do texto.
	 * 
	 * @param mp
	 *            Mimepart.
	 * @return String com o texto analizado.
	 */
	public static String parseBodyText(MimePart mp) throws Exception {

		if (mp.getContent() instanceof java.io.InputStream) {

			java.io.InputStream is = (java.io.InputStream) mp
					.getContent();
			if (is != null) {

				StringBuilder sb = new StringBuilder();
				DataInputStream dis = null;
				try {
					dis = new DataInputStream(is);
					if (dis != null) {

						String strLine = null;
						while ((strLine = dis.readLine()) != null) {

							sb.append(strLine);
							sb.append("\n");
						}
					}
				} catch (Exception e) {

					AfvSys.addLog(e);
				} finally {

					if (dis != null) {
						dis.close();
					}
				}
				is.close();
				return sb.toString();
			}
			return null;
		}
		return (String) mp.getContent();
	}

	// Mensagem com os dados extraidos de um arquivo .eml.
	public static class MailMessage implements Serializable {

		private static final long serialVersionUID = 1L;

		private String _strOrigemEndereco = ""; // Endereco do remetente;
		private String _strOrigemNome = ""; // Nome do remetente;
		private String _strDestinoEndereco = ""; // Endereco do destinatario;
		private String _strDestinoNome = ""; // Nome do destinatario;
		private String _strAssunto = ""; // Assunto;
		private String _strCopiaPara = ""; // outros que receberao o email;
		private String _strArquivoCorpoTextoHtml = ""; // Caminho do arquivo do
														// corpo da mensagem
														// html;
		private String _strArquivoCorpoTextoPuro = ""; // Caminho do arquivo do
														// corpo da mensagem
														// texto puro;
		private String _strAnexos = ""; // Anexos, Separados por |;
		private String _strDirAnexos = ""; // Diretorio de anexos
		private String _strDirCorpos = ""; // Diretorio dos corpos da mensagem
		private String _strCaminhoMensagem = ""; // Caminho do arquivo .eml.

		/**
		 * Retorna o endereco do remetente.
		 * 
		 * @return String.
		 */
		public String getOrigemEndereco() {

			return _strOrigemEndereco;
		}

		/**
		 * Seta o endereco do remetente.
		 * 
		 * @param value
		 *            String.
		 */
		public void setOrigemEndereco(String value) {

			_strOrigemEndereco = value;
		}

		/**
		 * Retorna o nome o remetente.
		 * 
		 * @return String.
		 */
		public String getOrigemNome() {

			if (_strOrigemNome != null) {
				return _strOrigemNome.replace("'", "");
			} else {
				return "";
			}
		}

		/**
		 * Seta o nome o remetente.
		 * 
		 * @param value
		 *            String.
		 */
		public void setOrigemNome(String value) {

			this._strOrigemNome = value;
		}

		/**
		 * Retorna o endereco do destinatario.
		 * 
		 * @return String.
		 */
		public String getDestinoEndereco() {

			if (_strDestinoEndereco != null) {
				return _strDestinoEndereco.replace("'", "");
			} else {
				return "";
			}
		}

		/**
		 * Seta o endereco do destinatario.
		 * 
		 * @param value
		 *            String.
		 */
		public void setDestinoEndereco(String value) {

			_strDestinoEndereco = value;
		}

		/**
		 * Retorna o nome do destinatario.
		 * 
		 * @return String.
		 */
		public String getDestinoNome() {

			if (_strDestinoNome != null) {
				return _strDestinoNome.replace("'", "");
			} else {
				return "";
			}
		}

		/**
		 * Seta o nome do destinatario.
		 * 
		 * @param value
		 *            String.
		 */
		public void setDestinoNome(String value) {

			_strDestinoNome = value;
		}

		/**
		 * Retorna o assunto da mensagem.
		 * 
		 * @return String.
		 */
		public String getAssunto() {

			if (_strAssunto != null) {
				return _strAssunto.replace("'", "");
			} else {
				return "";
			}
		}

		/**
		 * Seta o assunto da mensagem.
		 * 
		 * @param value
		 *            String.
		 */
		public void setAssunto(String value) {

			_strAssunto = value;
		}

		/**
		 * Retorna o enderecos que irao receber copia desta mensagem.
		 * 
		 * @return String.
		 */
		public String getCopiaPara() {

			if (_strCopiaPara != null) {
				return _strCopiaPara.replace("'", "");
			} else {
				return "";
			}
		}

		/**
		 * Seta os outros enderecos que irao receber uma copia desta mensagem.
		 * 
		 * @param value
		 *            String.
		 */
		public void setCopiaPara(String value) {

			_strCopiaPara = value;
		}

		/**
		 * Retorna o caminho do arquivo HTML do corpo da mensagem.
		 * 
		 * @return String.
		 */
		public String getArquivoCorpoTextoHtml() {

			return _strArquivoCorpoTextoHtml;
		}

		/**
		 * Seta o caminho do arquivo HTML do corpo da mensagem.
		 * 
		 * @param value
		 *            String.
		 */
		public void setArquivoCorpoTextoHtml(String value) {

			_strArquivoCorpoTextoHtml = value;
		}

		/**
		 * Retorna o caminho do arquivo de texto puro do corpo da mensagem.
		 * 
		 * @return String.
		 */
		public String getArquivoCorpoTextoPuro() {

			return _strArquivoCorpoTextoPuro;
		}

		/**
		 * Seta o caminho do arquivo de texto puro do corpo da mensagem.
		 * 
		 * @param value
		 *            String.
		 */
		public void setArquivoCorpoTextoPuro(String value) {

			_strArquivoCorpoTextoPuro = value;
		}

		/**
		 * Retorna o caminho dos anexos.
		 * 
		 * @return String.
		 */
		public String getAnexos() {

			return _strAnexos;
		}

		/**
		 * Seta a lista com os anexos separados por | (tubo).
		 * 
		 * @param value
		 *            String.
		 */
		public void setAnexos(String value) {

			_strAnexos = value;
		}

		/**
		 * Apaga a pasta de anexos.
		 */
		public void apagarDirAnexos() {

			if (_strDirAnexos.length() > 0) {
				FileSystem.deleteDirRecursive(_strDirAnexos);
			}
		}

		/**
		 * Seta o caminho do diretorio de anexos.
		 * 
		 * @param value
		 *            String.
		 */
		public void setDirAnexos(String value) {

			_strDirAnexos = value;
		}

		/**
		 * Apaga a pasta com todos os corpos da mensagem, html e puro.
		 */
		public void apagarDirCorpos() {

			if (_strDirCorpos.length() > 0) {
				FileSystem.deleteDirRecursive(_strDirCorpos);
			}
		}

		/**
		 * Seta o caminho do diretorio de corpos.
		 * 
		 * @param value
		 *            String.
		 */
		public void setDirCorpos(String value) {

			_strDirCorpos = value;
		}

		/**
		 * Apaga o arquivo de mensagem.
		 */
		public void apagarMensagem() {

			// Delete File Sem Aviso de Erro
			FileSystem.deleteFile(_strCaminhoMensagem);
		}

		/**
		 * Retorna o caminho do arquivo de mensagem.
		 * 
		 * @return String.
		 */
		public String getCaminhoMensagem() {

			return _strCaminhoMensagem;
		}

		/**
		 * Seta o caminho do arquivo de mensagem.
		 * 
		 * @param value
		 *            String.
		 */
		public void setCaminhoMensagem(String value) {

			_strCaminhoMensagem = value;
		}

		/**
		 * @return the serialVersionUID
		 */
		public static long getSerialversionuid() {

			return serialVersionUID;
		}
	};

	/**
	 * Metodo responsavel por obter somente o nome do arquivo, sem diretorios.
	 * 
	 * @param nome
	 *            Nome informado na parte da mensagem.
	 * @return Nome do arquivo.
	 */
	private static String obterNomeArquivo(String nome) {

		if (nome == null) {
			return null;
		}
		String strNome = new File(nome).getName();
		return (".".equals(strNome) || "..".equals(strNome)) ? "" : strNome;
	}

	/**
	 * Metodo responsavel por le uma array de mensagens (.eml) retornando uma
	 * array de MailMessage para as activitys.
	 * 
	 * @param origem
	 *            Diretorio de origem dos arquivos.
	 * @return Array de MailMessage.
	 */
	public static MailMessage[] analisarEmls(String origem) {

		// declarando o array de mensagens
		MailMessage[] emails = new MailMessage[0];

		try {
			// faz a leitura dos arquivos da pasta origem
			File[] mensagens = null;
			if (new File(origem).isDirectory()) {

				mensagens = new File(origem)
						.listFiles(new FileFilter(".*\\.eml"));
			} else {
				mensagens = new File[1];
				mensagens[0] = new File(origem);
				origem = FileSystem.getPath(origem);
			}

			// Montando o caminho dos anexos
			String strDirAnexos = origem + File.separator + "anexos"
					+ File.separator + System.currentTimeMillis();

			// fazendo o loop nas mensagens
			for (int i = 0; i < mensagens.length; i++) {

				// se ainda nao foi instanciado, o array recebe a quantidade de
				// mensagens encontradas.
				if (emails.length == 0) {

					emails = new MailMessage[mensagens.length];
				}

				// Instancia a classe mime message
				FileInputStream fileInput = new FileInputStream(mensagens[i]);
				MimeMessage mimeMessage = new MimeMessage(null, fileInput);
				// O construtor le o arquivo inteiro, entao ele ja pode ser fechado.
				fileInput.close();

				// declarando as variaveis
				String strOrigemEndereco = "";
				String strOrigemNome = "";
				String strDestinoEndereco = "";
				String strDestinoNome = "";
				String strAssunto = "";
				String strCopiaPara = "";
				String strCorpoTextoHtml = "";
				String strCorpoTextoPuro = "";
				String strAnexos = "";

				String strDirCorpos = origem + File.separator + "corpos"
						+ File.separator + System.currentTimeMillis();
				String strNomeArquivoTextoPuro = ""; // Guardando o caminho dos
														// arquivos
				String strNomeArquivoTextoHtml = ""; // Guardando o caminho dos
														// arquivos

				// Inicia o get dos parametros de origem e nome.
				if (mimeMessage.getFrom() != null
						&& mimeMessage.getFrom().length > 0) {

					InternetAddress[] addrFrom = (InternetAddress[]) mimeMessage
							.getFrom();
					strOrigemEndereco = addrFrom[0].getAddress();
					strOrigemNome = addrFrom[0].getPersonal();
				}

				if (mimeMessage.getRecipients(Message.RecipientType.TO) != null
						&& mimeMessage.getRecipients(Message.RecipientType.TO).length > 0) {

					InternetAddress[] addrTo = (InternetAddress[]) mimeMessage
							.getRecipients(Message.RecipientType.TO);
					strDestinoNome = "";
					strDestinoEndereco = "";
					for (InternetAddress element : addrTo) {

						if (element.getAddress() != null) {

							strDestinoEndereco = strDestinoEndereco
									+ (strDestinoEndereco.length() == 0 ? "" : ";")
									+ element.getAddress();
						}
						if (element.getPersonal() != null) {

							strDestinoNome = strDestinoNome
									+ (strDestinoNome.length() == 0 ? "" : ";")
									+ element.getPersonal();
						}
					}

					if (strDestinoEndereco.length() >= 127) {

						strDestinoEndereco = strDestinoEndereco.substring(0,
								123) + "...";
					}
					if (strDestinoNome.length() >= 127) {
						strDestinoNome = strDestinoNome.substring(0, 123)
								+ "...";
					}
				}

				if (mimeMessage.getRecipients(Message.RecipientType.CC) != null
						&& mimeMessage
								.getRecipients(Message.RecipientType.CC).length > 0) {

					InternetAddress[] addrCc = (InternetAddress[]) mimeMessage
							.getRecipients(Message.RecipientType.CC);
					strCopiaPara = "";
					for (InternetAddress element : addrCc) {

						strCopiaPara = strCopiaPara
								+ (strCopiaPara.length() == 0 ? "" : ";")
								+ element.getAddress();
					}

					if (strCopiaPara.length() >= 256) {

						strCopiaPara = strCopiaPara.substring(0, 252) + "...";
					}
				}

				strAssunto = mimeMessage.getSubject();

				if (strAssunto == null || strAssunto.length() == 0) {

					strAssunto = "(Sem Assunto)";
				}

				// Pega os valores dos header e coloca dentro das partes do
				// corpo
				ArrayList<MimeBodyPart> partes = getAllParts(mimeMessage);
				if (partes == null) {

					// Sem conteudo ou falha na leitura: mensagem sem corpo.
					partes = new ArrayList<MimeBodyPart>();
				}

				// Possui corpo multivalorado?
				if (partes.size() > 1) {

					// Inicia a busca pelo Corpo em html
					int iHtmlBody = -1;
					int iTextPlainBody = -1;
					ArrayList<MimeBodyPart> arrAttachments = new ArrayList<MimeBodyPart>();
					for (int j = 0; j < partes.size(); j++) {
						// faz a busca do corpo em html
						if (partes.get(j).getContentType() != null
								&& partes.get(j).getContentType()
										.toLowerCase(Locale.getDefault())
										.indexOf("/html") != -1) {

							iHtmlBody = j;
						} else if (partes.get(j).getContentType() != null
								&& partes.get(j).getContentType()
										.toLowerCase(Locale.getDefault())
										.indexOf("text/") != -1
								&& partes.get(j).getDisposition() == null) {

							iTextPlainBody = j;
						}
						if (partes.get(j).getDisposition() != null
								&& partes.get(j)
										.getDisposition()
										.toLowerCase(Locale.getDefault())
										.indexOf("attachment") != -1) {

							arrAttachments.add(partes.get(j));
						}
					}

					// verifica se o html existe
					if (iHtmlBody != -1) {

						// Obtem o corpo da mensagem
						strCorpoTextoHtml = parseBodyText(partes.get(iHtmlBody));
					}
					// verifica se o texto puro existe
					if (iTextPlainBody != -1) {

						// Obtem o corpo da mensagem
						strCorpoTextoPuro = parseBodyText(partes
								.get(iTextPlainBody));
					}

					// Loop para incorporar os Imagens a Mensagem, se houver o
					// estilo: cid:MeuID
					// São imagens que estão diretamente inseridas no Corpo

					// --- Parte especial... Os Imagens
					if (strCorpoTextoHtml != null) {

						boolean bTemContentID = false;
						int iIni = 0;
						int iFim = 0;
						do {
							// Procura pela existência de um contentID
							iIni = strCorpoTextoHtml.indexOf("cid:", iIni);

							// Verifica se existe um contentID no Body
							bTemContentID = (iIni != -1);

							// Possui um ContentID
							if (bTemContentID) {

								// Posicao do caractere anterior ao cid
								int iValidarIni = iIni - 1;

								// Possivel encontrar uma marca antes do cid
								if ((strCorpoTextoHtml.charAt(iValidarIni) == '"' && strCorpoTextoHtml
										.charAt(iValidarIni - 1) == '=') || strCorpoTextoHtml
										.charAt(iValidarIni) == '=') {

									// Aqui ja pegou o ContentID, agora é so pesquisar a
									// imagen
									iIni = iIni + "cid:".length();

									// Onde é o final da palavra 'ID' (espac,o ou aspas)
									iFim = strCorpoTextoHtml
											.indexOf(
													(strCorpoTextoHtml.charAt(iValidarIni) == '"' ? "\""
															: " "), iIni);

									// verificando se a String de termino existe
									if (iFim != -1) {

										// temos um inicio e um fim ... agora pegamos a
										// String
										String strCID = strCorpoTextoHtml.substring(
												iIni, iFim);

										MimeBodyPart mbp = null;
										for (int j = 0; j < partes.size(); j++) {

											String[] header = partes.get(j)
													.getHeader("Content-ID");
											if (header != null) {
												for (String headerValue : header) {

													if (headerValue.indexOf(strCID) != -1) {

														mbp = partes.get(j);
														break;
													}
												}
											}
										}

										if (mbp != null) {

											// Pega o Header do encoding...
											String[] strContentEncodings = mbp
													.getHeader("content-transfer-encoding");

											if (strContentEncodings != null
													&& strContentEncodings.length > 0
													&& strContentEncodings[0]
															.equalsIgnoreCase("base64")) {

												// pega o tipo do conteudo
												String strContentType = mbp.getContentType();

												ContentType ct = new ContentType(
														strContentType);
												strContentType = ct.getBaseType();

												String strCabecalho = "data:" + strContentType
														+ ";" + strContentEncodings[0] + ",";

												String strFile = FileSystem.getPath(mensagens[i]
														.getPath())
														+ File.separator
														+ obterNomeArquivo(mbp.getFileName());

												FileOutputStream fos = null;
												BASE64DecoderStream b64dec = null;
												try {
													// pegando o conteudo do decode
													b64dec = (BASE64DecoderStream) mbp
															.getContent();

													// abrindo o arquivo de saida
													fos = new FileOutputStream(strFile);

													// fazendo a copia
													IOUtils.copy(b64dec, fos);
												} catch (Exception e) {

													AfvSys.addLog(e);
												} finally {
													if (b64dec != null) {
														b64dec.close();
													}
													if (fos != null) {
														fos.flush();
														fos.close();
													}
												}

												String stringBaos = "";
												FileInputStream fis = null;
												BASE64EncoderStream b64enc = null;
												ByteArrayOutputStream baos = null;
												try {
													baos = new ByteArrayOutputStream();
													fis = new FileInputStream(strFile);
													b64enc = new BASE64EncoderStream(baos);
													IOUtils.copy(fis, b64enc);
													// Grava o ultimo grupo e o preenchimento.
													b64enc.flush();
													stringBaos = baos.toString("ISO-8859-1");
												} catch (Exception e) {
													AfvSys.addLog(e);
												} finally {
													if (baos != null) {
														baos.flush();
														baos.close();
													}
													if (b64enc != null) {
														b64enc.flush();
														b64enc.close();
													}
													if (fis != null) {
														fis.close();
													}
												}

												StringBuilder sbCorpo = new StringBuilder(
														strCorpoTextoHtml);

												int iIniAux = sbCorpo.indexOf("cid:" + strCID);

												int iFimAux = iIniAux
														+ ("cid:" + strCID).length();

												// remover cid pelo string do encode
												sbCorpo.replace(iIniAux, iFimAux, strCabecalho
														+ stringBaos);

												strCorpoTextoHtml = sbCorpo.toString();

												// remover da array de partes
												partes.remove(mbp);

												FileSystem.deleteFile(strFile);
											}
										}
									} else {

										bTemContentID = false;
									}
								} else {

									// Sem marca antes do cid: segue a busca depois dele
									iFim = iIni + "cid:".length();
								}
							}

							// Continuar a busca a partir do fim do ultimo ID
							iIni = iFim;
						} while (bTemContentID);
					}

					// verifica se existe anexos
					if (arrAttachments.size() > 0) {

						for (int j = 0; j < arrAttachments.size(); j++) {

							MimeBodyPart mbp = arrAttachments.get(j);

							String strDisposition = ((mbp != null) ? mbp
									.getDisposition().toLowerCase(
											Locale.getDefault()) : null);

							if (strDisposition == null
									|| (strDisposition.indexOf("attachment") == -1 && strDisposition
											.indexOf("inline") == -1)) {

								continue;
							}

							// executando a gravacao do anexo

							// Garante que o diretorio de anexos existe
							File fDirAnexos = new File(strDirAnexos);
							if (fDirAnexos.mkdirs()
									|| fDirAnexos.isDirectory()) {

								// Tipo de Data
								String strEncoding = (mbp.getEncoding() != null) ? mbp
										.getEncoding().toLowerCase(
												Locale.getDefault()) : "";

								// Lista o anexo so se o arquivo (base 64) for gravado
								boolean bAddAnexo = false;

								// Pegando o nome do arquivo se houver
								String strNomeArquivo = obterNomeArquivo(mbp.getFileName());
								String strCaminhoArquivo = strDirAnexos
										+ File.separator
										+ (strNomeArquivo != null
												&& strNomeArquivo.length() > 0 ? strNomeArquivo
												: String.format("no_name%02d",
														j));

								if (strEncoding.indexOf("base64") != -1) {

									// Se for Apenas contéudo de Texto, salva
									// Base64 como String
								
									if (mbp.getContent() instanceof BASE64DecoderStream) {
								
										FileOutputStream fOs = null;
										BASE64DecoderStream b64dec = null;
										try {
											b64dec = (BASE64DecoderStream) mbp
													.getContent();
											fOs = new FileOutputStream(
													strCaminhoArquivo);
											IOUtils.copy(b64dec, fOs);
											bAddAnexo = true;

										} catch (Exception e) {
											AfvSys.addLog(e);
										} finally {
											if (b64dec != null) {
												b64dec.close();
											}
											if (fOs != null) {
												fOs.flush();
												fOs.close();
											}
										}
									} else if (mbp.getContent() instanceof String) {
									
										FileOutputStream fOs = null;
										try {
											fOs = new FileOutputStream(
													strCaminhoArquivo);
											fOs.write(((String) mbp.getContent())
													.getBytes());
											bAddAnexo = true;
										} catch (Exception e) {
											AfvSys.addLog(e);
										} finally {
											if (fOs != null) {
												fOs.flush();
												fOs.close();
											}
										}
									}
								}

								if (bAddAnexo) {

									// Adicionando o anexo a lista de anexos
									strAnexos = (strAnexos.length() == 0 ? ""
											: strAnexos + "|")
											+ strCaminhoArquivo;
								}
							}
						}
					}
				} else {

					// Corpo tem apenas 1 valor...
					if (partes.size() == 1) {

						String strContentType = partes.get(0).getContentType();
						if (strContentType != null
								&& strContentType.indexOf("/html") != -1) {

							// Obtem o corpo da mensagem
							strCorpoTextoHtml = parseBodyText(partes.get(0));
						} else {

							// Obtem o corpo da mensagem
							strCorpoTextoPuro = parseBodyText(partes.get(0));
						}
					}
				}

				// Criando os diretorios de corpos.
				File fDirCorpos = new File(strDirCorpos);
				if (fDirCorpos.mkdirs() || fDirCorpos.isDirectory()) {

					if (strCorpoTextoHtml != null
							&& strCorpoTextoHtml.length() > 0) {

						// Montando o nome do arquivo
						strNomeArquivoTextoHtml = strDirCorpos + File.separator
								+ "html" + System.currentTimeMillis();

						// Salva o corpo da Mensagem
						FileWriter fw = null;
						try {
							fw = new FileWriter(strNomeArquivoTextoHtml);
							fw.write(strCorpoTextoHtml.toCharArray());
						} catch (Exception e) {
							AfvSys.addLog(e);
						} finally {
							if (fw != null) {
								fw.flush();
								fw.close();
							}
						}
					}

					if (strCorpoTextoPuro != null
							&& strCorpoTextoPuro.length() > 0) {

						// Montando o nome do arquivo
						strNomeArquivoTextoPuro = strDirCorpos + File.separator
								+ "text" + System.currentTimeMillis();

						// Salva o corpo da Mensagem
						FileWriter fw = null;
						try {
							fw = new FileWriter(strNomeArquivoTextoPuro);
							fw.write(strCorpoTextoPuro.toCharArray());
						} catch (Exception e) {
							AfvSys.addLog(e);
						} finally {
							if (fw != null) {
								fw.flush();
								fw.close();
							}
						}
					}
				}

				// colocando o objeto na lista do array
				emails[i] = new MailMessage();

				// Arquivo origem
				emails[i].setCaminhoMensagem(mensagens[i].getPath());

				// Quem enviou
				emails[i].setOrigemNome(strOrigemNome);
				emails[i].setOrigemEndereco(strOrigemEndereco);

				// Quem receberá
				emails[i].setDestinoNome(strDestinoNome);
				emails[i].setDestinoEndereco(strDestinoEndereco);

				// O assunto do Email
				emails[i].setAssunto(strAssunto);
				emails[i].setCopiaPara(strCopiaPara);

				// A partir de agora temos os Anexos da Mensagem
				emails[i].setAnexos(strAnexos);

				// Diretorio de trabalho
				emails[i].setDirCorpos(strDirCorpos);

				// O Corpo da Mensagem, Html ou Texto
				// A partir de agora, temos o caminho dos arquivos
				emails[i].setArquivoCorpoTextoHtml(strNomeArquivoTextoHtml);
				emails[i].setArquivoCorpoTextoPuro(strNomeArquivoTextoPuro);

				// Marca para apagar depois os anexos
				if (strAnexos != null && strAnexos.length() > 0) {

					emails[i].setDirAnexos(strDirAnexos);
				}

				// Garbage Collector
				strCorpoTextoHtml = null;
				strCorpoTextoPuro = null;
				System.gc();
			}

			// retornando o objeto
			return emails;
		} catch (OutOfMemoryError ex) {

			Log.e("aca.libs.Util.importarEmls", "OutOfMemoryError");
			AfvSys.addLog(new Exception(ex.getMessage()));
		} catch (Exception ex) {

			AfvSys.addLog(ex);
		}

		// retornando o objeto
		return emails;
	}

	/**
	 * Método responsável por verificar se um determinado pacote esta instalado
	 * no smartphone.
	 * 
	 * @param targetPackage
	 *            Pacote.
	 * @return Boolean.
	 */
	public static boolean isPackageExists(String targetPackage) {

		try {
			PackageManager pm = AfvSys.getMainContext().getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.equals(targetPackage))
					return true;
			}
		} catch (RuntimeException runtimeEx) {

			AfvSys.addLog(runtimeEx);
			return false;
		} catch (Exception ex) {

			AfvSys.addLog(ex);
			return false;
		}
		return false;
	}

	/**
	 * Metodo responsavel por converter a string em inteiro.
	 * 
	 * @param valor
	 *            String para converter.
	 */
	public static int toInt32(String valor) {
		try {
			return Integer.parseInt(valor);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Mostra o dialogo de alerta.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do alerta.
	 */
	public static void showAlertDialog(String message, String title) {

		showAlertDialog(message, title, null);
	}

	/**
	 * Mostra o dialogo de alerta.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do alerta.
	 * @param onOkClick
	 *            Evento de clique do botão ok.
	 *          
	 */
	public static void showAlertDialog(String message, String title,
			DialogInterface.OnClickListener onOkClick) {

		showAlertDialog(message, title, "Ok", null, null,
				onOkClick, null, null, android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Mostra o dialogo de confirmacao.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do confirmação.
	 * @param onYesClick
	 *            Evento de clique do botão sim.
	 * @param onNoClick
	 *            Evento de clique do botão não.
	 */
	public static void showConfirmationDialog(String message, String title,
			DialogInterface.OnClickListener onYesClick,
			DialogInterface.OnClickListener onNoClick) {

		showAlertDialog(message, title, "Sim",
				"N\u00e3o", null, onYesClick, onNoClick, null,
				android.R.drawable.ic_menu_help);
	}

	/**
	 * Mostra o dialogo de confirmacao com 3 botoes.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do confirmação.
	 * @param onYesClick
	 *            Evento de clique do botão sim.
	 * @param onNoClick
	 *            Evento de clique do botão não.
	 * @param onCancelClick
	 *            Evento de clique do botão cancelar.
	 */
	public static void showConfirmationDialog(String message, String title,
			DialogInterface.OnClickListener onYesClick,
			DialogInterface.OnClickListener onNoClick,
			DialogInterface.OnClickListener onCancelClick) {

		showAlertDialog(message, title, "Sim",
				"N\u00e3o", "Cancelar", onYesClick, onNoClick,
				onCancelClick, android.R.drawable.ic_menu_help);
	}

	/**
	 * Mostra o dialogo de informacao.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do alerta.
	 */
	public static void showInformationDialog(String message, String title) {

		showInformationDialog(message, title, null);
	}

	/**
	 * Mostra o dialogo de informacao.
	 * 
	 * @param message
	 *            Mensagem a ser apresentada.
	 * @param title
	 *            Titulo do alerta.
	 * @param onOkClick
	 *            Evento de clique do botão ok.
	 */
	public static void showInformationDialog(String message, String title,
			DialogInterface.OnClickListener onOkClick) {

		showAlertDialog(message, title, "Ok", null, null,
				onOkClick, null, null, android.R.drawable.ic_dialog_info);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada da senha.
	 * 
	 * A mensagem é nula.
	 * 
	 * @param title
	 *            Titulo.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showPswInputDialog(String title,
			DialogInterface.OnDismissListener onDismiss) {

		showPswInputDialog(null, title, onDismiss);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada da senha.
	 * 
	 * @param message
	 *            Mensagem.
	 * @param title
	 *            Titulo.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showPswInputDialog(String message, String title,
			DialogInterface.OnDismissListener onDismiss) {

		showPswInputDialog(message, title, null, onDismiss);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada da senha.
	 * 
	 * @param message
	 *            Mensagem.
	 * @param title
	 *            Titulo.
	 * @param defaultText
	 *            Texto default.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showPswInputDialog(String message, String title,
			String defaultText, DialogInterface.OnDismissListener onDismiss) {

		showInputDialog(message, title, defaultText, true, onDismiss);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada do valor.
	 * 
	 * A mensagem é nula.
	 * 
	 * @param title
	 *            Titulo.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showInputDialog(String title,
			DialogInterface.OnDismissListener onDismiss) {

		showInputDialog(null, title, onDismiss);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada do valor.
	 * 
	 * @param message
	 *            Mensagem.
	 * @param title
	 *            Titulo.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showInputDialog(String message, String title,
			DialogInterface.OnDismissListener onDismiss) {

		showInputDialog(message, title, null, onDismiss);
	}

	/**
	 * Mostra uma caixa de dialogo para entrada do valor.
	 * 
	 * @param message
	 *            Mensagem.
	 * @param title
	 *            Titulo.
	 * @param defaultText
	 *            Texto default.
	 * @param onDismiss
	 *            Evento para retornar o valor da senha este deve possuir o metodo
	 *            String getResult()
	 */
	public static void showInputDialog(String message, String title,
			String defaultText, DialogInterface.OnDismissListener onDismiss) {

		showInputDialog(message, title, defaultText, false, onDismiss);
	}

	/**
	 * Indica se o dispositivo possui conexao com a internet.
	 * 
	 * @return Boolean.
	 */
	public static boolean isOnline() {

		try {
			ConnectivityManager cm = (ConnectivityManager) AfvSys.getMainContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo nwi = cm.getActiveNetworkInfo();
			if (nwi == null) {
				return false;
			}
			return nwi.isConnectedOrConnecting();
		} catch (Exception ex) {

			AfvSys.addLog(ex, false);
			return false;
		}
	}

	/**
	 * Metodo responsavel pela conversao do tamanho do pixel informado em relacao a densidade do dispositivo.
	 * Obs: eh um conversor manual para que seja possivel definir os tamanhos mínimos edos widgets ou layouts.
	 * 
	 * @param Float px
	 * @return int
	 */
	public static int convertToTruePixel(float px) {

		// retorno do smartphone
		return (int) (px * AfvSys.getMainContext().getResources()
				.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Metodo responsavel pela conversao do tamanho do pixel informado em relacao a densidade do dispositivo.
	 * Obs: eh um conversor manual para que seja possivel definir os tamanhos minimos dos widgets ou layouts.
	 * 
	 * @param Float int
	 * @return int
	 */
	public static int convertToTruePixel(int px) {

		// Retorno da conversao eh o true pixel
		return convertToTruePixel((float) px);
	}

	/**
	 * Metodo responsavel por obter a senha do dia de acordo com o codigo do representante e data atual.
	 * @param int codigoVendedor
	 * @return String
	 */
	public static String getSenhaDoDia(int codigoVendedor) {
		
		// Obter calendario.
		Calendar cal = getCurrentCalendar();
		
		// Retorno da senha do dia.
		return String.format("%d",
			(cal.get(Calendar.DAY_OF_MONTH) + (cal.get(Calendar.MONTH) + 1) + (codigoVendedor != -1 ? codigoVendedor : 0)) * (cal.get(Calendar.YEAR)));
	}
	
	/**
	 * Metodo responsavel por indicar a quantidade de dias desde 01/01/1970.
	 * 
	 * @dt Data atual.
	 * 
	 * @return Numero de dias de 01/01/1970 ate a data enviada por parametro, mais um.
	 */
	public static long getNumberOfDays(Date dt) {
		
		long lMs = dt.getTime();
		long lDays = (long) (lMs / 1000d / 60d / 60d / 24d);
		return lDays + 1;
	}
	
	/**
	 * Metodo responsavel por efetuar a decodificacao do conteudo enviado pelo arquivo EML (sincronizacao).
	 * 
	 * @param emlBody
	 * @return
	 */
	public static String decodeSynccliEML(String emlBody) {
		
		int iLast = -1;
		int iOffset = -1;
		
		// Efetuar a captura do cabecalho.
		String strEmlHeader = emlBody;
		if (strEmlHeader.indexOf("\r\n\r\n") == -1 && strEmlHeader.indexOf("\n\n") == -1) {
			
			// Nao possui cabecalho
			emlBody = "";
		} else {
			
			// Obter o cabecalho.
			iLast = strEmlHeader.indexOf("\r\n\r\n") == -1 ? strEmlHeader.indexOf("\n\n") : strEmlHeader.indexOf("\r\n\r\n");
			iOffset = strEmlHeader.indexOf("\r\n\r\n") == -1 ? 2 : 4;
			strEmlHeader = strEmlHeader.substring(0, iLast);
			
			// Capturar o conteudo.
			emlBody = emlBody.substring(iLast + iOffset, emlBody.length());
		}
		
		char c1, c2;
		
		// Preparar o cabecalho.
		strEmlHeader = strEmlHeader.replace("=?utf-8?q?", "");
		strEmlHeader = strEmlHeader.replace("=?utf-8?Q?", "");
		strEmlHeader = strEmlHeader.replace("=?UTF-8?q?", "");
		strEmlHeader = strEmlHeader.replace("=?UTF-8?Q?", "");
		strEmlHeader = strEmlHeader.replace("=?iso-8859-1?q?", "");
		strEmlHeader = strEmlHeader.replace("=?iso-8859-1?Q?", "");
		strEmlHeader = strEmlHeader.replace("=?ISO-8859-1?q?", "");
		strEmlHeader = strEmlHeader.replace("=?ISO-8859-1?Q?", "");
		strEmlHeader = strEmlHeader.replace("=?", "");
		strEmlHeader = strEmlHeader.replace("?=", "");
		
		// Mesclar cabecalho
		emlBody = strEmlHeader + (iOffset == -1 ? "" : iOffset == 2 ? "\n\n" : "\r\n\r\n") + emlBody;
		
		// Remover as quebras de linha suaves (quoted-printable).
		emlBody = emlBody.replace("=\r\n", "");
		emlBody = emlBody.replace("=\n", "");
		
		boolean bContinuar;
		int iIni = 0;
		do {
			bContinuar = false;
			
			// Efetuar a busca pelo inicio da codificacao ISO.
			iIni = emlBody.indexOf("=", iIni);
			
			// Nao achou simbolo
			if (iIni == -1) {
				
				// Sair
				continue;
			}
			bContinuar = true;
			
			// Necessario ter dois digitos hexadecimais apos o '='
			if (iIni + 2 >= emlBody.length()) {
				
				// A Parti deste indice nao ha mais caracteres
				iIni = iIni + 1;
				continue;
			}
			
			// Capturar os dois digitos hexadecimal.
			c1 = emlBody.charAt(iIni + 1);
			c2 = emlBody.charAt(iIni + 2);
			
			// Testar se os dois digitos sao hexadecimais
			if (!((c1 >= '0' && c1 <= '9') || (c1 >= 'A' && c1 <= 'F')) || !((c2 >= '0' && c2 <= '9') || (c2 >= 'A' && c2 <= 'F'))) {
				
				// Efetuar a proxima pesquisa.
				iIni = iIni + 1;
				continue;
			}
			
			// Daqui ha diante, efetuaremos a troca do caractere codificado.
			String strHex1 = String.valueOf(c1) + String.valueOf(c2);
			String strBody = emlBody.substring(0, iIni);
			
			// Resultado (sem sequencia UTF-8, o byte eh o caractere Latin-1).
			int iResult = Integer.valueOf(strHex1, 16);
			
			int iOffset1 = 3;
			
			// Verificar se eh resultado do UTF-8: o primeiro byte (C2 a F3) indica quantos
			// "=XX" de 80 a BF o seguem (um, dois ou tres).
			int iBytes = iResult >= 0xF0 && iResult <= 0xF3 ? 4 : iResult >= 0xE0 && iResult <= 0xEF ? 3 : iResult >= 0xC2 && iResult <= 0xDF ? 2 : 1;
			if (iBytes > 1 && emlBody.substring(iIni + 3, Math.min(iIni + iBytes * 3, emlBody.length())).matches("(=[89AB][0-9A-F]){" + (iBytes - 1) + "}")) {
				
				// Avancar pelos bytes seguintes, seis bits de cada.
				iResult &= 0x7F >> iBytes;
				for (; iOffset1 < iBytes * 3; iOffset1 += 3) {
					iResult = (iResult << 6) + (Integer.valueOf(emlBody.substring(iIni + iOffset1 + 1, iIni + iOffset1 + 3), 16) - 0x80);
				}
			}
			
			// Agrupar o resultado.
			strBody = strBody + new String(Character.toChars(iResult));
			strBody = strBody + emlBody.substring(iIni + iOffset1, emlBody.length());
			
			// Trocar.
			emlBody = strBody;
			
			// Avancar um caractere.
			iIni = iIni + 1;
			
		} while(bContinuar);

		return emlBody;
	}
	
	/**
	 * Método responsável por converter uma string SQL data/hora em milliseconds.
	 * 
	 * @param stringDate String a ser convertida.
	 * 
	 * @return Milliseconds.
	 */
	public static long convertSqlDateTimeToLong(String stringDate) {
		
		long milliseconds = 0l;
		if (!StringUtils.isEmpty(StringUtils.trim(stringDate))) {
				
			// Obter a data.
			Date data = Util.strToDate(stringDate);
		
			milliseconds = data != null ? data.getTime() : 0l;
		}
		
		return milliseconds;
	}
	
	/**
	 * Método responsável por converter uma string SQL data/hora em Calendar.
	 * 
	 * @param stringDate String a ser convertida.
	 * 
	 * @return Calendar.
	 */
	public static Calendar convertSqlDateTimeToCalendar(String stringDate) {
		
		long milliseconds = 0l;
		Calendar calendario = Calendar.getInstance();
		if (!StringUtils.isEmpty(StringUtils.trim(stringDate))) {
				
			// Obter a data.
			Date data = Util.strToDate(stringDate);
		
			milliseconds = data != null ? data.getTime() : 0l;
		}
		
		// Passar o milliseconds.
		calendario.setTimeInMillis(milliseconds);
		
		return calendario;
	}
	
	/**
	 * Método responsavel por converter um texto no formato "yyyy-MM-dd HH:mm:ss" em data.
	 * 
	 * @param data
	 * @return
	 */
	public static Date strToDate(String data) {
		
	    return strToDate("yyyy-MM-dd HH:mm:ss", data);
	}
	
	/**
	 * Método responsavel por converter um texto no formato informado em data.
	 * 
	 */
	public static Date strToDate(String format, String data) {
		
	    SimpleDateFormat curFormater = new SimpleDateFormat(format);
	    
	    try {
	        return curFormater.parse(data);
	    } catch(Exception e) {
	    	
	    	return null;
	    }
	}
	
	/**
	 * Método responsavel por calcular a diferença entre datas. Leva em consideração somente a data implicada.
	 * 
	 * @param d1 Data.
	 * @param d2 Data.
	 * 
	 * @return Valor em pontos. (d1 - d2 em inteiros yymmdd)
	 */
	public static int difDate(Date d1, Date d2) {
		
		int id1, id2;
		
		id1 = Integer.parseInt(String.valueOf(d1.getYear()) + padL(String.valueOf(d1.getMonth()), "0", 2) + padL(String.valueOf(d1.getDate()), "0", 2));
		id2 = Integer.parseInt(String.valueOf(d2.getYear()) + padL(String.valueOf(d2.getMonth()), "0", 2) + padL(String.valueOf(d2.getDate()), "0", 2));
		
		return id1 - id2;
	}
	
	/**
	 * Método responsável por justificar a direita.
	 * 
	 * @param s  String.
	 * @param length Tamanho.
	 * 
	 * @return String com preenchimento.
	 */
	public static String padR(String s, int length) {
		
		return StringUtils.rightPad(s, length, ' ');
	}
	
	/**
	 * Método responsável por justificar a direita.
	 * 
	 * @param s  String.
	 * @param c  Caracter.
	 * @param length Tamanho.
	 * 
	 * @return String com preenchimento.
	 */
	public static String padR(String s, String c, int length) {
		
		return StringUtils.rightPad(s, length, c);
	}
	
	
	/**
	 * Método responsável por justificar a esquerda.
	 * 
	 * @param s  String.
	 * @param length Tamanho.
	 * 
	 * @return String com preenchimento.
	 */
	public static String padL(String s, int length) {
		
		return StringUtils.leftPad(s, length, ' ');
	}
	
	/**
	 * Método responsável por justificar a esquerda.
	 * 
	 * @param s  String.
	 * @param c  Caracter.
	 * @param length Tamanho.
	 * 
	 * @return String com preenchimento.
	 */
	public static String padL(String s, String c, int length) {

		return StringUtils.leftPad(s, length, c);
	}
	
	/**
	 * Método responsavel por converter um string nullable de volta para uma string,
	 * retornando string vazia caso o valor seja nulo.
	 * @param str String a tentar converter.
	 * @return String original ou, caso o valor seja nulo, string vazia.
	 */
	public static String nullableStrToStr(String str) {
		
		return str == null ? "" : str;
	}
	
	/**
	 * Metodo responsavel por validar um pattern regular (uma expressao regular)
	 * 
	 * @param ex Expressao Regular.
	 * @param str Texto.
	 * 
	 * @return     Booleano se o padrão existe na string
	 */
	public static boolean isMatch(String ex, String str)
	{
		// compilar o padrao
		Pattern patt = Pattern.compile(ex, Pattern.CASE_INSENSITIVE);
		
		// verificar se eh um match
		Matcher mtch = patt.matcher(str);
		
		// devolve
		return mtch.matches();
	}
	
	/**
	 * Sub-classe para armazenar os estados (que tambem podem ser chamados de UFs)
	 */
	public static class Estados
	{
		private final String _strDescricao;  // Descricao do estado
		private final String _strSigla;      // Sigla da UF
		
		/**
		 * Construtor
		 * @param desc Descricao
		 * @param sigla sigla
		 */
		public Estados(String desc, String sigla)
		{
			_strDescricao = desc;
			_strSigla = sigla;
		}
		/**
		 * Retorna uma string com o nome completo do estado no formato "nome_estado - UF"
		 * @return String
		 */
		public String getDescricao(){ return _strDescricao; }
		
		/**
		 * Retorna uma string com sigla da UF "UF"
		 * @return String
		 */
		public String getSigla(){ return _strSigla; }
	};
	
	/**
	 * Matriz com todos os estados; e exposta somente como copia.
	 */
	private static Estados[] _estados = 
	{
		new Estados("Acre - AC", "AC"),
		new Estados("Alagoas - AL", "AL"),
		new Estados("Amapá - AP", "AP"),
		new Estados("Amazonas - AM", "AM"),
		new Estados("Bahia  - BA", "BA"),
		new Estados("Ceará - CE", "CE"),
		new Estados("Distrito Federal  - DF", "DF"),
		new Estados("Espírito Santo - ES", "ES"),
		new Estados("Goiás - GO", "GO"),
		new Estados("Maranhão - MA", "MA"),
		new Estados("Mato Grosso - MT", "MT"),
		new Estados("Mato Grosso do Sul - MS", "MS"),
		new Estados("Minas Gerais - MG", "MG"),
		new Estados("Pará - PA", "PA"),
		new Estados("Paraíba - PB", "PB"),
		new Estados("Paraná - PR", "PR"),
		new Estados("Pernambuco - PE", "PE"),
		new Estados("Piauí - PI", "PI"),
		new Estados("Rio de Janeiro - RJ", "RJ"),
		new Estados("Rio Grande do Norte - RN", "RN"),
		new Estados("Rio Grande do Sul - RS", "RS"),
		new Estados("Rondônia - RO", "RO"),
		new Estados("Roraima - RR", "RR"),
		new Estados("Santa Catarina - SC", "SC"),
		new Estados("São Paulo - SP", "SP"),
		new Estados("Sergipe - SE", "SE"),
		new Estados("Tocantins - TO", "TO")
	};
	
	/**
	 * Metodo responsavel por retornar todos os estados informados
	 * @return Matriz
	 */
	public static Estados[] getEstados()
	{
		// Retorna um clone da matriz, desta forma evitamos
		// a alteracao do conteudo armazenado internamente por usuarios.
		return ((_estados != null) ? _estados.clone() : null);
	}
	
	/**
	 * Método responsavel por abrir o teclado 
	 * 
	 * @param v
	 *            View.
	 */
	public static void abrirTeclado(View v) {
		
		// Solicitar o foco.
		if (!v.isFocused()) {
			
			v.requestFocus();
		}
		
		InputMethodManager imm = (InputMethodManager) AfvSys.getMainContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * Método responsavel por caso tenha o teclado em tela, ele fecha.
	 */
	public static void fecharTeclado() {
		
		fecharTeclado(null);
	}

	/**
	 * Método responsavel por caso tenha o teclado em tela, ele fecha.
	 * Caso o view esteja nulo, ele obtem o focus atual.
	 * 
	 * @param v
	 *            View.
	 */
	public static void fecharTeclado(View v) {
		
		// Se nulo, obter o focus atual.
		if (v == null) {
			
			v = (((Activity) AfvSys.getMainContext()).getWindow().getCurrentFocus());
		}
		
		if (v != null) {
			
			InputMethodManager imm = (InputMethodManager) AfvSys.getMainContext()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null) {
				
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		} else {
			
			((Activity) AfvSys.getMainContext()).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}
	
	/**
	 * Método responsavel por obter o metrics do display.
	 * 
	 * @return
	 */
	public static DisplayMetrics getDisplayMetrics() {
		
		DisplayMetrics dm = new DisplayMetrics();
		
		// Extrair metricas.
		getDisplay().getMetrics(dm);
		
		return dm;
	}
	
	/**
	 * Método responsavel por capturar a densidade de pixel.
	 * 
	 * @return
	 */
	public static float getDisplayDensity() {
		
		return getDisplayMetrics().density;
	}
	
	/**
	 * Método responsavel por efetuar o arredondamento do floatind.
	 * 
	 * @param decimal
	 * 
	 * @return Float.
	 */
	public static double round(double value) {
		
		// Definir o arredondamento para duas casas decimais
		return round(value, 2);
	}
	
	/**
	 * Método responsavel por efetuar o arredondamento do floatind.
	 * 
	 * @param decimal
	 * @param scale  Escala
	 * 
	 * @return Float.
	 */
	public static double round(double value, int scale) {
		
		double divisor = Math.pow(10.0d, scale);
		
		// Caso o valor seja negativo arredondar para traz
		long result = (long) (value < 0 ? (value * divisor - .5) : (value * divisor + .5));
		
		return result / divisor;
	}
	
	public static void writeChars(OutputStream os, String src) {
		
		try {
			
			DataOutputStream dos = new DataOutputStream(os); 
			dos.writeBytes(src);
			dos.close();
		} catch (IOException e) {
			
			AfvSys.addLog(e);
		}
	}
	
	/**
	 * Metodo responsavel por fazer exibicao do dialogo de input.
	 * 
	 * @param message
	 *            Mensagem.
	 * @param title
	 *            Titulo.
	 * @param defaultText
	 *            Texto padrao.
	 * @param isPsw
	 *            Senha.
	 * @param onDismiss
	 *            Evento que o fechamento da mensagem.
	 */
	private static void showInputDialog(String message, String title,
			String defaultText, boolean isPsw,
			DialogInterface.OnDismissListener onDismiss) {
		
		// Instanciar classe de exibicao.
		AfvInputDlg dlg = new AfvInputDlg();
		
		// Definir o titulo
		dlg.setTitle(title);
		
		// Definir se habilita o campo da senha.
		dlg.setEnablePassword(isPsw);
		
		// Definir se ha texto padrao.
		dlg.setDefaultText(defaultText);
		
		// Definir icone
		dlg.setIcon(AfvSys.getDrawable(android.R.drawable.ic_dialog_alert));
		
		// Definir a mensagem
		if (message != null) {

			dlg.setMessage(message);
		}

		// Exibir o dialogo de entrada
		dlg.show();
	
		// Definir evento de retorno
		dlg.setOnDismissListener(onDismiss);
	}
	
	/**
	 * Metodo responsavel por fazer o Base64Parser, encode ou decode das strings
	 * 
	 * @param src   Texto
	 * @param encode  Se habilitado a opcao como verdadeiro sera feito o codigo para bas64, caso
	 *                contrario, sera efetuado o decode base64
	 * @return String resultante da operacao; em caso de erro, o que foi processado ate o erro.
	 * @throws Exception
	 */
	private static String base64Parser(String src, boolean encode) throws Exception {
		// Ler diretamente a Stream
		OutputStream os = new OutputStream() {
			// Buffer
			private static final int SZ_BUFF = 1024;

			// String
			private final StringBuffer _sbData = new StringBuffer();
			
			// Buffer de caracter
			private final char[] _cBuff = new char[SZ_BUFF];

			// Marcador
			private int _iMark = 0;
		
			@Override
			public void write(int oneByte) throws IOException {
				
				if (_iMark < SZ_BUFF) {
					
					// Pegar diretamente a marca
					_cBuff[_iMark++] = (char) (oneByte & 0xFF);
					
				} else {
					
					// Alimentar o buffer externo
					_sbData.append(_cBuff, 0, _iMark);
					
					// Acrecentar o ultimo byte
					_sbData.append((char) (oneByte & 0xFF));
					
					// Refazer buffer interno
					_iMark = 0;
				}
			}		
			
			@Override
			public String toString() {

				if (_iMark > 0) {
					
					// Alimentar o buffer externo
					_sbData.append(_cBuff, 0, _iMark);
					
					// Refazer buffer interno
					_iMark = 0;
					
				}
				return _sbData.toString();
			}
		};

		// Escrever diretamente na Stream
		InputStream is = new InputStream() {
		
			// Marcador
			private int _iMark = 0;
			
			// Aloca um buffer char
			private final char[] _cBuff = src.toCharArray();

			@Override
			public int read() throws IOException {

				// Nao esta no final
				if (_iMark < _cBuff.length) {
					
					// Pegar diretamente a marca
					return _cBuff[_iMark++];
					
				} else {
					
					// Acabou
					return -1;
				}
			}
		};
		
		if (encode) {

			// Efetuar o encode
			BASE64EncoderStream b64enc = null;
			try {
				
				b64enc = new BASE64EncoderStream(os);
				if (b64enc != null) {
					
					IOUtils.copy(is, b64enc);
				}
			} catch (Exception e) {
				
				AfvSys.addLog(e);
			} finally {
				if (b64enc != null) {
					
					b64enc.close();
				}
			}
		} else {
			
			// Efetuar o decode
			BASE64DecoderStream b64dec = null;
			try {
				
				b64dec = new BASE64DecoderStream(is);
				if (b64dec != null) {

					IOUtils.copy(b64dec, os);
				}
			} catch (Exception e) {
				
				AfvSys.addLog(e);
			} finally {
				if (b64dec != null) {
					
					b64dec.close();
				}
			}
		}

		// Obter o resultado.
		os.flush();
		String strData = os.toString();

		// Fechar as stream.
		os.close();
		is.close();

		return strData;
	}
	
	/**
	 * Metodo responsavel por indicar se um arquivo existe na pasta informada com expressao regular.
	 * 
	 * @param where
	 * @return
	 */
	public static boolean someFileExists (String where) {
		
		return fileExistsEx(where + ((where.getBytes()[where.length()-1] == 92) || (where.getBytes()[where.length()-1] == 47) ? "" : "/") + ".*\\\\..*");
	}
	
	/**
	 * Metodo responsavel por efetuar a verificacao da existencia do arquivo.
	 * 
	 * 
	 */
	public static boolean fileExistsEx(String maskOfValues) {
		
		// Verificar se o caminho exato existe.
		if (new File(maskOfValues).exists()) {
			
			// Arquivo existe
			return true;
		}
		
		// Separar pelos separadores '\' e '/'
		String[] strvetValues = PatternSeparator.split(maskOfValues);
		
		maskOfValues = "";
		if (strvetValues != null && strvetValues.length > 0) {
			
			String strExp = "";
			boolean bFillExp = false;
			for (int i=0; i < strvetValues.length; i++) {

				// Verificar se existe uma expressao
				if (!bFillExp) {
					
					// Quando a pasta nao existe a reexpressao deve ter inicio
					if (new File(maskOfValues + "/" + strvetValues[i]).exists()) {

						// Concatenar nova parte ao maskOfValues
						maskOfValues = maskOfValues + (strvetValues[i].equals("") && i == 0 ? "" : "/" + strvetValues[i]);
						
					} else {

						// Alimentar a expressao
						strExp = strvetValues[i];
						
						// Saltar o loop daqui pra frente.
						bFillExp = true;
					}
					
				} else {
					
					// Concatenar nova parte a expressao, e um '/' vazio vale o '\'
					strExp = strExp + (strvetValues[i].equals("") ? "\\" : strvetValues[i]);
				}
			}
			
			// Obter a lista de arquivos
			File[] files = new File(maskOfValues).listFiles(new FileFilter(strExp));
			if (files != null) {
				
				return (files.length != 0);
			}
		}
		
		return false;
	}
	
	/**
	 * Metodo responsavel por converter um double para string separado com pontos e nao virgulas.
	 * 
	 * @param dbl
	 * @return
	 */
	public static String parseString(double dbl) {
		
		return parseString(dbl, -1);
	}

	/**
	 * Metodo responsavel por converter um double para string com a quantidade de decimais informada separado com
	 * pontos e nao virgulas.
	 * 
	 * @param dbl
	 * @param decimais
	 * 
	 * @return
	 */
	public static String parseString(double dbl, int decimais) {
		
		try {

			// Formar a string padrao
			String strFormat = (decimais > -1 ? "%." + decimais + "f" : "%f");
			
			// Formar a string e efetuar a troca de virgulas por pontos
			return String.format(strFormat, dbl).replace(',', '.');
			
		} catch (Exception ex) {
			
			AfvSys.addLog(ex);
			return "0.0";
		}
	}
	
	/**
	 * Metodo responsavel por obter o Date atual.
	 * 
	 * @return
	 */
	public static Date newDateInstance() {
		
		return Calendar.getInstance(Locale.getDefault()).getTime();
	}
	
	/**
	 * Metodo responsavel por apagar todas as tabelas do SQLite (exceto tabelas do sistema).
	 * 
	 * 
	 */
	public static void dropAllTables() {
		
		// Definir a consulta que ira buscar todas as tabelas do banco de dados
		String query = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')";
		
		// Devolver o cursor com as especificacoes
		AfvCursor cursor = AfvDta.sqlExec(query);
		
		if(cursor != null) {
			
			try {
				
				// Se existir o primeiro registro, efetuara o loop.
				if(cursor.moveToFirst()) {
					
					String tableName;
					do {
						
						// Nome da tabela
						tableName = cursor.getString("name");	
						
						// Preparar uma String com a query para drop na tabela
						if(!StringUtils.isBlank(tableName)) {
							
							// Apagar a tabela local.
							AfvDta.sqlRun(String.format("DROP TABLE IF EXISTS %s", tableName));
						}
						
					} while(cursor.moveToNext());
				}
				
			} catch (Exception e) {

				// Adicionar a exception ao log
				AfvSys.addLog(e);
			} finally {
				
				cursor.close();
			}
		}
		
	}
}
