// Stand-in for the HVAC equipment: a j2mod Modbus TCP slave on 127.0.0.1:5020 serving every
// MODBUS_TCP slave id of config/productInfo.json, and a Modbus RTU slave on the far end of a socat
// pty pair whose near end is /tmp/ttyRAL1 (commPortId + channel of the RTU device). Holding
// registers start from config/standin-values.json (slave id -> values from address 0).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn {
    private static final String NEAR_END = "/tmp/ttyRAL1";
    private static final String FAR_END = "/tmp/ttyRAL1-standin";
    private static final int TCP_PORT = 5020;

    private final Map<Integer, SimpleProcessImage> images = new HashMap<>();
    private ModbusSlave tcp;
    private ModbusSlave rtu;
    private Process socat;

    public static DeviceStandIn start() throws Exception {
        DeviceStandIn standIn = new DeviceStandIn();
        try {
            standIn.open();
        } catch (Exception e) {
            standIn.stop();
            throw e;
        }
        return standIn;
    }

    private void open() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode info = mapper.readTree(new File("config/productInfo.json"));
        JsonNode values = mapper.readTree(new File("config/standin-values.json"));
        Map<Integer, SimpleProcessImage> rtuImages = new HashMap<>();
        for (JsonNode group : info) {
            if (!group.isArray()) {
                continue;
            }
            for (JsonNode device : group) {
                int slaveId = device.at("/protocol/expands/slaveId").asInt();
                // one image per slave, as large as its highest address needs
                int size = 0;
                for (JsonNode p : device.at("/model/properties")) {
                    size = Math.max(size, end(p));
                    for (JsonNode field : p.at("/dataType/props")) { // struct fields have registers of their own
                        size = Math.max(size, end(field));
                    }
                }
                SimpleProcessImage image = new SimpleProcessImage(slaveId);
                JsonNode start = values.path(String.valueOf(slaveId));
                for (int i = 0; i < size; i++) {
                    image.addDigitalOut(new SimpleDigitalOut(false));
                    image.addDigitalIn(new SimpleDigitalIn(false));
                    image.addInputRegister(new SimpleInputRegister(0));
                    image.addRegister(new SimpleRegister(start.path(i).asInt()));
                }
                images.put(slaveId, image);
                if ("MODBUS_RTU".equals(device.at("/protocol/type").asText())) {
                    rtuImages.put(slaveId, image);
                }
            }
        }
        tcp = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), TCP_PORT, 10, false);
        images.forEach((id, image) -> {
            if (!rtuImages.containsKey(id)) {
                tcp.addProcessImage(id, image);
            }
        });
        tcp.open();
        if (rtuImages.isEmpty()) {
            return;
        }
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + NEAR_END, "pty,raw,echo=0,link=" + FAR_END)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(new File(NEAR_END).exists() && new File(FAR_END).exists()); i++) {
            Thread.sleep(50);
        }
        SerialParameters params = new SerialParameters(FAR_END, 9600, 0, 0, 8, 1, 0, false);
        params.setEncoding("rtu");
        rtu = ModbusSlaveFactory.createSerialSlave(params);
        rtuImages.forEach(rtu::addProcessImage);
        rtu.open();
    }

    private static int end(JsonNode p) {
        return p.at("/expands/registerAddress").asInt() + p.at("/expands/registerNumber").asInt(1);
    }

    public void stop() {
        if (tcp != null) {
            ModbusSlaveFactory.close(tcp);
        }
        // The serial slave closes before socat ends: closing it after its pty vanished can hang.
        // j2mod's listener reopens the port while it stops (3 s read) unless the link is gone.
        if (rtu != null) {
            new File(FAR_END).delete();
            ModbusSlaveFactory.close(rtu);
        }
        if (socat != null) {
            socat.destroy();
            try {
                socat.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Holding register value, unsigned 16 bits. */
    public int getRegister(int slaveId, int address) {
        return images.get(slaveId).getRegister(address).toUnsignedShort();
    }

    public void setRegister(int slaveId, int address, int value) {
        images.get(slaveId).getRegister(address).setValue(value);
    }
}
