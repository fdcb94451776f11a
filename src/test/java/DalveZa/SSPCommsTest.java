/*
 * Runs SSPComms over a real serial line: socat links two pseudo-terminals, and SSPDevice answers
 * on the far one as a separate process, so opening, plain and encrypted commands and a timeout all
 * pass through the port driver. Two tests skip the line instead by swapping comms.outputStream for
 * one that feeds a hand-built reply straight into SSPDataIn, which lets them craft bad CRCs, wrong
 * counters, long encrypted replies and stuffed bytes. The device process is started once before
 * all tests and destroyed after them, so its key and counter persist between tests.
 */
package DalveZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSPCommsTest {

    static String port = new File("target/ttySSP0").getAbsolutePath();
    static Process socat;
    static Process device;

    // the virtual serial line and the device stand-in on its far end, as the README starts them
    @BeforeClass
    public static void StartDevice() throws Exception {
        String far = new File("target/ttySSP1").getAbsolutePath();
        // socat makes two linked raw ptys without echo and links them at the two target paths;
        // inheritIO lets its errors show in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + far).inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for the far link to appear; if it never does, the loop
        // just ends and setup carries on.
        for (int i = 0; i < 100 && !new File(far).exists(); i++) {
            Thread.sleep(50);
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Uses the running JVM's java, which runs a single source file directly; stderr is merged
        // so a startup exception also reaches the readLine below.
        device = new ProcessBuilder(java, "stubs/SSPDevice.java", far).redirectErrorStream(true).start();
        // Blocks until the device prints its serving line after opening the port, so no test
        // writes before it is reading.
        new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        // Names the pty link as a serial port for RXTX, whose own scan would not list it.
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
    }

    @AfterClass
    public static void StopDevice() {
        device.destroy();
        socat.destroy();
    }

    static SSPComms Open(SSP_COMMAND cmd) {
        SSPComms comms = new SSPComms();
        cmd.ComPort = port;
        assertTrue(comms.OpenSSPComPort(cmd));
        return comms;
    }

    @Test
    public void OpensAndClosesANamedPortAndRefusesAnother() {
        SSP_COMMAND cmd = new SSP_COMMAND();
        // Opening again after closing shows that CloseComPort releases the port.
        assertTrue(Open(cmd).CloseComPort());
        assertTrue(Open(cmd).CloseComPort());

        cmd.ComPort = port + "X";
        // No such device node exists, so opening returns false.
        assertFalse(new SSPComms().OpenSSPComPort(cmd));
    }

    @Test
    public void PlainCommandGetsTheReply() {
        SSP_COMMAND cmd = new SSP_COMMAND();
        SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();
        SSPComms comms = Open(cmd);
        SSPExample.Send(comms, cmd, info, "SYNC", 0x11);
        comms.CloseComPort();

        assertEquals(PORT_STATUS.SSP_REPLY_OK, cmd.ResponseStatus);
        assertEquals(1, cmd.ResponseDataLength);
        assertEquals(0xF0, cmd.ResponseData[0]);
        // The whole frame as written: STX, address byte with 0x80 set, length 1, the SYNC code and
        // two CRC bytes; unencrypted, the wire form and the pre-encryption form match.
        int[] sent = {0x7F, 0x80, 0x01, 0x11, 0x65, 0x82};
        assertArrayEquals(sent, Arrays.copyOf(info.Transmit.PacketData, info.Transmit.PacketLength));
        assertArrayEquals(sent, Arrays.copyOf(info.PreEncryptedTransmit.PacketData, info.PreEncryptedTransmit.PacketLength));
        assertEquals(6, info.Receive.PacketLength);
        // The device echoes the address byte it got, so the reply carries the same 0x80.
        assertEquals(0x80, info.Receive.PacketData[1]);
        assertArrayEquals(Arrays.copyOf(info.Receive.PacketData, 6), Arrays.copyOf(info.PreEncryptedRecieve.PacketData, info.PreEncryptedRecieve.PacketLength));
        assertEquals(0, cmd.sspSeq);
    }

    @Test
    public void KeySetUpThenEncryptedCommandsAnsweredInTurn() {
        SSP_COMMAND cmd = new SSP_COMMAND();
        SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();
        SSPComms comms = Open(cmd);
        SSPExample.SetUpKeys(comms, cmd, info);
        assertEquals(PORT_STATUS.SSP_REPLY_OK, cmd.ResponseStatus);

        for (int count = 1; count <= 2; count++) {
            SSPExample.Send(comms, cmd, info, "POLL", 0x07);
            assertEquals(PORT_STATUS.SSP_REPLY_OK, cmd.ResponseStatus);
            assertEquals(0xF0, cmd.ResponseData[0]);
            // encPktCount counts encrypted commands since the key exchange reset it, so it reads 1
            // then 2; the device ignores any packet whose counter is out of step with its own.
            assertEquals(count, cmd.encPktCount);
            // Index 3, the first data byte after STX, address and length, is STEX on the wire,
            // while the pre-encryption copy keeps the POLL code.
            assertEquals(0x7E, info.Transmit.PacketData[3]);
            assertEquals(0x07, info.PreEncryptedTransmit.PacketData[3]);
        }
        comms.CloseComPort();
    }

    @Test
    public void NoAnswerTimesOutAfterEachTry() {
        SSP_COMMAND cmd = new SSP_COMMAND();
        SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();
        SSPComms comms = Open(cmd);
        int[] tries = {0};
        // Counts write(byte[]) calls, so tries ends as the number of packets sent.
        comms.outputStream = new FilterOutputStream(comms.outputStream) {
            @Override
            public void write(byte[] b) throws IOException {
                tries[0]++;
                out.write(b);
            }
        };
        // The device answers only address 0, so every try goes unanswered until Timeout.
        cmd.SSPAddress = 5;
        cmd.Timeout = 100;
        cmd.CommandData[0] = 0x11;
        cmd.CommandDataLength = 1;
        boolean answered = comms.SSPSendCommand(cmd, info);
        comms.CloseComPort();

        assertFalse(answered);
        assertEquals(PORT_STATUS.SSP_CMD_TIMEOUT, cmd.ResponseStatus);
        // One write per try, RetryLevel tries in all before SSP_CMD_TIMEOUT.
        assertEquals(cmd.RetryLevel, tries[0]);
        assertEquals(0, info.Receive.PacketLength);
    }

    // an SSPComms whose output stream answers each packet with the reply data, stuffed, through SSPDataIn
    static SSPComms Answering(int[] reply, byte[][] sent) {
        SSPComms comms = new SSPComms();
        comms.outputStream = new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] packet) {
                sent[0] = packet;
                int[] data = new int[reply.length + 5];
                // packet[0] is the STX, so packet[1] is the address byte, echoed back as the
                // device does; data[0] stays unused because the STX is fed separately.
                data[1] = packet[1] & 0xff;
                data[2] = reply.length;
                System.arraycopy(reply, 0, data, 3, reply.length);
                // CRC over address, length and data: reply.length + 2 bytes starting at index 1.
                int crc = comms.cal_crc_loop_CCITT_A(reply.length + 2, 1, data, comms.CRC_SSP_SEED, comms.CRC_SSP_POLY);
                data[3 + reply.length] = crc & 0xff;
                data[4 + reply.length] = crc >> 8 & 0xff;
                // Fed inside write, so the whole reply has reached SSPComms before write returns.
                comms.SSPDataIn(comms.SSP_STX);
                for (int i = 1; i < data.length; i++) {
                    comms.SSPDataIn(data[i]);
                    // Doubling each 0x7F after the start byte mimics the stuffing on the line.
                    if (data[i] == comms.SSP_STX) {
                        comms.SSPDataIn(comms.SSP_STX);
                    }
                }
            }
        };
        return comms;
    }

    @Test
    public void EncryptedReplyWithBadCrcOrCounterIsRefused() {
        SSP_FULL_KEY key = new SSP_FULL_KEY();
        key.FixedKey = 0x0123456701234567L;
        key.VariableKey = 123456789;
        // counter, good CRC, reply data length, the outcome
        Object[][] cases = {{1, true, 1, PORT_STATUS.SSP_REPLY_OK}, {5, true, 1, PORT_STATUS.SSP_PACKET_ERROR}, {1, false, 1, PORT_STATUS.SSP_PACKET_ERROR}, {1, true, 110, PORT_STATUS.SSP_REPLY_OK}};
        for (Object[] c : cases) {
            int length = (Integer) c[2];
            // Length byte, 4 counter bytes and 2 CRC bytes, rounded up to 16: length 1 needs 8, so
            // 16; length 110 needs 117, so 128.
            int blocks = (length + 7 + 15) / 16 * 16;
            int[] reply = new int[blocks + 1];
            SSPComms comms = Answering(reply, new byte[1][]);
            int[] inner = new int[blocks];
            inner[0] = length;
            // With a fresh SSP_COMMAND, reply counter 1 is accepted and 5 refused.
            inner[1] = (Integer) c[0];
            inner[5] = 0xF0;
            // CRC over all but the last two bytes; flipping the low bit of its low byte makes the
            // bad-CRC case.
            int crc = comms.cal_crc_loop_CCITT_A(blocks - 2, 0, inner, comms.CRC_SSP_SEED, comms.CRC_SSP_POLY);
            inner[blocks - 2] = (crc & 0xff) ^ ((Boolean) c[1] ? 0 : 1);
            inner[blocks - 1] = crc >> 8 & 0xff;
            comms.aes_encrypt(key, inner, blocks, 0);
            reply[0] = comms.SSP_STEX;
            // reply was handed to Answering above but is read only when the packet is written, so
            // filling it now still takes effect.
            System.arraycopy(inner, 0, reply, 1, blocks);

            SSP_COMMAND cmd = new SSP_COMMAND();
            cmd.Key = key;
            cmd.EncryptionStatus = true;
            SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();
            SSPExample.Send(comms, cmd, info, "POLL", 0x07);
            assertEquals(c[3], cmd.ResponseStatus);
            if (c[3] == PORT_STATUS.SSP_REPLY_OK) {
                assertEquals(length, cmd.ResponseDataLength);
                assertEquals(0xF0, cmd.ResponseData[0]);
                // Wire form: STX, address, length, STEX, 16 or 128 ciphertext bytes and 2 CRC
                // bytes, so blocks + 6; the decrypted form is STX, address, length, data and CRC,
                // so length + 5.
                assertEquals(blocks + 6, info.Receive.PacketLength);
                assertEquals(length + 5, info.PreEncryptedRecieve.PacketLength);
            }
        }
    }

    @Test
    public void StxInsideAPacketIsStuffedAndUnstuffed() {
        SSP_COMMAND cmd = new SSP_COMMAND();
        SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();
        byte[][] sent = new byte[1][];
        SSPComms comms = Answering(new int[] {0xF0, 0x7F}, sent);
        // The value's low byte 0x7F lands right after the command code, at index 4 of the frame.
        SSPExample.Send(comms, cmd, info, "SET_GENERATOR", 0x4A, 0x7F);

        // The one 0x7F in the data is doubled on the wire, so the bytes sent are one more than the
        // unstuffed PacketLength.
        assertEquals(info.Transmit.PacketLength + 1, sent[0].length);
        assertEquals(0x7F, sent[0][4]);
        assertEquals(0x7F, sent[0][5]);
        assertEquals(PORT_STATUS.SSP_REPLY_OK, cmd.ResponseStatus);
        assertEquals(2, cmd.ResponseDataLength);
        // The doubled 0x7F in the reply comes back single.
        assertEquals(0x7F, cmd.ResponseData[1]);
    }
}
