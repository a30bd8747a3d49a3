/*
 * Writes an object query as one JSON object. Scalar settings become properties, and enum-like
 * values become their toString text in quotes. String collections become arrays of strings, while
 * selectables, MQL fields, program fields and date-range steps become arrays of objects written by
 * their own visitors. The file filter is nested as a single object. INSTANCE has no writer and
 * serves only as the factory that valuesAsArray calls for each query; the visitor it creates opens
 * the object in its constructor, takes the visits from accept, and close ends the object.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.indexation.FileIndexationMode;
import com.dalvaza.enovia.api.container.indexation.config.ProgramField;
import com.dalvaza.enovia.api.container.indexation.config.QueryIndexationScope;
import com.dalvaza.enovia.api.container.indexation.config.SelectableQuery;
import com.dalvaza.enovia.api.container.indexation.config.StepInDateRangeField;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ObjectQueryVisitor;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

class ToJsonObjectQueryVisitor extends StringAccumulate
implements ObjectQueryVisitor, InstanciableVisitor<ObjectQueryVisitor> {

  public static final ToJsonObjectQueryVisitor INSTANCE = new ToJsonObjectQueryVisitor();

  private ToJsonObjectQueryVisitor() {
    super(null);
  }

  private ToJsonObjectQueryVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitObjectType(ObjectType objectType) {
    // ObjectType goes through value(Object): its toString is written in quotes, and null gives
    // null.
    writer.name("objectType").value( objectType);
  }

  @Override
  public void visitName(String name) {
    writer.name("name").value( name);
  }

  @Override
  public void visitIndexationScope(QueryIndexationScope indexationScope) {
    writer.name("indexationScope").value( indexationScope);
  }

  @Override
  public void visitIndexBasics(boolean indexBasics) {
    writer.name("indexBasics").value( indexBasics);
  }

  @Override
  public void visitIndexAllAttributes(boolean indexAllAttributes) {
    // The key is indexAttributes, the same key the global config visitors write, not one taken
    // from the method name.
    writer.name("indexAttributes").value(indexAllAttributes);
  }

  @Override
  public void visitFileIndexationMode(FileIndexationMode mode) {
    writer.name("fileIndexationMode").value( mode);
  }

  @Override
  public void visitWhereClause(String whereClause) {
    writer.name("whereClause").value( whereClause);
  }

  @Override
  public void visitCloudViewTypes(Collection<String> types) {
    writer.name("cloudViewTypes").valuesAsArray( types);
  }

  @Override
  public void visitSelectables(
      Collection<SelectableQuery> selectables) {
    writer.name("selectables").valuesAsArray( selectables, ToJsonSelectableQueryVisitor.INSTANCE);
  }

  @Override
  public void visitMqlFields(Collection<ProgramField> fields) {
    // MQL fields and program fields both use ToJsonProgramFieldVisitor, so both arrays hold
    // objects with name and code.
    writer.name("mqlFields").valuesAsArray( fields, ToJsonProgramFieldVisitor.INSTANCE);
  }

  @Override
  public void visitProgramFields(Collection<ProgramField> fields) {
    writer.name("programFields").valuesAsArray( fields, ToJsonProgramFieldVisitor.INSTANCE);
  }

  @Override
  public void visitGenerateAQueryBySubType(boolean generate) {
    writer.name("generateAQueryBySubType").value( generate);
  }

  @Override
  public void visitFileFilter(BasicFileFilter fileFilter) {
    writer.name("fileFilter").value( fileFilter, ToJsonBasicFileFilterVisitor.INSTANCE);
  }

  @Override
  public void visitSorted(boolean sorted) {
    writer.name("sorted").value( sorted);
  }

  @Override
  public void visitPreserveEmptyValues(boolean preserveEmptyValues) {
    writer.name("preserveEmptyValues").value( preserveEmptyValues);
  }

  @Override
  public void visitStepInDateRange(
      Collection<StepInDateRangeField> stepInDateRanges) {
    // Each date-range step becomes an object written by ToJsonStepInDateRangeVisitor. A null
    // collection becomes null.
    writer.name("stepInDateRanges").valuesAsArray( stepInDateRanges, ToJsonStepInDateRangeVisitor.INSTANCE);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public ToJsonObjectQueryVisitor newInstance(
      JsonStreamWriter writer) {
    return new ToJsonObjectQueryVisitor( writer);
  }
}
