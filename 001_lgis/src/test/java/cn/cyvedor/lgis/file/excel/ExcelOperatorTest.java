/*
 * Tests ExcelOperator.readAsTree on a small workbook built in memory, read once from a file path
 * and once from an upload. Each row becomes a path from a root to a leaf, rows with equal leading
 * values share nodes, and a merged cell lends its value to every row it covers.
 */
package cn.cyvedor.lgis.file.excel;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockMultipartFile;

class ExcelOperatorTest {

    /** Title row, then rows whose first column is merged over the first two. */
    private static byte[] workbook() throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // Row 0 is the title. Row 2 has a blank first cell and only two columns, and row 4
            // repeats 湖北 and 武汉 so that equal values must merge into one node.
            String[][] rows = {{"省", "市", "区"}, {"湖北", "武汉", "江岸"}, {null, "宜昌"}, {"湖南", "长沙"}, {"湖北", "武汉", "洪山"}};
            for (int index = 0; index < rows.length; index++) {
                Row row = sheet.createRow(index);
                for (int column = 0; column < rows[index].length; column++) {
                    // as in a file saved by Excel, the cells that a merge covers are there, blank
                    if (rows[index][column] != null) {
                        row.createCell(column).setCellValue(rows[index][column]);
                    } else {
                        row.createCell(column);
                    }
                }
            }
            // Merges column 0 over rows 1 and 2, so row 2's blank first cell reads as 湖北, and 宜昌
            // lands under 湖北 beside 武汉.
            sheet.addMergedRegion(new CellRangeAddress(1, 2, 0, 0));
            workbook.write(out);
            return out.toByteArray();
        }
    }

    /** Whether this process still holds the file open, read off /proc/self/fd. */
    private static boolean isOpen(Path file) throws IOException {
        // Compares against the real path because the links under /proc/self/fd name resolved
        // files; the check works only where /proc exists, as on Linux.
        Path realFile = file.toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).equals(realFile);
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            });
        }
    }

    @Test
    void readsASheetAsATreeFromAPathAndAnUpload(@TempDir Path dir) throws IOException {
        Path excel = Files.write(dir.resolve("areas.xlsx"), workbook());

        List<ExcelTreeItem> tree = ExcelOperator.readAsTree(excel, 0, true);
        // readAsTree must have closed the workbook file by the time it returns.
        assertThat(isOpen(excel)).isFalse();

        assertThat(tree).extracting(ExcelTreeItem::getValue).containsExactly("湖北", "湖南");
        assertThat(tree.get(0).getChildren()).extracting(ExcelTreeItem::getValue).containsExactly("武汉", "宜昌");
        assertThat(tree.get(0).getChildren().get(0).getChildren()).extracting(ExcelTreeItem::getValue).containsExactly("江岸", "洪山");
        assertThat(tree.get(1).getChildren()).extracting(ExcelTreeItem::getValue).containsExactly("长沙");

        List<ExcelTreeItem> uploaded = ExcelOperator.readAsTree(new MockMultipartFile("file", "areas.xlsx", null, workbook()), 0, false);
        // With the title row kept, 省 becomes a root ahead of the two provinces.
        assertThat(uploaded).extracting(ExcelTreeItem::getValue).containsExactly("省", "湖北", "湖南");
    }
}
