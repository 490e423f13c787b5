package com.fenvario.libs;

import com.p.libs.TimeOut;

public class AfvTimeOut extends TimeOut {

	/**
	 * Takes the local listener type, which extends the parent's, so it passes straight through.
	 */
	public static long setTimeout(long time, final TimeOutListener listener) {
		
		return TimeOut.setTimeout(time, listener);

	}
	
	/**
	 * Objeto gerado no momento que o tempo de espera dï¿½ timeout.
	 * 
	 *
	 */
	public interface TimeOutListener extends com.p.libs.TimeOut.TimeOutListener {

	}

}
