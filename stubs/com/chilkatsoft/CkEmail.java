// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
package com.chilkatsoft;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * One e-mail, wrapping a javax.mail MimeMessage.
 * <p>Reading: the first text/html and text/plain parts that are not attachments are the bodies
 * (decoded text); the non-root parts of a multipart/related are the related items; parts with
 * a file name or an attachment disposition, and other non-text parts, are the attachments.
 * <p>Building: put_Body sets the single body (text/html when it holds HTML tags, else
 * text/plain, UTF-8); addFileAttachment turns the message into multipart/mixed.
 */
public class CkEmail {
	private static final Pattern HTML_TAG = Pattern.compile("<\\s*/?\\s*[a-zA-Z][a-zA-Z0-9]*(\\s[^>]*)?/?\\s*>");

	private final MimeMessage _message;
	/** The server's message this one was copied from (for CkMailMan.DeleteEmail); null otherwise. */
	private final Message _source;
	/** Built with put_* / Add* / addFileAttachment since the headers were last written. */
	private boolean _modified;
	private String _body = "";
	private final List<MimeBodyPart> _attachedFiles = new ArrayList<MimeBodyPart>();
	private String _fromName = "";
	private String _fromAddress = "";

	/** An empty message. */
	public CkEmail() {
		this(new MimeMessage(Session.getInstance(new Properties())), null);
		try {
			rebuildContent();
		} catch (MessagingException e) {
			// setText on a new message does not fail.
		}
	}

	CkEmail(MimeMessage message, Message source) {
		_message = message;
		_source = source;
	}

	Message source() {
		return _source;
	}

	/** The message, with its headers brought up to date when it was built here. */
	MimeMessage prepared() throws MessagingException {
		if (_modified) {
			_message.saveChanges();
			_modified = false;
		}
		return _message;
	}

	// ---- Reading ----

	public void get_FromName(CkString out) {
		final InternetAddress from = from();
		out.setString(from == null || from.getPersonal() == null ? "" : from.getPersonal());
	}

	public void get_FromAddress(CkString out) {
		final InternetAddress from = from();
		out.setString(from == null || from.getAddress() == null ? "" : from.getAddress());
	}

	public void get_Subject(CkString out) {
		try {
			out.setString(_message.getSubject());
		} catch (MessagingException e) {
			out.setString("");
		}
	}

	/** Charset declared by the HTML body, else by the plain-text body; "" when none is declared. */
	public void get_Charset(CkString out) {
		String charset = "";
		try {
			final Parts parts = parts();
			final Part body = parts.html != null ? parts.html : parts.plain;
			if (body != null) {
				final String declared = new ContentType(body.getContentType()).getParameter("charset");
				charset = declared == null ? "" : declared;
			}
		} catch (Exception e) {
			// No readable structure: no charset.
		}
		out.setString(charset);
	}

	/** Sent date (Date header) in local time; the current time when the header is missing or unreadable. */
	public void get_LocalDate(SYSTEMTIME out) {
		Date date = null;
		try {
			date = _message.getSentDate();
		} catch (MessagingException e) {
			// Unreadable header: use the current time below.
		}
		out.fromDate(date == null ? new Date() : date);
	}

	public boolean HasHtmlBody() {
		return body(true) != null;
	}

	public boolean HasPlainTextBody() {
		return body(false) != null;
	}

	public boolean GetHtmlBody(CkString out) {
		return bodyText(body(true), out);
	}

	public boolean GetPlainTextBody(CkString out) {
		return bodyText(body(false), out);
	}

	public int get_NumTo() {
		return recipients(Message.RecipientType.TO).size();
	}

	public String getToName(int index) {
		return name(recipients(Message.RecipientType.TO), index);
	}

	public String getToAddr(int index) {
		return address(recipients(Message.RecipientType.TO), index);
	}

	public int get_NumCC() {
		return recipients(Message.RecipientType.CC).size();
	}

	public String getCcName(int index) {
		return name(recipients(Message.RecipientType.CC), index);
	}

	public String getCcAddr(int index) {
		return address(recipients(Message.RecipientType.CC), index);
	}

	public int get_NumRelatedItems() {
		try {
			return parts().related.size();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Replaces the buffer's content with the decoded bytes of related item index. */
	public boolean GetRelatedData(int index, CkByteData out) {
		final Part part = related(index);
		if (part == null || out == null) {
			return false;
		}
		try {
			final byte[] bytes = readAll(part.getInputStream());
			out.clear();
			out.appendByteArray(bytes);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Content-ID without the angle brackets; null when the item has none. */
	public String getRelatedContentID(int index) {
		final Part part = related(index);
		try {
			final String[] ids = part == null ? null : part.getHeader("Content-ID");
			if (ids == null || ids.length == 0) {
				return null;
			}
			String id = ids[0].trim();
			if (id.startsWith("<") && id.endsWith(">")) {
				id = id.substring(1, id.length() - 1);
			}
			return id;
		} catch (MessagingException e) {
			return null;
		}
	}

	/** Content type without parameters, e.g. "image/png". */
	public String getRelatedContentType(int index) {
		final Part part = related(index);
		try {
			return part == null ? null : new ContentType(part.getContentType()).getBaseType().toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}

	public int get_NumAttachments() {
		try {
			return parts().attachments.size();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Writes attachment index, decoded, into dir (created if missing) under getAttachmentFilename(index). */
	public boolean SaveAttachedFile(int index, String dir) {
		try {
			final List<Part> attachments = parts().attachments;
			if (index < 0 || index >= attachments.size() || dir == null) {
				return false;
			}
			final File folder = new File(dir);
			if (!folder.isDirectory() && !folder.mkdirs()) {
				return false;
			}
			final InputStream in = attachments.get(index).getInputStream();
			try {
				writeFile(in, new File(folder, attachmentName(attachments.get(index), index)));
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The attachment's file name without any directory part; a made-up name when it has none. */
	public String getAttachmentFilename(int index) {
		try {
			final List<Part> attachments = parts().attachments;
			return index < 0 || index >= attachments.size() ? null : attachmentName(attachments.get(index), index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the message as .eml. When path is an existing directory the file goes into it,
	 * named after the Message-ID (characters other than letters, digits, '.', '-', '_' and '@'
	 * become '_') plus ".eml", or "email" + current time + ".eml" without a Message-ID.
	 */
	public boolean SaveEml(String path) {
		if (path == null) {
			return false;
		}
		OutputStream out = null;
		try {
			final MimeMessage message = prepared();
			File target = new File(path);
			if (target.isDirectory()) {
				target = new File(target, emlFileName(message));
			}
			out = new FileOutputStream(target);
			message.writeTo(out);
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// Already failed.
				}
			}
		}
	}

	// ---- Building ----

	public void put_Subject(String subject) {
		try {
			_message.setSubject(subject, "utf-8");
			_modified = true;
		} catch (MessagingException e) {
			// Setting a header on an in-memory message does not fail.
		}
	}

	public void put_Body(String body) {
		_body = body == null ? "" : body;
		try {
			rebuildContent();
		} catch (MessagingException e) {
			// Setting in-memory content does not fail.
		}
	}

	public void put_FromName(String name) {
		_fromName = name == null ? "" : name;
		updateFrom();
	}

	public void put_FromAddress(String address) {
		_fromAddress = address == null ? "" : address.trim();
		updateFrom();
	}

	public void put_LocalDate(SYSTEMTIME date) {
		try {
			_message.setSentDate(date == null ? new Date() : date.toDate());
			_modified = true;
		} catch (MessagingException e) {
			// Setting a header on an in-memory message does not fail.
		}
	}

	public boolean AddTo(String name, String address) {
		return addRecipient(Message.RecipientType.TO, name, address);
	}

	public boolean AddCC(String name, String address) {
		return addRecipient(Message.RecipientType.CC, name, address);
	}

	/** Attaches a file; returns its content type, or null when the file cannot be read. */
	public String addFileAttachment(String path) {
		if (path == null) {
			return null;
		}
		final File file = new File(path);
		if (!file.isFile() || !file.canRead()) {
			return null;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) {
			type = FileTypeMap.getDefaultFileTypeMap().getContentType(file.getName());
		}
		try {
			final MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new TypedFileDataSource(file, type)));
			part.setFileName(file.getName());
			part.setDisposition(Part.ATTACHMENT);
			_attachedFiles.add(part);
			rebuildContent();
			return type;
		} catch (MessagingException e) {
			return null;
		}
	}

	// ---- Helpers ----

	private void rebuildContent() throws MessagingException {
		final String subtype = HTML_TAG.matcher(_body).find() ? "html" : "plain";
		if (_attachedFiles.isEmpty()) {
			_message.setText(_body, "utf-8", subtype);
		} else {
			final MimeMultipart mixed = new MimeMultipart("mixed");
			final MimeBodyPart text = new MimeBodyPart();
			text.setText(_body, "utf-8", subtype);
			mixed.addBodyPart(text);
			for (MimeBodyPart part : _attachedFiles) {
				mixed.addBodyPart(part);
			}
			_message.setContent(mixed);
		}
		_modified = true;
	}

	private void updateFrom() {
		try {
			if (_fromAddress.length() == 0) {
				_message.removeHeader("From");
			} else {
				_message.setFrom(new InternetAddress(_fromAddress, _fromName.length() == 0 ? null : _fromName, "utf-8"));
			}
			_modified = true;
		} catch (Exception e) {
			// Encoding the name in UTF-8 does not fail.
		}
	}

	private boolean addRecipient(Message.RecipientType type, String name, String address) {
		if (address == null || address.trim().length() == 0) {
			return false;
		}
		try {
			_message.addRecipient(type, new InternetAddress(address.trim(),
					name == null || name.length() == 0 ? null : name, "utf-8"));
			_modified = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private InternetAddress from() {
		try {
			final Address[] from = _message.getFrom();
			if (from != null) {
				for (Address address : from) {
					if (address instanceof InternetAddress) {
						return (InternetAddress) address;
					}
				}
			}
		} catch (MessagingException e) {
			// Unparsable header: no sender.
		}
		return null;
	}

	private List<InternetAddress> recipients(Message.RecipientType type) {
		final List<InternetAddress> result = new ArrayList<InternetAddress>();
		try {
			final Address[] addresses = _message.getRecipients(type);
			if (addresses != null) {
				for (Address address : addresses) {
					if (address instanceof InternetAddress) {
						result.add((InternetAddress) address);
					}
				}
			}
		} catch (MessagingException e) {
			// Unparsable header: no recipients.
		}
		return result;
	}

	private static String name(List<InternetAddress> addresses, int index) {
		if (index < 0 || index >= addresses.size()) {
			return null;
		}
		final String personal = addresses.get(index).getPersonal();
		return personal == null ? "" : personal;
	}

	private static String address(List<InternetAddress> addresses, int index) {
		return index < 0 || index >= addresses.size() ? null : addresses.get(index).getAddress();
	}

	private Part body(boolean html) {
		try {
			final Parts parts = parts();
			return html ? parts.html : parts.plain;
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean bodyText(Part part, CkString out) {
		if (part == null) {
			out.setString("");
			return false;
		}
		try {
			final Object content = part.getContent();
			if (content instanceof String) {
				out.setString((String) content);
			} else {
				// Unknown charset: fall back to UTF-8.
				out.setString(new String(readAll(part.getInputStream()), "UTF-8"));
			}
			return true;
		} catch (Exception e) {
			try {
				out.setString(new String(readAll(part.getInputStream()), "UTF-8"));
				return true;
			} catch (Exception e2) {
				out.setString("");
				return false;
			}
		}
	}

	private Part related(int index) {
		try {
			final List<Part> related = parts().related;
			return index < 0 || index >= related.size() ? null : related.get(index);
		} catch (Exception e) {
			return null;
		}
	}

	private static String attachmentName(Part part, int index) throws MessagingException {
		String name = part.getFileName();
		if (name != null) {
			try {
				name = MimeUtility.decodeText(name);
			} catch (IOException e) {
				// Keep the raw name.
			}
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
		}
		if (name == null || name.length() == 0 || ".".equals(name) || "..".equals(name)) {
			name = "attachment" + (index + 1) + (part.isMimeType("message/rfc822") ? ".eml" : "");
		}
		return name;
	}

	private static String emlFileName(MimeMessage message) throws MessagingException {
		String id = message.getMessageID();
		if (id == null || id.trim().length() == 0) {
			return "email" + System.currentTimeMillis() + ".eml";
		}
		id = id.trim().replaceAll("^<|>$", "").replaceAll("[^A-Za-z0-9._@-]", "_");
		if (id.length() > 100) {
			id = id.substring(0, 100);
		}
		return id + ".eml";
	}

	/** The message's parts sorted into bodies, related items and attachments. */
	private Parts parts() throws MessagingException, IOException {
		final Parts parts = new Parts();
		walk(_message, parts, false);
		return parts;
	}

	private static void walk(Part part, Parts parts, boolean relatedItem) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			final Object content = part.getContent();
			if (!(content instanceof Multipart)) {
				return;
			}
			final Multipart multipart = (Multipart) content;
			final int root = part.isMimeType("multipart/related") ? rootIndex(part, multipart) : -1;
			for (int i = 0; i < multipart.getCount(); i++) {
				walk(multipart.getBodyPart(i), parts, relatedItem || (root >= 0 && i != root));
			}
			return;
		}
		if (relatedItem) {
			parts.related.add(part);
			return;
		}
		final boolean attached = Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
		if (!attached && part.isMimeType("text/html")) {
			if (parts.html == null) {
				parts.html = part;
			}
		} else if (!attached && part.isMimeType("text/plain")) {
			if (parts.plain == null) {
				parts.plain = part;
			}
		} else if (attached || !part.isMimeType("text/*")) {
			parts.attachments.add(part);
		}
	}

	/** The part named by the "start" parameter, else the first one. */
	private static int rootIndex(Part part, Multipart multipart) throws MessagingException {
		final String start = new ContentType(part.getContentType()).getParameter("start");
		if (start != null) {
			for (int i = 0; i < multipart.getCount(); i++) {
				final BodyPart child = multipart.getBodyPart(i);
				final String[] ids = child.getHeader("Content-ID");
				if (ids != null && ids.length > 0 && ids[0].trim().equals(start.trim())) {
					return i;
				}
			}
		}
		return 0;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(InputStream in, File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static final class Parts {
		Part html;
		Part plain;
		final List<Part> related = new ArrayList<Part>();
		final List<Part> attachments = new ArrayList<Part>();
	}

	/** A file data source with a chosen content type. */
	private static final class TypedFileDataSource extends FileDataSource {
		private final String _type;

		TypedFileDataSource(File file, String type) {
			super(file);
			_type = type;
		}

		@Override
		public String getContentType() {
			return _type;
		}
	}
}
