/*
 * Turns the WKT strings and attribute maps of a Wkt2ShpGeneratorParam into the GeneratorContent
 * that ShpGenerator writes, and leaves the geometry type to subclasses. buildGeneratorContent
 * shortens field names, rebuilds each value map in field order under the shortened keys, and
 * parses every WKT string. It keeps list order, so the i-th geometry still pairs with the i-th
 * value map.
 */
package cn.cyvedor.lgis.tools.vector.generator.wkt;

import cn.cyvedor.lgis.tools.exception.ShpGeneratorValidationException;
import cn.cyvedor.lgis.tools.vector.generator.GeneratorContent;
import cn.cyvedor.lgis.tools.vector.generator.ShpField;
import cn.cyvedor.lgis.tools.vector.generator.ShpGenerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * WKT 转 Shp 的生成器，几何类型由子类指定
 */
public abstract class Wkt2ShpGenerator extends ShpGenerator {

    private final Wkt2ShpGeneratorParam generatorParam;

    protected Wkt2ShpGenerator(Path shpFilePath, Wkt2ShpGeneratorParam generatorParam) {
        super(shpFilePath);
        this.generatorParam = generatorParam;
    }

    @Override
    protected GeneratorContent buildGeneratorContent() {
        // 字段名称按 DBF 的长度限制缩短，属性值的键同样缩短
        List<ShpField> fieldList = this.generatorParam.getFieldList().stream()
                .map(item -> new ShpField(cutFieldName(item.getName()), item.getAlias(), item.getType()))
                .collect(Collectors.toList());

        List<HashMap<String, Object>> valueList = new ArrayList<>();
        for (Map<String, Object> value : this.generatorParam.getValueList()) {
            // 按字段顺序存放属性值，缺少的属性值为 null，由校验拒绝
            HashMap<String, Object> orderedValue = new LinkedHashMap<>();
            for (ShpField shpField : this.generatorParam.getFieldList()) {
                // The lookup uses the original name because the input maps are keyed by uncut
                // names; only the stored key is shortened.
                orderedValue.put(cutFieldName(shpField.getName()), value.get(shpField.getName()));
            }
            valueList.add(orderedValue);
        }

        // One reader built on the GeoTools default geometry factory parses every string.
        WKTReader reader = new WKTReader(JTSFactoryFinder.getGeometryFactory());
        List<Geometry> geometryList = new ArrayList<>();
        for (String wkt : this.generatorParam.getWktList()) {
            try {
                geometryList.add(reader.read(wkt));
            } catch (ParseException exception) {
                // The first unparseable WKT string stops the whole build, so no content is
                // returned for any entry.
                throw new ShpGeneratorValidationException("WKT格式校验失败，请检查输入数据");
            }
        }
        return new GeneratorContent(geometryList, fieldList, valueList, this.generatorParam.getCrs());
    }
}
