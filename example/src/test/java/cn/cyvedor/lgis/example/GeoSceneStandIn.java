package cn.cyvedor.lgis.example;

import cn.cyvedor.lgis.stubs.GeoSceneRestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Starts the GeoScene REST stand-in on a free port with the sample folder of stubs/ for a test class. */
public class GeoSceneStandIn implements BeforeAllCallback, AfterAllCallback {

    private static HttpServer server;

    /** The sample folder's service directory, e.g. services() + "/MapServer". */
    static String services() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/arcgis/rest/services/Demo";
    }

    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        server = GeoSceneRestServer.start(0, Paths.get("../stubs/geoscene-sample"));
    }

    @Override
    public void afterAll(ExtensionContext context) {
        server.stop(0);
    }
}
