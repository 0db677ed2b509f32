package com.jalvevik.confluence.csum.util;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns slt.properties in the CSUM folder of the Confluence home. The salt is 30 letters and digits
 * from SecureRandom, written once on first use.
 */
public class SltManager {

  // Get us a logger
  private static final Logger LOG = LoggerFactory.getLogger(SltManager.class);
  /**
   * Static, and reassigned by every constructor, so all static methods use the bootstrap manager
   * of the most recently constructed instance.
   */
  private static CSUMFileUtil fCsumFileUtil;
  public static final String CSUM_SLT_NAME = "slt.properties";
  public static final String CSUM_SLT_PROPERTY = "slt";
  public static final int SLT_LENGTH = 30;

  public SltManager(BootstrapManager bootstrapManager) {
    fCsumFileUtil = new CSUMFileUtil(bootstrapManager);
  }

  /**
   * Never returns null. A missing CSUM folder or a file with no slt property both surface as
   * FileNotFoundException.
   */
  public String getSLT() throws IOException {
    String salt = null;
    try {
      salt = getLocalSLT();
    } catch (FileNotFoundException fnfe) {
      LOG.error("FileNotFoundException thrown whilst attempting to read the local encryption SLT properties file, encryption/decryption of user credentials cannot be done {}",
          fnfe.getLocalizedMessage(), fnfe);
      throw fnfe;
    } catch (IOException ioe) {
      LOG.error(
          "Failed to retrieve local encryption SLT, encryption/decryption of user credentials cannot be done. Please review "
              + "read/write permissions on the CONFLUENCE_HOME/data/csum directory: {}",
          ioe.getLocalizedMessage(), ioe);
      throw ioe;
    }

    if (salt == null) {
      String msg = "Failed to retrieve local encryption SLT, encryption/decryption of user credentials cannot be done. Please review "
          + "read/write permissions on the CONFLUENCE_HOME/data/csum directory";
      LOG.error(msg);
      throw new FileNotFoundException(msg);
    }

    return salt;
  }

  /**
   * Gets the local SLT file on the shared home <br>
   * Synchronized to try preventing multiple threads from creating the file at the same time
   *
   * @return SLT Properties File
   * @throws IOException - ConfluenceHome not provided by bootstrapManager
   */
  private static synchronized File getLocalSLTFile() throws IOException {
    // Synchronized so that threads in this JVM do not race to create the file.
    File csumSaltDir = fCsumFileUtil.getConfluenceHomeCSUMFolder();

    // The SLT properties file within the CSUM folder
    File csumSLT = new File(csumSaltDir, CSUM_SLT_NAME);

    // SLT File does not exist, try create it
    if (!csumSLT.exists()) {
      // Create.... Set it up
      if (csumSLT.createNewFile()) {
        // Only the call whose createNewFile succeeded writes a salt. If the file exists but has
        // not been written yet, it is returned as-is, and a reader finds no slt property.
        csumSLT = createLocalSLTPropertiesFile(csumSLT);
      }
    }

    return csumSLT;
  }

  /**
   * This Method creates a new Local SLT Properties File with a randomly generated SLT.
   *
   * @param sltFile A CSUM SLT File
   * @return the properties file with the generated SLT.
   * @throws IOException - Thrown when the SLT file can't be written
   */
  private static File createLocalSLTPropertiesFile(final File sltFile) throws IOException {
    // The Following Create the new SLT Properties file
    // Create a Properties Object
    final Properties props = new Properties();

    // Create our random string for our SLT
    final String randomString = RandomStringUtils.random(SLT_LENGTH, 0, 0, true, true, null, new SecureRandom());

    // Set our salt
    props.setProperty(CSUM_SLT_PROPERTY, randomString);

    // Store our properties
    try (OutputStream os = new FileOutputStream(sltFile)) {
      // Writes a timestamp comment line followed by the slt entry.
      props.store(os, null);
    } catch (IOException ioe) {
      LOG.error("An IOException was thrown whilst attempting to create a new CSUM SLT Properties File. See: {}",
          ioe.getLocalizedMessage(), ioe);
      throw ioe;
    }
    return sltFile;
  }

  private static String getLocalSLT() throws IOException {
    String sltProperties = null;
    // If the CSUM folder does not exist, nothing is created and null is returned.
    final File csumSaltDir = fCsumFileUtil.getConfluenceHomeCSUMFolder();
    // Check if our local Salt Directory exists
    if (csumSaltDir.exists()) {
      // Get our Local SLT File
      final File csumSLTFile = getLocalSLTFile();

      // Check that our file actually exists...
      if (csumSLTFile.exists()) {
        // A file with no slt entry, such as an empty one, loads without error and gives null.
        try (InputStream is = new FileInputStream(csumSLTFile)) {
          // Load the properties from the file
          final Properties props = new Properties();
          props.load(is);

          // Get the value within the file
          sltProperties = props.getProperty(CSUM_SLT_PROPERTY);
        } catch (IOException ioe) {
          LOG.error("An IOException was thrown whilst attempting to create a new CSUM SLT Properties File. See: {}",
              ioe.getLocalizedMessage(), ioe);
          throw ioe;
        }
      }
    }
    return sltProperties;
  }
}
