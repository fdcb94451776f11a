/*
 * Copies of one exchange's frames, before and after encryption and byte stuffing, kept for
 * reporting.
 */
package DalveZa;

public class SSP_COMMAND_INFO {

    public boolean Encrypted;
    public SSP_PACKET Transmit = new SSP_PACKET();
    public SSP_PACKET Receive = new SSP_PACKET();
    public SSP_PACKET PreEncryptedTransmit = new SSP_PACKET();
    public SSP_PACKET PreEncryptedRecieve = new SSP_PACKET();

}
