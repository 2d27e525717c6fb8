/*
 * Part of the stand-in for GeoTools gt-shapefile (see ShapefileDataStore): reads and writes the
 * files of one shapefile. .shp and .shx: null, Point, MultiPoint, PolyLine and Polygon records
 * (the Z and M variants are read in 2D); .dbf: character, numeric, floating, logical and date
 * fields in the store's charset; .prj: the CRS as WKT.
 */
package org.geotools.data.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.geotools.feature.AttributeTypeBuilder;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.feature.type.Name;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

final class ShapefileFiles {

    private static final int NULL_SHAPE = 0;
    private static final int POINT = 1;
    private static final int POLYLINE = 3;
    private static final int POLYGON = 5;
    private static final int MULTIPOINT = 8;

    private static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();

    private ShapefileFiles() {
    }

    /** One .dbf field: its name, type letter, width and decimal count. */
    private record DbfField(String name, char type, int length, int decimals) {

        static DbfField of(String name, Class<?> binding) {
            if (binding == Integer.class || binding == Short.class || binding == Byte.class) {
                return new DbfField(name, 'N', 9, 0);
            } else if (binding == Long.class) {
                return new DbfField(name, 'N', 19, 0);
            } else if (Number.class.isAssignableFrom(binding)) {
                return new DbfField(name, 'N', 33, 15);
            } else if (binding == Boolean.class) {
                return new DbfField(name, 'L', 1, 0);
            } else if (Date.class.isAssignableFrom(binding)) {
                return new DbfField(name, 'D', 8, 0);
            }
            return new DbfField(name, 'C', 254, 0);
        }

        Class<?> binding() {
            switch (type) {
                case 'N':
                case 'F':
                    return decimals > 0 || type == 'F' ? Double.class : length < 10 ? Integer.class : Long.class;
                case 'L':
                    return Boolean.class;
                case 'D':
                    return Date.class;
                default:
                    return String.class;
            }
        }

        Object read(byte[] raw, Charset charset) {
            String text = new String(raw, charset).trim();
            Class<?> binding = binding();
            if (binding == String.class) {
                return text;
            }
            // blank, overflowed ("***") and unknown ("?") values are null
            if (text.isEmpty() || text.startsWith("*") || text.startsWith("?")) {
                return null;
            }
            try {
                if (binding == Integer.class) {
                    return Integer.valueOf(text);
                } else if (binding == Long.class) {
                    return Long.valueOf(text);
                } else if (binding == Double.class) {
                    return Double.valueOf(text);
                } else if (binding == Boolean.class) {
                    return "TtYy".indexOf(text.charAt(0)) >= 0;
                }
                LocalDate date = LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE);
                return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (RuntimeException unreadable) {
                return null;
            }
        }

        /** The value as exactly {@code length} bytes: numbers right-aligned, the rest left-aligned. */
        byte[] format(Object value, Charset charset) {
            byte[] out = new byte[length];
            Arrays.fill(out, (byte) ' ');
            if (value == null) {
                return out;
            }
            byte[] text;
            if (type == 'N') {
                Number number = (Number) value;
                String digits = decimals > 0
                        ? String.format(Locale.ROOT, "%." + decimals + "f", number.doubleValue())
                        : String.valueOf(number.longValue());
                if (digits.length() > length) {
                    Arrays.fill(out, (byte) '*');
                    return out;
                }
                text = digits.getBytes(charset);
                System.arraycopy(text, 0, out, length - text.length, text.length);
                return out;
            } else if (type == 'L') {
                text = new byte[] {(byte) ((Boolean) value ? 'T' : 'F')};
            } else if (type == 'D') {
                text = new SimpleDateFormat("yyyyMMdd").format((Date) value).getBytes(charset);
            } else {
                text = value.toString().getBytes(charset);
            }
            System.arraycopy(text, 0, out, 0, Math.min(length, text.length));
            return out;
        }
    }

    static SimpleFeatureType readSchema(ShapefileDataStore store, Name typeName) throws IOException {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(typeName);
        Path prj = store.sibling(".prj");
        if (Files.exists(prj)) {
            try {
                builder.setCRS(CRS.parseWKT(Files.readString(prj).trim()));
            } catch (FactoryException exception) {
                throw new IOException("Unreadable .prj: " + exception.getMessage(), exception);
            }
        }
        builder.add("the_geom", geometryBinding(read(store.sibling(".shp")).getInt(32) % 10));
        // each attribute type is named after its binding (String, Integer, Double, Date), not the field
        AttributeTypeBuilder attributeBuilder = new AttributeTypeBuilder();
        for (DbfField field : readDbfFields(read(store.sibling(".dbf")), store.getCharset())) {
            attributeBuilder.setBinding(field.binding());
            builder.add(attributeBuilder.buildDescriptor(field.name()));
        }
        return builder.buildFeatureType();
    }

    /**
     * Every record is decoded into one in-memory list in a single call, unlike GeoTools, whose
     * feature readers stream records from the files one at a time.
     */
    static List<SimpleFeature> readFeatures(ShapefileDataStore store, SimpleFeatureType schema) throws IOException {
        ByteBuffer shp = read(store.sibling(".shp"));
        ByteBuffer dbf = read(store.sibling(".dbf"));
        List<DbfField> fields = readDbfFields(dbf, store.getCharset());
        int recordCount = dbf.getInt(4);
        int headerLength = dbf.getShort(8) & 0xFFFF;
        int recordLength = dbf.getShort(10) & 0xFFFF;

        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(schema);
        List<SimpleFeature> features = new ArrayList<>();
        int offset = 100;
        for (int index = 0; offset + 8 <= shp.limit(); index++) {
            builder.add(readGeometry(shp, offset + 8));
            if (index < recordCount) {
                int position = headerLength + index * recordLength + 1;
                for (DbfField field : fields) {
                    byte[] raw = new byte[field.length()];
                    dbf.get(position, raw);
                    builder.add(field.read(raw, store.getCharset()));
                    position += field.length();
                }
            }
            features.add(builder.buildFeature(schema.getTypeName() + "." + (index + 1)));
            offset += 8 + Integer.reverseBytes(shp.getInt(offset + 4)) * 2;
        }
        return features;
    }

    /**
     * The .shp, .shx and .dbf files are rebuilt whole from the given list in one pass, unlike
     * GeoTools, which writes features incrementally through a feature writer.
     */
    static void write(ShapefileDataStore store, SimpleFeatureType schema, List<SimpleFeature> features) throws IOException {
        int shapeType = shapeType(schema.getGeometryDescriptor().getType().getBinding());
        List<byte[]> records = new ArrayList<>();
        Envelope bounds = new Envelope();
        for (SimpleFeature feature : features) {
            Geometry geometry = (Geometry) feature.getDefaultGeometry();
            records.add(encode(geometry, shapeType));
            if (geometry != null) {
                bounds.expandToInclude(geometry.getEnvelopeInternal());
            }
        }

        ByteBuffer shp = header(100 + records.stream().mapToInt(record -> 8 + record.length).sum(), shapeType, bounds);
        ByteBuffer shx = header(100 + 8 * records.size(), shapeType, bounds);
        for (int index = 0; index < records.size(); index++) {
            byte[] record = records.get(index);
            shx.putInt(Integer.reverseBytes(shp.position() / 2)).putInt(Integer.reverseBytes(record.length / 2));
            shp.putInt(Integer.reverseBytes(index + 1)).putInt(Integer.reverseBytes(record.length / 2)).put(record);
        }
        Files.write(store.sibling(".shp"), shp.array());
        Files.write(store.sibling(".shx"), shx.array());
        Files.write(store.sibling(".dbf"), dbf(schema, features, store.getCharset()));
        CoordinateReferenceSystem crs = schema.getCoordinateReferenceSystem();
        if (crs != null) {
            Files.writeString(store.sibling(".prj"), crs.toWKT());
        }
    }

    private static ByteBuffer read(Path path) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static List<DbfField> readDbfFields(ByteBuffer dbf, Charset charset) {
        int headerLength = dbf.getShort(8) & 0xFFFF;
        List<DbfField> fields = new ArrayList<>();
        for (int position = 32; position + 32 <= headerLength && dbf.get(position) != 0x0D; position += 32) {
            byte[] name = new byte[11];
            dbf.get(position, name);
            int nameLength = 0;
            while (nameLength < name.length && name[nameLength] != 0) {
                nameLength++;
            }
            fields.add(new DbfField(new String(name, 0, nameLength, charset).trim(), (char) dbf.get(position + 11),
                    dbf.get(position + 16) & 0xFF, dbf.get(position + 17) & 0xFF));
        }
        return fields;
    }

    private static byte[] dbf(SimpleFeatureType schema, List<SimpleFeature> features, Charset charset) {
        List<String> names = schema.getAttributeDescriptors().stream()
                .filter(descriptor -> !(descriptor instanceof GeometryDescriptor))
                .map(descriptor -> descriptor.getLocalName())
                .collect(Collectors.toList());
        List<DbfField> fields = names.stream()
                .map(name -> DbfField.of(name, schema.getDescriptor(name).getType().getBinding()))
                .collect(Collectors.toList());
        int headerLength = 32 + 32 * fields.size() + 1;
        int recordLength = 1 + fields.stream().mapToInt(DbfField::length).sum();

        ByteBuffer dbf = ByteBuffer.allocate(headerLength + features.size() * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        dbf.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue()).put((byte) today.getDayOfMonth());
        dbf.putInt(features.size()).putShort((short) headerLength).putShort((short) recordLength);
        for (int index = 0; index < fields.size(); index++) {
            DbfField field = fields.get(index);
            int position = 32 + 32 * index;
            // field names hold at most 10 bytes
            byte[] name = field.name().getBytes(charset);
            dbf.put(position, name, 0, Math.min(10, name.length));
            dbf.put(position + 11, (byte) field.type());
            dbf.put(position + 16, (byte) field.length());
            dbf.put(position + 17, (byte) field.decimals());
        }
        dbf.put(headerLength - 1, (byte) 0x0D);
        dbf.position(headerLength);
        for (SimpleFeature feature : features) {
            dbf.put((byte) ' ');
            for (int index = 0; index < fields.size(); index++) {
                dbf.put(fields.get(index).format(feature.getAttribute(names.get(index)), charset));
            }
        }
        dbf.put((byte) 0x1A);
        return dbf.array();
    }

    private static Class<?> geometryBinding(int shapeType) throws IOException {
        switch (shapeType) {
            case POINT:
                return Point.class;
            case MULTIPOINT:
                return MultiPoint.class;
            case POLYLINE:
                return MultiLineString.class;
            case POLYGON:
                return MultiPolygon.class;
            default:
                throw new IOException("Unsupported shape type " + shapeType);
        }
    }

    private static int shapeType(Class<?> binding) throws IOException {
        if (Point.class.isAssignableFrom(binding)) {
            return POINT;
        } else if (MultiPoint.class.isAssignableFrom(binding)) {
            return MULTIPOINT;
        } else if (LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding)) {
            return POLYLINE;
        } else if (Polygon.class.isAssignableFrom(binding) || MultiPolygon.class.isAssignableFrom(binding)) {
            return POLYGON;
        }
        throw new IOException("Unsupported geometry type " + binding.getSimpleName());
    }

    /** A .shp or .shx buffer with its 100-byte header written, positioned after it. */
    private static ByteBuffer header(int fileLength, int shapeType, Envelope bounds) {
        ByteBuffer buffer = ByteBuffer.allocate(fileLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, Integer.reverseBytes(9994));
        buffer.putInt(24, Integer.reverseBytes(fileLength / 2));
        buffer.putInt(28, 1000);
        buffer.putInt(32, shapeType);
        if (!bounds.isNull()) {
            buffer.putDouble(36, bounds.getMinX()).putDouble(44, bounds.getMinY());
            buffer.putDouble(52, bounds.getMaxX()).putDouble(60, bounds.getMaxY());
        }
        return buffer.position(100);
    }

    private static Geometry readGeometry(ByteBuffer shp, int position) throws IOException {
        int shapeType = shp.getInt(position) % 10;
        if (shapeType == NULL_SHAPE) {
            return null;
        } else if (shapeType == POINT) {
            return GEOMETRY_FACTORY.createPoint(new Coordinate(shp.getDouble(position + 4), shp.getDouble(position + 12)));
        } else if (shapeType == MULTIPOINT) {
            return GEOMETRY_FACTORY.createMultiPointFromCoords(coordinates(shp, position + 40, shp.getInt(position + 36)));
        } else if (shapeType != POLYLINE && shapeType != POLYGON) {
            throw new IOException("Unsupported shape type " + shp.getInt(position));
        }
        int partCount = shp.getInt(position + 36);
        int pointCount = shp.getInt(position + 40);
        int pointsStart = position + 44 + 4 * partCount;
        List<Coordinate[]> parts = new ArrayList<>();
        for (int part = 0; part < partCount; part++) {
            int start = shp.getInt(position + 44 + 4 * part);
            int end = part + 1 < partCount ? shp.getInt(position + 48 + 4 * part) : pointCount;
            parts.add(coordinates(shp, pointsStart + 16 * start, end - start));
        }
        if (shapeType == POLYLINE) {
            return GEOMETRY_FACTORY.createMultiLineString(parts.stream().map(GEOMETRY_FACTORY::createLineString).toArray(LineString[]::new));
        }
        return polygons(parts);
    }

    private static Coordinate[] coordinates(ByteBuffer shp, int position, int count) {
        Coordinate[] coordinates = new Coordinate[count];
        for (int index = 0; index < count; index++) {
            coordinates[index] = new Coordinate(shp.getDouble(position + 16 * index), shp.getDouble(position + 16 * index + 8));
        }
        return coordinates;
    }

    /** Clockwise rings are shells; each counter-clockwise ring is a hole of the shell that covers it. */
    private static MultiPolygon polygons(List<Coordinate[]> rings) {
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> unplacedHoles = new ArrayList<>();
        for (Coordinate[] ring : rings) {
            LinearRing linearRing = GEOMETRY_FACTORY.createLinearRing(ring);
            if (Orientation.isCCW(ring)) {
                unplacedHoles.add(linearRing);
            } else {
                shells.add(linearRing);
                holes.add(new ArrayList<>());
            }
        }
        for (LinearRing hole : unplacedHoles) {
            int owner = 0;
            while (owner < shells.size() && !GEOMETRY_FACTORY.createPolygon(shells.get(owner)).covers(hole)) {
                owner++;
            }
            // a hole inside no shell stands as a polygon of its own
            if (owner == shells.size()) {
                shells.add(hole);
                holes.add(new ArrayList<>());
            } else {
                holes.get(owner).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int index = 0; index < polygons.length; index++) {
            polygons[index] = GEOMETRY_FACTORY.createPolygon(shells.get(index), holes.get(index).toArray(new LinearRing[0]));
        }
        return GEOMETRY_FACTORY.createMultiPolygon(polygons);
    }

    private static byte[] encode(Geometry geometry, int shapeType) {
        if (geometry == null || geometry.isEmpty()) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(NULL_SHAPE).array();
        }
        if (shapeType == POINT) {
            Coordinate coordinate = geometry.getCoordinate();
            return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(POINT).putDouble(coordinate.x).putDouble(coordinate.y).array();
        }
        List<Coordinate[]> parts = new ArrayList<>();
        if (shapeType == MULTIPOINT) {
            parts.add(geometry.getCoordinates());
        }
        for (int index = 0; shapeType != MULTIPOINT && index < geometry.getNumGeometries(); index++) {
            Geometry part = geometry.getGeometryN(index);
            if (shapeType == POLYLINE) {
                parts.add(part.getCoordinates());
            } else {
                // shells run clockwise, holes counter-clockwise
                Polygon polygon = (Polygon) part;
                parts.add(orient(polygon.getExteriorRing().getCoordinates(), true));
                for (int hole = 0; hole < polygon.getNumInteriorRing(); hole++) {
                    parts.add(orient(polygon.getInteriorRingN(hole).getCoordinates(), false));
                }
            }
        }
        int pointCount = parts.stream().mapToInt(part -> part.length).sum();
        // type, bounding box, point count and points; PolyLine and Polygon add the part count and part starts
        int partsSize = shapeType == MULTIPOINT ? 0 : 4 + 4 * parts.size();
        ByteBuffer record = ByteBuffer.allocate(40 + partsSize + 16 * pointCount).order(ByteOrder.LITTLE_ENDIAN);
        Envelope envelope = geometry.getEnvelopeInternal();
        record.putInt(shapeType).putDouble(envelope.getMinX()).putDouble(envelope.getMinY())
                .putDouble(envelope.getMaxX()).putDouble(envelope.getMaxY());
        if (shapeType != MULTIPOINT) {
            record.putInt(parts.size());
        }
        record.putInt(pointCount);
        int start = 0;
        for (int index = 0; shapeType != MULTIPOINT && index < parts.size(); index++) {
            record.putInt(start);
            start += parts.get(index).length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate coordinate : part) {
                record.putDouble(coordinate.x).putDouble(coordinate.y);
            }
        }
        return record.array();
    }

    private static Coordinate[] orient(Coordinate[] ring, boolean clockwise) {
        if (Orientation.isCCW(ring) == clockwise) {
            Coordinate[] reversed = ring.clone();
            for (int index = 0; index < ring.length; index++) {
                reversed[index] = ring[ring.length - 1 - index];
            }
            return reversed;
        }
        return ring;
    }
}
