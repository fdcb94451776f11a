/*
 * One frame's bytes, stored one per int, with its length and reply time.
 */
package DalveZa;

public class SSP_PACKET {
    public int packetTime;
    public int PacketLength;
    public int[] PacketData = new int[255];
}
