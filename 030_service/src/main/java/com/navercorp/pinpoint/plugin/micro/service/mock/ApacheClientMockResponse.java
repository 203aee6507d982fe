/*
 * Stands in for an Apache HttpClient response. The status parts are stored separately, and
 * getStatusLine builds a BasicStatusLine from them on demand and caches it. Each status setter
 * clears that cached line first, so the next getStatusLine reflects the change. Headers come from
 * AbstractHttpMessage, the entity and locale are plain fields, and close has no resource to
 * release.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicStatusLine;

public class ApacheClientMockResponse extends AbstractHttpMessage implements CloseableHttpResponse {

  /**
   * Cached result of getStatusLine; null means it must be rebuilt from ver, code and reasonPhrase.
   */
  private StatusLine statusline;
  private ProtocolVersion ver;
  private int code;
  private String reasonPhrase;
  private HttpEntity entity;
  private Locale locale;
  private static final ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
  private static final int statusCode = 200;

  @Override
  public void close() throws IOException {
    //Nothing to do
  }

  @Override
  public StatusLine getStatusLine() {
    if (statusline == null) {
      // Missing parts get defaults: HTTP/1.1 for the version and an empty reason, while the code
      // stays 0 if never set. For example, calling only setStatusCode(404) yields HTTP/1.1 404
      // with an empty reason.
      statusline = new BasicStatusLine(ver != null ? ver : HttpVersion.HTTP_1_1, code, reasonPhrase != null ? reasonPhrase : "");
    }
    return statusline;
  }

  @Override
  public void setStatusLine(StatusLine statusline) {
    // Copies the parts instead of keeping the given object, so a later setter can still change a
    // single part.
    this.statusline = null;
    this.ver = statusline.getProtocolVersion();
    this.code = statusline.getStatusCode();
    this.reasonPhrase = statusline.getReasonPhrase();
  }

  @Override
  public void setStatusLine(ProtocolVersion ver, int code) {
    this.statusline = null;
    this.ver = ver;
    this.code = code;
  }

  @Override
  public void setStatusLine(ProtocolVersion ver, int code, String reason) {
    this.statusline = null;
    this.ver = ver;
    this.code = code;
    this.reasonPhrase = reason;
  }

  @Override
  public void setStatusCode(int code) throws IllegalStateException {
    this.statusline = null;
    this.code = code;
  }

  @Override
  public void setReasonPhrase(String reason) throws IllegalStateException {
    this.statusline = null;
    this.reasonPhrase = reason;
  }

  @Override
  public HttpEntity getEntity() {
    return entity;
  }

  @Override
  public void setEntity(HttpEntity entity) {
    this.entity = entity;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public void setLocale(Locale loc) {
    this.locale = loc;
  }

  @Override
  public ProtocolVersion getProtocolVersion() {
    // Returns the stored version, which is null until a setter supplies one, even though
    // getStatusLine falls back to HTTP/1.1.
    return ver;
  }
}
