/*
 * Holds in a final field the OpenGIS coordinate reference system that a vector conversion targets;
 * the constructor stores whatever it gets, including null.
 */
package cn.cyvedor.lgis.vector.params;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Vector Convert Parameter object
 */
public class VectorConvertParam {

    /**
     * target coordinate reference system
     */
    private final CoordinateReferenceSystem targetCrs;

    public VectorConvertParam(CoordinateReferenceSystem targetCrs) {
        this.targetCrs = targetCrs;
    }

    public CoordinateReferenceSystem getTargetCrs() {
        return targetCrs;
    }
}
