package br.com.galmetec.gesconsys.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galmetec.gesconsys.beans.shared.Demanda;
import br.com.galmetec.gesconsys.beans.shared.ProcessoImportacao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each sheet line is one revision of its process; a line that cannot be stored is reported with its line
 * number, and the same process and revision twice in one sheet refuses the second line.
 */
@SpringBootTest
@Transactional
class ImportacaoFaixaDominioHelperTest {

    @Autowired
    ImportacaoFaixaDominioHelper importacaoFaixaDominioHelper;

    @Test
    void linhaSemDataERevisaoRepetidaSaoRecusadas() throws Exception {
        ByteArrayOutputStream planilha = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Demandas");
            // The header is followed by the same process and revision twice.
            String[][] linhas = {{"Processo", "REV", "Título"}, {"FXD-TESTE-1", "1", "Acesso"}, {"FXD-TESTE-1", "1", "Acesso"}};
            for (int i = 0; i < linhas.length; i++) {
                Row row = sheet.createRow(i);
                for (int c = 0; c < linhas[i].length; c++) {
                    row.createCell(c).setCellValue(linhas[i][c]);
                }
            }
            wb.write(planilha);
        }

        ProcessoImportacao<Demanda> processo = importacaoFaixaDominioHelper.importarDemandas(999, "admin",
                new ByteArrayInputStream(planilha.toByteArray()));

        // Two data lines are processed and none imported; the header is not counted.
        assertEquals(2, processo.getLinhasProcessadas());
        assertEquals(0, processo.getLinhasImportadas());
        assertTrue(processo.getErros().stream().anyMatch(e -> e.startsWith("Linha 2: ") && e.contains("Data Entrada")),
                processo.getErros().toString());
        assertTrue(processo.getErros().stream().anyMatch(e -> e.startsWith("Linha 3: ") && e.contains("já apareceu na linha 2")),
                processo.getErros().toString());
    }
}
