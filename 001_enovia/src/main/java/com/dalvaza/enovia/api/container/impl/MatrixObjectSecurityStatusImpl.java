/*
 * Immutable record of an object's security status. It holds an id and a physical id, each with a
 * flag saying whether it was available, plus a viewable flag and a checkout right. equals and
 * hashCode read the six values through the interface getters, so an instance can equal any
 * MatrixObjectSecurityStatus implementation that reports the same values.
 */
package com.dalvaza.enovia.api.container.impl;

import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.google.common.base.Objects;

public class MatrixObjectSecurityStatusImpl implements MatrixObjectSecurityStatus {
   protected final String id;
   protected final boolean hasId;
   protected final String physicalId;
   protected final boolean hasPhysicalId;
   protected final boolean isViewable;
   protected final boolean hasCheckoutRight;

   /**
    * Each flag is stored independently of its string; the constructor does not check that, for
    * example, hasId agrees with id being non-null.
    */
   public MatrixObjectSecurityStatusImpl(final String id, final boolean hasId, final String physicalId,
         final boolean hasPhysicalId, final boolean isViewable, final boolean hasCheckoutRight) {
      this.id = id;
      this.hasId = hasId;
      this.physicalId = physicalId;
      this.hasPhysicalId = hasPhysicalId;
      this.isViewable = isViewable;
      this.hasCheckoutRight = hasCheckoutRight;
   }

   @Override
   public String getId() {
      return id;
   }

   @Override
   public boolean isIdAvailable() {
      return hasId;
   }

   @Override
   public String getPhysicalId() {
      return physicalId;
   }

   @Override
   public boolean isPhysicalIdAvailable() {
      return hasPhysicalId;
   }

   @Override
   public boolean isViewable() {
      return isViewable;
   }

   @Override
   public boolean hasCheckoutRight() {
      return hasCheckoutRight;
   }

   @Override
   public int hashCode() {
      // Combines the same six values that equals compares, so equal instances get equal hashes.
      // Because the four flags are XORed, swapping the values of two flags leaves the hash
      // unchanged.
      return Boolean.hashCode(isIdAvailable()) ^ Boolean.hashCode(isPhysicalIdAvailable())
            ^ Boolean.hashCode(hasCheckoutRight()) ^ Boolean.hashCode(isViewable())
            ^ Objects.hashCode(getId(), getPhysicalId());
   }

   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      // The check is against the interface, not this class, so equality in both directions with
      // another implementation needs that class to compare the same six values.
      if (!(o instanceof MatrixObjectSecurityStatus)) {
         return false;
      }
      final MatrixObjectSecurityStatus that = MatrixObjectSecurityStatus.class.cast(o);
      return isIdAvailable() == that.isIdAvailable() && isPhysicalIdAvailable() == that.isPhysicalIdAvailable()
            && hasCheckoutRight() == that.hasCheckoutRight() && isViewable() == that.isViewable()
            && Objects.equal(getId(), that.getId()) && Objects.equal(getPhysicalId(), that.getPhysicalId());
   }

   @Override
   public String toString() {
      return "{id: " + id + ", hasId: " + hasId + ", physicalId: " + physicalId + ", hasPhysicalId: " + hasPhysicalId
            + ", isViewable: " + isViewable + ", hasCheckoutRight: " + hasCheckoutRight + '}';
   }
}
