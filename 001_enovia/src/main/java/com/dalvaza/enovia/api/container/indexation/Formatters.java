/*
 * Converts raw string values into other string forms for indexing. It offers shared stateless
 * constants for boolean and numeric conversions, an identity pass-through, and factory methods
 * that build date formatters from an ENOVIA date-time factory or from an ENOVIA date pattern.
 * Every converter takes one string and returns one string, and throws when the input cannot be
 * parsed. The three date formatter classes define equals and hashCode over their parser or
 * pattern, so two formatters built from equal inputs compare equal.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.papi.enovia.commons.utils.DateTimeWrapper;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTimeFactory;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

public class Formatters {
  
  /**
   * Formats an ENOVIA date-time string into a CloudView date-time string.
   */
  public static final Formatter EnoviaDateTimeFormatter(final ENOVIADateTimeFactory enoviaDateTimeParser) {
    return new EnoviaDateTimeFormatter(enoviaDateTimeParser);
  }
  
  /**
   * Converts a date string in the given ENOVIA pattern into its value in milliseconds, as a string.
   */
  public static final Formatter EnoviaDateTimeLongFormatter(final String enoviaDateFormat) {
    return new EnoviaDateTimeLongFormatter(enoviaDateFormat);
  }

  /**
   *  Takes a date in a string:
   *  transforms it into an ENOVIADateTime object
   *  Transforms it to a DateTime object
   *  Writes it to Millisecond and converts it to a string
   *  @return string converted value
   */
  public static final Formatter EnoviaDateTimeLongFormatter(final ENOVIADateTimeFactory enoviaDateTimeParser) {
    return new EnoviaDateTimeLongFormatterDateTimeFactory(enoviaDateTimeParser);
  }

  /**
   * Matching ignores case, so "TRUE" and "True" both give "true". Any other input throws a checked
   * Exception naming the value; this includes null, because equalsIgnoreCase(null) returns false.
   */
  public static final Formatter BOOLEAN_LOWERCASE_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      if("true".equalsIgnoreCase(strValue)) {
        return "true";
      } else if("false".equalsIgnoreCase(strValue)) {
        return "false";
      } else {
        throw new Exception("Unparsable boolean '"+strValue+"'");
      }
    }
  };

  /**
   * Uses the same case-insensitive matching as the lowercase formatter but emits "TRUE" or
   * "FALSE".
   */
  public static final Formatter BOOLEAN_UPPERCASE_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      if("true".equalsIgnoreCase(strValue)) {
        return "TRUE";
      } else if("false".equalsIgnoreCase(strValue)) {
        return "FALSE";
      } else {
        throw new Exception("Unparsable boolean '"+strValue+"'");
      }
    }
  };

  /**
   * "true" gives "1" and "false" gives "0", ignoring case; anything else throws.
   */
  public static final Formatter BOOLEAN_TO_INT_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      if("true".equalsIgnoreCase(strValue)) {
        return "1";
      } else if("false".equalsIgnoreCase(strValue)) {
        return "0";
      } else {
        throw new Exception("Unparsable boolean '"+strValue+"'");
      }
    }
  };

  /**
   * intValue truncates toward zero, so "3.7" gives "3" and "-3.7" gives "-3". Text that is not a
   * number throws NumberFormatException.
   */
  public static final Formatter DOUBLE_TO_INT_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Double d = new Double(strValue);
      return d.intValue() + "";
    }
  };

  /**
   * Narrowing can overflow or lose precision: "1e40" is beyond the float range and gives
   * "Infinity".
   */
  public static final Formatter DOUBLE_TO_FLOAT_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Double d = new Double(strValue);
      return d.floatValue() + "";
    }
  };

  /**
   * Parses as a float and then truncates, so "2.9" gives "2".
   */
  public static final Formatter FLOAT_TO_INT_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Float f = new Float(strValue);
      return f.intValue() + "";
    }
  };

  /**
   * Widening keeps the float's rounding error: "0.1" gives "0.10000000149011612".
   */
  public static final Formatter FLOAT_TO_DOUBLE_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Float f = new Float(strValue);
      return f.doubleValue() + "";
    }
  };

  /**
   * parseInt rejects decimals, so "1.0" throws NumberFormatException. Integers other than 0 and 1,
   * such as "2", reach the Exception below.
   */
  public static final Formatter INT_TO_BOOLEAN = new Formatter() {
    @Override
    public String format(String strValue) throws Exception {
      final int v = Integer.parseInt(strValue);
      if(v==1)
        return "true";
      else if(v==0)
        return "false";
      throw new Exception("Cannot convert value of '"+strValue+"' to boolean, only 0 (=false) and 1 (=true) are supported values");
    }
  };

  /**
   * "5" gives "5.0". Text outside the int range throws NumberFormatException.
   */
  public static final Formatter INT_TO_DOUBLE_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Integer i = new Integer(strValue);
      return i.doubleValue() + "";
    }
  };

  /**
   * A float holds 24 bits of precision, so large ints round: "16777217" gives "1.6777216E7".
   */
  public static final Formatter INT_TO_FLOAT_FORMATTER = new Formatter() {
    @Override
    public String format(final String strValue) throws Exception {
      Integer i = new Integer(strValue);
      return i.floatValue() + "";
    }
  };

  /**
   * Returns the input unchanged, including null.
   */
  public static final Formatter IDENTITY = new Formatter() {
    @Override
    public String format(String strValue) throws Exception {
      return strValue;
    }
  };
  
  /**
   * Throws IllegalArgumentException for a null factory at construction and for a null value at
   * format time. The actual conversion is done by the value the factory parses.
   */
  static private final class EnoviaDateTimeFormatter implements Formatter {
    private final ENOVIADateTimeFactory enoviaDateTimeParser;
    
    public EnoviaDateTimeFormatter(final ENOVIADateTimeFactory enoviaDateTimeParser) {
      Preconditions.checkArgument(enoviaDateTimeParser!=null, "Must provide a datime-time parser");
      this.enoviaDateTimeParser = enoviaDateTimeParser;
    }

    @Override
    public String format(final String strValue) throws Exception {
      Preconditions.checkArgument(strValue!=null, "Must provide a date to format");
      return enoviaDateTimeParser.parseFromEnoviaString(strValue).toCloudViewDateTime();
    }

    @Override
    public int hashCode() {
      return 31 * this.enoviaDateTimeParser.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if(this == o) {
        return true;
      } else if(!(o instanceof EnoviaDateTimeFormatter)) {
        return false;
      } else {
        EnoviaDateTimeFormatter other = EnoviaDateTimeFormatter.class.cast(o);
        return Objects.equal(this.enoviaDateTimeParser, other.enoviaDateTimeParser);
      }
    }
  }
  
  /**
   * The pattern tried second by EnoviaDateTimeLongFormatter when the configured ENOVIA pattern
   * fails.
   */
  private static final String TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; 
  static private final class EnoviaDateTimeLongFormatter implements Formatter {
    private final String enoviaDateFormat;
    
    EnoviaDateTimeLongFormatter(final String enoviaDateFormat) {
      this.enoviaDateFormat = enoviaDateFormat;
    }

    @Override
    public String format(final String value) throws Exception {
      // Any Throwable from the first parse triggers the fallback pattern. If the fallback also
      // fails, the IllegalArgumentException keeps the first failure as its cause and names the
      // configured pattern.
      try {
        return DateTimeWrapper.fromPattern(value, enoviaDateFormat).to(TimeUnit.MILLISECONDS) + "";
      } catch (Throwable t) {
        // Fall back to the timestamp pattern
        try {
          return DateTimeWrapper.fromPattern(value, TIMESTAMP_DATE_FORMAT).to(TimeUnit.MILLISECONDS) + "";
        } catch (Throwable t1) {
          throw new IllegalArgumentException("Unparsable date '" + value + "' using ENOVIA pattern '" + this.enoviaDateFormat + "'", t);
        }
      }
    }
    
    /**
     * Equality and hash depend only on the pattern, so formatters built from the same pattern are
     * interchangeable.
     */
    @Override
    public int hashCode() {
      return 31 * this.enoviaDateFormat.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
      if(this == o) {
        return true;
      } else if(!(o instanceof EnoviaDateTimeLongFormatter)) {
        return false;
      } else {
        EnoviaDateTimeLongFormatter other = EnoviaDateTimeLongFormatter.class.cast(o);
        return Objects.equal(this.enoviaDateFormat, other.enoviaDateFormat);
      }
    }
    
  }
  
  /**
   * Unlike the pattern-based formatter, this one has no fallback and no null check, so any parse
   * failure from the factory propagates unchanged.
   */
  static private final class EnoviaDateTimeLongFormatterDateTimeFactory implements Formatter {
    private final ENOVIADateTimeFactory enoviaDateTimeParser;

    EnoviaDateTimeLongFormatterDateTimeFactory(final ENOVIADateTimeFactory enoviaDateTimeParser) {
      this.enoviaDateTimeParser = enoviaDateTimeParser;
    }

    @Override
    public String format(String strValue) throws Exception {
      return enoviaDateTimeParser.parseFromEnoviaString(strValue).getDateTime().to(TimeUnit.MILLISECONDS) + "";
    }
    
    @Override
    public int hashCode() {
      return 5337 * this.enoviaDateTimeParser.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if(this == o) {
        return true;
      } else if(!(o instanceof EnoviaDateTimeLongFormatterDateTimeFactory)) {
        return false;
      } else {
        EnoviaDateTimeLongFormatterDateTimeFactory other = EnoviaDateTimeLongFormatterDateTimeFactory.class.cast(o);
        return Objects.equal(this.enoviaDateTimeParser, other.enoviaDateTimeParser);
      }
    }
    
  }
}
