/*
 * Carries the inputs for one ShpParser run: the file to read, the coordinate system the features
 * should end up in, and whether the input and any extraction directory are deleted afterwards. The
 * two-argument constructor leaves deletion switched on because the field starts as true. The
 * three-argument constructor sets it explicitly.
 */
package cn.cyvedor.lgis.tools.vector.parser;

import java.nio.file.Path;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 类描述：矢量文件解析参数
 */
public class ShpParseParameter {

    /**
     * 输入文件
     */
    private final Path filePath;

    /**
     * 目标坐标系
     */
    private final CoordinateReferenceSystem targetCrs;

    /**
     * 解析完成后是否删除相关联的文件
     */
    private boolean deleteFileWhenDone = true;

    public ShpParseParameter(Path filePath, CoordinateReferenceSystem targetCrs) {
        this.filePath = filePath;
        this.targetCrs = targetCrs;
    }

    public ShpParseParameter(Path filePath,
                             CoordinateReferenceSystem targetCrs,
                             boolean deleteFileWhenDone) {
        this.filePath = filePath;
        this.targetCrs = targetCrs;
        this.deleteFileWhenDone = deleteFileWhenDone;
    }

    public Path getFilePath() {
        return filePath;
    }

    public CoordinateReferenceSystem getTargetCrs() {
        return targetCrs;
    }

    public boolean getDeleteFileWhenDone() {
        return deleteFileWhenDone;
    }
}
