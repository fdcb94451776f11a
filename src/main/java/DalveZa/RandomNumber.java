/*
 * Wraps SecureRandom and BigInteger to give random non-negative longs, random primes below 2^31-1
 * and modular powers that cannot overflow.
 */
package DalveZa;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomNumber {

    private final SecureRandom random = new SecureRandom();

    // a random non-negative long
    public long GenerateRandomNumber() {
        return random.nextLong() & Long.MAX_VALUE;
    }

    // a random prime below 2^31-1
    public long GeneratePrime() {
        long candidate;
        do {
            // 0 and 1 fail the primality test; a composite passes with odds at most 2^-100.
            candidate = GenerateRandomNumber() % Integer.MAX_VALUE;
        } while (!BigInteger.valueOf(candidate).isProbablePrime(100));

        return candidate;
    }

    // x to the power y, modulo n
    public long XpowYmodN(long x, long y, long n) {
        return BigInteger.valueOf(x).modPow(BigInteger.valueOf(y), BigInteger.valueOf(n)).longValue();
    }
}
