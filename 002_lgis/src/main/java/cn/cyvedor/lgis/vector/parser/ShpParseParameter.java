/*
 * Holds the input path, either a .shp file or a ZIP, and the CRS to reproject into; ShpParser
 * converts it once, in its constructor, into the mutable processor parameter.
 */
package cn.cyvedor.lgis.vector.parser;

import java.nio.file.Path;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShpParseParameter {
  /**
   * 输入文件路径
   */
  private final Path filePath;
  /**
   * 目标CRS
   */
  private final CoordinateReferenceSystem targetCrs;

  public ShpParseParameter(Path filePath, CoordinateReferenceSystem targetCrs) {
    this.filePath = filePath;
    this.targetCrs = targetCrs;
  }

  public Path getFilePath() {
    return filePath;
  }

  public CoordinateReferenceSystem getTargetCrs() {
    return targetCrs;
  }

}
