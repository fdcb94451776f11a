// A stand-in for the SSP device, not the device itself: it serves one end of a virtual serial line
// (a socat pty pair) so that SSPComms can be run against it. JDK only.
// Start: java stubs/SSPDevice.java /tmp/ttySSP1

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SSPDevice {

    static final int STX = 0x7F;
    static final int STEX = 0x7E;
    static final int ADDRESS = 0;
    static final long FIXED_KEY = 0x0123456701234567L;

    static final SecureRandom random = new SecureRandom();
    static long generator;
    static long modulus;
    static long key;
    static long counter;

    public static void main(String[] args) throws Exception {
        InputStream in = new FileInputStream(args[0]);
        OutputStream out = new FileOutputStream(args[0], true);
        System.out.println("SSP device stand-in serving " + args[0]);

        // packet holds address, length, data and CRC, unstuffed
        int[] packet = new int[300];
        int ptr = -1;
        boolean stuffed = false;
        int b;
        while ((b = in.read()) >= 0) {
            if (stuffed) {
                stuffed = false;
                if (b != STX) {
                    // a lone STX starts a new packet
                    ptr = 0;
                }
            } else if (b == STX) {
                if (ptr < 0) {
                    ptr = 0;
                } else {
                    stuffed = true;
                }
                continue;
            }
            if (ptr < 0) {
                continue;
            }
            packet[ptr++] = b;
            if (ptr > 1 && ptr == packet[1] + 4) {
                int[] reply = handle(packet);
                if (reply != null) {
                    out.write(frame(packet[0], reply));
                    out.flush();
                }
                ptr = -1;
            }
        }
    }

    // the reply's data for a packet, or null where the packet goes unanswered
    static int[] handle(int[] packet) throws Exception {
        int length = packet[1];
        // The address byte's top bit is masked off and never compared, so a repeated packet is
        // executed again; a real SSP device checks this sequence bit against the last packet's
        // and, when it repeats, resends its last reply instead.
        if ((packet[0] & 0x7F) != ADDRESS || !crcGood(packet, length + 2)) {
            return null;
        }
        int[] data = new int[length];
        System.arraycopy(packet, 2, data, 0, length);
        if (length == 0 || data[0] != STEX) {
            return command(data);
        }

        // encrypted: [length, counter (4), data, padding, CRC]
        int[] inner = aes(Cipher.DECRYPT_MODE, data, 1, length - 1);
        if (inner == null) {
            return null;
        }
        if (!crcGood(inner, inner.length - 2) || littleEndian(inner, 1, 4) != counter) {
            return null;
        }
        counter++;
        int[] innerData = new int[inner[0]];
        System.arraycopy(inner, 5, innerData, 0, innerData.length);
        int[] replyData = command(innerData);

        int[] wrapped = new int[(replyData.length + 7 + 15) / 16 * 16];
        wrapped[0] = replyData.length;
        for (int i = 0; i < 4; i++) {
            wrapped[1 + i] = (int) (counter >> (8 * i) & 0xFF);
        }
        System.arraycopy(replyData, 0, wrapped, 5, replyData.length);
        for (int i = 5 + replyData.length; i < wrapped.length - 2; i++) {
            wrapped[i] = random.nextInt(256);
        }
        putCrc(wrapped, wrapped.length - 2);

        int[] encrypted = aes(Cipher.ENCRYPT_MODE, wrapped, 0, wrapped.length);
        int[] reply = new int[encrypted.length + 1];
        reply[0] = STEX;
        System.arraycopy(encrypted, 0, reply, 1, encrypted.length);
        return reply;
    }

    static int[] command(int[] data) {
        switch (data.length == 0 ? -1 : data[0]) {
            case 0x11: // SYNC
            // POLL always answers 0xF0 alone in this stub, while a real device appends event codes
            // after 0xF0 whenever it has events to report.
            case 0x07: // POLL
                return new int[] {0xF0};
            case 0x4A: // SET_GENERATOR
                generator = littleEndian(data, 1, 8);
                return new int[] {0xF0};
            case 0x4B: // SET_MODULUS
                modulus = littleEndian(data, 1, 8);
                return new int[] {0xF0};
            case 0x4C: { // REQUEST_KEY_EXCHANGE
                long secret = random.nextInt(Integer.MAX_VALUE);
                long hostInter = littleEndian(data, 1, 8);
                long slaveInter = modPow(generator, secret, modulus);
                key = modPow(hostInter, secret, modulus);
                counter = 0;
                int[] reply = new int[9];
                reply[0] = 0xF0;
                for (int i = 0; i < 8; i++) {
                    reply[1 + i] = (int) (slaveInter >> (8 * i) & 0xFF);
                }
                return reply;
            }
            default:
                return new int[] {0xF2};
        }
    }

    // STX, address, length, data, CRC; each 0x7F after the STX doubled
    static byte[] frame(int address, int[] data) {
        int[] plain = new int[data.length + 4];
        plain[0] = address;
        plain[1] = data.length;
        System.arraycopy(data, 0, plain, 2, data.length);
        putCrc(plain, data.length + 2);

        byte[] out = new byte[2 * plain.length + 1];
        int j = 0;
        out[j++] = (byte) STX;
        for (int value : plain) {
            out[j++] = (byte) value;
            if (value == STX) {
                out[j++] = (byte) STX;
            }
        }
        return java.util.Arrays.copyOf(out, j);
    }

    // seed 0xFFFF, polynomial 0x8005, most significant bit first
    static int crc(int[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x8000) != 0;
                crc = crc << 1 & 0xFFFF;
                if (top ^ ((data[i] >> bit & 1) == 1)) {
                    crc ^= 0x8005;
                }
            }
        }
        return crc;
    }

    // the CRC of the first length bytes, low byte first, is in the two bytes after them
    static boolean crcGood(int[] data, int length) {
        int crc = crc(data, length);
        return data[length] == (crc & 0xFF) && data[length + 1] == (crc >> 8 & 0xFF);
    }

    static void putCrc(int[] data, int length) {
        int crc = crc(data, length);
        data[length] = crc & 0xFF;
        data[length + 1] = crc >> 8 & 0xFF;
    }

    // AES-128 ECB with the fixed key then the negotiated key, each low byte first; null where the length is not whole blocks
    static int[] aes(int mode, int[] data, int offset, int length) throws Exception {
        if (length == 0 || length % 16 != 0) {
            return null;
        }
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            keyBytes[i] = (byte) (FIXED_KEY >> (8 * i));
            keyBytes[8 + i] = (byte) (key >> (8 * i));
        }
        byte[] in = new byte[length];
        for (int i = 0; i < length; i++) {
            in[i] = (byte) data[offset + i];
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"));
        byte[] done = cipher.doFinal(in);
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = done[i] & 0xFF;
        }
        return result;
    }

    static long littleEndian(int[] data, int offset, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value |= (long) data[offset + i] << (8 * i);
        }
        return value;
    }

    static long modPow(long x, long y, long n) {
        return BigInteger.valueOf(x).modPow(BigInteger.valueOf(y), BigInteger.valueOf(n)).longValue();
    }
}
