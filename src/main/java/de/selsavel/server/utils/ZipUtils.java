/*
 * Writes a set of files into a new deflate-compressed zip archive, each stored under the entry
 * name its map value gives. Null arguments, an empty map or an existing target fail before any
 * file is created. Each source is then copied through one shared 2048-byte buffer.
 */
package de.selsavel.server.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for utilizing {@link ZipOutputStream}
 * 
 *
 */
public class ZipUtils {

  private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);

  private static final int BUFFER = 2048;

  private ZipUtils() {

  }

  /**
   * Create zip archive from given input files
   * 
   * @param filesToZip tuples of {@link File} and its to be used name
   * @param targetZip  the target zip archive
   * @throws IOException
   */
  public static void zip(Map<File, String> filesToZip, File targetZip) throws IOException {

    Objects.requireNonNull(filesToZip);
    Objects.requireNonNull(targetZip);

    if (filesToZip.isEmpty()) {
      throw new IllegalArgumentException("no files to compress, map is empty");
    }

    // Rejecting an existing target keeps FileOutputStream from overwriting it, so a run that fails
    // midway leaves a partial archive that a retry also rejects.
    if (targetZip.exists()) {
      throw new FileAlreadyExistsException(
          "zip archiv already exists: " + targetZip.getAbsolutePath());
    }

    logger.info("create zip archiv: {}", targetZip.getAbsolutePath());

    byte[] data = new byte[BUFFER];

    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetZip))) {
      out.setMethod(ZipOutputStream.DEFLATED);
      // Level 5 sits mid-way on the 0–9 deflate scale.
      out.setLevel(5);

      for (Map.Entry<File, String> entry : filesToZip.entrySet()) {
        File fileToZip = entry.getKey();
        String fileName = entry.getValue();

        // Duplicate entry names make putNextEntry throw a ZipException.
        ZipEntry entryZip = new ZipEntry(fileName);
        out.putNextEntry(entryZip);

        logger.debug("Adding: {}", fileToZip.getAbsolutePath());

        try (FileInputStream in = new FileInputStream(fileToZip);
            BufferedInputStream origin = new BufferedInputStream(in, BUFFER);) {

          int count;

          // A read can return fewer than BUFFER bytes, so only count bytes are written.
          while ((count = origin.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
            out.flush();
          }
        }
      }
    }

    logger.info("...done creating zip archive: {}", targetZip.getAbsolutePath());
  }
}
