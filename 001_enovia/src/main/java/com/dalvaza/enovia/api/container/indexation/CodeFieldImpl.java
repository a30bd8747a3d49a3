/*
 * An immutable triple of name, code type and code text with value equality. Three Guava predicates
 * pick out fields of the MQL, Java or Tcl type when filtering collections.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;

public class CodeFieldImpl implements CodeField {
  /**
   * Compares the type with ==, so a field matches only when it holds that exact CodeType constant.
   */
  public final static Predicate<CodeField> isMql = new Predicate<CodeField>() {
    @Override
    public boolean apply(CodeField cf) {
      return cf.getType() == CodeType.MQL;
    }
  };

  public final static Predicate<CodeField> isJava = new Predicate<CodeField>() {
    @Override
    public boolean apply(CodeField cf) {
      return cf.getType() == CodeType.JAVA;
    }
  };

  public final static Predicate<CodeField> isTcl = new Predicate<CodeField>() {
    @Override
    public boolean apply(CodeField cf) {
      return cf.getType() == CodeType.TCL;
    }
  };

  private final String name;
  private final CodeType type;
  private final String code;

  public CodeFieldImpl(String name, CodeType type, String code) {
    this.name = name;
    this.type = type;
    this.code = code;
  }
  
  @Override
  public CodeType getType() {
    return this.type;
  }
  
  @Override
  public String getName() {
    return this.name;
  }
  
  @Override
  public String getCode() {
    return this.code;
  }
  
  @Override
  public int hashCode() {
    return Objects.hashCode(this.name, this.type, this.code);
  }
  
  /**
   * Accepts any CodeField, not only CodeFieldImpl. It compares the type by identity and the name
   * and code null-safely, the same three fields that hashCode combines.
   */
  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof CodeField)) {
      return false;
    } else {
      CodeField codeField = CodeField.class.cast(o);
      return type == codeField.getType() &&
             Objects.equal(getName(), codeField.getName()) &&
             Objects.equal(getCode(), codeField.getCode()); 
    }
  }

}
