// Stand-in for the com.chilkatsoft library, written for this project from its calls; not the original.
package com.chilkatsoft;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered set of e-mails, as returned by CkMailMan.CopyMail().
 */
public class CkEmailBundle {
	private final List<CkEmail> _emails = new ArrayList<CkEmail>();

	public CkEmailBundle() {
	}

	public int get_MessageCount() {
		return _emails.size();
	}

	/** The i-th e-mail, or null when out of range. */
	public CkEmail GetEmail(int index) {
		return index < 0 || index >= _emails.size() ? null : _emails.get(index);
	}

	void add(CkEmail email) {
		_emails.add(email);
	}
}
