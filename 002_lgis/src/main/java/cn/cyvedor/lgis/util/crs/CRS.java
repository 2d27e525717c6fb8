package cn.cyvedor.lgis.util.crs;

/**
 * 坐标系统
 */
public interface CRS {
}
