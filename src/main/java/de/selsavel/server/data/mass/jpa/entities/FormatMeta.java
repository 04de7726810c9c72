package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.data.conversion.ScaleFunction;
import de.selsavel.server.data.mass.RawDataFormat;

/**
 * A holder class for holding some info about the data format
 */
@Deprecated
public class FormatMeta {
  /**
   * Fields are public and mutable, and only the format is set by the constructor.
   */
  public RawDataFormat format;
  public ScaleFunction scaleFunc;
  public Object scaleParams;

  public FormatMeta(RawDataFormat format) {
    this.format = format;
  }

  @Override
  public String toString() {
    return "FormatMeta [format=" + format + ", scaleFunc=" + scaleFunc + ", scaleParams="
        + scaleParams + "]";
  }


}
