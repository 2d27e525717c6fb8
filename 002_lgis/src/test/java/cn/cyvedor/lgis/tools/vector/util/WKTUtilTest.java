/*
 * Checks the WKT helpers and the CRS helper. One test joins WKT strings into a single geometry.
 * Another decodes Base64 WKB, merges the polygons and drops everything else. A third reprojects a
 * Web Mercator point to WGS84. Inputs are built with JTS readers and writers, so each expectation
 * can be traced back to plain WKT.
 */
package cn.cyvedor.lgis.tools.vector.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import cn.cyvedor.lgis.crs.CRSUtil;
import cn.cyvedor.lgis.util.crs.GeographicCRS;

import java.util.Base64;
import java.util.List;

import org.geotools.referencing.CRS;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

class WKTUtilTest {

    @Test
    void joinsPointsAndPolygonsIntoOneWkt() throws Exception {
        WKTReader reader = new WKTReader();
        assertThat(WKTUtil.asOne(List.of("POINT (1 2)"))).isEqualTo("POINT (1 2)");
        // Two WKT points are wrapped into one MULTIPOINT, while a single point comes back
        // unchanged.
        assertThat(WKTUtil.asOne(List.of("POINT (1 2)", "POINT (3 4)"))).isEqualTo("MULTIPOINT ((1 2), (3 4))");
        String polygons = WKTUtil.asOne(List.of("MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)))", "MULTIPOLYGON (((5 5, 6 5, 6 6, 5 5)))"));
        // The result is compared as parsed geometry with equalsExact, so only coordinates and
        // their order count, not the text formatting.
        assertThat(reader.read(polygons).equalsExact(reader.read("MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 5)))"))).isTrue();
        // Plain POLYGON inputs are promoted as well, giving the same MULTIPOLYGON as the
        // multipolygon inputs above.
        String singlePolygons = WKTUtil.asOne(List.of("POLYGON ((0 0, 1 0, 1 1, 0 0))", "POLYGON ((5 5, 6 5, 6 6, 5 5))"));
        assertThat(reader.read(singlePolygons).equalsExact(reader.read("MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 5)))"))).isTrue();
    }

    @Test
    void mergesBase64WkbPolygonsAndKeepsOnlyPolygons() throws Exception {
        WKTReader reader = new WKTReader();
        WKBWriter writer = new WKBWriter();
        // The middle entry encodes a point, and the expected result below holds only the two
        // polygons, so non-polygons are left out of the merge.
        List<String> wkb = List.of(
                Base64.getEncoder().encodeToString(writer.write(reader.read("POLYGON ((0 0, 1 0, 1 1, 0 0))"))),
                Base64.getEncoder().encodeToString(writer.write(reader.read("POINT (9 9)"))),
                Base64.getEncoder().encodeToString(writer.write(reader.read("POLYGON ((5 5, 6 5, 6 6, 5 5))"))));

        assertThat(WKTUtil.mergeWkb2Wkt(wkb)).isEqualTo("MULTIPOLYGON (((0 0, 1 0, 1 1, 0 0)), ((5 5, 6 5, 6 6, 5 5)))");
        // This is the other WKTUtil in cn.cyvedor.lgis.util; it writes a point back as plain WKT.
        assertThat(cn.cyvedor.lgis.util.WKTUtil.geometry2wkt(reader.read("POINT (9 9)"))).isEqualTo("POINT (9 9)");
    }

    @Test
    void reprojectsToWgs84() throws Exception {
        // These are the Web Mercator metres for 1° east and 1° north: x = 6378137 × π / 180 ≈
        // 111319.49.
        Geometry mercator = new WKTReader().read("POINT (111319.49079327357 111325.14286638486)");

        Point wgs84 = (Point) CRSUtil.transform(mercator, CRS.decode("EPSG:3857"), GeographicCRS.WGS84);

        assertThat(wgs84.getX()).isCloseTo(1, within(1e-9));
        assertThat(wgs84.getY()).isCloseTo(1, within(1e-6));
        // Two different CRS definitions must not compare equal.
        assertThat(CRSUtil.equals(GeographicCRS.WGS84, CRS.decode("EPSG:3857"))).isFalse();
    }
}
