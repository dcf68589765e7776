package com.bradato.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends messages to a Bradato server over HTTP, in their XMLSerializer form.
 */
public final class MessageUtils {

  private MessageUtils() {
  }

  /**
   * Posts the message to the server at uri.
   *
   * @return the message that the server answers
   * @throws BradatoException when no server answers, or the answer is no message
   */
  public static PlatformMessage send(PlatformMessage message, String uri) throws BradatoException {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(uri).openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      OutputStream out = conn.getOutputStream();
      try {
        out.write(XMLSerializer.getInstance().serialize(message).getBytes(StandardCharsets.UTF_8));
      } finally {
        IOUtils.close(out);
      }
      InputStream in = conn.getInputStream();
      try {
        return (PlatformMessage) XMLSerializer.getInstance().deserialize(IOUtils.readAsText(in));
      } finally {
        IOUtils.close(in);
      }
    } catch (Exception e) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Trouble sending %s to %s", message, uri);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
