/*
 * JUnit checks of RandomNumber's modular power and primes, and, through SSPComms, that the host
 * key matches one a simulated far side derives.
 */
package DalveZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class RandomNumberTest {

    RandomNumber rand = new RandomNumber();

    @Test
    public void XpowYmodNGivesHandWorkedValues() {
        // 2^10 = 1024 leaves 24 mod 1000; 5^3 = 125 = 11·11 + 4.
        assertEquals(24, rand.XpowYmodN(2, 10, 1000));
        assertEquals(4, rand.XpowYmodN(5, 3, 11));
        // (p-1)^3 = (-1)^3 mod p: the plain power overflows a long
        assertEquals(2147483646L, rand.XpowYmodN(2147483646L, 3, 2147483647L));
        // Fermat: a^(p-1) = 1 mod p
        assertEquals(1, rand.XpowYmodN(1234567, 2147483646L, 2147483647L));
    }

    @Test
    public void GeneratePrimeGivesPrimesBelowTheLimit() {
        for (int i = 0; i < 20; i++) {
            long prime = rand.GeneratePrime();
            assertTrue(prime < 2147483647L);
            // Trial division up to the square root proves each result prime.
            for (long d = 2; d * d <= prime; d++) {
                assertTrue(prime + " divides by " + d, prime % d != 0);
            }
        }
    }

    @Test
    public void HostAndFarSideAgreeOnTheKey() {
        SSPComms comms = new SSPComms();
        SSP_KEYS keys = new SSP_KEYS();
        SSP_COMMAND cmd = new SSP_COMMAND();
        // Set to 9 first, so the check that InitiateSSPHostKeys resets it to 0 means something.
        cmd.encPktCount = 9;
        assertTrue(comms.InitiateSSPHostKeys(keys, cmd));
        assertEquals(0, cmd.encPktCount);
        assertTrue(keys.Generator > keys.Modulus);

        BigInteger generator = BigInteger.valueOf(keys.Generator);
        BigInteger modulus = BigInteger.valueOf(keys.Modulus);
        // The far side with secret s sends g^s mod m and takes HostInter^s mod m; the host must
        // reach the same key from SlaveInterKey alone.
        BigInteger secret = BigInteger.valueOf(987654321);
        keys.SlaveInterKey = generator.modPow(secret, modulus).longValue();
        long farKey = BigInteger.valueOf(keys.HostInter).modPow(secret, modulus).longValue();

        comms.CreateSSPHostEncryptionKey(keys);
        assertEquals(farKey, keys.KeyHost);
    }
}
