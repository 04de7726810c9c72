/*
 * Base class for line-oriented text parsers. readHeader keeps a sample of the first lines for
 * format checks and previews. readData streams the whole file and hands each line to the subclass
 * hook processLine until it returns false. initCollection and resetParser run before every pass,
 * so one parser can read several channels from the same file in turn.
 */
package de.selsavel.server.data.dataimport;

import de.selsavel.connect.messages.SignalMetaData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class TextParser extends AbstractRawDataParser
{

  /**
   * Caps the lines kept by readHeader, so a preview of a large file stays small.
   */
  private final static int MAX_START_LINES = 100;

  protected int headers = 0;

  /**
   * Reset at the start of every readData call.
   */
  protected int skipped = 0;;


  protected final Charset charset;

  protected List<String> startLines;

  /**
   * Formats up to five fraction digits and drops trailing zeros.
   */
  protected DecimalFormat df = new DecimalFormat("#.#####");


  /**
   * Creates a text parser
   *
   * @param url
   *          is the URL of the file to parse
   * @param charset
   *          is the charset to use
   * @param f
   *          is the format
   */
  public TextParser(URL url, Charset charset, UrlImporter.Format f)
  {
    super(url);
    this.charset = charset;
    this.f = f;
  }

  /**
   * Reads the first few lines for the header
   * 
   * @throws IOException
   */
  public void readHeader() throws IOException
  {
    // Opens a new stream on each call and replaces startLines.
    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), charset));
    String line = null;
    startLines = new ArrayList<>();
    int i = 0;
    try
    {
      while ((line = reader.readLine()) != null && i < MAX_START_LINES)
      {
        i++;
        startLines.add(line);
      }
    }
    catch (IOException e)
    {
      logger.error("error reading file", e);
    }
    reader.close();

  }

  @Override
  public final void readData(SignalMetaData smd,int channelNr) throws IOException
  {

    logger.debug("start reading...\n\t" + smd + "\n\tchannel " + channelNr);

    InputStreamReader ir = new InputStreamReader(url.openStream(), charset);

    BufferedReader reader = new BufferedReader(ir);
    String line = null;
    initCollection(smd);
    resetParser();
    int i = 0;
    skipped = 0;
    long bytesRead = 0;

    try
    {
      while ((line = reader.readLine()) != null)
      {
        i++;
        // The counter starts at one for the first line; a false return ends the pass at once.
        if (!processLine(smd,channelNr, line, i))
        {
          break;
        }
        // Progress is a rough character count, adding two per line for the line break, and is
        // reported every 100000 lines.
        bytesRead += (line.length() + 2);
        if (i % 100000 == 0)
        {
          notifyReadProgress(bytesRead, null);
        }
      }
      reader.close();
    }
    catch (IOException e)
    {
      logger.error("error reading file", e);
    }

    reader.close();
  }

  /**
   * @return true if we want to continue
   */
  protected abstract boolean processLine(SignalMetaData smd,int channelNr, String line, int lineNr);

  protected abstract void initCollection(SignalMetaData smd);

  /**
   * Does nothing here; subclasses may override it to report progress.
   */
  public void notifyReadProgress(long bytesRead, Object object)
  {

  }

  public Charset getCharset()
  {
    return charset;
  }

  public List<String> getStartLines()
  {
    return startLines;
  }

  public final int getHeaders()
  {
    return headers;
  }
}
