package com.adventnet.me.opmanager.operations.server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import java.nio.file.Path;
class SmokeTest {
    @Test
    void runs(@TempDir Path dir) throws Exception {
        InstallRoot r = new InstallRoot(dir);
        System.out.println("CP=" + System.getProperty("java.class.path"));
        InstallRoot.Result res = r.start("ddchange", "com.adventnet.me.opmanager.operations.server.FirewallDDChangeListener", "drop", "Foo");
        System.out.println(res);
    }
}
