/*
 * The two halves that SSPComms packs into the 16-byte AES key.
 */
package DalveZa;

public class SSP_FULL_KEY {
    public long FixedKey;    //  lower 64 bits of the AES key
    public long VariableKey;     //  upper 64 bits of the AES key, the negotiated part
}
