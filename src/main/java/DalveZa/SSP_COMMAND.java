/*
 * Holds one command's settings, its data before and after encryption and its reply, plus the
 * sequence flag and encrypted packet counter that SSPComms updates across calls.
 */
package DalveZa;

public class SSP_COMMAND {

    public SSP_FULL_KEY Key = new SSP_FULL_KEY();

    public int BaudRate = 9600;
    public long Timeout = 500;
    public String ComPort;
    public int SSPAddress = 0;
    public int RetryLevel = 3;
    public boolean EncryptionStatus = false;

    public int CommandDataLength;
    public int[] CommandData = new int[255];

    public PORT_STATUS ResponseStatus;
    public int ResponseDataLength;
    public int[] ResponseData = new int[255];

    public int encPktCount;
    public int sspSeq;
}
