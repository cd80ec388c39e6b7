/*
 * Stand-in for the provider maker's MessageDigestSpi2 interface, which is not
 * served by any package registry: a message digest that can take a secret key
 * as input. Only the member that the library calls is written here.
 */
package com.ibm.security.util;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

public interface MessageDigestSpi2 {
    void engineUpdate(SecretKey key) throws InvalidKeyException;
}
