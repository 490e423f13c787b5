package com.fenvario.libs;

import java.security.Provider;

/**
 * Provedor de segurança registrado pelo AfvSmtpSender (Security.addProvider) antes do envio de
 * e-mail.
 * <p>
 * It registers no services on purpose. addProvider appends it at the lowest priority, so the
 * platform's own provider, which ranks first, already serves SSLContext "TLS", KeyManagerFactory
 * and TrustManagerFactory to JavaMail. The implementation class names that such aliases would
 * point at (com.android.org.conscrypt.*, org.apache.harmony.xnet.*) differ between devices and
 * Android versions, so naming them here could only add entries that fail to load.
 * </p>
 */
public class JSSEProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JSSEProvider() {
		super("AfvJSSEProvider", 1.0, "Provedor JSSE da biblioteca (os serviços TLS vêm do provedor da plataforma)");
	}
}
