/*
 * Stand-in for the PC program (a host program, not rebuilt here): plays the PC's side of one USB
 * session so the tablet app can run end to end. It listens on 127.0.0.1:<port>, prints the token
 * it expects, accepts one connection, closes it on a wrong token, and otherwise sends the header
 * (MAGIC_FIRST_FRAME, width, height, fps), odd scroll and tap revisions, cursor positions and
 * <frames> access units (SPS, PPS and one slice each) at <fps>. Every message from the tablet is
 * printed decoded. The stream is closed after the last frame, or when the tablet leaves.
 *
 * java stubs/PcStandIn.java <port> <width> <height> <fps> <frames> [token]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

public class PcStandIn {
    private static volatile boolean left;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int width = Integer.parseInt(args[1]);
        int height = Integer.parseInt(args[2]);
        int fps = Integer.parseInt(args[3]);
        int frames = Integer.parseInt(args[4]);
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String token = args.length > 5 ? args[5] : HexFormat.of().withUpperCase().formatHex(random);
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Token: " + token);
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] received = new byte[48];
                in.readFully(received);
                if (!token.equals(new String(received, StandardCharsets.US_ASCII))) {
                    System.out.println("Wrong token, closing");
                    return;
                }
                Thread reader = new Thread(() -> read(in), "tablet messages");
                reader.start();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(0x54554434);
                out.writeInt(width);
                out.writeInt(height);
                out.writeInt(fps);
                out.writeInt(-2);
                out.writeInt(1);
                out.writeInt(-3);
                out.writeInt(1);
                for (int frame = 0; frame < frames && !left; frame++) {
                    out.writeInt(-1);
                    out.writeInt(frame * width / frames);
                    out.writeInt(frame * height / frames);
                    byte[] unit = accessUnit(frame);
                    out.writeInt(unit.length);
                    out.write(unit);
                    out.flush();
                    Thread.sleep(1000 / fps);
                }
                socket.shutdownOutput();
                System.out.println("Stream closed");
                reader.join(5000);
            }
        }
    }

    /** Annex B access unit: SPS (NAL type 7), PPS (type 8) and an IDR slice (type 5). */
    private static byte[] accessUnit(int frame) {
        return new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, (byte) 0xe9,
                0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) frame, (byte) (frame >> 8)};
    }

    private static void read(DataInputStream in) {
        try {
            while (true) {
                int type = in.readUnsignedByte();
                if (type == 1 || type == 60) {
                    System.out.println("ack " + type);
                } else if (type == 3) {
                    System.out.println("tap revision " + in.readInt() + " x " + in.readInt() + " y " + in.readInt());
                } else if (type == 2) {
                    System.out.println("scroll revision " + in.readInt() + " gesture " + in.readInt() + " start "
                            + in.readInt() + "," + in.readInt() + " current y " + in.readInt());
                } else if (type == 4) {
                    System.out.println("leave 4");
                    left = true;
                } else {
                    System.out.println("unknown message " + type);
                }
            }
        } catch (EOFException end) {
            System.out.println("Tablet closed the connection");
        } catch (IOException error) {
            System.out.println("Connection error: " + error.getMessage());
        }
    }
}
