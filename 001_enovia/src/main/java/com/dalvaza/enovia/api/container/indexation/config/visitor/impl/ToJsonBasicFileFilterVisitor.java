/*
 * Writes a basic file filter as one JSON object, with its string sets and lists as arrays of
 * quoted strings and its other fields as single properties. The static INSTANCE holds no writer
 * and acts only as a factory. JsonStreamWriter calls newInstance with itself, and the new visitor
 * opens the object in its constructor. The filter's accept then drives the visit methods, and
 * close ends the object.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilterVisitor;

import java.util.List;
import java.util.Set;

class ToJsonBasicFileFilterVisitor extends StringAccumulate implements BasicFileFilterVisitor, InstanciableVisitor<BasicFileFilterVisitor> {

  /**
   * Used only for newInstance. Its constructor skips startObject, so it never opens an object of
   * its own.
   */
  public static final ToJsonBasicFileFilterVisitor INSTANCE = new ToJsonBasicFileFilterVisitor();

  private ToJsonBasicFileFilterVisitor() {
    super(null);
  }

  private ToJsonBasicFileFilterVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitAcceptedFormats(Set<String> formats) {
    // A null set is written as null and an empty one as [], both through valuesAsArray.
    writer.name("acceptedFormats").valuesAsArray(formats);
  }

  @Override
  public void visitExcludedFormats(Set<String> formats) {
    writer.name("excludedFormats").valuesAsArray(formats);
  }

  @Override
  public void visitAcceptedFileExtensions(Set<String> fileExtensions) {
    writer.name("acceptedFileExtensions").valuesAsArray(fileExtensions);
  }

  @Override
  public void visitExcludedFileExtensions(Set<String> fileExtensions) {
    writer.name("excludedFileExtensions").valuesAsArray(fileExtensions);
  }

  @Override
  public void visitAccepetedFileNameRegexes(List<String> fileNameRegex) {
    writer.name("accepetedFileNameRegexes").valuesAsArray(fileNameRegex);
  }

  @Override
  public void visitExcludedFileNameRegexes(List<String> fileNameRegex) {
    writer.name("excludedFileNameRegexes").valuesAsArray(fileNameRegex);
  }

  @Override
  public void visitAcceptedStores(Set<String> stores) {
    writer.name("acceptedStores").valuesAsArray(stores);
  }

  @Override
  public void visitExcludedStores(Set<String> stores) {
    writer.name("excludedStores").valuesAsArray(stores);
  }

  @Override
  public void visitAcceptedLocations(Set<String> locations) {
    writer.name("acceptedLocations").valuesAsArray(locations);
  }

  @Override
  public void visitExcludedLocations(Set<String> locations) {
    writer.name("excludedLocations").valuesAsArray(locations);
  }

  @Override
  public void visitMaxFileSize(long maxFileSize) {
    // The writer has no long overload, so the size is boxed and goes through value(Object), which
    // writes it as a quoted string such as "1048576".
    writer.name("maxFileSize").value(maxFileSize);
  }

  @Override
  public void visitTraceReason(boolean traceReason) {
    writer.name("traceReason").value(traceReason);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public BasicFileFilterVisitor newInstance(JsonStreamWriter writer) {
    return new ToJsonBasicFileFilterVisitor(writer);
  }
}
