/*
 * Command-line run against a device on the serial port named by the first argument: it syncs,
 * negotiates the encryption key, then polls twice encrypted, printing each reply. All steps share
 * one SSP_COMMAND, so the key and EncryptionStatus set by SetUpKeys carry into the later Sends,
 * and each Send's ResponseData is read before the next Send overwrites it.
 */
package DalveZa;

public class SSPExample {

    public static void main(String[] args) {
        SSPComms comms = new SSPComms();
        SSP_COMMAND cmd = new SSP_COMMAND();
        SSP_COMMAND_INFO info = new SSP_COMMAND_INFO();

        cmd.ComPort = args[0];
        if (!comms.OpenSSPComPort(cmd)) {
            System.out.println("Cannot open port " + cmd.ComPort);
            System.exit(1);
        }

        Send(comms, cmd, info, "SYNC", 0x11);
        SetUpKeys(comms, cmd, info);
        Send(comms, cmd, info, "POLL", 0x07);
        Send(comms, cmd, info, "POLL", 0x07);

        comms.CloseComPort();
    }

    // sets up the encryption keys with the device, and has the next commands sent encrypted
    static void SetUpKeys(SSPComms comms, SSP_COMMAND cmd, SSP_COMMAND_INFO info) {
        SSP_KEYS keys = new SSP_KEYS();
        comms.InitiateSSPHostKeys(keys, cmd);
        Send(comms, cmd, info, "SET_GENERATOR", 0x4A, keys.Generator);
        Send(comms, cmd, info, "SET_MODULUS", 0x4B, keys.Modulus);
        Send(comms, cmd, info, "REQUEST_KEY_EXCHANGE", 0x4C, keys.HostInter);
        // The reply's first byte is the status, so the device's 8-byte intermediate key sits in
        // ResponseData[1..8], low byte first, as Send packs values.
        keys.SlaveInterKey = 0;
        for (int i = 0; i < 8; i++) {
            keys.SlaveInterKey += (long) cmd.ResponseData[1 + i] << (8 * i);
        }
        comms.CreateSSPHostEncryptionKey(keys);
        cmd.Key.FixedKey = 0x0123456701234567L;
        cmd.Key.VariableKey = keys.KeyHost;
        // Set last, after the three key commands have gone out, so only later Sends encrypt.
        cmd.EncryptionStatus = true;
    }

    // sends a command with each value as 8 bytes low first, and prints the status and the reply's data
    static void Send(SSPComms comms, SSP_COMMAND cmd, SSP_COMMAND_INFO info, String name, int command, long... values) {
        cmd.CommandData[0] = command;
        cmd.CommandDataLength = 1;
        for (long value : values) {
            for (int i = 0; i < 8; i++) {
                // For example, value 0x7F gives bytes 7F 00 00 00 00 00 00 00, so one value makes
                // CommandDataLength 9.
                cmd.CommandData[cmd.CommandDataLength++] = (int) (value >> (8 * i) & 0xff);
            }
        }
        comms.SSPSendCommand(cmd, info);

        StringBuilder line = new StringBuilder(name + ": " + cmd.ResponseStatus);
        for (int i = 0; i < cmd.ResponseDataLength; i++) {
            line.append(String.format(" %02X", cmd.ResponseData[i]));
        }
        System.out.println(line);
    }
}
