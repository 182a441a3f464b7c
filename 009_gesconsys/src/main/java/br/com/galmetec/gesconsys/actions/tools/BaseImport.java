package br.com.galmetec.gesconsys.actions.tools;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Base das importações de planilhas.
 */
public abstract class BaseImport {

	/** Abre a planilha, .xls ou .xlsx, conforme o conteúdo do arquivo. */
	protected Workbook createWorkbook(InputStream istream) throws IOException {
		return WorkbookFactory.create(istream);
	}
}
