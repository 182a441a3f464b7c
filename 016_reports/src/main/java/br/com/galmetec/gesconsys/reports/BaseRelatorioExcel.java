/*
 * Builds a fixed set of named fonts and cell styles for an Apache POI workbook and keeps the
 * styles in a per-instance map, so report code can fetch a style by a string key. createStyles
 * must run on the target workbook before getCellStyles returns anything other than null. It
 * creates the fonts first, then each style, and several styles are cloned from ones built earlier,
 * so the creation order matters. Styles and fonts belong to the workbook passed in, so the map
 * only suits cells of that workbook. Calling createStyles again with another workbook replaces
 * every entry, because the same keys are put again.
 */
package br.com.galmetec.gesconsys.reports;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class BaseRelatorioExcel  {

    /**
     * Key-to-style registry filled by createStyles. The keys are the literal strings passed to
     * put, and they don't always match the local variable names: styleWrapp is stored as
     * "styleWrapped" and styleConcessao as "styleConcessionaria".
     */
    private Map<String,CellStyle> cellStyles = new HashMap<>();

    /**
     * Plain HashMap lookup. It returns null for any key never registered, which includes every key
     * before createStyles has run, so a misspelled key yields null rather than an error.
     */
    public CellStyle getCellStyles(String keyName) {
        return cellStyles.get(keyName);
    }

    /**
     * Registers every style on wb. The fill for styleCabecalho casts the style to XSSFCellStyle,
     * so wb must be XSSF-based; otherwise that cast throws ClassCastException.
     */
    protected void createStyles(Workbook wb){
        // Colour map used only when building the custom RGB fill colour for styleCabecalho.
        IndexedColorMap idxColor = new DefaultIndexedColorMap();
        // Base Font style (normal)
        Font fontBase = wb.createFont();
        // Fonts are created once and shared by reference among styles. fontBase backs most of the
        // plain styles, so changing it later would change every one of them.
        fontBase.setFontHeightInPoints((short)11);
        fontBase.setFontName("Calibri");

        // A 10-point bold header font, one point smaller than fontBase, used by styleHead.
        Font fontHeader = wb.createFont();
        fontHeader.setFontHeightInPoints((short)10);
        fontHeader.setFontName("Calibri");
        fontHeader.setBold(true);

        Font fontTitle = wb.createFont();
        fontTitle.setFontHeightInPoints((short)16);
        fontTitle.setFontName("Calibri");

        // A 12-point black font used only by styleCabecalho.
        Font fontBigHeader = wb.createFont();
        fontBigHeader.setFontHeightInPoints((short)12);
        fontBigHeader.setColor(IndexedColors.BLACK.getIndex());
        fontBigHeader.setFontName("Calibri");

        // A 14-point bold black font that backs the "styleConcessionaria" style.
        Font fontConcessao = wb.createFont();
        fontConcessao.setFontHeightInPoints((short)14);
        fontConcessao.setColor(IndexedColors.BLACK.getIndex());
        fontConcessao.setFontName("Calibri");
        fontConcessao.setBold(true);

        Font fontBig = wb.createFont();
        fontBig.setFontHeightInPoints((short)12);
        fontBig.setFontName("Calibri");

        // An 11-point bold font shared by styleBaseNegrito and styleBoldWrapped.
        Font fontSub = wb.createFont();
        fontSub.setFontHeightInPoints((short)11);
        fontSub.setFontName("Calibri");
        fontSub.setBold(true);

        // It has the same size and face as fontBase but is a separate font object, used only by
        // styleQtd.
        Font fontQtde = wb.createFont();

        fontQtde.setFontHeightInPoints((short)11);
        fontQtde.setFontName("Calibri");

        //***********************************************************
        // Style for cells with black border
        CellStyle styleBorder = wb.createCellStyle();
        // Border-only style. No font, alignment or number format is set, so those stay at the
        // workbook defaults.
        styleBorder.setBorderBottom(BorderStyle.THIN);
        styleBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderLeft(BorderStyle.THIN);
        styleBorder.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderRight(BorderStyle.THIN);
        styleBorder.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleBorder.setBorderTop(BorderStyle.THIN);
        styleBorder.setTopBorderColor(IndexedColors.BLACK.getIndex());
        cellStyles.put("styleBorder", styleBorder);

        //***********************************************************
        // Centered style with grey border on bottom, right and top only
        CellStyle styleBot = wb.createCellStyle();
        // Shares fontBase and centers text horizontally and vertically with wrapping. The left
        // border is never set, so it keeps the default of none.
        styleBot.setFont(fontBase);
        styleBot.setAlignment(HorizontalAlignment.CENTER);
        styleBot.setWrapText(true);
        styleBot.setVerticalAlignment(VerticalAlignment.CENTER);
        styleBot.setBorderBottom(BorderStyle.THIN);
        styleBot.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBot.setBorderRight(BorderStyle.THIN);
        styleBot.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBot.setBorderTop(BorderStyle.THIN);
        styleBot.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleBot", styleBot);

       //***********************************************************
        // Default Style for cells with border color grey
        CellStyle styleBorderCinza = wb.createCellStyle();
        // Grey-bordered base with no font or alignment. styleHead clones it further down, so
        // borders changed here before that point also reach styleHead.
        styleBorderCinza.setBorderBottom(BorderStyle.THIN);
        styleBorderCinza.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderLeft(BorderStyle.THIN);
        styleBorderCinza.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderRight(BorderStyle.THIN);
        styleBorderCinza.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBorderCinza.setBorderTop(BorderStyle.THIN);
        styleBorderCinza.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleBorderCinza", styleBorderCinza);

        //***********************************************************
        // Default Style for cells with font normal
        CellStyle styleBase = wb.createCellStyle();
        // Template for styleBaseCenter, styleData and styleHora, which clone it below. It must be
        // fully configured before those clones, since cloneStyleFrom copies its settings at the
        // moment of the call.
        styleBase.setFont(fontBase);
        styleBase.setAlignment(HorizontalAlignment.LEFT);
        styleBase.setWrapText(true);
        styleBase.setVerticalAlignment(VerticalAlignment.CENTER);
        styleBase.setBorderBottom(BorderStyle.THIN);
        styleBase.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderLeft(BorderStyle.THIN);
        styleBase.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderRight(BorderStyle.THIN);
        styleBase.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBase.setBorderTop(BorderStyle.THIN);
        styleBase.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleBase", styleBase);

        //***********************************************************
        // Style for cells with center content
        CellStyle styleBaseCenter = wb.createCellStyle();
        // cloneStyleFrom copies the font, grey borders, wrapping and vertical centering, so only
        // the horizontal alignment is overridden here.
        styleBaseCenter.cloneStyleFrom(styleBase);;
        styleBaseCenter.setAlignment(HorizontalAlignment.CENTER);
        cellStyles.put("styleBaseCenter", styleBaseCenter);

        //***********************************************************
        // Style for cells with font normal none border
        CellStyle styleSign = wb.createCellStyle();
        // No borders are set on this style. Text is left-aligned and vertically centered with
        // wrapping.
        styleSign.setFont(fontBase);
        styleSign.setAlignment(HorizontalAlignment.LEFT);
        styleSign.setWrapText(true);
        styleSign.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyles.put("styleSign", styleSign);

        //***********************************************************
        // Style for cells with font normal none border, centered at the bottom
        CellStyle styleSign2 = wb.createCellStyle();
        // Differs from styleSign only in its horizontal centering and its bottom vertical
        // placement.
        styleSign2.setFont(fontBase);
        styleSign2.setAlignment(HorizontalAlignment.CENTER);
        styleSign2.setWrapText(true);
        styleSign2.setVerticalAlignment(VerticalAlignment.BOTTOM);
        cellStyles.put("styleSign2", styleSign2);


        // One DataFormat serves every numeric, date and time style below. getFormat returns the
        // index of a format string and adds the string to the workbook the first time, so the
        // repeated "##,##0.00" maps to the same index.
        DataFormat formatter = wb.createDataFormat();
        //***********************************************************
        // Style numeric cells
        CellStyle styleNumerico = wb.createCellStyle();
        styleNumerico.setFont(fontBase);
        styleNumerico.setBorderBottom(BorderStyle.THIN);
        styleNumerico.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderLeft(BorderStyle.THIN);
        styleNumerico.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderRight(BorderStyle.THIN);
        styleNumerico.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setBorderTop(BorderStyle.THIN);
        styleNumerico.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleNumerico.setAlignment(HorizontalAlignment.RIGHT);
        // Groups thousands and shows two decimals. For example, 1234567.891 displays as
        // 1,234,567.89 and 0 as 0.00, with separators shown per the viewer's locale.
        styleNumerico.setDataFormat(formatter.getFormat("##,##0.00"));
        cellStyles.put("styleNumerico", styleNumerico);

        //***********************************************************
        // Style for header cells (bold, centered, grey border)
        CellStyle styleHead = wb.createCellStyle();
        // Starts from the grey borders of styleBorderCinza, then adds the bold 10-point font,
        // centering in both directions and wrapping.
        styleHead.cloneStyleFrom(styleBorderCinza);
        styleHead.setFont(fontHeader);
        styleHead.setAlignment(HorizontalAlignment.CENTER);
        styleHead.setVerticalAlignment(VerticalAlignment.CENTER);
        styleHead.setWrapText(true);
        cellStyles.put("styleHead", styleHead);

        //***********************************************************
        // Style for wrapped text without border
        CellStyle styleWrapp = wb.createCellStyle();
        styleWrapp.setFont(fontBase);
        styleWrapp.setAlignment(HorizontalAlignment.LEFT);
        styleWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
        styleWrapp.setWrapText(true);
        // Stored under "styleWrapped". Its settings are the same as styleSign's, but it is a
        // separate style object with its own key.
        cellStyles.put("styleWrapped", styleWrapp);

        //***********************************************************
        // Header style with grey fill
        CellStyle styleCabecalho = wb.createCellStyle();
        styleCabecalho.setFont(fontBigHeader);
        styleCabecalho.setBorderBottom(BorderStyle.THIN);
        styleCabecalho.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderLeft(BorderStyle.THIN);
        styleCabecalho.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderRight(BorderStyle.THIN);
        styleCabecalho.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setBorderTop(BorderStyle.THIN);
        styleCabecalho.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleCabecalho.setAlignment(HorizontalAlignment.LEFT);
        styleCabecalho.setVerticalAlignment(VerticalAlignment.CENTER);
        styleCabecalho.setWrapText(true);
        ((XSSFCellStyle)styleCabecalho).setFillForegroundColor(
                new XSSFColor(new Color(169, 169, 169), idxColor));
        // The fill colour above is RGB 169,169,169, built through idxColor and set via the XSSF
        // cast. The solid pattern is what makes that foreground colour show as the cell fill;
        // without it, no grey appears.
        styleCabecalho.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyles.put("styleCabecalho", styleCabecalho);

        //***********************************************************
        // Bold, centered style with larger font
        CellStyle styleConcessao = wb.createCellStyle();
        styleConcessao.setFont(fontConcessao);
        styleConcessao.setBorderBottom(BorderStyle.THIN);
        styleConcessao.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleConcessao.setBorderLeft(BorderStyle.THIN);
        styleConcessao.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleConcessao.setBorderRight(BorderStyle.THIN);
        styleConcessao.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleConcessao.setBorderTop(BorderStyle.THIN);
        styleConcessao.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleConcessao.setAlignment(HorizontalAlignment.CENTER);
        styleConcessao.setVerticalAlignment(VerticalAlignment.CENTER);
        styleConcessao.setWrapText(true);
        // Stored under "styleConcessionaria". It gives centered, bold 14-point text with wrapping
        // and grey borders.
        cellStyles.put("styleConcessionaria", styleConcessao);

        //***********************************************************
        // Style for quantity cells with black border
        CellStyle styleQtd = wb.createCellStyle();
        // Black-bordered like styleBorder, but with fontQtde and the same two-decimal number
        // format as styleNumerico. No alignment is set, so the general alignment default applies.
        styleQtd.setFont(fontQtde);
        styleQtd.setBorderBottom(BorderStyle.THIN);
        styleQtd.setBottomBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderLeft(BorderStyle.THIN);
        styleQtd.setLeftBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderRight(BorderStyle.THIN);
        styleQtd.setRightBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setBorderTop(BorderStyle.THIN);
        styleQtd.setTopBorderColor(IndexedColors.BLACK.getIndex());
        styleQtd.setDataFormat(formatter.getFormat("##,##0.00"));
        cellStyles.put("styleQtd", styleQtd);

        //***********************************************************
        // Style for cells with date format
        CellStyle styleData = wb.createCellStyle();
        // Cloned from styleBase to inherit fontBase, vertical centering and wrapping. The borders
        // copied with it are then set to NONE, so date cells show no borders.
        styleData.cloneStyleFrom(styleBase);
        // Uses a two-digit day, then a two-digit month, then a four-digit year. It applies only
        // when the cell holds a date value.
        styleData.setDataFormat(formatter.getFormat("dd/MM/yyyy"));
        styleData.setAlignment(HorizontalAlignment.LEFT);
        styleData.setWrapText(true);
        styleData.setBorderBottom(BorderStyle.NONE);
        styleData.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleData.setBorderLeft(BorderStyle.NONE);
        styleData.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleData.setBorderRight(BorderStyle.NONE);
        styleData.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleData.setBorderTop(BorderStyle.NONE);
        styleData.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleData", styleData);

        //***********************************************************
        // Style for cells with time
        CellStyle styleHora = wb.createCellStyle();
        // Built the same way as styleData; the only difference is the data format.
        styleHora.cloneStyleFrom(styleBase);
        // Uses a 24-hour clock, and mm following HH is read as minutes. For example, a value of
        // 0.75 of a day shows as 18:00.
        styleHora.setDataFormat(formatter.getFormat("HH:mm"));
        styleHora.setAlignment(HorizontalAlignment.LEFT);
        styleHora.setWrapText(true);
        styleHora.setBorderBottom(BorderStyle.NONE);
        styleHora.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleHora.setBorderLeft(BorderStyle.NONE);
        styleHora.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleHora.setBorderRight(BorderStyle.NONE);
        styleHora.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleHora.setBorderTop(BorderStyle.NONE);
        styleHora.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleHora", styleHora);

        //***********************************************************
        // Default style for bold text
        CellStyle styleBaseNegrito = wb.createCellStyle();
        // Bold fontSub with wrapping and no borders. Unlike styleBoldWrapped below, neither
        // horizontal nor vertical alignment is set, so both keep the style defaults.
        styleBaseNegrito.setFont(fontSub);
        styleBaseNegrito.setWrapText(true);
        styleBaseNegrito.setBorderBottom(BorderStyle.NONE);
        styleBaseNegrito.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBaseNegrito.setBorderLeft(BorderStyle.NONE);
        styleBaseNegrito.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBaseNegrito.setBorderRight(BorderStyle.NONE);
        styleBaseNegrito.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        styleBaseNegrito.setBorderTop(BorderStyle.NONE);
        styleBaseNegrito.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        cellStyles.put("styleBaseNegrito", styleBaseNegrito);

        //***********************************************************
        // Style for bold wrapped text without border
        CellStyle styleBoldWrapp = wb.createCellStyle();
        // Same settings as styleWrapped but with the bold fontSub; it is registered as
        // "styleBoldWrapped".
        styleBoldWrapp.setFont(fontSub);
        styleBoldWrapp.setAlignment(HorizontalAlignment.LEFT);
        styleBoldWrapp.setVerticalAlignment(VerticalAlignment.CENTER);
        styleBoldWrapp.setWrapText(true);
        cellStyles.put("styleBoldWrapped", styleBoldWrapp);
    }
}
