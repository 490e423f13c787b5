package com.fenvario.libs.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.fenvario.libs.AfvUtil;
import com.p.libs.Util;
import com.p.libs.ui.Spinner;

import java.util.Calendar;

/**
 * Activity padrão para tela de comunicação  
 */
public abstract class AfvCommActivity extends AfvActivity 
										implements View.OnClickListener,Spinner.OnSingleChoiceSelChanged,CompoundButton.OnCheckedChangeListener{
	/** ID do pedido */
	public static final int ID_PEDIDO = 0x7FFFFFFF;
	/** ID da comunicação */
	public static final int ID = 0x2F010000;
	/** "Comunicação rede" */
	public static final int COMMTYPE_SYNCNET = 0x0001;
	/** "Comunicação FTP" */
	public static final int COMMTYPE_FTP = 0x0002;
	/** "Comunicação POP3/SMTP" */
	public static final int COMMTYPE_POPSMTP = 0x0004;
	
	/** Resultado: data inválida */
	public static final int RESULT_DATAINVALIDA = 3;
	/** Resultado: senha incorreta */
	public static final int RESULT_SENHAINCORRETA = 4;

	/**
	 * Tipos de status se encerramento da comunicação
	 */
	public static enum EStatusEndComm {
		CLOSE_ACTIVITY,
		CLOSE_ACTIVITY_AND_RESTART,
	}

	/** KEY da activity chamadora */
	public static final String KEY_VALIDAR_COMUNICACAO="VALIDAR_COMUNICACAO";
	/** KEY da activity chamadora */
	public static final String KEY_BLOQUEAR_CANCELAMENTO="BLOQUEAR_CANCELAMENTO";
	/** KEY da activity chamadora */
	public static final String KEY_INICIAR_COMUNICACAO="INICIAR_COMUNICACAO";

	/** Extensões baixadas por FTP */
	public static final String[] EXTENSOES_BAIXADAS_POR_FTP = { "ZIP","APK" };
	
	/** 
	 * Compara a data de comunicação configurada com a data corrente do sistema (apenas o dia)
	 * @return 1 : data corrente igual à configurada, ou alguma das datas indisponível<br/>
	 * 		0 : data corrente posterior à configurada<br/>
	 * 		-1 : data corrente anterior à configurada
	 */
	public static int validarComunicao() {
		Calendar calLastDate = AfvUtil.getComCfg();
		Calendar calCurrentDate = Util.getCurrentCalendar();
	
		// A missing date counts as the same day, so validation returns 1.
		if (calLastDate == null || calCurrentDate == null)
			return 1;
		else {
			// Both dates are cut to midnight, milliseconds included, so only the calendar day
			// counts. For example, configured today 10:00 against now today 08:00 gives 1, not -1.
			calLastDate.set(calLastDate.get(Calendar.YEAR),	calLastDate.get(Calendar.MONTH),calLastDate.get(Calendar.DAY_OF_MONTH),0,0,0);
			calLastDate.set(Calendar.MILLISECOND, 0);
			calCurrentDate.set(calCurrentDate.get(Calendar.YEAR), calCurrentDate.get(Calendar.MONTH),calCurrentDate.get(Calendar.DAY_OF_MONTH),0,0,0);
			calCurrentDate.set(Calendar.MILLISECOND, 0);
			       
			// A later day returns 0, an earlier day returns -1, and the same day returns 1.
			if (calCurrentDate.getTimeInMillis() > calLastDate.getTimeInMillis())
				return 0;
			else if (calCurrentDate.getTimeInMillis() < calLastDate.getTimeInMillis()) {
				return -1;
	        } else{
	        	return 1;
	        }
		}
	}
}
