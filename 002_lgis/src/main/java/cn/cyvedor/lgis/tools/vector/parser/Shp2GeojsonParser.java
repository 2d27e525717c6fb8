/*
 * Converts each .shp path that preprocessing stored in the processor parameter into one
 * GeojsonContent. FeatureJSON serialises the features returned by readAndTransform, and
 * readAttributeField supplies that file's attribute fields. Results follow the order of the path
 * list.
 */
package cn.cyvedor.lgis.tools.vector.parser;

import cn.cyvedor.lgis.exception.ShpParserRuntimeException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.geotools.geojson.feature.FeatureJSON;

/**
 * 类描述：Shp文件解析为GeoJSON，每个.shp文件对应一个GeojsonContent
 */
public class Shp2GeojsonParser extends ShpParser<List<GeojsonContent>> {

    public Shp2GeojsonParser(ShpParseParameter parseParameter) {
        super(parseParameter);
    }

    @Override
    List<GeojsonContent> parseShapefile() {
        List<GeojsonContent> geojsonContentList = new ArrayList<>();
        try {
            for (Path shpFilePath : this.processorParameter.getShpFilePathList()) {
                StringWriter geojson = new StringWriter();
                new FeatureJSON().writeFeatureCollection(readAndTransform(shpFilePath), geojson);
                geojsonContentList.add(new GeojsonContent(geojson.toString(), readAttributeField(shpFilePath)));
            }
        } catch (IOException exception) {
            // An I/O failure on any file discards the results already built for the others. It
            // surfaces as an unchecked ShpParserRuntimeException that carries only the message
            // text.
            throw new ShpParserRuntimeException("Shapefile文件解析失败，" + exception.getMessage());
        }
        return geojsonContentList;
    }
}
