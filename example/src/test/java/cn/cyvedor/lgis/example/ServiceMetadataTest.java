package cn.cyvedor.lgis.example;

import static cn.cyvedor.lgis.example.GeoSceneStandIn.services;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import cn.cyvedor.lgis.tools.service.metadata.ServiceField;
import cn.cyvedor.lgis.tools.service.metadata.ServiceMetadata;
import cn.cyvedor.lgis.tools.service.metadata.factory.ServiceMetadataFactory;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl.GeoSceneFeatureService;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl.GeoSceneImageService;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl.GeoSceneMapService;
import cn.cyvedor.lgis.tools.service.metadata.model.geoscene.impl.GeoSceneSceneService;
import cn.cyvedor.lgis.tools.util.DateUtil;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * ExtendWith runs GeoSceneStandIn.beforeAll ahead of any test here, so the server is bound to a
 * free port before services() is called.
 */
@SpringBootTest
@ExtendWith(GeoSceneStandIn.class)
class ServiceMetadataTest {

    @Test
    void readsTheMetadataAndFieldsOfEachServiceKind() {
        assertThat(ServiceMetadataFactory.create(services() + "/MapServer")).isInstanceOf(GeoSceneMapService.class);
        // The token query parameter is not part of the stored URL, as the next assertion shows:
        // getUrl gives the bare MapServer address.
        ServiceMetadata map = ServiceMetadataFactory.create(services() + "/MapServer?token=abc").queryMetadata();
        assertThat(map.getUrl()).isEqualTo(services() + "/MapServer");
        assertThat(map.getName()).isEqualTo("示例道路");
        assertThat(map.getDescription()).isEqualTo("sample roads");
        assertThat(map.getType()).isEqualTo("Map Service");
        assertThat(map.getSpatialReference()).isEqualTo(4490);
        // The extent is written as a closed WKT ring with six decimals, in the order (xmin ymax,
        // xmax ymax, xmax ymin, xmin ymin, xmin ymax); here xmin 113.5, ymin 29, xmax 114.5 and
        // ymax 30.5.
        assertThat(map.getExtent()).isEqualTo("POLYGON ((113.500000 30.500000, 114.500000 30.500000, 114.500000 29.000000, 113.500000 29.000000, 113.500000 30.500000))");
        assertThat(map.getReleaseDate()).isEqualTo("20240506");
        assertThat(map.getThumbnail()).isEqualTo("iVBORw0KGgo=");
        // Only the text field NAME has a length (50); the other fields give null.
        assertThat(map.getFields()).extracting(ServiceField::getName, ServiceField::getLength)
                .containsExactly(tuple("OBJECTID", null), tuple("NAME", 50),
                        tuple("SPAN", null), tuple("DEPTH", null));

        assertThat(ServiceMetadataFactory.create(services() + "/MapServer/0").queryMetadata().getName()).isEqualTo("道路图层");
        // A layer index with two digits (12) is resolved like layer 0, and the layer takes the
        // same release date as its service.
        ServiceMetadata layer12 = ServiceMetadataFactory.create(services() + "/MapServer/12").queryMetadata();
        assertThat(layer12.getName()).isEqualTo("隧道图层");
        assertThat(layer12.getReleaseDate()).isEqualTo("20240506");
        assertThat(ServiceMetadataFactory.create(services() + "/FeatureServer").queryFields()).extracting(ServiceField::getAlias).containsExactly("面积");
        assertThat(ServiceMetadataFactory.create(services() + "/FeatureServer/0")).isInstanceOf(GeoSceneFeatureService.class);
        assertThat(ServiceMetadataFactory.create(services() + "/FeatureServer/0").queryMetadata().getName()).isEqualTo("地块图层");
        assertThat(ServiceMetadataFactory.create(services() + "/ImageServer").queryMetadata().getType()).isEqualTo("Image Service");
        assertThat(ServiceMetadataFactory.create(services() + "/ImageServer")).isInstanceOf(GeoSceneImageService.class);

        ServiceMetadata scene = ServiceMetadataFactory.create(services() + "/SceneServer").queryMetadata();
        assertThat(ServiceMetadataFactory.create(services() + "/SceneServer")).isInstanceOf(GeoSceneSceneService.class);
        assertThat(scene.getName()).isEqualTo("Buildings");
        assertThat(scene.getDescription()).isEqualTo("3D buildings");
        assertThat(scene.getSpatialReference()).isEqualTo(4326);
        assertThat(scene.getFields()).extracting(ServiceField::getName).containsExactly("HEIGHT");

        // A service kind the factory does not handle gives null instead of an instance.
        assertThat(ServiceMetadataFactory.create(services() + "/GPServer")).isNull();
    }

    @Test
    void fallsBackThroughTheExtentSourcesAndToTodayWithoutTheEsriCreationDate() {
        // MapServer/0 has only "extent"; FeatureServer's fullExtent is NaN, so its initialExtent counts
        assertThat(ServiceMetadataFactory.create(services() + "/MapServer/0").queryMetadata().getExtent())
                .startsWith("POLYGON ((113.800000 29.400000, 114.100000 29.400000");
        ServiceMetadata feature = ServiceMetadataFactory.create(services() + "/FeatureServer").queryMetadata();
        // Traced: an initialExtent of xmin 0, ymin 0, xmax 10 and ymax 5 gives this ring, starting
        // at (0 5) and closing back on it.
        assertThat(feature.getExtent()).isEqualTo("POLYGON ((0.000000 5.000000, 10.000000 5.000000, 10.000000 0.000000, 0.000000 0.000000, 0.000000 5.000000))");
        // With no creation date in the metadata, the release date is today's date in yyyyMMdd.
        assertThat(feature.getReleaseDate()).isEqualTo(DateUtil.date2str(new Date(), "yyyyMMdd"));
        assertThat(feature.getThumbnail()).isNull();
        // ImageServer's metadata has an Esri element without CreaDate
        ServiceMetadata image = ServiceMetadataFactory.create(services() + "/ImageServer").queryMetadata();
        // Only the start of the ring is checked: xmin 1, ymax 4, xmax 3.
        assertThat(image.getExtent()).startsWith("POLYGON ((1.000000 4.000000, 3.000000 4.000000");
        assertThat(image.getReleaseDate()).isEqualTo(DateUtil.date2str(new Date(), "yyyyMMdd"));
        assertThat(ServiceMetadataFactory.create(services() + "/SceneServer").queryMetadata().getExtent())
                .startsWith("POLYGON ((114.000000 30.100000");
    }
}
