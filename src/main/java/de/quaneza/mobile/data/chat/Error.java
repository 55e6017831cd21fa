/*
 * Mirrors the server error JSON {"error":{"code","message","status"}} that ChatEventListener
 * detects; each getter reads through the nested object.
 */
package de.quaneza.mobile.data.chat;

import androidx.annotation.Keep;

@Keep
public class Error {

  private Data error;

  public int getCode() {
    return error.code;
  }

  public String getMessage() {
    return error.message;
  }

  public int getStatus() {
    return error.status;
  }

  @Keep
  private static class Data {
    private int code;
    private String message;
    private int status;
  }
}
