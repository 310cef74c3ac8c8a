// Stand-in for the cloud's MQTT broker: Debian's mosquitto on 127.0.0.1:1883 (config's mqttHost/mqttPort).
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

public final class Broker {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 1883;

    private final Process process;
    private final File dir;

    private Broker(Process process, File dir) {
        this.process = process;
        this.dir = dir;
    }

    /** Starts mosquitto with a minimal config written to a temp dir and waits until it listens. */
    public static Broker start() throws Exception {
        File dir = Files.createTempDirectory("broker").toFile();
        File conf = new File(dir, "mosquitto.conf");
        // The broker listens on loopback only, lets clients in without credentials and keeps
        // nothing across restarts because persistence is off.
        Files.write(conf.toPath(), ("listener " + PORT + " " + HOST + "\nallow_anonymous true\npersistence false\n").getBytes());
        String exe = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process p = new ProcessBuilder(exe, "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "mosquitto.log")).start();
        Broker broker = new Broker(p, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(broker::stop));
        for (int i = 0; i < 100; i++) {
            if (!p.isAlive()) {
                throw new IllegalStateException("mosquitto exited: " + new String(Files.readAllBytes(new File(dir, "mosquitto.log").toPath())));
            }
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, PORT), 200);
                return broker;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        broker.stop();
        throw new IllegalStateException("mosquitto does not listen on " + HOST + ":" + PORT);
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
