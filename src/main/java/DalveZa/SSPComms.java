/*
 * Drives request and reply exchanges over a serial port using frames made of STX, an address byte
 * carrying a sequence flag, a length, the data and a two-byte CRC, with every later 0x7F byte sent
 * twice. SSPSendCommand builds the frame through CompileSSPCommand, which calls EncryptSSPPacket
 * when encryption is on, writes it, then polls the shared ssp buffer. serialEvent feeds each
 * incoming byte to SSPDataIn, which raises NewResponse once a complete, correctly addressed frame
 * with a valid CRC arrives. Encrypted replies are decrypted, checked and rewritten into plain
 * frame form before their data reaches the caller. OpenSSPComPort must succeed before sending, and
 * the key methods fill SSP_KEYS and reset the encrypted packet counter.
 */
package DalveZa;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class SSPComms implements SerialPortEventListener {

    public final int ssp_CMD_SYNC = 0x11;

    public final int SSP_STX = 0x7F;
    public final int SSP_STEX = 0x7E;

    public final int CRC_SSP_SEED = 0xFFFF;
    public final int CRC_SSP_POLY = 0x8005;

    public final long MAX_RANDOM_INTEGER = 2147483647;  // 2147483647= (2^31-1) is a Mersenne prime number, which guarantees that the prime factorisation of (p-1) will include 2 in the set.

    SerialPort comPort;
    /**
     * Shared with the port's event thread: SSPSendCommand clears the receive state and polls
     * NewResponse, while SSPDataIn fills rxData and sets NewResponse.
     */
    SSP_TX_RX_PACKET ssp = new SSP_TX_RX_PACKET();
    RandomNumber rand = new RandomNumber();

    /**
     * Null until OpenSSPComPort succeeds; until then WritePort and serialEvent throw, catch the
     * exception and do nothing further.
     */
    InputStream inputStream;
    OutputStream outputStream;

    //  SerialPort related methods

    public boolean OpenSSPComPort(SSP_COMMAND cmd) {
        // Takes the serial port whose name equals cmd.ComPort exactly; if none matches, it returns
        // false without touching the current port or streams.
        CommPortIdentifier portId = null;
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();

        while (portList.hasMoreElements()) {
            CommPortIdentifier portIdTmp = (CommPortIdentifier) portList.nextElement();
            if (portIdTmp.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                if (portIdTmp.getName().equals(cmd.ComPort)) {
                    portId = portIdTmp;
                    break;
                }
            }
        }

        if (portId == null) {
            return false;
        }

        SerialPort previous = comPort;
        try {
            // Opens the port with a 1000 ms open timeout, then sets 8 data bits, 2 stop bits and
            // no parity at cmd.BaudRate.
            comPort = (SerialPort) portId.open("ITL_SSP", 1000);

            comPort.setSerialPortParams(cmd.BaudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);

            inputStream = comPort.getInputStream();
            outputStream = comPort.getOutputStream();

            // Registering this object routes incoming bytes to SSPDataIn; without
            // notifyOnDataAvailable no serialEvent calls arrive and every command times out.
            comPort.addEventListener(this);
            comPort.notifyOnDataAvailable(true);

            return true;

        } catch (Exception e) {
            // close a port that was opened here but could not be set up
            if (comPort != previous) {
                comPort.close();
            }
            return false;
        }

    }

    /**
     * Closes the streams before the port; the first exception skips the remaining closes and
     * returns false, and the fields keep their references either way.
     */
    public boolean CloseComPort() {

        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (comPort != null) {
                comPort.close();
            }

            return true;

        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Sends cmd.CommandData and returns true only for a reply that passes the CRC check and, for
     * an encrypted reply, the counter check. The outcome is also left in cmd.ResponseStatus and
     * the reply data in cmd.ResponseData.
     */
    public boolean SSPSendCommand(SSP_COMMAND cmd, SSP_COMMAND_INFO sspInfo) {
        int[] tData = new int[255];

        boolean txSuccess = false;

        // pre build the command
        txSuccess = CompileSSPCommand(cmd, sspInfo);

        if (!txSuccess) {
            cmd.ResponseStatus = PORT_STATUS.SSP_PACKET_ERROR;
            return false;

        }

        // The loop condition predecrements, so RetryLevel 3 allows at most three sends, and 1, 0
        // or a negative value gives exactly one.
        int retry = cmd.RetryLevel;
        long txTime;

        do {
            // Receive state is cleared before each send, so a stale flag or a partial frame from
            // an earlier attempt cannot satisfy this one.
            ssp.NewResponse = false;
            ssp.rxBufferLength = 0;
            ssp.rxPtr = 0;

            txSuccess = WritePort();

            if (!txSuccess) {
                cmd.ResponseStatus = PORT_STATUS.PORT_ERROR;
                return false;
            }

            // The status counts as successful unless the wait below times out, and the retry
            // condition tests only this.
            cmd.ResponseStatus = PORT_STATUS.SSP_REPLY_OK;
            txTime = System.currentTimeMillis();

            // NewResponse is set by SSPDataIn on the port's event thread, while this thread polls
            // it every 2 ms.
            while (ssp.NewResponse == false) {
                // sit here and wait for a response
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    // do nothing
                }

                // check for timeout
                long checkTime = System.currentTimeMillis();

                // Example: with Timeout 500 an attempt ends once more than 500 ms have passed
                // since its send, and the outer loop resends if attempts remain.
                if ((checkTime - txTime) > cmd.Timeout) {
                    cmd.ResponseStatus = PORT_STATUS.SSP_CMD_TIMEOUT;
                    break;
                }
            }
        } while (cmd.ResponseStatus != PORT_STATUS.SSP_REPLY_OK && --retry > 0);

        // Timed from the last send only, so earlier timed-out attempts are not counted.
        sspInfo.Receive.packetTime = (int) (System.currentTimeMillis() - txTime);

        if (cmd.ResponseStatus == PORT_STATUS.SSP_CMD_TIMEOUT) {
            sspInfo.Receive.PacketLength = 0;
            return false;

        }

        // copy the raw response packet
        sspInfo.Receive.PacketLength = ssp.rxData[2] + 5;
        int i;
        // Receive keeps the frame as it arrived, still encrypted if it was, before rxData is
        // rewritten below.
        for (i = 0; i < sspInfo.Receive.PacketLength; i++) {
            sspInfo.Receive.PacketData[i] = ssp.rxData[i];

        }

        // check if the response is an encrypted packet
        if (ssp.rxData[3] == SSP_STEX) {
            // The length byte counts the STEX marker plus the encrypted block, so the block is one
            // byte shorter and starts at index 4. Example: length 17 gives a 16-byte block at
            // indices 4 to 19.
            int encryptLength = ssp.rxData[2] - 1;
            aes_decrypt(cmd.Key, ssp.rxData, encryptLength, 4);

            // check the CRC for the encrypted packet
            int crcR = cal_crc_loop_CCITT_A(encryptLength - 2, 4, ssp.rxData, CRC_SSP_SEED, CRC_SSP_POLY);

            // The block ends in its own CRC, low byte first, over the encryptLength - 2 bytes
            // before it; with length 17 those CRC bytes sit at indices 18 and 19.
            if ((crcR & 0xff) != ssp.rxData[ssp.rxData[2] + 1] || (crcR >> 8 & 0xff) != ssp.rxData[ssp.rxData[2] + 2]) {
                cmd.ResponseStatus = PORT_STATUS.SSP_PACKET_ERROR;
                sspInfo.Receive.PacketLength = 0;
                return false;

            }

            // check that slave count is the same as ours
            long slaveCount = 0;
            // Decrypted layout: index 4 holds the inner data length, 5 to 8 a little-endian
            // counter, and the data starts at index 9.
            for (i = 0; i < 4; i++) {
                slaveCount += ((long) ssp.rxData[5 + i]) << (i * 8);

            }
            // EncryptSSPPacket incremented encPktCount after packing the request, so the reply
            // must carry the incremented value.
            if (slaveCount != cmd.encPktCount) {
                // counts are wrong

                cmd.ResponseStatus = PORT_STATUS.SSP_PACKET_ERROR;
                sspInfo.Receive.PacketLength = 0;
                return false;
            }

            // decrypted packet is ok
            ssp.rxBufferLength = ssp.rxData[4] + 5;
            tData[0] = ssp.rxData[0];
            tData[1] = ssp.rxData[1];
            tData[2] = ssp.rxData[4];
            for (i = 0; i < ssp.rxData[4]; i++) {
                tData[3 + i] = ssp.rxData[9 + i];

            }

            // Calculate the new CRC
            crcR = cal_crc_loop_CCITT_A(ssp.rxBufferLength - 3, 1, tData, CRC_SSP_SEED, CRC_SSP_POLY);
            tData[3 + ssp.rxData[4]] = (crcR & 0xff);
            tData[4 + ssp.rxData[4]] = (crcR >> 8 & 0xff);
            for (i = 0; i < ssp.rxBufferLength; i++) {
                ssp.rxData[i] = tData[i];

            }

            // finished decrypting reply data

        }

        // Data bytes follow the three header bytes, so ResponseData receives exactly as many as
        // the length byte says.
        cmd.ResponseDataLength = ssp.rxData[2];
        for (i = 0; i < cmd.ResponseDataLength; i++) {
            cmd.ResponseData[i] = ssp.rxData[i + 3];

        }

        // copy the packet to the PreEncryptedRecieve packet
        sspInfo.PreEncryptedRecieve.PacketLength = ssp.rxData[2] + 5;
        // PreEncryptedRecieve holds the plain frame, which is the decrypted form when the reply
        // was encrypted.
        for (i = 0; i < sspInfo.PreEncryptedRecieve.PacketLength; i++) {
            sspInfo.PreEncryptedRecieve.PacketData[i] = ssp.rxData[i];

        }

        // toggle the SSP sequence flag
        if (cmd.sspSeq == 0x80) {
            cmd.sspSeq = 0;
        } else {
            cmd.sspSeq = 0x80;
        }
        // The sequence flag toggles only on this success path; every failure return above leaves
        // it as it was, so a resend carries the same flag.
        cmd.ResponseStatus = PORT_STATUS.SSP_REPLY_OK;
        return true;

    }

    /**
     * Builds the outgoing frame in ssp.txData and records copies in sspInfo. With encryption on,
     * cmd.CommandData and CommandDataLength are replaced by the STEX-prefixed encrypted block, so
     * they must be refilled before the next send. It always returns true.
     */
    boolean CompileSSPCommand(SSP_COMMAND cmd, SSP_COMMAND_INFO sspInfo) {
        int[] tBuffer = new int[255];
        ssp.rxPtr = 0;
        int i;
        // Clearing rxData keeps a new reply from mixing with bytes left over from the previous
        // exchange.
        for (i = 0; i < 255; i++) {
            ssp.rxData[i] = 0;

        }

        // if it's a SYNC command reset the sequence flag
        if (cmd.CommandData[0] == ssp_CMD_SYNC) {
            // A sync restarts the sequence at 0x80; once its reply is accepted, SSPSendCommand
            // toggles the flag to 0 for the next command.
            cmd.sspSeq = 0x80;

        }

        // copy the pre encrypted command details for reporting
        sspInfo.Encrypted = cmd.EncryptionStatus;
        // Filled before EncryptSSPPacket replaces CommandData, so PreEncryptedTransmit shows the
        // plain frame.
        sspInfo.PreEncryptedTransmit.PacketLength = (byte) (cmd.CommandDataLength + 5);
        sspInfo.PreEncryptedTransmit.PacketData[0] = SSP_STX;
        sspInfo.PreEncryptedTransmit.PacketData[1] = cmd.SSPAddress | cmd.sspSeq;
        sspInfo.PreEncryptedTransmit.PacketData[2] = cmd.CommandDataLength;
        for (i = 0; i < cmd.CommandDataLength; i++) {
            sspInfo.PreEncryptedTransmit.PacketData[3 + i] = cmd.CommandData[i];

        }

        // The CRC covers the address, length and data from index 1, not STX, and is stored low
        // byte first.
        int crc = cal_crc_loop_CCITT_A(cmd.CommandDataLength + 2, 1, sspInfo.PreEncryptedTransmit.PacketData, CRC_SSP_SEED, CRC_SSP_POLY);
        sspInfo.PreEncryptedTransmit.PacketData[3 + cmd.CommandDataLength] = (crc & 0xff);
        sspInfo.PreEncryptedTransmit.PacketData[4 + cmd.CommandDataLength] = (crc >> 8 & 0xff);

        if (cmd.EncryptionStatus) {
            EncryptSSPPacket(cmd);

        }

        // default us not to be using stuffing data
        ssp.CheckStuff = 0;
        // SSPDataIn accepts only replies whose address matches this value.
        ssp.SSPAddress = cmd.SSPAddress;
        ssp.rxPtr = 0;  // The pointer to where we are in the packet
        ssp.txPtr = 0;

        ssp.txBufferLength = cmd.CommandDataLength + 5;  // STX(1) + ADR(1) + LEN(1) + CRC(2)

        // build the packet
        ssp.txData[0] = SSP_STX;
        // The sequence flag is ORed into the address byte, and SSPDataIn masks it off with 0x7f
        // when matching.
        ssp.txData[1] = cmd.SSPAddress | cmd.sspSeq;
        ssp.txData[2] = cmd.CommandDataLength;

        for (i = 0; i < cmd.CommandDataLength; i++) {
            ssp.txData[3 + i] = cmd.CommandData[i];

        }

        crc = cal_crc_loop_CCITT_A(ssp.txBufferLength - 3, 1, ssp.txData, CRC_SSP_SEED, CRC_SSP_POLY);
        ssp.txData[3 + cmd.CommandDataLength] = (crc & 0xff);
        ssp.txData[4 + cmd.CommandDataLength] = (crc >> 8 & 0xff);

        // Transmit records the frame before byte stuffing.
        for (i = 0; i < ssp.txBufferLength; i++) {
            sspInfo.Transmit.PacketData[i] = ssp.txData[i];

        }

        sspInfo.Transmit.PacketLength = ssp.txBufferLength;

        // now add stuffed data
        int j = 0;
        // The leading STX is copied once, and every later 0x7F is written twice so the receiver
        // can tell it from a new frame start. Example: 7F 80 01 7F C1 C2 becomes 7F 80 01 7F 7F C1
        // C2, length 7.
        tBuffer[j++] = ssp.txData[0];

        for (i = 1; i < ssp.txBufferLength; i++) {
            tBuffer[j] = ssp.txData[i];

            if (ssp.txData[i] == SSP_STX) {

                j++;
                tBuffer[j] = SSP_STX;

            }
            j++;
        }

        // now copy it all back
        for (i = 0; i < j; i++) {
            ssp.txData[i] = tBuffer[i];

        }

        // WritePort sends exactly this stuffed length.
        ssp.txBufferLength = (byte) j;

        return true;
    }

    /**
     * Wraps cmd.CommandData in a block whose length is a multiple of 16: the inner length byte,
     * four counter bytes low byte first, the data, random padding and a CRC over everything before
     * it. Example: 1 data byte gives 1 + 7 = 8, padded by 8 to 16, and the command becomes STEX
     * plus those 16 bytes, length 17.
     */
    void EncryptSSPPacket(SSP_COMMAND cmd) {

        final byte FIXED_PACKET_LENGTH = 7;
        final byte C_MAX_KEY_LENGTH = 16;
        byte packLength = 0;
        int[] tmpData = new int[255];

        // FIXED_PACKET_LENGTH counts the length byte, the four counter bytes and the two CRC
        // bytes.
        byte pkLength = (byte) (cmd.CommandDataLength + FIXED_PACKET_LENGTH);
        if (pkLength % C_MAX_KEY_LENGTH != 0) {
            packLength = (byte) (C_MAX_KEY_LENGTH - (pkLength % C_MAX_KEY_LENGTH));

        }

        pkLength += packLength;

        // now populate the packet
        tmpData[0] = cmd.CommandDataLength;
        byte i;
        for (i = 0; i < 4; i++) {
            tmpData[1 + i] = cmd.encPktCount >> (8 * i) & 0xff;

        }

        // copy the packet data
        for (i = 0; i < cmd.CommandDataLength; i++) {
            tmpData[i + 5] = cmd.CommandData[i];

        }
        // The padding bytes come from rand and are covered by both the CRC and the encryption.
        for (i = 0; i < packLength; i++) {
            // fill the rest with random bytes
            tmpData[5 + cmd.CommandDataLength + i] = (byte) rand.GenerateRandomNumber();

        }

        // calculate the CRC
        int crc = cal_crc_loop_CCITT_A(pkLength - 2, 0, tmpData, CRC_SSP_SEED, CRC_SSP_POLY);

        tmpData[pkLength - 2] = (crc & 0xff);
        tmpData[pkLength - 1] = (crc >> 8 & 0xff);

        // now encrypt the packet
        aes_encrypt(cmd.Key, tmpData, pkLength, 0);

        // update the output data
        pkLength++;
        // The extra byte is the STEX marker placed at index 0 ahead of the block.
        cmd.CommandDataLength = pkLength;

        cmd.CommandData[0] = SSP_STEX;

        // copy across the encrypted data
        for (i = 0; i < pkLength - 1; i++) {
            cmd.CommandData[1 + i] = tmpData[i];

        }

        // update the encrypted packet counter
        cmd.encPktCount++;

    }

    /**
     * Encrypts the first length values of data in place with AES in ECB mode without padding, so
     * length must be a multiple of 16. Key bytes 0 to 7 come from FixedKey and 8 to 15 from
     * VariableKey, each low byte first. If the cipher throws, data is left as it was.
     */
    void aes_encrypt(SSP_FULL_KEY sspKey, int[] data, int length, int offset) {

        byte[] data_byte = new byte[length];
        byte[] key = new byte[16];
        byte[] enc_data_byte;

        int i;
        for (i = 0; i < length; i++) {
            data_byte[i] = (byte) data[i];

        }

        for (i = 0; i < 8; i++) {
            key[i] = (byte) (sspKey.FixedKey >> (8 * i));
            key[i + 8] = (byte) (sspKey.VariableKey >> (8 * i));

        }

        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

            ByteArrayInputStream bIn = new ByteArrayInputStream(data_byte);
            CipherInputStream cIn = new CipherInputStream(bIn, cipher);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            int ch;

            while ((ch = cIn.read()) >= 0) {
                bOut.write(ch);

            }

            enc_data_byte = bOut.toByteArray();

        } catch (Exception e) {
            return;
        }

        // put the encrypted data back into the input array
        for (i = 0; i < length; i++) {
            data[i] = enc_data_byte[i];
            // Masking undoes the sign extension from byte; for example, byte -102 becomes 154.
            data[i] &= 0xFF;

        }

    }

    /**
     * Decrypts length values starting at data[offset] in place, using the same key layout and
     * cipher mode as aes_encrypt; if the cipher throws, the values stay as they were.
     */
    void aes_decrypt(SSP_FULL_KEY sspKey, int[] data, int length, int offset) {

        byte[] data_byte = new byte[length];
        byte[] key = new byte[16];
        byte[] dec_data_byte;

        int i;
        for (i = 0; i < length; i++) {
            data_byte[i] = (byte) data[i + offset];

        }

        for (i = 0; i < 8; i++) {
            key[i] = (byte) (sspKey.FixedKey >> (8 * i));
            key[i + 8] = (byte) (sspKey.VariableKey >> (8 * i));

        }

        try {

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));

            ByteArrayInputStream bIn = new ByteArrayInputStream(data_byte);
            CipherInputStream cIn = new CipherInputStream(bIn, cipher);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            int ch;

            while ((ch = cIn.read()) >= 0) {
                bOut.write(ch);

            }

            dec_data_byte = bOut.toByteArray();

        } catch (Exception e) {
            return;
        }

        // put the decrypted data back into the input array
        for (i = 0; i < length; i++) {
            data[i + offset] = dec_data_byte[i];
            data[i + offset] &= 0xFF;

        }

    }

    /**
     * Picks two primes from rand and then creates the host values; encPktCount is reset only when
     * that succeeds, so a new key starts counting from zero.
     */
    public boolean InitiateSSPHostKeys(SSP_KEYS keys, SSP_COMMAND cmd) {
        // generate g & p
        keys.Generator = rand.GeneratePrime();
        keys.Modulus = rand.GeneratePrime();

        // make sure that g > p
        long swap = 0;

        if (keys.Generator < keys.Modulus) {
            swap = keys.Generator;
            keys.Generator = keys.Modulus;
            keys.Modulus = swap;

        }

        if (!CreateHostInterKey(keys)) {
            return false;

        }

        // if this worked, then reset encrypted packet counter
        cmd.encPktCount = 0;

        return true;
    }

    public boolean CreateHostInterKey(SSP_KEYS keys) {
        // A zero Generator or Modulus leaves HostRandom and HostInter unchanged.
        if (keys.Generator == 0 || keys.Modulus == 0) {
            return false;

        }

        // create initial random int
        keys.HostRandom = rand.GenerateRandomNumber() % MAX_RANDOM_INTEGER;
        // HostRandom is kept for CreateSSPHostEncryptionKey, which uses this same value.
        keys.HostInter = rand.XpowYmodN(keys.Generator, keys.HostRandom, keys.Modulus);

        return true;

    }

    public boolean CreateSSPHostEncryptionKey(SSP_KEYS keys) {
        // Needs keys.SlaveInterKey set by the caller and HostRandom from CreateHostInterKey, and
        // always returns true; KeyHost is not copied into any SSP_FULL_KEY here.
        keys.KeyHost = rand.XpowYmodN(keys.SlaveInterKey, keys.HostRandom, keys.Modulus);

        return true;
    }

    /**
     * Sends the whole stuffed frame in one write; before a successful open outputStream is null,
     * and the caught exception makes this return false.
     */
    private boolean WritePort() {
        try {
            byte[] tmp = new byte[ssp.txBufferLength];

            for (int i = 0; i < ssp.txBufferLength; i++) {
                tmp[i] = (byte) (ssp.txData[i] & 0xff);
            }

            outputStream.write(tmp);

            return true;

        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Rebuilds a frame in ssp.rxData one byte at a time, undoing byte stuffing: a 0x7F inside a
     * frame sets CheckStuff, and the next byte decides whether it was a doubled data byte or the
     * start of a new frame.
     */
    void SSPDataIn(int RxChar) {
        if (RxChar == SSP_STX && ssp.rxPtr == 0) {
            ssp.rxData[ssp.rxPtr++] = RxChar;

        } else {

            if (ssp.CheckStuff == 1) {
                if (RxChar != SSP_STX) {
                    // start of new packet
                    ssp.rxData[0] = SSP_STX;
                    ssp.rxData[1] = RxChar;
                    // A lone 0x7F followed by another byte restarts the frame, with that byte
                    // taken as the address.
                    ssp.rxPtr = 2;

                } else {
                    // stuffed STX, store it as a data byte
                    ssp.rxData[ssp.rxPtr++] = RxChar;

                }

                // stuffing check complete
                ssp.CheckStuff = 0;

            } else {
                if (RxChar == SSP_STX) {
                    ssp.CheckStuff = 1;

                } else {
                    ssp.rxData[ssp.rxPtr++] = RxChar;

                    // The length is known once three bytes are in; until then rxBufferLength is 0,
                    // which keeps the completion test below from firing.
                    if (ssp.rxPtr == 3) {
                        // get the packet length
                        // stx + adr + len + ..data.. + crc + crc = len +5
                        ssp.rxBufferLength = ssp.rxData[2] + 5;

                    }

                }

            }

            // A complete frame is checked and the state is reset whether or not it passes; a bad
            // frame is dropped, and SSPSendCommand keeps waiting until it times out.
            if (ssp.rxBufferLength > 2 && ssp.rxPtr == ssp.rxBufferLength) {
                // check packet
                // check packet source
                if ((ssp.rxData[1] & 0x7f) == ssp.SSPAddress) {
                    // first check the CRC
                    int crc = cal_crc_loop_CCITT_A(ssp.rxBufferLength - 3, 1, ssp.rxData, CRC_SSP_SEED, CRC_SSP_POLY);
                    // The received CRC is the last two bytes, low byte first, the same order
                    // CompileSSPCommand writes.
                    if ((crc & 0xff) == ssp.rxData[ssp.rxBufferLength - 2] && ((crc >> 8 & 0xff) == ssp.rxData[ssp.rxBufferLength - 1])) {
                        // must be a good packet
                        ssp.NewResponse = true;

                    }

                }

                // reset data
                ssp.rxPtr = 0;
                ssp.CheckStuff = 0;
                ssp.rxBufferLength = 0;

            }
        }

    }

    /**
     * Computes a 16-bit CRC over length values from data[offset], taking each byte's bits most
     * significant first: when bit 15 of crc differs from the input bit, the shifted crc is XORed
     * with the polynomial. Bits pushed above bit 15 never affect the lower bits, so masking once
     * at the end is enough.
     */
    int cal_crc_loop_CCITT_A(int length, int offset, int[] data, int seed, int polynomial) {
        boolean bit, c15;
        int crc = seed;
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < 8; j++) {
                bit = (data[i + offset] >> (7 - j) & 0x1) == 1;
                c15 = (crc >> 15 & 0x1) == 1;
                crc <<= 1;

                if (c15 ^ bit) {
                    crc ^= polynomial;

                }

            }

        }
        crc &= 0xffff;

        return crc;

    }

    /**
     * Called by the serial library when data is available, it drains every ready byte into
     * SSPDataIn; exceptions are dropped, so a read error simply ends this call.
     */
    @Override
    public void serialEvent(SerialPortEvent event) {
        try {
            while (inputStream.available() > 0) {
                SSPDataIn(inputStream.read());

            }
        } catch (Exception e) {
        }
    }

}
