/*
 * Gives the link name for a node, identified by its PLMId, within a path.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.Path;

public interface CvPathInGraph {
  public String getElementLinkName(final Path cvPath, final PLMId nodeId);
}
