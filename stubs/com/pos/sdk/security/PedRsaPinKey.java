package com.pos.sdk.security;

/**
 * Stand-in for the terminal's SDK: the card's RSA key for an enciphered offline PIN.
 */
public class PedRsaPinKey {
    public byte[] modulus;
    public byte[] exponent;
    public byte[] random;

    public PedRsaPinKey(byte[] modulus, byte[] exponent, byte[] random) {
        this.modulus = modulus;
        this.exponent = exponent;
        this.random = random;
    }
}
