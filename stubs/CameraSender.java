// Stand-in for the TorvoDor camera (a device, not rebuilt here): sends each JPEG file it is given as
// one frame of TorvoDor packets over UDP, as network/PacketDef.kt describes them: the file split into
// chunks of at most 1422 bytes, each behind a 50-byte little-endian header (magic 0xAA55, frameId
// counting up, totalChunks, chunkIndex, dataLen, timestamp in seconds, lat, lon, alt, CRC16-CCITT of
// the chunk, reserve 0).
// Run: java stubs/CameraSender.java [--host 127.0.0.1] [--port 9999] [--lat L] [--lon L] [--alt A] a.jpg ...
// An option applies to the files that follow it.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

public class CameraSender {
    static final int MAX_PAYLOAD = 1422;

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 9999;
        double lat = 0, lon = 0, alt = 0;
        int frameId = 1;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--host" -> host = args[++i];
                    case "--port" -> port = Integer.parseInt(args[++i]);
                    case "--lat" -> lat = Double.parseDouble(args[++i]);
                    case "--lon" -> lon = Double.parseDouble(args[++i]);
                    case "--alt" -> alt = Double.parseDouble(args[++i]);
                    default -> {
                        byte[] image = Files.readAllBytes(Path.of(args[i]));
                        int total = (image.length + MAX_PAYLOAD - 1) / MAX_PAYLOAD;
                        double timestamp = System.currentTimeMillis() / 1000.0;
                        for (int index = 0; index < total; index++) {
                            int from = index * MAX_PAYLOAD;
                            int length = Math.min(MAX_PAYLOAD, image.length - from);
                            ByteBuffer packet = ByteBuffer.allocate(50 + length).order(ByteOrder.LITTLE_ENDIAN);
                            packet.putShort((short) 0xAA55).putInt(frameId).putShort((short) total)
                                .putShort((short) index).putShort((short) length).putDouble(timestamp)
                                .putDouble(lat).putDouble(lon).putDouble(alt)
                                .putShort(crc16(image, from, length)).putInt(0).put(image, from, length);
                            socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getByName(host), port));
                        }
                        System.out.printf("frame %d: %s, %d bytes in %d chunks to %s:%d%n", frameId, args[i], image.length, total, host, port);
                        frameId++;
                        Thread.sleep(100);
                    }
                }
            }
        }
    }

    // CRC16-CCITT: init 0xFFFF, polynomial 0x1021, most significant bit first
    static short crc16(byte[] data, int from, int length) {
        int crc = 0xFFFF;
        for (int i = from; i < from + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return (short) crc;
    }
}
