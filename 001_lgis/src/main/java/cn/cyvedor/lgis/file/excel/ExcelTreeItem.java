/*
 * Holds one node of a tree read from a spreadsheet: a fixed cell value and a mutable list of
 * children that callers fill in place.
 */
package cn.cyvedor.lgis.file.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel 树节点：单元格的值及其子节点
 */
public class ExcelTreeItem {

    private final String value;

    private final List<ExcelTreeItem> children = new ArrayList<>();

    public ExcelTreeItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public List<ExcelTreeItem> getChildren() {
        return children;
    }
}
