/*
 * An immutable value object that holds a place-holder to be replaced by a time value, plus an
 * integer offset. The time value is either a timestamp string or a Date. The String constructors
 * leave dateTime null, the Date constructor leaves timestamp null, and all of them require a
 * non-empty place-holder. equals, hashCode and toString all cover the fields.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class ManageTimestamp {
  private final Date dateTime;
  private final String placeHolder;
  private final String timestamp;
  private final int timestampOffet;
  /**
   * Both strings must be non-empty, otherwise IllegalArgumentException is thrown. The offset is
   * stored with no range check.
   */
  public ManageTimestamp(final String placeHolder2, final String timestamp2, final int timestampOffet2) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(timestamp2), "A timestamp value must be provided");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(placeHolder2), "A place-holder to substitute by a value must be provided");
    this.placeHolder = placeHolder2;
    this.timestamp = timestamp2;
    this.timestampOffet = timestampOffet2;
    this.dateTime = null;
  }
  public ManageTimestamp(final String placeHolder2, final Date dateTime2, final int timestampOffet2) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(placeHolder2), "A place-holder to substitute by a value must be provided");
    Preconditions.checkArgument(dateTime2!=null, "A date must be provided");
    this.placeHolder = placeHolder2;
    this.dateTime = dateTime2;
    this.timestampOffet = timestampOffet2;
    this.timestamp = null;
  }
  /**
   * Creates a timestamp place-holder with an offset of 0.
   * @param placeHolder2
   * @param timestamp2
   */
  public ManageTimestamp(final String placeHolder2, final String timestamp2) {
    this(placeHolder2, timestamp2, 0);
  }
  public String getPlaceHolder() {
    return placeHolder;
  }
  public String getTimestamp() {
    return timestamp;
  }
  public Date getDateTime() {
    return dateTime;
  }
  public int getTimestampOffet() {
    return timestampOffet;
  }
  /**
   * XORs the field hashes. A null field contributes 0, and Integer.hashCode returns the offset
   * itself.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.placeHolder) ^
           Objects.hashCode(this.timestamp) ^
           Integer.hashCode(this.timestampOffet) ^
           Objects.hashCode(this.dateTime);
  }
  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    } else if(!(o instanceof ManageTimestamp)) {
      return false;
    } else {
      ManageTimestamp other = ManageTimestamp.class.cast(o);
      return this.timestampOffet == other.timestampOffet &&
          Objects.equals(placeHolder, other.placeHolder) &&
          Objects.equals(timestamp, other.timestamp) &&
          Objects.equals(dateTime, other.dateTime);
    }
  }
  @Override
  public String toString() {
    // An empty timestamp can only come from the Date constructor, because the String constructors
    // reject it, so this branch formats dateTime. SimpleDateFormat is not thread-safe, so each
    // call makes its own instance.
    if(Strings.isNullOrEmpty(this.timestamp)) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
      return "{placeHolder: "     + placeHolder     + 
             ",datetime: "        + formatter.format(this.dateTime)        + 
             ",timestampOffet: " + timestampOffet  + '}';
    } else {
      return "{placeHolder: "     + placeHolder     + 
             ",timestamp: "       + timestamp       + 
             ",timestampOffet: " + timestampOffet  + '}';
    }
  }
}
