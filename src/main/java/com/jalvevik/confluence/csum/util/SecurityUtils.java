package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.jalvevik.confluence.csum.service.CSUMEncryptionException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts strings with AES using a key built from the shared-home salt and this host's server id.
 * Encrypted values carry the "csum_enc_" prefix, which is how both directions detect values
 * already processed.
 */
public class SecurityUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SecurityUtils.class);
  private static final int KEY_BYTE_LENGTH = 32;
  private static final String ALGORITHM_KEY = "AES";
  private static final String CSUM_ENCRYPTION_PREFIX = "csum_enc_";

  /**
   * One provider instance is shared by all SecurityUtils objects, and process locks on it.
   */
  private static BouncyCastleProvider gBouncyCastleProvider;

  static {
    gBouncyCastleProvider = new BouncyCastleProvider();
  }

  private final SltManager fSltManager;

  private String fLocalSlt = null;
  // Host ID to make the encryption unique to each host
  private final String fServerId;

  /**
   * The salt is loaded eagerly, but a failure only logs. fLocalSlt stays null, so getSlt retries
   * on the next encrypt or decrypt.
   */
  public SecurityUtils(BootstrapManager bootstrapManager, String serverId) {
    fSltManager = new SltManager(bootstrapManager);
    this.fServerId = serverId;
    try {
      fLocalSlt = getSlt();
    } catch (IOException ioe) {
      LOG.error("Failed to generate SLT on instantiation, likely due to the Confluence User not "
          + "having permission to read/write on the Shared Home", ioe);
    }
  }

  private byte[] getValidKey() throws IOException {
    // We need to create/retrieve our salt BEFORE we get a local key slt
    String localSalt = getSlt();
    return getValidKeyFromSLT(localSalt);
  }

  /**
   * Caches the salt after the first successful read. Later changes to the file are not seen by
   * this instance.
   */
  private String getSlt() throws IOException {
    if (fLocalSlt == null) {
      fLocalSlt = fSltManager.getSLT();
    }

    return fLocalSlt;
  }

  /**
   * Returns null for a null or empty salt. A changed salt or server id yields a different key, and
   * values encrypted under the old key no longer decrypt.
   */
  public byte[] getValidKeyFromSLT(String slt) throws IOException {
    byte[] keyBytes = null;
    if (slt != null && !slt.isEmpty()) {
      // Combine the salt with the server id so the key is unique to each host
      final String encryptionString = slt + fServerId;
      // md5Hex always gives 32 hex characters, and as ASCII bytes that is 32 bytes: an AES-256
      // key.
      final String hashedEncryptionString = DigestUtils.md5Hex(encryptionString.getBytes());
      // Throw an error if hash is not the length we expect it to be
      if (hashedEncryptionString.getBytes().length != KEY_BYTE_LENGTH) {
        String msg = "Failed to create a valid Encryption key as provided key was not [" + KEY_BYTE_LENGTH
            + "] bytes long as expected. Preventing Key from being used in encryption";
        LOG.error(msg);
        throw new IOException(msg);
      }
      keyBytes = hashedEncryptionString.getBytes();
    } else {
      LOG.error("Failed to retrieve local encryption SLT, encryption/decryption of user cannot be done. Please review "
          + "read/write permissions on the CONFLUENCE_HOME/data/jemh directory");
    }
    return keyBytes;
  }

  public String encryptString(String toEncrypt) throws IOException, CSUMEncryptionException {
    // First check to make sure the string hasn't already been encrypted
    // or if toEncrypt is null
    String returnString = toEncrypt;
    // Null input and already-prefixed input are returned unchanged. Encrypt uses the platform
    // default charset here, and decrypt uses it again in new String, so both must run under the
    // same default.
    if (toEncrypt != null && !toEncrypt.startsWith(CSUM_ENCRYPTION_PREFIX)) {
      final byte[] keyBytes = getValidKey();

      final byte[] processedEncryption = process(keyBytes, toEncrypt.getBytes(), true);
      final String encryptedString = processedEncryption != null ? Base64.encodeBase64String(processedEncryption) : null;
      returnString = encryptedString != null ? (CSUM_ENCRYPTION_PREFIX + encryptedString) : null;
    }
    return returnString;
  }

  public String decryptString(String toDecrypt) throws IOException, CSUMEncryptionException {
    String returnString = toDecrypt;
    // First check to make sure the string hasn't already been decrypted
    // or if toDecrypt is null
    if (toDecrypt != null && toDecrypt.startsWith(CSUM_ENCRYPTION_PREFIX)) {
      // The prefix is stripped before Base64 decoding.
      final String rawStringToDecrypt = toDecrypt.substring(CSUM_ENCRYPTION_PREFIX.length());

      final byte[] keyBytes = getValidKey();

      final byte[] processedDecryption = process(keyBytes, Base64.decodeBase64(rawStringToDecrypt), false);

      returnString = processedDecryption != null ? new String(processedDecryption) : null;
    }

    return returnString;
  }

  private byte[] process(final byte[] key, final byte[] input, final boolean isEncryption) throws CSUMEncryptionException {
    // Create our Exception
    Exception exception = null;

    // Create our ByteArray
    byte[] processedBytes = null;

    try {
      // Serialise access to the shared provider
      synchronized (gBouncyCastleProvider) {
        final Cipher cipher = Cipher.getInstance(ALGORITHM_KEY, gBouncyCastleProvider);

        final SecretKey secretKey = new SecretKeySpec(key, ALGORITHM_KEY);

        int mode = isEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        cipher.init(mode, secretKey);

        // Process Data
        processedBytes = cipher.doFinal(input);
      }
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
        | BadPaddingException | InvalidKeyException e) {
      // Only these checked crypto exceptions are wrapped in CSUMEncryptionException. Runtime
      // exceptions pass through unwrapped.
      exception = e;
    }

    // Rethrow any failure as a CSUMEncryptionException
    if (exception != null) {
      LOG.error("Failed to Encrypt/Decrypt provided input. Please see: {}", exception.getLocalizedMessage());
      throw new CSUMEncryptionException(exception);
    }

    return processedBytes;
  }

}
