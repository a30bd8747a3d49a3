/*
 * Decides whether a source string is accepted for a target file container.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.dalvaza.enovia.api.container.FileContainer;

public interface FileFilter {
  public boolean accept(String source, FileContainer target);
}
