/*
 * Formats text lines and sends each one to up to three sinks: standard output, a LoggerWrapper,
 * and a character writer over a stream or file. The constructors choose the sinks. The stream and
 * file constructors wrap the stream in an OutputStreamWriter with the platform default charset,
 * while the LoggerWrapper constructor sets no writer and no date prefix. println builds the line
 * once and hands it to each enabled sink, and close shuts the writer and then any underlying
 * stream.
 */
package com.dalvaza.enovia.api.container.helper;

import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.dalvaza.papi.enovia.commons.utils.DateTimeDisplay;
import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class OutputWriter {

  /**
   * Kept only so close can close it; null for the writer-only and logger constructors.
   */
  private final OutputStream outputStream;
  private final OutputStreamWriter writer;
  private final LoggerWrapper loggerWrapper;
  private final boolean logDate;
  private final boolean log2SysOut;


  /**
   * Defaults: date prefix on, standard output copy off.
   */
  public OutputWriter(OutputStreamWriter writer) {
    this.outputStream = null;
    this.writer = writer;
    this.loggerWrapper = null;
    this.logDate = true;
    this.log2SysOut = false;
  }


  public OutputWriter(OutputStreamWriter writer, boolean logDate, boolean log2SysOut) {
    this.outputStream = null;
    this.writer = writer;
    this.loggerWrapper = null;
    this.logDate = logDate;
    this.log2SysOut = log2SysOut;
  }


  public OutputWriter(File file) {
    try {
      this.outputStream = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      // Any FileNotFoundException from opening the file becomes an unchecked
      // IllegalStateException, so callers need no checked handling.
      throw new IllegalStateException("File '" + file + "' does not exist");
    }
    this.writer = new OutputStreamWriter(this.outputStream);
    this.loggerWrapper = null;
    this.logDate = true;
    this.log2SysOut = false;
  }


  public OutputWriter(File file, boolean logDate, boolean log2SysOut) {
    try {
      this.outputStream = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      throw new IllegalStateException("File '" + file + "' does not exist");
    }
    this.writer = new OutputStreamWriter(this.outputStream);
    this.loggerWrapper = null;
    this.logDate = logDate;
    this.log2SysOut = log2SysOut;
  }


  public OutputWriter(OutputStream outputStream) {
    this.outputStream = outputStream;
    this.writer = new OutputStreamWriter(this.outputStream);
    this.loggerWrapper = null;
    this.logDate = true;
    this.log2SysOut = false;
  }


  public OutputWriter(OutputStream outputStream, boolean logDate, boolean log2SysOut) {
    this.outputStream = outputStream;
    this.writer = new OutputStreamWriter(outputStream);
    this.loggerWrapper = null;
    this.logDate = logDate;
    this.log2SysOut = log2SysOut;
  }


  public OutputWriter(LoggerWrapper loggerWrapper) {
    this.outputStream = null;
    this.writer = null;
    this.loggerWrapper = loggerWrapper;
    this.logDate = false;
    this.log2SysOut = false;
  }


  /**
   * Println message to selected log, currently LoggerWrapper and OutputStreamWriter. The
   * entire String is computed before being written.
   * 
   * @param message to print
   */
  public void println(String message) {

    StringBuilder stringBuilder = new StringBuilder();
    // The line reads "[<current time>] : " followed by the message, with the time formatted by
    // DateTimeDisplay.
    if (this.logDate) {
      stringBuilder.append("[").append(DateTimeWrapper.now().print(new DateTimeDisplay()))
          .append("] : ");
    }
    stringBuilder.append(message);

    if (this.log2SysOut) {
      System.out.println(stringBuilder.toString());
    }
    if (this.loggerWrapper != null) {
      // The logger receives the raw message, without the date prefix or a newline.
      this.loggerWrapper.info(message);
    }
    if (this.writer != null) {
      // The newline is added only after the console copy was printed, so System.out.println does
      // not produce a second line break.
      stringBuilder.append("\n");
      try {
        this.writer.write(stringBuilder.toString());
      } catch (IOException e) {
        System.err.println("An error has occured while printing message");
        e.printStackTrace();
      }
    }
  }


  /**
   * Close the output stream if existing
   * 
   * @throws Exception in case of I/O exception
   */
  public void close() throws Exception {
    if (this.writer != null) {
      // Closing the writer first flushes its buffered text into the stream before the stream
      // itself is closed.
      this.writer.close();
    }
    if (this.outputStream != null) {
      this.outputStream.close();
    }
  }

}
