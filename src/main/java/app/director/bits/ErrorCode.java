package app.director.bits;

import java.io.Serializable;

/**
 * Serializable pair of an error code text and its numeric id.
 */
public class ErrorCode implements Serializable {
  public String eCode;
  public Integer id;

  public ErrorCode(final String code, final Integer id) {
    this.eCode = code;
    this.id = id;
  }
}
