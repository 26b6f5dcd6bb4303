/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters. If the algorithm or encoding is unavailable, the stack trace is printed and null is
 * returned.
 */
package app.news.feed2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sha1Hasher {

  public static final Logger LOG = LoggerFactory.getLogger(Sha1Hasher.class);

  public static String sha1(String input)
  {
    LOG.debug("sha1()");
    String hexString = null;
    try {
      byte[] hashedNameBytes = input.getBytes("UTF-8");
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(hashedNameBytes, 0, hashedNameBytes.length);
      byte[] sha1hash = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : sha1hash) {
        // For a byte, %02x formats the unsigned value with two digits, so -1 gives "ff" and 10
        // gives "0a".
        sb.append(String.format("%02x", b));
      }
      hexString = sb.toString();
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return hexString;
  }
}
