/*
 * Working buffers and receive state shared by SSPSendCommand, CompileSSPCommand and SSPDataIn
 * across threads.
 */
package DalveZa;

public class SSP_TX_RX_PACKET {

    public int txPtr;
    public int[] txData = new int[255];

    public int rxPtr;
    public int[] rxData = new int[255];

    public int txBufferLength;
    public int rxBufferLength;

    public int SSPAddress;
    public boolean NewResponse;
    public byte CheckStuff;
}
