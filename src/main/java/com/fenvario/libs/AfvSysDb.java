package com.fenvario.libs;

import android.content.Context;
import android.os.Environment;

import com.p.libs.Util;
import com.p.libs.db.Database;
import com.p.libs.db.DatabaseCursor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class AfvSysDb extends Database
{
 // Versao interna do banco de dados
 private static int _iVersao                               = 4;
 
 private static String _strArquivoControle                       = "controle_sysdb.bin"; 
 
 //Constantes de nomes de tabelas 
 private static final String  _strSysParamsTableName             = " T$_SYSPARAMS ";
 private static final String  _strVendedorTableName              = " T$_VENDEDOR ";
 private static final String  _strImpressoraTableName            = " T$_IMPRESSORA ";
 private static final String  _strLogComunicacao                 = " T$_AFVDROID_LOGCOMUNICACAO ";
 
 private int _iId                            = 0;
 
 private String _strDirSistema                           = ""; 
 
 private Context _contexto                               = null;
 
 public static class Vendedor
 {
  private final String _strCodigo;
  private final String _strNome;
  public Vendedor(String codigo, String nome)
  {
   _strCodigo = codigo;
   _strNome = nome;
  }
  public String getCodigo()
  {
   return _strCodigo;
  }
  public String getNome()
  {
   return _strNome;
  }
 }
 public static class PerfilImpressao
 {
  public static final int TIPO_PERFIL_DESCONHECIDO       = 1;
  public static final int TIPO_PERFIL_CMP10BT            = 2;
  public static final int TIPO_PERFIL_EPSONLX300         = 3;
  public static final int TIPO_PERFIL_DPP250             = 4;  
  private final String _strCodigo;
  private final String _strDescricao;
  private final String _strNomeImpressora;  
  private final String _strEndereco;
  private final int _iTipoPerfil;
  private final boolean _bBeepDeInicio;
  private final boolean _bBeepDeFim;
    
  public PerfilImpressao(String codigo, 
                         String descricao,
                         String nomeImpressora,
                         String endereco, 
                         int tipoPerfil,
                         boolean beepInicio,
                         boolean beepFim)
  {
   _strCodigo = codigo;
   _strDescricao = descricao;
   _strNomeImpressora = nomeImpressora;
   _strEndereco = endereco;
   _iTipoPerfil = tipoPerfil;
   _bBeepDeInicio = beepInicio;
   _bBeepDeFim = beepFim;
  }
  public String getCodigo()
  {
   return _strCodigo;
  }
  public String getDescricao()
  {
   return _strDescricao;
  }
  
  public String getNomeImpressora()
  {
   return _strNomeImpressora;
  }
  
  public String getEnderecoImpressora()
  {
   return _strEndereco;
  }
  public int getTipoPerfil()
  {
   return _iTipoPerfil;
  }
  public boolean isBeepInicio()
  {   
   return _bBeepDeInicio;    
  }
  public boolean isBeepFim()
  {
   return _bBeepDeFim;
  }
 }
 
 //--------------------------------------------------------------------------------------------------------------------------------
 public AfvSysDb() 
 {
  // The default database path is under Acacia/<package>/sys/sysdb. The control file, however,
  // always lives in the app data directory (see criarDiretorio).
  this(AfvSys.getMainContext(), "/sdcard/Acacia" + File.separator + Util.getPackageName()+ File.separator + "sys/sysdb",0); 
 }
 
 public AfvSysDb(Context contexto,String diretorioSysDB) 
 {
  this(contexto,diretorioSysDB,0);
 }
 protected AfvSysDb(Context contexto,String diretorioSysDB,int id) throws RuntimeException
 {
  super(formatDiretorioSysDB(diretorioSysDB));
  setContexto(contexto);
  setDirSistema("");
  
  setId(id);
  
  
  
  // If the system directory cannot be created, the whole migration is skipped and getDirSistema()
  // stays "".
  if(criarDiretorio())
  {
   // getName() keeps only the file name, so each construction places the control file in this
   // instance's system directory. Repeated constructions do not nest the path, even though the
   // field is static.
   _strArquivoControle = getDirSistema() + File.separator + new File(_strArquivoControle).getName();  
  
   /*
   qdo no arquivo de controle existir um inteiro, codigo abaixo ira comecar a executar scripts da versao seguinte do banco
   se novas instancias de tabelas foram requeridas.. 
   
   As versoes devem respeitar a ordem dos cases dos blocos switch();
   para se identificar em qual versao ira comecar a executar as instrucoes: 
   sera necessario ler no arquivo de controle a versao do sysdb aravs do raf 
   (arquivo de controle) abaixo;
    
   */         
   RandomAccessFile raf = null;
   try
   {      
    raf = new RandomAccessFile(_strArquivoControle, "rw");            
    int iVersao;                 
    // The control file holds exactly one 4-byte int: the last schema version that migrated fully.
    // Mode "rw" creates the file when absent, so a fresh install sees length 0 and starts at
    // version 1, as does any file whose length is not exactly 4.
    if(isNewDb() || raf.length() != 4)
    {
     iVersao = 1;
    }
    else
    {
     iVersao = raf.readInt();    
    }
    
    // Migration runs only when the stored version differs from _iVersao or the database is new. It
    // starts at the stored version itself, so a file holding 2 re-runs steps 2, 3 and 4.
    if((raf.length() == 0) || iVersao != _iVersao || isNewDb())
    {
     // Steps run in ascending order up to and including _iVersao. A new version needs a higher
     // _iVersao, a new case, and its columns added to the cumulative list below.
     for(; iVersao <= _iVersao; iVersao++)
     {
      // Rewinding before each write keeps the file at 4 bytes, so it always holds only the latest
      // successful version.
      raf.seek(0);           
      boolean bGravaVersao = false;

      try
      {               
       //Alter table       
       List<String> arrayNewFields = new ArrayList<String>();

       if(iVersao >= 1)
       {

        arrayNewFields.add("ID");
        arrayNewFields.add("CODIGO_ULTIMO_VENDEDOR");              
       }      
       if(iVersao >= 2)
       {              
        arrayNewFields.add("ULTIMA_LIMPEZA_LOG");
        arrayNewFields.add("LIMPAR_LOG");      
       }
       if(iVersao >= 3)
       {
        arrayNewFields.add("PERFIL_IMPRESSAO");       
       }

       if(iVersao >= 4)
       {
        arrayNewFields.add("ULTIMA_LIMPEZA_BANCODADOS");
       }
       // The list is cumulative: for step n it names every column the params table must have at
       // version n, minus those already present. For example, at step 3 a table with ID,
       // CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG and LIMPAR_LOG leaves [PERFIL_IMPRESSAO], so
       // the table is rebuilt. If the table does not exist, the field list is empty and every
       // column counts as missing.
       arrayNewFields.removeAll(getFieldsOfTable(_strSysParamsTableName));
       boolean isExecutaScriptSysParams = arrayNewFields.size() > 0;
       if(beginTransact())     
       {
        switch(iVersao)     
        {         
         case 0: 
         {         
          bGravaVersao = true;
          break;
         }
         case 1: 
         {        

          if(isExecutaScriptSysParams)
          {

           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS " + _strSysParamsTableName + "(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20));");
           if(bGravaVersao)
           {

            bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS " + _strVendedorTableName + "(CODIGO PRIMARY KEY, NOME VARCHAR(127));");       
           }
          }
          else
          {
           bGravaVersao = true;
          }
          break;
         }
         case 2:
         {
          if(isExecutaScriptSysParams)
          {
           
           // getTempTableName pads the name with spaces, which is why it can sit directly between
           // SQL keywords here. The rebuild creates a temp table with the new columns, copies the
           // rows, drops the old table and renames the temp one.
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) + "(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER);");

           if(bGravaVersao)
           {            
            // Existing rows get null for the last-cleanup date and 15 for LIMPAR_LOG.
            bGravaVersao = sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, null, 15 FROM" + _strSysParamsTableName);

            if(bGravaVersao)
            {
             bGravaVersao = sqlRun("DROP TABLE IF EXISTS " + _strSysParamsTableName);
             if(bGravaVersao)
             {
              bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);    
              if(bGravaVersao){
               bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao) );             
              }
             }
            }
           }
          }
          else
          {
           bGravaVersao = true;
          }
          break;
         }
         case 3:
         {    
          if(isExecutaScriptSysParams)
          {
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) +"(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER, PERFIL_IMPRESSAO VARCHAR(15));");     

           if(bGravaVersao){
            bGravaVersao = sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG, LIMPAR_LOG, null FROM" + _strSysParamsTableName);

            if(bGravaVersao)
            {
             bGravaVersao = sqlRun("DROP TABLE IF EXISTS " + _strSysParamsTableName);
             if(bGravaVersao)
             {     
              bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);    
              if(bGravaVersao)
              {
               bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao));
              }
             }
            }
           }
          }  
          else
          {
           bGravaVersao = true;
          }

          // The printer table is created even when the params table needed no rebuild. This way a
          // database that already had the columns still gets it.
          if(bGravaVersao)
          {
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS " + _strImpressoraTableName + "(CODIGO VARCHAR(15), DESCRICAO VARCHAR(127), NOME_IMPRESSORA VARCHAR(127), ENDERECO_IMPRESSORA VATCHAR(20), TIPO_PERFIL INTEGER DEFAULT 2, BEEP_DE_INICIO INTEGER, BEEP_DE_FIM INTEGER);");
          }
          break;
         }         
         case 4:
         {
          if(isExecutaScriptSysParams)
          {
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS" + getTempTableName(iVersao) +"(ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20), ULTIMA_LIMPEZA_LOG DATE, LIMPAR_LOG INTEGER, PERFIL_IMPRESSAO VARCHAR(15), ULTIMA_LIMPEZA_BANCODADOS DATE ); ");     
           if(bGravaVersao)
           {
            bGravaVersao = sqlRun("INSERT INTO" + getTempTableName(iVersao) + "SELECT ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG, LIMPAR_LOG, PERFIL_IMPRESSAO, null FROM" + _strSysParamsTableName);
            if(bGravaVersao){
             bGravaVersao = sqlRun("DROP TABLE IF EXISTS " + _strSysParamsTableName);
             if(bGravaVersao)
             {
              bGravaVersao = sqlRun("ALTER TABLE" + getTempTableName(iVersao) + "RENAME TO" + _strSysParamsTableName);    
              if(bGravaVersao)
              {
               bGravaVersao = sqlRun("DROP TABLE IF EXISTS" + getTempTableName(iVersao));
              }
             }
            }
           }
          }
          else
          {
           bGravaVersao = true;
          }
          if(bGravaVersao)
          {
           // The communication log and printer tables are created on every run of step 4,
           // independent of the params rebuild. IF NOT EXISTS makes repeating this harmless.
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS " + _strLogComunicacao + "(CODIGO INTEGER PRIMARY KEY AUTOINCREMENT, DATE DATETIME)");
          }
          if(bGravaVersao)
          {
           bGravaVersao = sqlRun("CREATE TABLE IF NOT EXISTS " + _strImpressoraTableName + "(CODIGO VARCHAR(15), DESCRICAO VARCHAR(127), NOME_IMPRESSORA VARCHAR(127), ENDERECO_IMPRESSORA VATCHAR(20), TIPO_PERFIL INTEGER DEFAULT 2, BEEP_DE_INICIO INTEGER, BEEP_DE_FIM INTEGER);");
          }
          break;
         }


        }
        // A step counts as done only if every statement succeeded and the transaction was marked
        // successful.
        bGravaVersao = bGravaVersao && setTransactSucess(); 
       }
      }
      catch(Exception e)
      {
       AfvSys.addLog(e);
       
      }

      finally
      {        
       // The transaction is ended only if it is still open, and the step is recorded only if
       // ending it also succeeded.
       bGravaVersao = ((inTransact() && endTransact()) && bGravaVersao);        
      }
      // On the first failed step the loop stops without writing. The file keeps the previous
      // version, so the next construction resumes from the failed step.
      if(bGravaVersao)
      {
       raf.writeInt(iVersao);
      }
      else
      {
       break;
      }
     }
    }
   }
   catch(FileNotFoundException e)
   {
    // I/O errors on the control file abort construction as unchecked exceptions carrying only the
    // message.
    throw new RuntimeException(e.getMessage());   
   } 
   catch(IOException e)
   {
    throw new RuntimeException(e.getMessage());   
   }
   finally{
    if(raf != null)
    {
     try 
     {
      // Failures while closing the control file are ignored.
      raf.close();     
     }
     catch (IOException e) 
     {

     }

    }
   }
  }  
 }

 private static String formatDiretorioSysDB(String diretorioSysDB)
 {
  // When external storage is mounted, "/sdcard/" is stripped, ".db" is appended, and the external
  // root is prefixed. For example, "/sdcard/Acacia/p/sys/sysdb" becomes "<external
  // root>/Acacia/p/sys/sysdb.db". Otherwise the given path is kept, without ".db", after "/".
  String diretorioRaiz = "mounted".equals(Environment.getExternalStorageState()) 
  ? Environment.getExternalStorageDirectory().getAbsolutePath() 
    : "/";
  String dirNomeDataBase  = !diretorioRaiz.equals("/") 
  ? diretorioSysDB.replace("/sdcard/", "").concat(".db") 
    : diretorioSysDB;      
  
  return diretorioRaiz + File.separator + dirNomeDataBase;
 }

 private void setContexto(Context contexto)
 {
  _contexto = contexto;
 }
 
 public void setId(int id)
 {
  _iId = id;
 }
 public int getId()
 {
  return _iId;
 }     


 /**
  * get SysDb
  */
 public static synchronized AfvSysDb getInstance() 
 {
  if(_afvSysDb == null)  
  {
   _afvSysDb = new AfvSysDb();        
  }
  return _afvSysDb;   
 }
 private static volatile AfvSysDb _afvSysDb = null;
 /**
  * Reseta as configuracoes do banco de sistema
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  */
 public boolean reset()
 {
  boolean retorno = false;
  try
  {    
   File f = new File(_strArquivoControle);

   // Tenta excluir o arquivo; se nao for possivel, vai tentar "destruir" no fim da execcao
   if((f.exists()) && !f.delete())
   {
    f.deleteOnExit();
   }    

   try
   {
    // Only the params and vendor tables are dropped. Printer profiles and the communication log
    // remain.
    retorno = ((beginTransact() && sqlRun("DROP TABLE IF EXISTS " + _strSysParamsTableName) && sqlRun("DROP TABLE IF EXISTS " + _strVendedorTableName) && setTransactSucess()));       
   }
   catch(Exception ex)
   {
    AfvSys.addLog(ex);
   }
   finally
   {
    retorno = ((inTransact() && endTransact()) && retorno);       
   }

  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);                    
  }
  return retorno;   
 }     


 /**
  * funcao para contar total de registros em uma tabela.
  * 
  * @return total de registros encontrados, campo de pesquisa "ID" tabela T$_SYSPARAMS
  */
 public int getTotalRegistros() 
 {
  return(getTotalRegistros("*", _strSysParamsTableName, Integer.toString(getId())));            
 }
 /**
  * funcao para contar total de registros em uma tabela.
  * 
  * @param campo para contagem de registros ex: COUNT(campo), passar:"campo" .
  * @return total de registros encontrados, campo de pesquisa "ID" tabela T$_SYSPARAMS
  */
 public int getTotalRegistros(String campo)
 {
  return(getTotalRegistros(campo, _strSysParamsTableName, Integer.toString(getId())));    
 }

 public int getTotalRegistros(String campo, String tabela, String id)
 {
  return(getTotalRegistros(campo, tabela, id, "ID"));
 }

 public int getTotalRegistros(String campo, String tabela, String id, String campoWhere)
 {
  String cont = "";
  // The id is concatenated as-is, so text keys must arrive already quoted, as getNomeVendedor
  // does. COUNT(campo) skips nulls, so counting a column returns 0 while its row exists but the
  // column is null. The getters rely on this to detect "not set".
  String sql = "SELECT COUNT(" + campo + ") FROM " + tabela + " WHERE "+ campoWhere + " = " + id;

  try
  {
   // A missing table counts as 0 rows instead of failing.
   cont = isTableExists(tabela) ? sqlGet(sql) : "";      
  }
  catch(Exception e)
  {
   // Any query error becomes an unchecked exception holding the SQL text. The setters catch it,
   // but callers of the public overloads must handle it themselves.
   throw new RuntimeException("Erro tentando executar '" + sql + "'.");
  }
  // An empty or null result is treated as 0.
  return cont != null && cont.length() > 0 ? AfvUtil.parseInt(cont) : 0;
 }
 /**          
  * Seta a data da ultima limpeza de log
  * 
  * @param cal data da limpeza
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  */
 public boolean setUltimaDataLimpezaLog(java.util.Calendar cal)
 {
  try
  {          
   // Calendar months are zero-based, hence +1. Month 2, day 5 of year Y becomes 'Y-03-05'.
   String strData = String.format("'%d-%02d-%02d'",  cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
   // The params table keeps one row per ID. A count of 0 means the row must be inserted, otherwise
   // it is updated. The same rule applies in every setter below.
   if(getTotalRegistros() == 0)
   {
    return(sqlRunWithTransact("INSERT INTO " + _strSysParamsTableName + " (ID, ULTIMA_LIMPEZA_LOG) VALUES(" + getId() + ", " + strData + ")"));
   }
   else
   {
    return(sqlRunWithTransact("UPDATE " + _strSysParamsTableName + " SET ULTIMA_LIMPEZA_LOG = " + strData  + " WHERE ID = " + getId())); 
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }
 
 /**          
  * Pega a data da ultima limpeza de log
  * 
  * @return data da ultima limpeza ou null se nao houver
  */
 public java.util.Calendar getUltimaDataLimpezaLog()
 {
  try{ 
   // Returns null when there is no row or the date column is null.
   if(getTotalRegistros("ULTIMA_LIMPEZA_LOG") == 0)
   {
    return null;      
   }
   String strDia = sqlGet("SELECT strftime('%d', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getId());
   String strMes = sqlGet("SELECT strftime('%m', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getId());
   String strAno = sqlGet("SELECT strftime('%Y', ULTIMA_LIMPEZA_LOG) FROM " + _strSysParamsTableName + " WHERE ID = " + getId());   
   // The month is stored 1-based and converted back to the zero-based Calendar month.
   return new GregorianCalendar(AfvUtil.parseInt(strAno), AfvUtil.parseInt(strMes) - 1, AfvUtil.parseInt(strDia));
  }
  catch(Exception e)
  {
   AfvSys.addLog(e);
   return null;
  }
 }
 public boolean setUltimaDataLimpezaBancoDeDados(java.util.Calendar calendar)
 {
  try
  {                    
   // A null calendar stores the text produced by aspas("null"), not an SQL null.
   String strData = AfvUtil.aspas(calendar != null ? Util.dateToStr(calendar.getTime()) : "null");      
   if(getTotalRegistros() == 0)
   {
    return(sqlRunWithTransact("INSERT INTO " + _strSysParamsTableName + " (ID, ULTIMA_LIMPEZA_BANCODADOS) VALUES(" + getId() + ", " + strData + ")"));
   }
   else
   {              
    return(sqlRunWithTransact("UPDATE " + _strSysParamsTableName + " SET ULTIMA_LIMPEZA_BANCODADOS = " + strData  + " WHERE ID = " + getId())); 
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }


 public java.util.Date getUltimaDataLimpezaBancoDeDados()
 {
  if(getTotalRegistros("ULTIMA_LIMPEZA_BANCODADOS") == 0)
  {     
   return null;      
  }
  try
  {
   String stringDataHora = sqlGet("SELECT DATETIME(ULTIMA_LIMPEZA_BANCODADOS) FROM " + _strSysParamsTableName + " WHERE ID = " + getId());               
   return Util.strToDate(stringDataHora);
  }
  catch(Exception e)
  {
   AfvSys.addLog(e);
   return null;
  }
 }

 /***   
  * Seta intervalo em dias para limpeza dos logs.
  * @param iQtdDias int com quantidade de dias desejado
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  */
 public boolean setIntervaloDiasParaLimparLog(int iQtdDias)
 {
  try
  {          
   if(getTotalRegistros() == 0)
   {    
    return(sqlRunWithTransact("INSERT INTO " + _strSysParamsTableName + " (ID, LIMPAR_LOG) VALUES(" + getId() + ", " + iQtdDias + ")"));
   }
   else
   {      
    return(sqlRunWithTransact("UPDATE " + _strSysParamsTableName + " SET LIMPAR_LOG = " + iQtdDias  + " WHERE ID = " + getId())); 
   }
  }
  catch(Exception ex)
  {    
   AfvSys.addLog(ex);
   return false;
  }

 }

 
 public int getIntervaloDiasParaLimparLog()
 {
  try{ 
   if(getTotalRegistros("LIMPAR_LOG") == 0)
   {
    // -1 means no interval has been set.
    return -1;      
   }
   String strDias =  sqlGet("SELECT LIMPAR_LOG FROM " + _strSysParamsTableName + " WHERE ID = " + getId());      
   return strDias != null && strDias.length() > 0? AfvUtil.parseInt(strDias) : -1;
  }  
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return -1;
  }    
 }


 /**
  * Informa o perfil de impressora conectada atualmente
  * @param codigoPerfil - o codigo do perfil para conexao.
  **/ 
 public boolean setCodigoPerfilImpressao(String codigoPerfil)
 {
  try
  { 
   if(getTotalRegistros() == 0)
   {        
    return(sqlRunWithTransact("INSERT INTO " + _strSysParamsTableName + " (ID, PERFIL_IMPRESSAO) VALUES (" + getId() + ", " + AfvUtil.aspas(codigoPerfil) +")")); 
   }
   else
   {
    return(sqlRunWithTransact("UPDATE " + _strSysParamsTableName + " SET PERFIL_IMPRESSAO = " + AfvUtil.aspas(codigoPerfil) + " WHERE ID=" + getId()));       
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }     

 /**
  * 
  * @return codigo do Perfil de impressora atual.
  */
 public String getCodigoPerfilImpressao()
 {
  try
  {
   if(getTotalRegistros("PERFIL_IMPRESSAO") == 0)
   {
    // "" means no profile is selected.
    return "";     
   }
   return sqlGet("SELECT PERFIL_IMPRESSAO FROM " + _strSysParamsTableName + " WHERE ID = " + getId());

  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return "";            
  }
 }

 public PerfilImpressao getPerfilImpressao()
 {       
  // Returned when no profile matches. Its type is -1, which none of the TIPO_PERFIL constants use.
  PerfilImpressao perfil = new PerfilImpressao("", "","", "", -1, false, false);
  try
  {
   // With no selected profile, the code is "", which lists all profiles. The first one by CODIGO
   // is then returned.
   PerfilImpressao[] perfis = getPerfisImpressao(getCodigoPerfilImpressao());
   if(perfis.length > 0)
   {
    perfil = perfis[0];
   }    
  }
  catch(Exception e)
  {
   AfvSys.addLog(e);
  }
  return perfil;
 }

 public PerfilImpressao[] getPerfisImpressao()
 {
  return getPerfisImpressao("");
 }

 public PerfilImpressao[] getPerfisImpressao(String codigoPerfil)
 {
  PerfilImpressao[] perfis = new PerfilImpressao[0];

  try
  {      
   // An empty code lists every profile. Nulls read back as "" for the text columns and as 0 for
   // type and the beep flags.
   DatabaseCursor cr = sqlExec("SELECT" +
     " CODIGO," +
     " IFNULL(DESCRICAO, '') AS DESCRICAO," +
     " IFNULL(NOME_IMPRESSORA, '') AS NOME_IMPRESSORA," +
     " IFNULL(ENDERECO_IMPRESSORA, '') AS ENDERECO_IMPRESSORA," +
     " IFNULL(TIPO_PERFIL, 0) AS TIPO_PERFIL," +
     " IFNULL(BEEP_DE_INICIO, 0) AS BEEP_DE_INICIO, " +
     " IFNULL(BEEP_DE_FIM, 0) AS BEEP_DE_FIM FROM " + _strImpressoraTableName + " " +
     (codigoPerfil.length() > 0 ? " WHERE CODIGO = " + AfvUtil.aspas(codigoPerfil) : "") + " ORDER BY CODIGO");     
   if(cr != null)
   {
    if(cr.moveToFirst())
    {
     // The array is sized by the row count and filled by cursor position. With no rows, or on
     // error, a zero-length array is returned.
     perfis = new PerfilImpressao[cr.getCount()]; 
     do{
      String strCodigoPerfil = cr.getString("CODIGO");
      String strDescricaoPerfil = cr.getString("DESCRICAO");        
      String strNomeImpressora = cr.getString("NOME_IMPRESSORA");        
      String strEnderecoImpressora = cr.getString("ENDERECO_IMPRESSORA");
      int iTipoPerfil = cr.getInt("TIPO_PERFIL");
      boolean bBeepInicio = cr.getInt("BEEP_DE_INICIO") == 0 ? false : true;
      boolean bBeepFim = cr.getInt("BEEP_DE_FIM") == 0 ? false : true;
      perfis[cr.getPosition()] = new PerfilImpressao(strCodigoPerfil, strDescricaoPerfil, strNomeImpressora, strEnderecoImpressora, iTipoPerfil, bBeepInicio, bBeepFim);
     }
     while(cr.moveToNext());        
    }
    cr.close();
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
  }   

  return perfis;
 }

 /**
  * Adiciona um perfil de impressora na tabela AfvSysDB.
  * 
  * @param descricao
  * @param nomeImpressora
  * @param enderecoImpressora
  * @param tipoPerfil
  *        <ul>
  *        <li>1 -> Tipo de perfil desconhecido</li>
  *        <li>2 -> Tipo perfil CMP 10BT</li>
  *        <li>3 -> Tipo perfil Epson LX300</li>
  *        <li>4 -> Tipo perfil DPP250</li>
  *        </ul> 
  * @param beepInicio
  * @param beepFim
  * @return "" em caso de falha ou codigo do perfil adicionado em caso de sucesso e.g."123456789"
  */
 public String addPerfilImpressao(String descricao,  String nomeImpressora, String enderecoImpressora, int tipoPerfil, boolean beepInicio, boolean beepFim)
 {      
  try
  {                          
   Calendar cal = new GregorianCalendar();
   // The code is the current time in milliseconds as a decimal string, e.g. 1234567890123 ms gives
   // "1234567890123". It is distinct only across calls made in different milliseconds.
   String strCodigo = String.format("%d",cal.getTimeInMillis());       
   if(!sqlRunWithTransact("INSERT INTO " + _strImpressoraTableName + " (CODIGO, DESCRICAO, NOME_IMPRESSORA, ENDERECO_IMPRESSORA, TIPO_PERFIL, BEEP_DE_INICIO, BEEP_DE_FIM)" + 
     " VALUES (" + AfvUtil.aspas(strCodigo) + ", " +
     AfvUtil.aspas(descricao) +  ", " + 
     AfvUtil.aspas(nomeImpressora) + ", " +          
     AfvUtil.aspas(enderecoImpressora)+ ", " +
     tipoPerfil +  ", " +
     (beepInicio == true ? 1 : 0) +  ", " +
     (beepFim == true ? 1 : 0)+ 
     ")"))
   {
    return "";
   }    
   return strCodigo;
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return "";
  }
 }


 /**
  * Atualiza um perfil de impressora;
  * todos os parametros sao obrigatorios;
  *        
  * @param codigoPerfil
  * @param descricao
  * @param nomeImpressora
  * @param enderecoImpressora
  * @param tipoPerfil
  *        <ul> 
  *        <li>2 -> Tipo perfil CMP 10BT</li>
  *        <li>3 -> Tipo perfil Epson LX300</li>
  *        <li>4 -> Tipo perfil DPP250</li>
  *        </ul> 
  * @param beepInicio  - beep de inicio da impressao
  * @param beepFim - beep de fim de impressao ao fim da mesma
  */
 public boolean atualizaPerfilImpressao(String codigoPerfil, String descricao,  String nomeImpressora, String enderecoImpressora, int tipoPerfil, boolean beepInicio, boolean beepFim)
 {
  try
  { 
   // Every column is overwritten, which is why all parameters are required. An unknown code
   // updates nothing, and the result still reflects only whether the statement ran.
   String strCodigo = AfvUtil.aspas(codigoPerfil);
   String strDescricao = AfvUtil.aspas(descricao);
   String strNomeImpressora = AfvUtil.aspas(nomeImpressora);
   String strEnderecoImpressora = AfvUtil.aspas(enderecoImpressora);
   int iBeepInicio = beepInicio ? 1 :0;
   int iBeepFim = beepFim ? 1 : 0;
   return sqlRunWithTransact(
     "UPDATE " + _strImpressoraTableName + 
     " SET DESCRICAO=" +  strDescricao + 
     ", NOME_IMPRESSORA=" + strNomeImpressora +            
     ", ENDERECO_IMPRESSORA=" + strEnderecoImpressora + 
     ", TIPO_PERFIL=" + tipoPerfil + 
     ", BEEP_DE_INICIO=" + iBeepInicio + 
     ", BEEP_DE_FIM=" + iBeepFim +
     " WHERE CODIGO=" + strCodigo       
   );
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }


 /**
  * Adiciona um perfil de impressora para a impressora CMP10BT
  * 
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 .
  * @return "" em caso de falha ou codigo para o perfil criado no caso de sucesso.
  */
 public String addPerfilCMP10BT(String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim )
 {
  return addPerfilImpressao(descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_CMP10BT, beepInicio, beepFim);      
 }

 /**
  * Atualiza um perfil de impressora CMP10BT;
  * todos os parametros sao obrigatorios;
  * @param codigoPerfil - codigo do perfil
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora   
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 . 
  * @param beepInicio  - beep de inicio da impressao
  * @param beepFim - beep de fim de impressao ao fim da mesma
  */
 public boolean atualizaPerfilCMP10BT(String codigoPerfil, String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim)
 {
  return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_CMP10BT, beepInicio, beepFim);
 }


 /**
  * Adiciona um perfil de impressora para a impressora DPP250
  * 
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 .
  * @return "" em caso de falha ou codigo para o perfil criado no caso de sucesso.
  */
 public String addPerfilDPP250(String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim )
 {
  return addPerfilImpressao(descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_DPP250, beepInicio, beepFim);      
 }


 /**
  * Atualiza um perfil de impressora DPP250;
  * todos os parametros sao obrigatorios;
  * @param codigoPerfil - codigo do perfil
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora   
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 . 
  * @param beepInicio  - beep de inicio da impressao
  * @param beepFim - beep de fim de impressao ao fim da mesma
  */
 public boolean atualizaPerfilDPP250(String codigoPerfil, String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim)
 {
  return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_DPP250, beepInicio, beepFim);
 }

 /**
  * Adiciona um perfil de impressora para a impressora Epson LX300
  * 
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 .
  * @return "" em caso de falha ou codigo para o perfil criado no caso de sucesso.
  */
 public String addPerfilEpsonLX300(String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim )
 {
  return addPerfilImpressao(descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_EPSONLX300, beepInicio, beepFim);      
 }

 /**
  * Atualiza um perfil de impressora Epson LX300;
  * todos os parametros sao obrigatorios;
  * @param codigoPerfil - codigo do perfil
  * @param descricao - descricao para o perfil
  * @param nomeImpressora - o nome da impressora   
  * @param enderecoImpressora - o endereco da impressora . e.g.: 00:00:00:00:00:00 . 
  * @param beepInicio  - beep de inicio da impressao
  * @param beepFim - beep de fim de impressao ao fim da mesma
  */
 public boolean atualizaEpsonLX300(String codigoPerfil, String descricao, String nomeImpressora, String enderecoImpressora, boolean beepInicio, boolean beepFim)
 {
  return atualizaPerfilImpressao(codigoPerfil, descricao, nomeImpressora, enderecoImpressora, PerfilImpressao.TIPO_PERFIL_EPSONLX300, beepInicio, beepFim);
 }


 /**
  * adicionar vendedor sem nome [id | nome=null]
  * 
  * @param id  codigo para o vendedor
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  * 
  */ 
 public boolean addVendedor(String id)
 {
  return addVendedor(id, null);
 }

 /**
  * adicionar vendedor
  * 
  * @param id   codigo para o vendedor
  * @param nome nome do Vendedor.
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  * 
  */
 public boolean addVendedor( String id, String nome)
 {
  try
  {
   // Removing first lets adding an existing code replace its row. If the vendor table does not
   // exist, removal fails and so does the add.
   if(remVendedor(id))
   {       
    if(!sqlRunWithTransact("INSERT INTO " + _strVendedorTableName + " VALUES (" + AfvUtil.aspas(id) + ", " + (nome != null ? AfvUtil.aspas(nome) : "null")+ ")"))
    {
     return false;
    }
   } 
   else
   {
    return false;
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
  return true;
 }

 public boolean remVendedor(String id)
 {
  try
  {
   // A null id deletes every vendor, which is what remVendedores relies on.
   if((isTableExists(_strVendedorTableName)) && sqlRunWithTransact("DELETE FROM " + _strVendedorTableName + (id != null ? " WHERE CODIGO = " + AfvUtil.aspas(id) : "")))
   {   
    return true;
   }
   return false;
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }

 }

 public boolean remVendedores()
 {
  try
  {
   return remVendedor(null);     
  }
  catch( Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }    
 }

 public String getNomeVendedor(String id)
 {
  String nome = "";

  try
  {
   // The id is quoted here because getTotalRegistros concatenates it raw.
   if(getTotalRegistros("NOME", _strVendedorTableName, AfvUtil.aspas(id), "CODIGO") == 0)
   {
    return nome;     
   }
   nome = sqlGet("SELECT NOME FROM " + _strVendedorTableName + " WHERE CODIGO=" + AfvUtil.aspas(id)); 
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
  }
  return nome;
 }

 public Vendedor[] getVendedores()
 {
  try
  {
   // Sorted by name, the second selected column.
   DatabaseCursor cr = sqlExec("SELECT CODIGO, NOME FROM " + _strVendedorTableName + " ORDER BY 2");   
   if(cr == null)
   {
    return null;
   }    
   Vendedor[] vendedores = null;
   // The result is null both when the query yields no cursor and when there are no vendors, never
   // an empty array.
   if(cr.moveToFirst())
   {
    vendedores = new Vendedor[cr.getCount()]; 
    do{                              
     vendedores[cr.getPosition()] = new Vendedor(cr.getString(0), cr.getString(1));
    }
    while(cr.moveToNext());
   }
   cr.close();
   return vendedores;
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return null;
  }

 }

 /**          
  * Seta o ultimo vendedor 
  * 
  * @param id 
  * 
  * @return verdadeiro em caso de sucesso false caso contrario
  */
 public boolean setUltimoVendedor(String id)
 {
  try
  {          
   if(getTotalRegistros() == 0)
   {        
    return(sqlRunWithTransact("INSERT INTO " + _strSysParamsTableName + " (ID, CODIGO_ULTIMO_VENDEDOR) VALUES (" + getId() + ", " + AfvUtil.aspas(id) +")")); 
   }
   else
   {
    return(sqlRunWithTransact("UPDATE " + _strSysParamsTableName + " SET CODIGO_ULTIMO_VENDEDOR = " + AfvUtil.aspas(id) + " WHERE ID=" + getId()));       
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }

 /**          
  * Pega o ultimo vendedor seletado 
  */
 public String getUltimoVendedor()
 {
  try 
  {
   // Returns null when no row exists or the code has been cleared by remUltimoVendedor.
   if(getTotalRegistros("CODIGO_ULTIMO_VENDEDOR") == 0)
   {
    return null;
   }
   return(sqlGet("SELECT CODIGO_ULTIMO_VENDEDOR FROM " + _strSysParamsTableName + " WHERE ID = ?", new String[] { String.valueOf(getId()) }, null));
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return null;
  }
 }
 
 /**          
  * Remove o ultimo vendedor
  */
 public boolean remUltimoVendedor()
 {
  try
  {

   // With no params row there is nothing to clear, so this reports failure.
   if(getTotalRegistros() == 0)
   {
    return false;
   }
   else
   {
    return(sqlRunWithTransact("UPDATE  " + _strSysParamsTableName + "  SET CODIGO_ULTIMO_VENDEDOR = null WHERE ID = " + getId()));       
   }

  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }


 /**          
  * Atualiza a data do log de comunicacao
  * 
  * @return se a operação foi bem sucedida.
  */
 public boolean setComCfg()
 {
  try
  {        
   if(!isTableExists(_strLogComunicacao))
    return false;


   // Ensures the table holds its single row before the update below changes every row.
   if (!prepararTabelaLogComunicacao())
    return false;

   // If seeding did not leave a row, this still reports success without updating.
   if (getTotalRegistros("*", _strLogComunicacao, "1", "1") <= 0)
    return true;

   return(sqlRunWithTransact("UPDATE " + _strLogComunicacao + " SET DATE = DATETIME('now', 'localtime')"));
  }
  catch(Exception ex)
  { 
   AfvSys.addLog(ex);
   return false;
  }
 }  
 
 public Calendar getComCfg()
 {
  // The epoch is the fallback whenever the table is missing or the date cannot be read or parsed.
  Calendar cal = new GregorianCalendar();
  cal.setTimeInMillis(0);      
  try
  {
   // Reading also seeds the row, so a first read stores and returns the epoch.
   if (!prepararTabelaLogComunicacao())
    return cal;

   String strDate = sqlGet("SELECT " +  "DATE" + " FROM " + _strLogComunicacao +" LIMIT 1");

   if(strDate != null && !strDate.equals(""))
   {
    try
    {
     cal.setTime(AfvUtil.strToDate(strDate));
    }
    catch(Exception ex)
    {
     AfvSys.addLog(ex.getMessage());
    }
   }         
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
  }
  return cal;
 }

 /**          
  * Remove marca de upload
  */
 public boolean delComCfg()
 {
  try
  {
   if (!isTableExists(_strLogComunicacao))
    return false;

   // Emptying the table makes the next read or update reseed the row with the epoch.
   return(sqlRunWithTransact("DELETE FROM " + _strLogComunicacao));
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }


 /**          
  * Prepara tabela de log de comunicações para que possa ser utilizada.
  */
 private boolean prepararTabelaLogComunicacao()
 {
  try
  {
   if(!isTableExists(_strLogComunicacao))
    return false;

   // Inserts the epoch row only when the table is empty, so the table holds at most this one
   // seeded row.
   if (getTotalRegistros("*", _strLogComunicacao, "1", "1") != 0)
    return true;


   // The seed value is the epoch, which getComCfg reads as "never".
   return(sqlRunWithTransact("INSERT INTO " + _strLogComunicacao + " (DATE) VALUES(" + "(datetime(0, 'unixepoch'))" + ")"));
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
   return false;
  }
 }

 /**          
  * Pegar a lista de campos de uma tabela do database
  * @param tableName 
  * @return conjunto de campos pertencentes a tabela tableName
  * 
  */

 public List<String> getFieldsOfTable(String tableName)
 {
  List<String> arrayFieldsOfTable = new ArrayList<String>();
  try
  {
   if(isTableExists(tableName))
   {    
    DatabaseCursor cursor = sqlExec("PRAGMA TABLE_INFO (" + tableName + ") ");
    if(cursor != null)
    {    
     if(cursor.moveToFirst())
     {
      do
      {        
       arrayFieldsOfTable.add(cursor.getString("name"));    
      }
      while (cursor.moveToNext());
     }
     cursor.close();
    }
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);   
  }     
  return arrayFieldsOfTable;
 }



 /**          
  * Cria o diretorio de sistema dentro do diretorio de dados do aplicativo
  * @return verdadeiro se o diretorio existe ou foi criado
  */
 private boolean criarDiretorio()
 {      
  boolean bRetorno = true;
  // The directory sits under the app's data directory. mkdir creates only this last level.
  String strDirSistema = _contexto.getApplicationContext().getApplicationInfo().dataDir + File.separator + "sys";      
  File fDir = new File(strDirSistema);
  if(!(fDir.exists()))
  {
   if(!fDir.mkdir())
   {
    bRetorno = false;
   }    
  }
  if(bRetorno)
  {
   setDirSistema(strDirSistema);
  }       
  return bRetorno;
 }

 private void setDirSistema(String dir)
 {
  _strDirSistema = dir;    
 }
 /**          
  * getDirSistema
  * @return diretorio de sistema
  */
 private String getDirSistema()
 {
  return _strDirSistema;    
 }


 /**          
  * Executa a String SQL dentro do bloco de transacao.
  * 
  * @param SQL  a ser executado 
  */
 private boolean sqlRunWithTransact(String SQL)
 {
  boolean sucess = false;
  boolean intrans = false;
  try
  {		

   // Joins a transaction that is already open without committing or ending it. Only a transaction
   // started here is marked successful and ended here.
   intrans = inTransact();
   sucess = ((intrans || beginTransact()) && sqlRun(SQL) && (intrans || setTransactSucess()));          
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
  }
  finally
  {
   // When this call began the transaction, success also requires ending it.
   sucess = (intrans || (inTransact() && endTransact())) && sucess;
  }
  return sucess;
 }

 private boolean isTableExists(String tableName)
 {
  try
  {      
   // Table name constants are padded with spaces, so the name is trimmed before comparing.
   // Temporary tables count as existing too.
   String strCont = sqlGet(" SELECT count(IFNULL(s.name,0)) FROM (SELECT type, name FROM SQLITE_MASTER UNION ALL SELECT type, name FROM SQLITE_TEMP_MASTER) s WHERE s.type = 'table' AND s.name = '" + tableName.trim() + "' ");       
   if((strCont != null) && (strCont.length() > 0))
   {
    if(AfvUtil.parseInt(strCont) > 0)
    {
     return true;              
    }                   
   }         
   return false;      
  }
  catch (Exception e)
  {       
   AfvSys.addLog(e);
   return false;
  }

 }
 private String getTempTableName(int iIndiceTableName)
 {
  // The spaces around the name let callers concatenate it between SQL keywords without adding
  // their own. Index 3 gives " TBL_TMP3 ".
  return String.format(" %s%d ", "TBL_TMP", iIndiceTableName);      
 }

 public void closeDatabaseEngine()
 {
  try{          
   // Closing happens only when connected, so repeated calls are harmless.
   if(isConnected())
   {      
    close();
   }
  }
  catch(Exception ex)
  {
   AfvSys.addLog(ex);
  }
 }
}
