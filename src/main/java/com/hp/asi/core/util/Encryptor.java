package com.hp.asi.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class Encryptor {
    private static String             algorithm = "DESede";
    private static Key                key       = null;
    private final static String       message   = "ENCRYPTION_KEY_PLACEHOLDER_0000";
    private static Cipher             cipher    = null;
    private static Encryptor     singleton         = null;

    public static final synchronized Encryptor getInstance() {
        if (singleton == null) {
            singleton = new Encryptor();
        }
        return singleton;
    }

    // Only this class may create instances of me
    private Encryptor() {
        try {
            // Set up the encryption object.
            cipher = Cipher.getInstance(algorithm);
            DESedeKeySpec spec = new DESedeKeySpec(message.getBytes());
            key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
        } catch (Exception ex) { // all of the creation stuff is subject to
                                 // runtime exceptions.
            // Set the key to null and log the problem.
            key = null;
            LoggingHelper.logException("Exception when setting up encryption object.", ex);
        }
    }

    /**
     * Encrypt a clear message. Only if the system was properly setup will this work.
     * 
     * @param clear
     *            Message to encrypt
     * @return String variant of sequence of underlying encrypted numbers.
     * @throws InvalidKeyException
     *             - if thrown by the Cipher.
     * @throws BadPaddingException
     *             - if thrown by the Cipher.
     * @throws IllegalBlockSizeException
     *             - if thrown by the Cipher.
     */

    public final synchronized String encrypt(String clear) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        StringWriter sw = new StringWriter();

        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] clearByytes = clear.getBytes();
        byte[] encodedbytes = cipher.doFinal(clearByytes);

        for ( int i = 0; i < encodedbytes.length; i++ ) {
            if ( i > 0 ) {
                sw.append(":"); //$NON-NLS-1$
            }
            sw.append(Byte.toString(encodedbytes[i]));
        }
        sw.flush();

        try {
            sw.close();
        } catch (IOException e) {
            // closing a StringWriter has no effect
        }
        return sw.toString();
    }

    /**
     * Decrypt an encypted message. Only if the system was properly setup will this work.
     * 
     * @param encrypted
     *            Message to decrypt
     * @return Clear message
     * @throws InvalidKeyException
     *             - if thrown by the Cipher.
     * @throws BadPaddingException
     *             - if thrown by the Cipher.
     * @throws IllegalBlockSizeException
     *             - if thrown by the Cipher.
     */

    public final synchronized String decrypt(String encrypted) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, key);
        String[] tokens = encrypted.split(":");
        byte encryptedByytes[] = new byte[tokens.length];

        for ( int i = 0; i < tokens.length; i++ ) {
            encryptedByytes[i] = Byte.parseByte(tokens[i]);
        }

        byte[] clearbytes = cipher.doFinal(encryptedByytes);
        return new String(clearbytes);
    }

    /**
     * Create an output stream that encrypts the information on it's way by, so the data is encrypted before it's written.
     * 
     * @param outStream
     *            The original output stream
     * @return the newly created output stream. If unable to create the encryption stuff then NULL is returned.
     */
    public final synchronized OutputStream encrypt(OutputStream outStream) throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        try {
            // Set up the encryption object.
            Cipher tempCipher = Cipher.getInstance(algorithm);

            DESedeKeySpec spec = new DESedeKeySpec(message.getBytes());
            key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
            tempCipher.init(Cipher.ENCRYPT_MODE, key);
            return new CipherOutputStream(outStream, tempCipher);
        } catch (Exception ex) { // all of the creation stuff is subject to
                                 // runtime exceptions.
            // I'll just set the key to null and make it clear that something
            // bad happened.
            key = null;
            LoggingHelper.logException("Exception when setting up encryption object.", ex);
            return null;
        }
    }

    /**
     * Create an input stream that decrypts the information on it's way by. If you have an file that does decryption when you read it, create and input
     * stream with the data and then call this routine.
     * 
     * @param inStream
     *            The original input stream
     * @return the newly created input stream. If unable to create the decryption stuff then NULL is returned.
     */
    public final synchronized CipherInputStream decrypt(InputStream inStream) throws InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        try {
            Cipher tempCipher = Cipher.getInstance(algorithm);
            // Set up the decryption
            DESedeKeySpec spec = new DESedeKeySpec(message.getBytes());
            key = SecretKeyFactory.getInstance(algorithm).generateSecret(spec);
            tempCipher.init(Cipher.DECRYPT_MODE, key);
            return new CipherInputStream(inStream, tempCipher);
        } catch (Exception ex) { // all of the creation stuff is subject to
                                 // runtime exceptions.
            // I'll just set the key to null and make it clear that something
            // bad happened.
            key = null;
            LoggingHelper.logException("Exception when setting up encryption object.", ex);
            return null;
        }
    }
}
