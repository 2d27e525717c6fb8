/*
 * Carries the state of one Shapefile processing run. build fixes the input path and target
 * coordinate system from a ShpParseParameter, and preprocessing later fills in the .shp file list
 * and the extraction directory. Parsers such as Shp2GeojsonParser read that list, so it must be
 * set before parsing runs.
 */
package cn.cyvedor.lgis.tools.vector.parser;

import cn.cyvedor.lgis.file.FileType;
import cn.cyvedor.lgis.file.FileUtil;

import java.nio.file.Path;
import java.util.List;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * 类描述：Shp文件处理参数，由预处理填入shp文件列表和解压目录
 */
public class ShpProcessorParameter {

    private final Path inputFilePath;

    private final CoordinateReferenceSystem targetCrs;

    /**
     * Null until setShpFilePathList is called.
     */
    private List<Path> shpFilePathList;

    private Path decompressionDirPath;

    private ShpProcessorParameter(Path inputFilePath, CoordinateReferenceSystem targetCrs) {
        this.inputFilePath = inputFilePath;
        this.targetCrs = targetCrs;
    }

    public static ShpProcessorParameter build(ShpParseParameter parseParameter) {
        return new ShpProcessorParameter(parseParameter.getFilePath(), parseParameter.getTargetCrs());
    }

    public Path getInputFilePath() {
        return inputFilePath;
    }

    public CoordinateReferenceSystem getTargetCrs() {
        return targetCrs;
    }

    public List<Path> getShpFilePathList() {
        return shpFilePathList;
    }

    public void setShpFilePathList(List<Path> shpFilePathList) {
        this.shpFilePathList = shpFilePathList;
    }

    public Path getDecompressionDirPath() {
        return decompressionDirPath;
    }

    public void setDecompressionDirPath(Path decompressionDirPath) {
        this.decompressionDirPath = decompressionDirPath;
    }

    /**
     * Judged from the input path through FileUtil.validateFileType, so it can be checked before
     * any extraction.
     */
    public boolean isZip() {
        return FileUtil.validateFileType(inputFilePath, FileType.ZIP);
    }
}
