/*
 * Holds the GeoTools WGS84 geographic reference system as a constant; the private constructor
 * prevents instances.
 */
package cn.cyvedor.lgis.util.crs;

import org.geotools.referencing.crs.DefaultGeographicCRS;

/**
 * 地理坐标系统
 */
public class GeographicCRS implements CRS {

    private GeographicCRS() {
    }

    /**
     * WGS84坐标系统
     */
    public static final DefaultGeographicCRS WGS84 = DefaultGeographicCRS.WGS84;

}
