/*
 * Builds JSON text step by step into a StringWriter, keeping the open objects and arrays on a
 * stack so that commas, property names and nesting come out in a valid order. Callers open a
 * container and then write its members. Inside an object they alternate name(...) with a value or
 * a nested structure; inside an array they write values or structures directly. Each end call pops
 * the stack and checks that the popped entry is the right kind. Strings go through escaping, and
 * config objects are written by handing this writer to a visitor made per value, which opens its
 * own object, receives the visits and closes it. Calls in the wrong order fail with
 * IllegalStateException from Guava's checkState.
 */
package com.dalvaza.enovia.api.container.indexation.config.visitor.impl;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Streaming writer of JSON into a {@link StringWriter}.
 */
class JsonStreamWriter {

  private static enum Kind {
    OBJECT, ARRAY
  }

  /**
   * Bookkeeping for one open container: needsComma says whether a member was already written, and
   * hasName says whether an object has a name still waiting for its value.
   */
  private static final class State {

    private boolean needsComma = false;
    public boolean hasName = false;
    public final Kind kind;

    public State(Kind kind) {
      this.kind = kind;
    }

    /**
     * The first call only sets the flag and later calls write the separator, so three array
     * elements get nothing, then ',', then ','.
     */
    public void commaIfNeeded(StringWriter out) {
      if (needsComma) {
        out.append(',');
      } else {
        needsComma = true;
      }
    }

    @Override
    public String toString() {
      return "{kind:" + kind.name() + ", hasName:" + hasName + ", needsComma:" + needsComma + '}';
    }
  }

  protected final ArrayList<State> stack = Lists.newArrayList();
  protected final StringWriter accu;

  public JsonStreamWriter(StringWriter accumulate) {
    this.accu = accumulate;
  }

  /**
   * Ensure we are in an array or after a property name of an object, and that a new value can be added.
   *
   * @return the state of the current array or object
   */
  private State priorToValue() {
    Preconditions.checkState(!stack.isEmpty(), "Is not writing into either an array or an object");
    State state = stack.get(stack.size() - 1);
    Preconditions.checkState(state.kind == Kind.ARRAY | state.hasName, "Objects must have named properties");
    // Only arrays get a comma here. In an object, name() already wrote it before the property
    // name, and another one here would land between the name and its value.
    if (state.kind == Kind.ARRAY) {
      state.commaIfNeeded(accu);
    }
    return state;
  }

  /**
   * When inside an object or an array, ensure a nested structure can be added and write a comma
   * if needed.
   */
  private void priorToStructure() {
    // With nothing open, the new structure becomes the root. This is why a document can start with
    // startObject or startArray but not with a scalar value.
    if (stack.isEmpty()) {
      return;
    }
    State state = stack.get(stack.size() - 1);
    Preconditions.checkState(state.kind == Kind.ARRAY | state.hasName, "Objects must have named properties");
    if (state.kind == Kind.ARRAY) {
      state.commaIfNeeded(accu);
    }
  }

  public JsonStreamWriter startObject() {
    priorToStructure();
    stack.add(new State(Kind.OBJECT));
    accu.append('{');
    return this;
  }

  public JsonStreamWriter endObject() {
    Preconditions.checkState(!stack.isEmpty(), "Was not writing into either an array or an object");
    Preconditions.checkState(stack.remove(stack.size() - 1).kind == Kind.OBJECT, "Was not writing into an object");
    accu.append('}');
    // A closed nested structure is the value of the parent's pending property, so the parent's
    // hasName is cleared and its next member needs a new name.
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).hasName = false;
    }
    return this;
  }

  public JsonStreamWriter startArray() {
    priorToStructure();
    stack.add(new State(Kind.ARRAY));
    accu.append('[');
    return this;
  }

  public JsonStreamWriter endArray() {
    Preconditions.checkState(!stack.isEmpty(), "Was not writing into either an array or an object");
    Preconditions.checkState(stack.remove(stack.size() - 1).kind == Kind.ARRAY, "Was not writing into an array");
    accu.append(']');
    if (!stack.isEmpty()) {
      stack.get(stack.size() - 1).hasName = false;
    }
    return this;
  }

  public JsonStreamWriter value(boolean value) {
    State state = priorToValue();
    accu.append(Boolean.toString(value));
    // Clearing hasName uses up the property name, so the next write into an object must be name().
    // In an array the flag is already false.
    state.hasName = false;
    return this;
  }

  public JsonStreamWriter value(int value) {
    State state = priorToValue();
    accu.append(Integer.toString(value, 10));
    state.hasName = false;
    return this;
  }

  /**
   * Boxed numbers, enums and other objects land here and are written as their toString in quotes,
   * so an Integer 5 gives "5" where the int overload gives 5.
   */
  public JsonStreamWriter value(Object value) {
    State state = priorToValue();
    if (value == null) {
      accu.append("null");
    } else {
      appendString(value.toString());
    }
    state.hasName = false;
    return this;
  }

  public JsonStreamWriter value(Date date) {
    State state = priorToValue();
    if (date == null) {
      accu.append("null");
    } else {
      // Uses the commons-lang3 ISO pattern yyyy-MM-dd'T'HH:mm:ss, which has no zone, and writes
      // the result as a quoted string.
      appendString(DateFormatUtils.ISO_DATETIME_FORMAT.format(date));
    }
    state.hasName = false;
    return this;
  }

  public <VISITOR extends ConfigVisitor, VALUE extends ConfigVisitable<VISITOR>>
  JsonStreamWriter value(VALUE value, InstanciableVisitor<VISITOR> valueVisitor) {
    Preconditions.checkState(!stack.isEmpty(), "Is not writing into either an array or an object");
    // The parent state is captured before the visitor pushes its own entry, so that hasName is
    // cleared on the right container afterwards.
    State state = stack.get(stack.size() - 1);
    if (value == null) {
      // With a null argument, value(null) resolves to the Date overload, the most specific one,
      // and writes null after its own checks and comma.
      value(null);
    } else {
      // The visitor's startObject does the checks and writes the comma.
      @SuppressWarnings("unchecked")
      VISITOR visitor = valueVisitor.newInstance(this);
      // The visitor opened the object in its constructor. accept feeds it the fields, and close
      // writes the closing brace.
      value.accept(visitor);
      visitor.close();
    }
    state.hasName = false;
    return this;
  }

  /**
   * Every element goes through value(Object), so each one is quoted via its toString or written as
   * null. A null iterable gives null rather than [].
   */
  public JsonStreamWriter valuesAsArray(Iterable<?> values) {
    Preconditions.checkState(!stack.isEmpty(), "Is not writing into either an array or an object");
    State state = stack.get(stack.size() - 1);
    if (values == null) {
      // value(Object) does the checks and writes the comma, as startArray does below.
      value((Object) null);
    } else {
      startArray();
      for (Object value : values) {
        value(value);
      }
      endArray();
    }
    state.hasName = false;
    return this;
  }

  public <VISITOR extends ConfigVisitor, VALUE extends ConfigVisitable<VISITOR>>
  JsonStreamWriter valuesAsArray(Iterable<VALUE> values, InstanciableVisitor<VISITOR> valuesVisitor) {
    Preconditions.checkState(!stack.isEmpty(), "Is not writing into either an array or an object");
    State state = stack.get(stack.size() - 1);
    if (values == null) {
      value(null);
    } else {
      startArray();
      // Commas between elements come from the array's state: value(null) reaches priorToValue, and
      // each visitor's startObject reaches priorToStructure.
      for (VALUE value : values) {
        if (value == null) {
          value(null);
        } else {
          @SuppressWarnings("unchecked")
          VISITOR visitor = valuesVisitor.newInstance(this);
          value.accept(visitor);
          visitor.close();
        }
      }
      endArray();
    }
    state.hasName = false;
    return this;
  }

  public JsonStreamWriter name(String name) {
    Preconditions.checkArgument(name != null, "property name cannot be null. If you want the property name \"null\" write it!");
    Preconditions.checkState(!stack.isEmpty(), "Is not writing into either an array or an object");
    State state = stack.get(stack.size() - 1);
    Preconditions.checkState(state.kind == Kind.OBJECT, "Only objects have properties");
    Preconditions.checkState(!state.hasName, "A property name has already been written");
    // Objects get their separators here: none before the first name and a comma before each later
    // one, giving {"a":1,"b":2}.
    state.commaIfNeeded(accu);
    appendString(name).append(':');
    state.hasName = true;
    return this;
  }

  /**
   * Escapes backspace, form feed, newline, carriage return, tab, double quote, slash and
   * backslash, and copies each run of other characters in one write. For a"b, at i=1 it copies a,
   * appends \", and sets last=2; the tail write then copies b, giving "a\"b". Returns accu so that
   * name() can chain the colon.
   */
  private StringWriter appendString(String value) {
    accu.append('"');
    int last = 0;
    char[] chars = value.toCharArray();
    for (int i = 0; i < chars.length; ++i) {
      String replacement;
      switch (chars[i]) {
        case '\b':
          replacement = "\\b";
          break;
        case '\f':
          replacement = "\\f";
          break;
        case '\n':
          replacement = "\\n";
          break;
        case '\r':
          replacement = "\\r";
          break;
        case '\t':
          replacement = "\\t";
          break;
        case '"':
          replacement = "\\\"";
          break;
        case '/':
          replacement = "\\/";
          break;
        case '\\':
          replacement = "\\\\";
          break;
        default:
          replacement = null;
      }
      if (replacement != null) {
        if (i > last) {
          accu.write(chars, last, i - last);
        }
        accu.append(replacement);
        last = i + 1;
      }
    }
    if (last < chars.length) {
      accu.write(chars, last, chars.length - last);
    }
    accu.append('"');
    return accu;
  }
}
