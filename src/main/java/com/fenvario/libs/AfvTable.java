/*
 * AfvTable describes one SQLite table through its CREATE script, a delete script and a file mask,
 * and loads pipe-separated text files into it. createTable compares the stored CREATE statement in
 * SQLITE_MASTER with the new script, rebuilds the table through a temporary copy when columns were
 * added or removed, and then runs the extra scripts registered after the delete script. importData
 * takes the matching files from the data directory, with .TXT files first, and maps each line's
 * values onto the registered ImportFields by position. It inserts each row, or updates it by key
 * columns, commits every 15000 rows and appends failed lines to an error file. The nested
 * AfvB64Files singleton keeps a table-to-fields list of columns that must arrive Base64-tagged; an
 * untagged value for such a column is stored as NULL.
 */
package com.fenvario.libs;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenvario.libs.stringutils.StringUtils;
import com.p.libs.FileSystem;
import com.p.libs.Util;
import com.p.libs.db.SQLiteField;
import com.p.libs.db.SQLiteTableScripting;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Classe auxiliar para manipulação de dados
 * 
 */
public class AfvTable {
    /**
     * Splits on a literal pipe. Pattern.split drops trailing empty strings, so "a|b||" yields two
     * items; the import loop turns the missing positions into "".
     */
    private static final Pattern PATTERN_SPLIT = Pattern.compile("\\|");
    /**
     * Matches plain decimal numbers with an optional sign, fraction and exponent, such as "-1.5e3"
     * or ".5". Only a Number key value that matches goes into the update condition unquoted.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     *
     * Quantidade de registros que serão inseridos antes de executar o commit e no final da inserção. 
     */
    private static final int LIMIT_MAX_REGISTROS = 15000;
    /**
     * Values starting with this prefix carry Base64 text after it, which importData decodes as
     * UTF-8 before use.
     */
    private static final String BASE64_TAG = "864:";
    /**
     * Static, so it applies to every table at once; when false, the scripts added through
     * addScriptToExecuteAfterImportData are skipped after import.
     */
    public static boolean EXECUTE_AUTO_DELETE = true;
    
    /**
     * Parsed CREATE script; its getName() is the table name used in every SQL statement and in the
     * error file name.
     */
    private final SQLiteTableScripting _sqLiteScript;
    /**
     * Ordered mapping: the i-th field receives the i-th pipe-separated value of each line, so the
     * order of the addImportField calls defines the file layout.
     */
    private final ArrayList<ImportField> _arrImportFields;
    /**
     * Passed to FileSystem.FileFilter to pick the files to import; a null mask makes
     * getArrayFilesToImport return null, and then nothing is imported.
     */
    private String _strFileMask = "";
    /**
     * Used by the no-argument importData; it must be set beforehand, because setTotal and
     * setProgress are called on it without a null check.
     */
    private ImportCallback _importCallback;

    /**
     * Index 0 always holds the constructor's delete script, which importData runs before each .TXT
     * file; runScripts starts at index 1, so createTable runs only the scripts added later.
     */
    private final ArrayList<String> _arrScripts = new ArrayList<>();
    /**
     * Run once after all files of an importData call are processed, and only while
     * EXECUTE_AUTO_DELETE is true.
     */
    private final ArrayList<String> _arrScriptsToExecuteAfterImport = new ArrayList<>();

    /**
     * Mapping of one file column to a table column. _strPk equal to "1" marks a key used in the
     * update condition; _strType is matched without regard to case against "Number" and "Date",
     * and any other type is kept as text; _strDefValue replaces an empty value.
     */
    protected static final class ImportField {
        String _strField;
        String _strType;
        String _strPk;
        String _strFormat;
        String _strDefValue;
        boolean _bBase64;

        /**
         * The field name "--" marks a skipped column: importData removes that key from the row
         * before writing.
         */
        public ImportField() {
            this("--", "", "0");
        }

        public ImportField(String Field, String Type, String Pk) {
            this(Field, Type, Pk, null, null, false);
        }

        public ImportField(String Field, String Type, String Pk, String Format) {
            this(Field, Type, Pk, Format, null, false);
        }

        public ImportField(String Field, String Type, String Pk, String Format, String defValue) {
            this(Field, Type, Pk, Format, defValue, false);
        }

        public ImportField(String Field, String Type, String Pk,
                String Format, String defValue, boolean Base64) {
            _strField = Field;
            _strType = Type;
            _strPk = Pk;
            _strFormat = Format;
            _strDefValue = defValue;
            _bBase64 = Base64;
        }

        /**
         * Unlike the addImportField overloads, which always pass false for Base64, the builder can
         * mark a field as Base64-required. build() turns an empty format or default into null, so
         * importData treats them as absent; pk defaults to "0".
         */
        public static class Builder {
            private final String _strField;
            private final String _strType;
            private String _strPk;
            private String _strFormat;
            private String _strDefValue;
            private boolean _bBase64;

            public Builder(String Field, String Type) {
                _strField = Field;
                _strType = Type;
                _strPk = "0";
                _strFormat = null;
                _strDefValue = null;
            }

            public Builder setPk(boolean pk) {
                _strPk = pk ? "1" : "0";
                return this;
            }

            public Builder setFormat(String Format) {
                _strFormat = Format;
                return this;
            }

            public Builder setDefaultValue(String defValue) {
                _strDefValue = defValue;
                return this;
            }

            public Builder setBase64(boolean Base64) {
                _bBase64 = Base64;
                return this;
            }

            public ImportField build() {
                return new ImportField(_strField, _strType, _strPk,
                    TextUtils.isEmpty(_strFormat) ? null : _strFormat,
                    TextUtils.isEmpty(_strDefValue) ? null : _strDefValue,
                    _bBase64);
            }
        }
    }

    /**
     * The delete script is stored at index 0 of _arrScripts, a position both runScripts and
     * importData rely on.
     */
    public AfvTable(String tblScript, String delScript, String fileMask) {
        _sqLiteScript = new SQLiteTableScripting(tblScript);
        _arrImportFields = new ArrayList<>();
        _arrScripts.add(delScript);
        _strFileMask = fileMask;
    }

    /**
     * When the table does not exist yet, it runs the CREATE script directly. When it exists but
     * the stored script differs, it works out which columns are added and removed by name and
     * rebuilds the table with alterTable. Either way it then runs the scripts after index 0, and
     * only logs their errors.
     */
    public void createTable() throws Exception {
        // The table name is concatenated straight into the query; an empty or null result means
        // the table does not exist yet.
        String strOldScript = AfvDta.sqlGet("SELECT SQL FROM SQLITE_MASTER WHERE TYPE LIKE 'TABLE' AND TBL_NAME = '" + _sqLiteScript.getName() + "'");

        if (strOldScript != null && strOldScript.length() > 0) {
            SQLiteTableScripting sqLiteOldScript = new SQLiteTableScripting(strOldScript);
            SQLiteTableScripting sqLiteNewScript = _sqLiteScript;

            // Whether a rebuild happens is decided by SQLiteTableScripting.equals. A rebuild runs
            // only when a column name appears on one side only, so a script that changes only
            // types or constraints of the same columns leads to no ALTER step.
            if (!sqLiteNewScript.equals(sqLiteOldScript)) {
                SQLiteField.SQLiteFields sqLiteOldFields = sqLiteOldScript.getFields();
                SQLiteField.SQLiteFields sqLiteNewFields = sqLiteNewScript.getFields();

                boolean bSuccess = true;
                ArrayList<SQLiteField> arrToAdd = new ArrayList<>();
                ArrayList<SQLiteField> arrToRem = new ArrayList<>();

                // obtendo campos que serao adicionados
                for (Map.Entry<String, SQLiteField> item: sqLiteNewFields.entrySet()) {
                    SQLiteField field = item.getValue();
                    if (!sqLiteOldFields.containsKey(field.getName())) {
                        arrToAdd.add(field);
                    }
                }

                // obtendo campos que serao removidos
                for (Map.Entry<String, SQLiteField> item: sqLiteOldFields.entrySet()) {
                    SQLiteField field = item.getValue();
                    if (!sqLiteNewFields.containsKey(field.getName())) {
                        arrToRem.add(field);
                    }
                }

                if (arrToAdd.size() > 0) {
                    Collections.sort(arrToAdd, new Comparator<SQLiteField>() {
                        @Override
                        public int compare(SQLiteField lhs, SQLiteField rhs) {
                            return lhs.getIndex() - rhs.getIndex();
                        }
                    });
                }

                if (arrToRem.size() > 0) {
                    Collections.sort(arrToRem, new Comparator<SQLiteField>() {
                        @Override
                        public int compare(SQLiteField lhs, SQLiteField rhs) {
                            return lhs.getIndex() - rhs.getIndex();
                        }
                    });
                }

                // One temporary name serves both rebuild passes. alterTable renames the temporary
                // table to the real name, so the name is free again before the second pass.
                String strTmpTbl = sqLiteNewScript.getName() + "_TMP" + hashCode();

                // removendo campos tabela
                if (arrToRem.size() > 0) {
                    String strScriptInsert = "INSERT INTO " + strTmpTbl + " ##FIELDS## SELECT ";
                    String strScriptCreate = "CREATE TABLE " + strTmpTbl + " (";
                    String strFields = "(";
                    HashMap<String, Integer> mapFieldsToRem = new HashMap<>();

                    for (int i = 0; i < arrToRem.size(); i++) {
                        mapFieldsToRem.put(arrToRem.get(i).getName(), i);
                    }

                    ArrayList<SQLiteField> arrOldFields = new ArrayList<>();

                    for (Map.Entry<String, SQLiteField> item: sqLiteOldFields.entrySet()) {
                        SQLiteField field = item.getValue();

                        if (!mapFieldsToRem.containsKey(field.getName())) {
                            arrOldFields.add(field);
                        }
                    }

                    Collections.sort(arrOldFields, new Comparator<SQLiteField>() {
                        @Override
                        public int compare(SQLiteField lhs, SQLiteField rhs) {
                            return lhs.getIndex() - rhs.getIndex();
                        }
                    });

                    for (int i = 0; i < arrOldFields.size(); i++) {
                        strScriptInsert += (i == 0 ? "" : ", ") + arrOldFields.get(i).getName();
                        // Each column definition has its name, its type and then either COLLATE or
                        // the constraint, never both; collate wins when both exist.
                        strScriptCreate += (i == 0 ? "" : ", ") + arrOldFields.get(i).getName() + " " +
                            arrOldFields.get(i).getType() + " " + (arrOldFields.get(i).getCollate() != null ?
                            "COLLATE " + arrOldFields.get(i).getCollate() : (arrOldFields.get(i).getConstraint() != null ?
                            arrOldFields.get(i).getConstraint() : ""));
                        strFields += (i == 0 ? "" : ", ") + arrOldFields.get(i).getName();
                    }

                    strFields += ") ";
                    strScriptInsert += " FROM " + sqLiteNewScript.getName();
                    strScriptCreate += ")";
                    strScriptInsert = strScriptInsert.replace("##FIELDS##", strFields);

                    // Because of the short-circuit, a failed removal pass also stops the add pass
                    // from running.
                    bSuccess = bSuccess && alterTable(strTmpTbl, strScriptInsert, strScriptCreate);
                }

                // adicionando campos tabela
                if (arrToAdd.size() > 0) {
                    String strScriptInsert = "INSERT INTO " + strTmpTbl + " ##FIELDS## SELECT ";
                    String strScriptCreate = "CREATE TABLE " + strTmpTbl + " (";
                    String strFields = "(";
                    ArrayList<SQLiteField> arrNewFields = new ArrayList<>();

                    for (Map.Entry<String, SQLiteField> item: sqLiteNewFields.entrySet()) {
                        arrNewFields.add(item.getValue());
                    }

                    Collections.sort(arrNewFields, new Comparator<SQLiteField>() {
                        @Override
                        public int compare(SQLiteField lhs, SQLiteField rhs) {
                            return lhs.getIndex() - rhs.getIndex();
                        }
                    });

                    for (int i = 0; i < arrNewFields.size(); i++) {
                        if (sqLiteOldFields.containsKey(arrNewFields.get(i).getName())) {
                            strScriptInsert += (i == 0 ? "" : ", ") + arrNewFields.get(i).getName();
                        } else {
                            strScriptInsert += (i == 0 ? "" : ", ") + "NULL AS " + arrNewFields.get(i).getName();
                        }

                        strScriptCreate += (i == 0 ? "" : ", ") + arrNewFields.get(i).getName() + " " +
                            arrNewFields.get(i).getType() + " " + (arrNewFields.get(i).getCollate() != null ?
                            "COLLATE " + arrNewFields.get(i).getCollate() : (arrNewFields.get(i).getConstraint() != null ?
                            arrNewFields.get(i).getConstraint() : ""));
                        strFields += (i == 0 ? "" : ", ") + arrNewFields.get(i).getName();
                    }

                    strFields += ") ";
                    strScriptInsert += " FROM " + sqLiteNewScript.getName();
                    strScriptCreate += ")";
                    strScriptInsert = strScriptInsert.replace("##FIELDS##", strFields);

                    bSuccess = bSuccess && alterTable(strTmpTbl, strScriptInsert, strScriptCreate);
                }
            }
        } else {
            AfvDta.sqlRunWithTransact(_sqLiteScript.getScript());
        }

        try {
            // Runs every script after the delete script in one transaction; a failure is logged
            // and does not propagate.
            runScripts(_arrScripts);
        } catch(Exception e) {
            AfvSys.addLog(e);
        }
    }

    public void importData() {
        importData(_importCallback);
    }

    
    /**
     * Verifica se existe scripts para serem executados apos a importacao de dados.
     * Retorna 'true' caso exista coleção maior que 0 e a 
     * variavel static {@link AfvTable#EXECUTE_AUTO_DELETE} for alterada 
     * para {@link Boolean#TRUE}. Por padrao já é inicializada como {@link Boolean#TRUE}.
     * @return boolean
     */
    private boolean isExistsScriptToExecuteAfterImportData() {
        // True only while the static flag is on and at least one after-import script is
        // registered.
        return EXECUTE_AUTO_DELETE == true && _arrScriptsToExecuteAfterImport != null && _arrScriptsToExecuteAfterImport.size() > 0;
    }

    /**
     * Monta e retorna o script para remoção de linhas inativas.
     * A remoção estará baseada apenas nos campos: FLAG_ATIVO e DT_EXCLUSAO.
     * No campo FLAG_ATIVO, será removido apenas os registros com o valor false ou 0.
     * No campo DT_EXCLUSAO, será removido apenas os registros preenchidos.
     * @param tableName -> Nome da tabela
     * @return Nunca poderá retornar null.
     */
    protected String prepareScriptToDeleteInactiveLines(String tableName){
        // LOWER lets 'FALSE' or 'False' match as well. IFNULL turns a null DT_EXCLUSAO into '', so
        // a null date does not count as filled.
        return String.format("DELETE FROM %s WHERE ((LOWER(FLAG_ATIVO) = 'false' OR FLAG_ATIVO = '0') OR (IFNULL(DT_EXCLUSAO, '') <> ''))", StringUtils.defaultString(tableName));
    }
    
    /**
     * Names are uppercased and compared so that files ending in TXT come first in alphabetical
     * order, followed by the rest in alphabetical order. For example, B.upd, a.txt and C.txt give
     * a.txt, C.txt, B.upd. It returns null when the mask is null, the directory cannot be listed,
     * or an exception is logged.
     */
    private File[] getArrayFilesToImport(String dirToImport, String strFileMask) {
        if(strFileMask != null) {
            try {
                File[] fFiles = new File(dirToImport).listFiles(new FileSystem.FileFilter(strFileMask));

                if(fFiles != null) {
                    Arrays.sort(fFiles, new Comparator<File>() {
                        public int compare(File lhs, File rhs) {
                            String strN1 = lhs.getName().toUpperCase(Locale.getDefault());
                            String strN2 = rhs.getName().toUpperCase(Locale.getDefault());

                            if(strN1.endsWith("TXT"))
                                return strN2.endsWith("TXT") ? strN1.compareTo(strN2) : -1;
                            else
                                return strN2.endsWith("TXT") ? 1 : strN1.compareTo(strN2);
                        }
                    });
                }

                return fFiles;
            } catch(Exception e) {
                AfvSys.addLog(e);
            }
        }

        return null;
    }

    /**
     * Calcula quantidade de linhas existem dentro de um arquivo.
     * @param file
     */
    private int getTotalLinhasNoArquivo(File file) {
        // skip(Long.MAX_VALUE) reads to the end, and LineNumberReader counts line terminators. So
        // "a\nb" gives 1, "a\nb\n" gives 2, and an empty file gives 0. The result only feeds
        // callBack.setTotal.
        int iTotal = 0;
        try {
            LineNumberReader lnr = new LineNumberReader(new FileReader(file));

            if(lnr != null && lnr.skip(Long.MAX_VALUE) > 0) {
                iTotal = lnr.getLineNumber();
            }

            lnr.close();
        } catch(Exception e) {
            AfvSys.addLog(e);
        }

        return iTotal;
    }

      /**
       * For each file it commits any open transaction and opens a new one, reads the lines,
       * resolves each field value and writes the row. Afterwards it deletes the data file whatever
       * the outcome. After all files it runs the after-import scripts, and the finally block
       * commits whatever transaction is open, so rows written before an error are kept.
       */
      public void importData(ImportCallback callBack) {
        File[] fFiles = getArrayFilesToImport(AfvSys.getDirDados(), _strFileMask);

        if(fFiles != null && fFiles.length > 0) {
            try {

                // If the commit or the new begin fails, no file is processed, but the finally
                // block still commits.
                if(closeTransactCommitAndReopen()) {
                    // Counts successful writes across all files of this call, starting at 1. The
                    // check against LIMIT_MAX_REGISTROS happens before the increment, so the first
                    // intermediate commit follows the write attempted after 14999 successes. A
                    // failed row leaves the counter unchanged, so the commit can repeat on the
                    // next row.
                    int qtdeLinhasAtualizadas = 1;
                    for(File currentFile : fFiles) {
                        String nomeArquivo = currentFile != null && currentFile.getName() != null ? currentFile.getName() : "";
                        final int totalLinhas = getTotalLinhasNoArquivo(currentFile);
                        // Files not ending in TXT are update files: rows whose key columns match
                        // existing rows are updated instead of inserted.
                        boolean isUpdateFile = !nomeArquivo.toUpperCase(Locale.getDefault()).endsWith("TXT");
                        if(!isUpdateFile) {
                            
                            // A .TXT file first runs the constructor's delete script inside its
                            // own transaction call; a failure is only logged, and loading goes on.
                            if(!AfvDta.sqlRunWithTransact(_arrScripts.get(0))) {
                                AfvSys.addLog(new Exception("Erro ao executar a script: " + _arrScripts.get(0)));
                            }
                        }
                        callBack.setTotal(totalLinhas);

                        String linhaPosicionada = "";
                        FileWriter fileImportError = null;
                        RandomAccessFile fDataFile = null;
                        try {
                            fDataFile = new RandomAccessFile(currentFile, "r");
                            // Advances only for non-blank lines, so it can stay below the total
                            // from getTotalLinhasNoArquivo, which counts every terminated line.
                            int progressLines = 1;
                            ContentValues contentValues = new ContentValues();
                            StringBuffer sbUpdateCondition = new StringBuffer();
                            while((linhaPosicionada = fDataFile.readLine()) != null) {
                                try {
                                    String[] strVetValues = PATTERN_SPLIT.split(linhaPosicionada.trim());

                                    // A blank line splits into one empty element and is skipped
                                    // completely, without writing and without reporting progress.
                                    if(strVetValues != null && (strVetValues.length > 1 || (strVetValues.length == 1 && strVetValues[0].trim().length() > 0))) {

                                        // With no import fields registered, lines are still
                                        // counted for progress, but nothing is written.
                                        if(_arrImportFields != null && _arrImportFields.size() > 0) {
                                            contentValues.clear();
                                            sbUpdateCondition.delete(0, sbUpdateCondition.length());
                                            int fieldIndex = 0;
                                            // Per-line copy of the update mode; it is cleared when
                                            // a key value resolves to an empty string, which turns
                                            // that row into a plain insert.
                                            boolean bIsUpdateAux = isUpdateFile;
                                            String strValue;
                                            for (ImportField field: _arrImportFields) {
                                                // Lines with fewer values than fields give "" for
                                                // the missing positions, which then fall back to the
                                                // default or NULL.
                                                strValue = (fieldIndex < strVetValues.length) && strVetValues[fieldIndex] != null ? strVetValues[fieldIndex].trim() : "";
                                                boolean isBase64 = strValue.startsWith(BASE64_TAG);
                                                
                                                try {
                                                    // A bare tag with nothing after it is left
                                                    // undecoded. A decode failure is logged and the
                                                    // tagged text is kept as the value.
                                                    if(isBase64 && strValue.length() > BASE64_TAG.length()) {
                                                        strValue = new String(Base64.decode(strValue.substring(BASE64_TAG.length()), Base64.DEFAULT), "utf-8");
                                                    }
                                                }catch(Exception e){
                                                    AfvSys.addLog(e);
                                                }
                                                
                                                // Number values accept a decimal comma: "12,5"
                                                // becomes "12.5" before storage and key matching.
                                                if(field._strType.equalsIgnoreCase("Number"))
                                                    strValue = strValue.replace(',', '.');
                                                
                                                boolean isValidValue = strValue.length() > 0; 
                                                boolean isNumberField  = field._strType.equalsIgnoreCase("Number");
                                                boolean isDateField = field._strType.equalsIgnoreCase("Date");
                                                boolean isNullDefaultValue = field._strDefValue == null;
                                                // A field needs a tagged value when the builder
                                                // marked it or when AfvB64Files lists the table and
                                                // field. An untagged value for such a field counts
                                                // as invalid and is replaced by NULL below, with a
                                                // log entry.
                                                boolean isFieldRequiredInvalid = !isBase64 && (field._bBase64 || AfvB64Files.getInstance(AfvSys.getDirDados()).isFieldRequiredInBase64(_sqLiteScript.getName(), field._strField));

                                                // An empty value with a default gives the default
                                                // unconverted. An empty value without a default
                                                // gives null. A non-empty Date value goes through
                                                // Util.strToSQLiteDateFormat with the field format,
                                                // and any other value is kept as is. For example, ""
                                                // on a field with default "0" resolves to "0".
                                                String resolvedValue = (isNullDefaultValue == false && isValidValue == false) ? field._strDefValue : (
                                                                            isValidValue ? (isDateField ? Util.strToSQLiteDateFormat(field._strFormat, strValue) : strValue) : null);
                                                
                                                if(resolvedValue != null && isFieldRequiredInvalid == false){
                                                	contentValues.put(field._strField, resolvedValue);
                                                }else{
                                                    if (resolvedValue != null && isFieldRequiredInvalid) {
                                                        AfvSys.addLog(new StringBuilder()
                                                                .append("Alteração manual de valor detectada.")
                                                                .append("\nCampo com Codificação: ")
                                                                .append(field._strField)
                                                                .append("\nValor presente na Carga de Dados: ")
                                                                .append(strValue)
                                                                .append("Alterado Para ==> NULO !")
                                                                .toString());
                                                    }
                                                    contentValues.putNull(field._strField);
                                                }
                                                
                                                // Builds the WHERE clause from key fields in update
                                                // files. Values are escaped with
                                                // DatabaseUtils.sqlEscapeString unless they are
                                                // Number values matching PATTERN_NUMBER. For
                                                // example, CODIGO Number "15" and NOME text "AB'C"
                                                // give "CODIGO = 15 AND NOME = 'AB''C'". Date keys
                                                // are wrapped in DATETIME() on both sides.
                                                if(bIsUpdateAux && field._strPk != null && field._strPk.equals("1")) {
                                                    if(isValidValue && resolvedValue != null) {
                                                        if(resolvedValue.length() > 0) {
                                                            if(!isNumberField || !PATTERN_NUMBER.matcher(resolvedValue).matches())
                                                                resolvedValue = DatabaseUtils.sqlEscapeString(resolvedValue);
                                                            sbUpdateCondition.append((sbUpdateCondition.length() == 0 ? "" : " AND ") + formatIfDateField(isDateField, field._strField) + " = " + formatIfDateField(isDateField, resolvedValue));
                                                        } else
                                                            bIsUpdateAux = false;
                                                    } else{
                                                        // An empty key compares IFNULL(column, '') with the
                                                        // default, or with an empty literal when there is
                                                        // none. Number defaults go in unquoted, and other
                                                        // defaults pass through AfvUtil.aspas.
                                                        String valorDefault = "";
                                                        if (isNullDefaultValue) {
                                                            valorDefault = AfvUtil.aspas("");
                                                        }else{
                                                            valorDefault = isNumberField ? field._strDefValue : AfvUtil.aspas(field._strDefValue);
                                                        }
                                                        sbUpdateCondition.append((sbUpdateCondition.length() == 0 ? "" : " AND ") + 
                                                                " IFNULL(" + formatIfDateField(isDateField, field._strField) + ", '') " + " = " +formatIfDateField(isDateField, valorDefault));
                                                    }
                                                }
                                                    
                                                fieldIndex++;
                                            }
                                            // The position of addEmptyImportField() is not imported.
                                            contentValues.remove("--");

                                            boolean isSucess = true;
                                            
                                            // Update files try an UPDATE first and fall back to
                                            // INSERT when no row matched. .TXT files and rows
                                            // without key conditions always insert.
                                            if(bIsUpdateAux && sbUpdateCondition.length() != 0) {
                                                isSucess = (AfvDta.update(_sqLiteScript.getName(), contentValues, sbUpdateCondition.toString()) > 0 || AfvDta.insert(_sqLiteScript.getName(), contentValues)) && isSucess;
                                            } else{
                                                isSucess = AfvDta.insert(_sqLiteScript.getName(), contentValues) && isSucess;
                                            }

                                            // The periodic commit keeps any one transaction from
                                            // holding more than about LIMIT_MAX_REGISTROS rows.
                                            if(qtdeLinhasAtualizadas % LIMIT_MAX_REGISTROS == 0) {
                                                closeTransactCommitAndReopen();
                                            }

                                            if(!isSucess) {
                                                // The error writer is opened on the first failed
                                                // line of this data file and reused for the
                                                // following ones; the finally block below closes it.
                                                fileImportError = writeErrorLineInFile(fileImportError, _sqLiteScript.getName(), linhaPosicionada);
                                            } else {
                                                qtdeLinhasAtualizadas++;
                                            }
                                        }
                                        callBack.setProgress(progressLines);

                                        progressLines++;
                                    }
                                } catch(Exception ex) {
                                    // An exception on one line is logged and that line is skipped;
                                    // progress is not reported for it when the exception comes
                                    // before setProgress.
                                    AfvSys.addLog(ex);
                                }
                            }
                        } catch(Exception e) {
                            AfvSys.addLog(e);
                        } finally {
                            try {
                                if(fileImportError != null) {
                                    fileImportError.flush();
                                    fileImportError.close();
                                }
                            } catch(Exception e) {
                                AfvSys.addLog(e);
                            } finally {
                                if(fDataFile != null)
                                    fDataFile.close();

                                // The data file is deleted whether or not its rows were imported;
                                // if the immediate delete fails, it is scheduled for deletion at
                                // exit.
                                if (currentFile.exists() && !currentFile.delete()){
                                    currentFile.deleteOnExit();
                                }
                            }
                        }
                      }
                  //Depois de processar todos os arquivos, iremos executar os scripts que foram configurados para serem disparados.
                  if(isExistsScriptToExecuteAfterImportData()){
                	  for (String scriptToExecute : _arrScriptsToExecuteAfterImport) {
                		  if (StringUtils.isNotBlank(scriptToExecute)) {
                			  // Counts the rows first by turning the leading "DELETE " into
                			  // "SELECT COUNT(1) ". For example, the output of
                			  // prepareScriptToDeleteInactiveLines becomes "SELECT COUNT(1) FROM T
                			  // WHERE ...". Scripts without that text are passed through unchanged
                			  // to sqlGetInt.
                			  int qtdeLinhasRemovidas = AfvDta.sqlGetInt(StringUtils.replace(scriptToExecute, "DELETE ", "SELECT COUNT(1) "));
                              Log.w("Importação SpyWeb", "Tabela: [" + _sqLiteScript.getName() + "] quantidade de linhas removidas: [" + qtdeLinhasRemovidas + "]");
                              // Runs in the import transaction that is still open, which the
                              // finally block commits.
                              AfvDta.sqlRun(scriptToExecute);
                  	  		}
                  	  }
                  }
                  
                }
            } catch(RuntimeException ex) {
                AfvSys.addLog(ex);    
            } catch(Exception e) {
                AfvSys.addLog(e);
            } finally {
                // Runs after any outcome, including caught exceptions, so partial imports are
                // committed rather than left in an open transaction.
                closeTransactCommit();
            }
        }
    }

    private String formatIfDateField(boolean isDateField, String field) {
        // For example, (true, "DT") gives "DATETIME(DT)" and (false, "DT") gives "DT"; both sides
        // of a date key use it, so different text formats of the same instant compare equal.
        return String.format("%s%s%s", isDateField ? "DATETIME(" : "", field, isDateField ? ")" : "");
    }
    
    /**
     * Executa duas operacoes:
     * <li>closeTransactCommit</li>
     * <li>beginTransact</li>
     * 
     *
     * @return retorna {@link Boolean#TRUE} se as duas operacoes forem executadas com sucesso.
     */
    private boolean closeTransactCommitAndReopen(){
    	// A new transaction is begun only when the commit succeeded, because && stops at the first
    	// false.
    	if(closeTransactCommit() && AfvDta.beginTransact()){
    		return true;
    	}else{
    		return false;
    	}
    }

    /**
     * Comita, se houver alguma transacao aberta.
     * <p/>
     * Se a transacao realmente foi encerrada com sucesso, retornará {@link Boolean#TRUE}
     */
	private boolean closeTransactCommit() {
		// The transaction is marked successful before it ends, so endTransact commits it. With no
		// open transaction there is nothing to commit, and the result is true.
		boolean inTransact = AfvDta.inTransact();

		if(inTransact) {
		    AfvDta.setTransactSucess();
		}

		if((inTransact && AfvDta.endTransact()) || !inTransact){
			return true;
		}else{
			return false;
		}
	}
    
    /**
     * Escreve as linhas problemáticas do arquivo
     * 
     * @param fDataError
     * @param nomeArquivo
     * @param linhaArquivo
     */
    private FileWriter writeErrorLineInFile(FileWriter fDataError, String nomeArquivo, String linhaArquivo) {
        try {
            // When directory creation fails, the writer stays null and the line is dropped without
            // a log entry.
            if(fDataError == null && FileSystem.createDirRecursivety(getDiretorioNaoImportados())) {
                // The error file is named after the table plus ".TXT". It is opened with
                // append=true, so each data file with failures adds its own block after the
                // earlier ones for this table.
                File file = new File(getDiretorioNaoImportados().concat(File.separator), nomeArquivo.concat(".TXT"));
                // Calendar months count from 0, hence the +1 in the header.
                Calendar gc = Calendar.getInstance();
                if((file.exists() && file.isFile()) || file.createNewFile()) {
                    fDataError = new FileWriter(file, true);
                    fDataError.write(new StringBuilder(String.format("# Erro na Importação ocorrido em %02d/%02d/%d as %02d:%02d:%02d",
                            gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.YEAR),
                            gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND)))
                        .append(" #\r\n\r\n").toString());
                }
            }

            if(fDataError != null && linhaArquivo != null && linhaArquivo.length() > 0) {
                // Each failed line is written as read, followed by CRLF, so the error file can be
                // read back as data lines.
                fDataError.write(linhaArquivo);
                fDataError.write("\r\n");
            }
        } catch(Exception e) {
            AfvSys.addLog(e);
        }
        return fDataError;
    }

    private String getDiretorioNaoImportados() {
        // Joins the temp directory and "nao_importados" with separators, then turns any "//" or
        // backslash into the platform separator. A null temp directory becomes the text "null"
        // through String.valueOf.
        return new StringBuilder(String.valueOf(AfvSys.getDirTemp())).append(File.separator).append("nao_importados")
                .append(File.separator).toString().replace("//", File.separator)
                .replace("\\", File.separator);
    }

    /**
     * Define o callback de um contador de progresso
     * @param callback
     */
    public void setImportCallback(ImportCallback callback) {
        _importCallback = callback;
    }

    /**
     * Adiciona um campo vazio, desconsiderando o campo enviado pelo arquivo importado.
     */
    public void addEmptyImportField() {
        // Takes up one column position so that the file value there is read but never stored.
        _arrImportFields.add(new ImportField());
    }

    /**
     * Adiciona um campo para importação
     * 
     * @param field
     * @param type
     * @param pk
     */
    public void addImportField(String field, String type, String pk) {
        // The Base64 flag is always false here; a field can still require tagged values through
        // the AfvB64Files list.
        _arrImportFields.add(new ImportField(field, type, pk));
    }

    /**
     * Adiciona um campo para importação contendo o formato opcional
     * 
     * @param field
     * @param type
     * @param pk
     * @param format
     */
    public void addImportField(String field, String type, String pk, String format) {
        _arrImportFields.add(new ImportField(field, type, pk, format));
    }

    /**
     * Adiciona um campo para importação contendo o formato opcional e um 
     * valor padrão para o campo caso o mesmo venha vazio.
     * 
     * @param field
     * @param type
     * @param pk
     * @param format
     * @param defValue
     */
    public void addImportField(String field, String type, String pk, String format, String defValue) {
        _arrImportFields.add(new ImportField(field, type, pk, format, defValue));
    }

    public String getName() {
        return _sqLiteScript.getName();
    }

    protected void addScript(String script) {
        // Added scripts run in createTable after the table is ensured, not during import.
        _arrScripts.add(script);
    }
    
    /**
     * Adiciona um script para a coleção de Scripts que serão executados depois que todos os arquivos forem importados.
     * <p>Obs.: Esta operação não cria uma transação.</p>
     * @param script -> Script a ser configurado.
     */
    protected void addScriptToExecuteAfterImportData(String script) {
        // Order of registration is the order of execution after import.
        _arrScriptsToExecuteAfterImport.add(script);
    }

    /**
     * Inside one transaction it creates the temporary table, copies the rows, drops the original
     * and renames the copy. Each step runs only if the previous ones returned true, and
     * setTransactSucess comes last, reached only when all of them succeeded. When any step fails,
     * the temporary table is dropped in a separate transaction.
     */
    private boolean alterTable(String strTmpTbl, String scriptInsert, String scriptCreate) {
        boolean result = true;

        try {
            scriptCreate = SQLiteTableScripting.formatScript(scriptCreate);
    
            result = result && AfvDta.beginTransact();
            result = result && AfvDta.sqlRun(scriptCreate);
            result = result && AfvDta.sqlRun(scriptInsert);
            result = result && AfvDta.sqlRun("DROP TABLE IF EXISTS " + _sqLiteScript.getName());
            result = result && AfvDta.sqlRun("ALTER TABLE " + strTmpTbl + " RENAME TO " + _sqLiteScript.getName());
            result = result && AfvDta.setTransactSucess();
        } catch(Exception e) {
            AfvSys.addLog(e);
        } finally {
            // The result is true only when a transaction was still open, ended successfully, and
            // every earlier step succeeded.
            result = AfvDta.inTransact() && AfvDta.endTransact() && result;
        }

        if (!result){
            result = AfvDta.sqlRunWithTransact("DROP TABLE IF EXISTS " + strTmpTbl);
        }
        return result;
    }

    private boolean runScripts(final List<String> scriptsArray) {
        // Index 0 is skipped on purpose, since it is the delete script that importData runs
        // itself. Each other script failing is logged, the loop goes on, and the callback reports
        // success.
        return AfvDta.sqlRunAllWithTransact(new AfvDta.AcaTransaction() {
            @Override
            public boolean onTransaction() {
                if(scriptsArray != null) {
                    for(int i = 1; i < scriptsArray.size(); i++) {
                        try {
                            AfvDta.sqlRun(scriptsArray.get(i));
                        } catch(Exception ex) {
                            AfvSys.addLog(ex);
                        }
                    }

                    return true;
                }

                return true;
            }
        });
    }
    
    /**
     * setTotal is called once per file with its line count, and setProgress once per non-blank
     * line with its running number from 1.
     */
    public static interface ImportCallback {
        void setTotal(int total);
        void setProgress(int progress);
    }
    
    /**
     * Classe que gerencia a extração de todos os dados e campos que requerem codificação em B64
     * 
     * @see AfvB64Files#isFieldRequiredInBase64(String, String)
     */
    public final static class AfvB64Files {
        /**
         * Matched without regard to case through an uppercased filter, and moved under its
         * uppercased name.
         */
        private static final String BASE64_FILENAME = "AFVB64.ACA";
        
        /**
         * The application data directory where the field list is kept between runs; null if it
         * could not be resolved.
         */
        private File _defaultApplicationDiretory;
        /**
         * Directory scanned for newly delivered copies; getInstance overwrites it on every call.
         */
        private String _internalDiretoryOfFiles;
        /**
         * Uppercased table name mapped to the set of uppercased field names that must arrive
         * Base64-tagged.
         */
        private HashMap<String, Set<String>> _mapTableAndFieldsFullRequired;
        /**
         * Modification time of the loaded list; 0 means nothing has been loaded yet, which forces
         * the first load.
         */
        private long _lastModificationDateInMilliseconds; 

        private void init(){
            _internalDiretoryOfFiles = "";
            _defaultApplicationDiretory = getApplicationFileDiretory();
            _mapTableAndFieldsFullRequired = new HashMap<String, Set<String>>();
            _lastModificationDateInMilliseconds = 0L;            
        }
        
        private File[] getNewFilesEncodeB64(String diretorioDeDados, String nomeArquivoB64) {
            return new File(diretorioDeDados).listFiles(new AfvUtil.FileFilter(nomeArquivoB64.toUpperCase()));
        }
        
        private File[] getExistsFileEncodeB64(String fileNameB64) {
            return getDefaultApplicationDiretory().listFiles(new AfvUtil.FileFilter(fileNameB64.toUpperCase()));
        }     
        
        private void setLastDateModificationTime(long lastModified) {
            this._lastModificationDateInMilliseconds = lastModified;
        }
        
        private long getLastModifiedDate() {
            return this._lastModificationDateInMilliseconds;
        }
        
        private File getDefaultApplicationDiretory() {
            return _defaultApplicationDiretory;
        }
        
        private void setInternalDirOfFiles(String internalDiretoryOfFiles) {
            this._internalDiretoryOfFiles = internalDiretoryOfFiles;
        }
        
        private String getInternalDiretoryOfFiles(){
            return this._internalDiretoryOfFiles;
        }
        
        /**
         * Identifica se o campo desta tabela requer codificação em B64
         * @param tableName
         * @param fieldName 
         * @return {@link Boolean#TRUE} caso esteja identificado no arquivo.
         */
        public boolean isFieldRequiredInBase64(String tableName, String fieldName) {
            try {
                // Names are compared in uppercase. A null name throws inside the try, which is
                // logged, and the answer is false.
                if(!_mapTableAndFieldsFullRequired.containsKey(tableName.toUpperCase())){
                    return false;
                }
                
                Set<String> listOfFields = _mapTableAndFieldsFullRequired.get(tableName.toUpperCase());
                if(listOfFields != null && listOfFields.contains(fieldName.toUpperCase())) {
                    return true;                
                }                            
            }catch(Exception e){
                AfvSys.addLog(e);
            }
            return false;
        }
        /**
         * Moves a newly delivered copy into the application directory first, so the reload that
         * follows reads it. The map is reloaded only when the stored file's modification time
         * differs from the one last recorded.
         */
        public void checkWithExitsNewB64FileToProcess() {
            try {
                File[] fNewFilesB64 = getNewFilesEncodeB64(getInternalDiretoryOfFiles(), BASE64_FILENAME);
                if(fNewFilesB64 != null && fNewFilesB64.length > 0){
                    moveFileToInternalMemory(fNewFilesB64, BASE64_FILENAME);    
                }
                File[] fFilesB64 = getExistsFileEncodeB64(BASE64_FILENAME);
                if(isCheckLastDateModificationTime(fFilesB64))
                {
                    loadArrayOfTablesAndFields(fFilesB64);
                    setLastDateModificationTime(fFilesB64);
                }
            }catch(Exception e){
                AfvSys.addLog(e);
            }
        }

        /**
         * Records the newest modification time among files whose time differs from the recorded
         * one. For example, recorded 100 with files at 100 and 200 stores 200; if every file
         * matches the recorded time, -1 is stored.
         */
        private void setLastDateModificationTime(File[] fFilesB64) {
            if(fFilesB64 != null && fFilesB64.length > 0) {
                long lastModified = -1L, lastModifTemp = 0L;

                for(File file : fFilesB64) {
                    lastModifTemp = file.lastModified();
                    if(lastModifTemp != getLastModifiedDate()) {
                        lastModified = lastModifTemp > lastModified ? lastModifTemp : lastModified;
                    }
                }
                        
                setLastDateModificationTime(lastModified);
            }
        }

        private boolean isCheckLastDateModificationTime(File[] fFilesB64) {
            boolean isNewFile = false;
            if(fFilesB64 != null && fFilesB64.length > 0) {
                for(File file : fFilesB64) {
                    // True when nothing was loaded yet or any file's time differs. A null or empty
                    // array gives false, so a removed list file leaves the earlier map in place.
                    if(getLastModifiedDate() == 0L || (file != null && file.lastModified() != getLastModifiedDate())) {
                        isNewFile = true;
                        break;
                    }
                }
            }
            return isNewFile;
        }         
        
        /**
         * Clears the map, then reads each line as a table name followed by field names, after
         * whitespace normalization, trimming and uppercasing. For example, "tab|campo1|campo2"
         * maps TAB to {CAMPO1, CAMPO2}. Lines for the same table merge, and a line with an empty
         * first value adds nothing.
         */
        private void loadArrayOfTablesAndFields(File[] fFiles) {
            try {
                _mapTableAndFieldsFullRequired.clear();
                if(fFiles != null && fFiles.length > 0) {
                    for(File file : fFiles){
                        String linhaPosicionada = "";
                        RandomAccessFile fDataFile = null;
                        try {
                            fDataFile = new RandomAccessFile(file, "r");
                            while((linhaPosicionada = fDataFile.readLine()) != null){
                                try {
                                    String[] strVetValues = PATTERN_SPLIT.split(StringUtils.trim(StringUtils.normalizeSpace(linhaPosicionada)));
                                    if(strVetValues != null && strVetValues.length > 0){
                                        String keyField = StringUtils.upperCase(StringUtils.trim(strVetValues[0]));
                                        
                                        if(!StringUtils.isEmpty(keyField)){
                                            if(!_mapTableAndFieldsFullRequired.containsKey(keyField)) {
                                                _mapTableAndFieldsFullRequired.put(keyField, new HashSet<String>());
                                            }
                                        }
                                        
                                        if(strVetValues.length > 1){
                                            for(int valueIndex = 1; valueIndex < strVetValues.length;valueIndex++) {
                                                String fieldName = StringUtils.upperCase(StringUtils.trim(strVetValues[valueIndex]));
                                                if(!StringUtils.isEmpty(fieldName)){
                                                    Set<String> listFields = _mapTableAndFieldsFullRequired.get(keyField);
                                                    if(listFields != null){
                                                        listFields.add(fieldName);
                                                    }                                               
                                                }
                                            }                                    
                                        }
                                    }
                                }catch(Exception ex){
                                    AfvSys.addLog(ex);
                                }
                            }
                        }catch(Exception e){
                            AfvSys.addLog(e);
                        }finally{
                            if(fDataFile != null) {
                                fDataFile.close();
                            }
                        }
                    }
                }                        
            }catch(Exception e){
                AfvSys.addLog(e);
            }
        }

        /**
         * Only files whose name equals the expected name are moved. An existing target is deleted
         * first, or scheduled for deletion at exit; failures of the move are logged.
         */
        private void moveFileToInternalMemory(File[] arrayNewFilesB64, String nomeArquivoB64) {
            try {
                if(arrayNewFilesB64 != null) {
                    for(File fileOrigem : arrayNewFilesB64) {
                        String sArqOrigem = StringUtils.upperCase(fileOrigem.getName());                        
                        if(sArqOrigem.equalsIgnoreCase(nomeArquivoB64)) {
                            File arquivoDestino = new File(getDefaultApplicationDiretory(), sArqOrigem);
                            if(arquivoDestino != null && arquivoDestino.exists() && !arquivoDestino.delete()){
                                arquivoDestino.deleteOnExit();
                            }
                            FileUtils.moveFile(fileOrigem, arquivoDestino);
                        }
                    }
                }
            }catch(Exception e){
                AfvSys.addLog(e);
            }
        }
        
        private File getApplicationFileDiretory() {
            File pathOfInternalDirFile = null;
         
            try {
                // Reads dataDir from the package's ApplicationInfo; on any exception it returns
                // null, and getExistsFileEncodeB64 then fails inside a caught block.
                PackageManager packageManager = AfvSys.getMainContext().getPackageManager();
                String packageName = AfvSys.getMainContext().getPackageName();
                PackageInfo packageInformation = packageManager.getPackageInfo(packageName, 0);
     
                pathOfInternalDirFile = new File(packageInformation.applicationInfo.dataDir);
            } catch (Exception e) {
                AfvSys.addLog(e);
            }
     
            return pathOfInternalDirFile;
        }        
        
        /**
         * Holder class: INSTANCE is created when this class is first used, which the JVM's class
         * initialization makes lazy and thread-safe.
         */
        private static class AfvB64FilesLoader{
            private static final AfvB64Files INSTANCE = new AfvB64Files();
        }
        
        private AfvB64Files() {
            // During the holder's own initialization INSTANCE is still null, so init runs once;
            // any later construction finds it set and throws.
            if(AfvB64FilesLoader.INSTANCE != null){
                throw new IllegalStateException("Already instantiated");
            }else{
                init();
            }
        }
        
        public static AfvB64Files getInstance(String internalDiretoryOfFiles) {
            // Every call replaces the scanned directory; importData calls it for each field with
            // AfvSys.getDirDados(), which is the same directory it imports from.
            AfvB64FilesLoader.INSTANCE.setInternalDirOfFiles(internalDiretoryOfFiles);
            return AfvB64FilesLoader.INSTANCE;
        }
        
    }
}
