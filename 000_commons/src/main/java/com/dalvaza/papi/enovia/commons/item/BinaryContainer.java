package com.dalvaza.papi.enovia.commons.item;

import java.io.Serializable;

/** Marker of an attachment of an {@link Item}. */
public interface BinaryContainer extends Serializable {
}
