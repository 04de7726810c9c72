/*
 * Parses delimited text into timestamped samples, one column per channel, with tab or semicolon as
 * separators. checkFormat reads and splits the first lines of the file. getMeta uses them to
 * create one channel per column of the first data row, and getValue uses them to preview cells.
 * readData in the base class then calls initCollection, resetParser and processLine for each line
 * of a chosen column. processLine appends nanosecond times and scaled values to collIntern and
 * tracks the column's minimum and maximum, which collect uses to build an integer or binary raw
 * collection.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SignalMetaData;
import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.server.data.types.DataPoint2DCollection;
import de.selsavel.type.PropertyScalingFunction;
import de.selsavel.type.PropertyUnit;
import de.selsavel.type.PropertyValue;
import de.selsavel.type.Scalars;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FreestyleParser extends TextParser
{

  /**
   * Regex for splitting lines: a tab or a semicolon, so both separators may even be mixed within
   * one line.
   */
  private String splitter = "[\t;]";

  private String[][] startValues;

  private DataPoint2DCollection<Long, Double> collIntern;

  /**
   * Both bounds start at the opposite extremes, so the first non-NaN value sets them.
   */
  double channelMin = Double.MAX_VALUE, channelMax = -Double.MAX_VALUE;

  /**
   * Long.MIN_VALUE marks that no time anchor exists yet; processLine sets one on the first data
   * line.
   */
  private long channelResetTime = Long.MIN_VALUE;
  private long channelResetSample = -1;

  /**
   * Zero or negative means there is no limit.
   */
  private int maxLines;

  public FreestyleParser(URL url, Charset charset, UrlImporter.Format f)
  {
    super(url, charset, null);
  }

  @Override
  protected UrlImporter.FormatResult checkFormat()
  {
    if (startLines == null)
    {
      try
      {
        readHeader();
      }
      catch (IOException e)
      {
        logger.error("could not read header!", e);
        return UrlImporter.FormatResult.READ_ERROR;
      }
    }

    // At least one line after the header rows is required.
    if (startLines.size() - headers < 1)
    {
      return UrlImporter.FormatResult.NOT_ENOUGH_CONTENT;
    }
    startValues = new String[startLines.size()][];
    for (int i = 0; i < startLines.size(); i++)
    {
      startValues[i] = startLines.get(i).split(splitter);
    }
    return UrlImporter.FormatResult.OK;
  }

  @Override
  protected boolean processLine(SignalMetaData smd, int channelNr, String line, int lineNr)
  {
    // Header rows are accepted without parsing. Counting starts at one, so with two headers the
    // third line of the file is the first data line, sample 0.
    if (lineNr <= headers)
    {
      return true;
    }

    String[] spl = line.split(splitter);

    Function<Double, Double> preScale = d -> d;
    Optional<PropertyScalingFunction> optScale = smd.getPropertyParameter(SignalMetaData.MetaParameter.SCALE,
            PropertyScalingFunction.class);
    if (optScale.isPresent())
    {
      preScale = optScale.get().scale();
    }

    try
    {
      long lineTime = -1;
      // A comma decimal separator becomes a dot, and the timestamp is converted to whole
      // nanoseconds. lineTime stays -1 when no timestamp column is set.
      if (timestampUnit != null && timestampColumn >= 0)
      {
        double t = Double.parseDouble(spl[timestampColumn].replace(',', '.'));
        Scalars.NumericQuantity qt = Scalars.numeric(t, timestampUnit);
        Scalars.NumericQuantity qtNano = qt.translateUnit(PropertyUnit.NanoSecond);
        lineTime = Math.round(qtNano.get().doubleValue());
      }

      int sampleNr = lineNr - headers - 1;

      if (channelResetTime < 0)
      {
        if (lineTime >= 0)
        {
          channelResetTime = lineTime;
        }
        else
        {
          channelResetTime = 0;
        }
        channelResetSample = sampleNr;
      }

      // The time is extrapolated from the last anchor and the sample rate. With the anchor at 0 ns
      // and sample 0, a rate of 100 and sample 250 give 0 + round(1e9 * 250 / 100) = 2500000000
      // ns.
      long useTime = channelResetTime + Math.round(1e9 * (sampleNr - channelResetSample) / smd.getSampleRate());

      // If the file's own timestamp differs from the extrapolation by more than 1000 ns, the
      // file's time is used and becomes the new anchor.
      if (lineTime >= 0 && Math.abs(useTime - lineTime) > 1000)
      {

        if (channelResetSample < 0)
        {
          logger.warn("butched indexes: " + lineTime + " vs " + useTime + " @ " + lineNr);
        }

        useTime = lineTime;

        channelResetSample = sampleNr;
        channelResetTime = lineTime;
      }

      // A NaN value, or any parse failure including a missing column, is counted as skipped and
      // adds no point.
      double val = preScale.apply(Double.parseDouble(spl[channelNr].replace(',', '.')));
      if (Double.isNaN(val))
      {
        skipped++;
      }
      else
      {
        channelMax = Math.max(channelMax, val);
        channelMin = Math.min(channelMin, val);
        collIntern.add(useTime, val);
      }
    }
    catch (Exception e)
    {
      skipped++;
    }

    if (maxLines > 0)
    {
      // With headers 2 and maxLines 3, the fifth line is still processed before false stops the
      // read, so exactly three data lines are taken.
      if (lineNr - headers >= maxLines)
      {
        return false;
      }
    }

    return true;
  }

  @Override
  protected void initCollection(SignalMetaData smd)
  {
    collIntern = new DataPoint2DCollection<>();
    collIntern.setMetaData(smd);
  }

  @Override
  public RawAdcCollection<? extends Number> collect()
  {
    PropertyValue propVal = null;
    try
    {
      // Any failure in the lookup leaves propVal null, which falls back to integer scaling over
      // the tracked range.
      propVal = PropertyValue.byKey(collIntern.getMetaData().getSensorProperty().getId());
    }
    catch (Exception e)
    {
      // do nothing
    }

    RawAdcCollection<? extends Number> result = null;
    if (propVal == null)
    {
      result = scaleChannelToInt(collIntern, channelMin, channelMax);
    }
    else
    {
      switch (propVal)
      {
        case BinaryRotationImpulse:
          result = scaleChannelToBinary(propVal, collIntern);
          break;
        default:
          result = scaleChannelToInt(collIntern, channelMin, channelMax);
          break;
      }
    }

    return result;
  }

  @Override
  public RecordingMetaData getMeta(String recId, ChannelUrlMapper mapper)
  {
    if (checkFormat() != UrlImporter.FormatResult.OK)
    {
      return null;
    }

    // meta is cached until setHeaders clears it, but checkFormat still runs on every call and
    // splits the start lines again.
    if (meta != null)
    {
      return meta;
    }

    meta = new RecordingMetaData(recId);
    DateTime dt = new DateTime().withZone(DateTimeZone.UTC);
    // Channels are counted from the first row after the headers, and each one gets the current UTC
    // time as its start.
    for (int i = 0; i < startValues[headers].length; i++)
    {
      SignalMetaData smd = new SignalMetaData();
      smd.setDateTimeUTC(dt);
      meta.addChannel(smd);
    }
    return meta;
  }

  public void setHeaders(int h)
  {
    headers = h;
    meta = null;
  }

  public List<String> getStartLines()
  {
    return startLines.subList(headers, startLines.size() - 1);
  }

  public String getValue(int l, int c)
  {
    // l indexes startValues including the header rows, and c selects the channel; meta must
    // already be built by getMeta.
    SignalMetaData smd = meta.getChannels().get(c);

    Optional<PropertyScalingFunction> optScale = smd.getPropertyParameter(SignalMetaData.MetaParameter.SCALE,
            PropertyScalingFunction.class);
    Function<Double, Double> preScale = d -> d;
    if (optScale.isPresent())
    {
      preScale = optScale.get().scale();
    }

    // Without a sensor property the raw cell text is returned, or "N/A" past the end of the row.
    // Otherwise the cell is parsed with comma decimals, scaled, and formatted to at most five
    // fraction digits.
    if (smd.getSensorProperty() == null)
    {
      if (c >= startValues[l].length)
      {
        return "N/A";
      }
      else
      {
        return startValues[l][c];
      }
    }
    else
    {
      return df.format(preScale.apply(Double.parseDouble(startValues[l][c].replace(",", "."))));
    }
  }

  protected void resetParser()
  {
    // Runs before each channel is read, so ranges and time anchors do not carry over between
    // channels.
    channelMin = Double.MAX_VALUE;
    channelMax = -Double.MAX_VALUE;

    channelResetTime = Long.MIN_VALUE;
    channelResetSample = -1;
  }

  public void setMaxLines(int i)
  {
    maxLines = i;
  }


}
