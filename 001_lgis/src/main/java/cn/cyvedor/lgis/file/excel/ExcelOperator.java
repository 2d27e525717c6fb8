/*
 * Reads one sheet of a workbook, given as a file or an upload, into a list of ExcelTreeItem trees.
 * Each row is a path: its first-column value picks or creates a root, and each following non-empty
 * cell picks or creates a child of the previous node, so rows sharing leading values share nodes.
 * Cells inside a merged region read the region's top-left value.
 */
package cn.cyvedor.lgis.file.excel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

public class ExcelOperator {

    private ExcelOperator() {
    }

    /**
     * sheetIndex is zero-based, as in POI's getSheetAt, and a null firstRowIsTitle counts as
     * false.
     */
    public static List<ExcelTreeItem> readAsTree(Path excelFilePath, Integer sheetIndex, Boolean firstRowIsTitle) throws IOException {
        try (Workbook workbook = generateWorkbook(excelFilePath)) {
            return readContentAsTree(workbook, sheetIndex, firstRowIsTitle);
        }
    }

    public static List<ExcelTreeItem> readAsTree(MultipartFile multipartFile, Integer sheetIndex, Boolean firstRowIsTitle) throws IOException {
        try (Workbook workbook = generateWorkbook(multipartFile)) {
            return readContentAsTree(workbook, sheetIndex, firstRowIsTitle);
        }
    }

    private static Workbook generateWorkbook(MultipartFile multipartFile) throws IOException {
        // WorkbookFactory builds the full workbook from the stream, so the stream can be closed
        // once create returns.
        try (InputStream inputStream = multipartFile.getInputStream()) {
            return WorkbookFactory.create(inputStream);
        }
    }

    private static Workbook generateWorkbook(Path excelFilePath) throws IOException {
        // Read-only, so closing the workbook never writes the removed title row back to the file.
        return WorkbookFactory.create(excelFilePath.toFile(), null, true);
    }

    /**
     * 将表格内容读取为树：每行第一列为根节点，其后各列依次为上一列的子节点。
     */
    private static List<ExcelTreeItem> readContentAsTree(Workbook workbook, Integer sheetIndex, Boolean firstRowIsTitle) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        List<ExcelTreeItem> excelTreeItemList = new ArrayList<>();
        ExcelTreeItem tempItem;
        if (Boolean.TRUE.equals(firstRowIsTitle)) {
            // Removing row 0 in memory makes the row loop skip the title; a merged region that
            // starts in that row then reads as empty.
            sheet.removeRow(sheet.getRow(0));
        }
        for (Row row : sheet) {
            tempItem = null;
            for (Cell cell : row) {
                String cellValue = readCellValueAsString(sheet, cell);
                // Empty cells leave the current parent unchanged, so a value after a gap attaches
                // to the last non-empty cell to its left.
                if (!StringUtils.hasLength(cellValue)) {
                    continue;
                }
                if (cell.getColumnIndex() == 0) {
                    // A root is reused when its value equals this row's first cell, otherwise
                    // appended; rows "A|B|C" and "A|B|D" give one root A whose child B has
                    // children C and D.
                    tempItem = excelTreeItemList.stream().filter(item -> Objects.equals(item.getValue(), cellValue)).findAny().orElseGet(() -> {
                        excelTreeItemList.add(new ExcelTreeItem(cellValue));
                        return excelTreeItemList.get(excelTreeItemList.size() - 1);
                    });
                    continue;
                }
                // A non-first cell relies on a non-empty first-column value earlier in the same
                // row to set the parent.
                assert tempItem != null;
                // Only the current node's children are searched, so the same value under different
                // parents makes separate nodes.
                ExcelTreeItem excelTreeItem = tempItem.getChildren().stream().filter(item -> Objects.equals(item.getValue(), cellValue)).findAny().orElse(null);
                if (excelTreeItem == null) {
                    excelTreeItem = new ExcelTreeItem(cellValue);
                    tempItem.getChildren().add(excelTreeItem);
                }
                tempItem = excelTreeItem;
            }
        }
        return excelTreeItemList;
    }

    /**
     * 读取 Excel 单元格的值，如果单元格是合并单元格，则返回主单元格的值；否则返回当前单元格的值。
     *
     * @param sheet Excel 表格
     * @param cell  当前单元格
     * @return Excel 单元格的值
     */
    private static String readCellValueAsString(Sheet sheet, Cell cell) {
        String cellValue = readCellValueAsString(cell);

        CellAddress cellAddress = cell.getAddress();
        if (isMergedCell(sheet, cellAddress)) {
            CellAddress mergedRegionCellAddress = getMergedRegionCellAddress(sheet, cellAddress);
            if (mergedRegionCellAddress != null) {
                // getRow may return null for a removed title row, and getCell for the top-left
                // cell; both read as an empty string.
                Row mergedRegionRow = sheet.getRow(mergedRegionCellAddress.getRow());
                cellValue = mergedRegionRow == null ? "" : readCellValueAsString(mergedRegionRow.getCell(mergedRegionCellAddress.getColumn()));
            }
        }

        return cellValue;
    }

    /**
     * 读取 Excel 单元格的值。
     *
     * @param cell Excel 单元格
     * @return Excel 单元格的值
     */
    private static String readCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        } else if (cell.getCellType() == CellType.STRING) {
            return cell.getStringCellValue();
        } else if (cell.getCellType() == CellType.BOOLEAN) {
            return String.valueOf(cell.getBooleanCellValue());
        } else if (cell.getCellType() == CellType.FORMULA) {
            // A formula cell yields its formula text, such as "SUM(A1:A2)", not the computed
            // result.
            return cell.getCellFormula();
        } else if (cell.getCellType() == CellType.NUMERIC) {
            // Numbers come back in Java's double form, so a cell holding 3 reads "3.0" and does
            // not match a text cell "3".
            return String.valueOf(cell.getNumericCellValue());
        }

        // Blank, error and other cell types read as an empty string, which the tree builder skips.
        return "";
    }

    /**
     * 判断指定地址的单元格是否为合并单元格。
     *
     * @param sheet       Excel 表格
     * @param cellAddress 单元格地址
     * @return 是否为合并单元格
     */
    private static boolean isMergedCell(Sheet sheet, CellAddress cellAddress) {
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            if (region.isInRange(cellAddress)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取合并单元格区域的主单元格地址。
     *
     * @param sheet       Excel 表格
     * @param cellAddress 单元格地址
     * @return 主单元格地址
     */
    private static CellAddress getMergedRegionCellAddress(Sheet sheet, CellAddress cellAddress) {
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress region = sheet.getMergedRegion(i);
            if (region.isInRange(cellAddress)) {
                // The first region that contains the address is used; a region B2:C3 gives the
                // zero-based row 1, column 1 for each of its four cells.
                return new CellAddress(region.getFirstRow(), region.getFirstColumn());
            }
        }

        return null;
    }

}
