/*
 * Writes the top-level indexation configuration as a JSON object, handing its nested configs to
 * the other ToJson visitors. The constructor opens the root object, so the writer it gets must
 * have nothing open or a property name waiting. Each visit method writes one property: nested
 * configs go through their visitor factories, and query collections become arrays of objects.
 * close ends the root, and after that the writer's buffer holds the whole document.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.BusinessObjectGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.InterfaceQuery;
import com.dalvaza.enovia.api.container.indexation.config.ObjectQuery;
import com.dalvaza.enovia.api.container.indexation.config.RelationshipGlobalIndexationConfig;
import com.dalvaza.enovia.api.container.indexation.config.visitor.EnoviaIndexationConfigVisitor;
import com.dalvaza.enovia.api.container.indexation.impl.BasicFileFilter;

import java.util.Collection;

class ToJsonEnoviaIndexationConfigVisitor extends StringAccumulate implements EnoviaIndexationConfigVisitor {

  public ToJsonEnoviaIndexationConfigVisitor(JsonStreamWriter writer) {
    super(writer);
    writer.startObject();
  }

  @Override
  public void visitGlobalBusinessObjectConfig(BusinessObjectGlobalIndexationConfig config) {
    // A null config becomes null. Otherwise a new business-object visitor writes a nested object
    // under this name.
    writer.name("globalBusinessObjectConfig").value(config, ToJsonBusinessObjectGlobalIndexationConfigVisitor.INSTANCE);
  }

  @Override
  public void visitGlobalRelationConfig(RelationshipGlobalIndexationConfig config) {
    writer.name("globalRelationConfig").value(config, ToJsonRelationshipGlobalIndexationConfigVisitor.INSTANCE);
  }

  @Override
  public void visitAllTypesInterfaceQueries(Collection<InterfaceQuery> config) {
    // Each query becomes an object in an array. A null collection becomes null, and null elements
    // become null entries.
    writer.name("allTypesInterfaceQueries").valuesAsArray(config, ToJsonInterfaceQueryVisitor.INSTANCE);
  }

  @Override
  public void visitObjectQueries(Collection<ObjectQuery> config) {
    writer.name("objectQueries").valuesAsArray(config, ToJsonObjectQueryVisitor.INSTANCE);
  }

  @Override
  public void visitGlobalFileFilter(BasicFileFilter filter) {
    writer.name("globalFileFilter").value(filter, ToJsonBasicFileFilterVisitor.INSTANCE);
  }

  @Override
  public void visitTranslationLocale(String locale) {
    writer.name("translationLocale").value(locale);
  }

  @Override
  public void visitTranslationBundleNames(Collection<String> translationBundles) {
    writer.name("translationBundleNames").valuesAsArray(translationBundles);
  }

  @Override
  public void visitTranslateAllSelects(boolean translateAllSelects) {
    writer.name("translateAllSelects").value(translateAllSelects);
  }

  @Override
  public void visitIsDatamodelMetanameConformant(boolean isDatamodelMetanameConformant) {
    writer.name("isDatamodelMetanameConformant").value(isDatamodelMetanameConformant);
  }

  @Override
  public void close() {
    writer.endObject();
  }

  @Override
  public String toString() {
    return this.writer.toString();
  }
}
