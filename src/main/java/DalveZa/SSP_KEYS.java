/*
 * Values filled by InitiateSSPHostKeys, CreateHostInterKey and CreateSSPHostEncryptionKey during
 * key setup.
 */
package DalveZa;

public class SSP_KEYS {
    public long Generator;
    public long Modulus;
    public long HostInter;
    public long HostRandom;
    public long SlaveInterKey;
    public long SlaveRandom;
    public long KeyHost;
    public long KeySlave;
}
