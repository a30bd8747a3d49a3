/*
 * Builds the name of the graph link between a path and one of its elements, adding the element's
 * type as a suffix when the configuration enables typed links.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.Path;
import com.dalvaza.enovia.api.container.indexation.CvPathInGraph;
import com.google.common.base.Strings;

public class CvPathInGraphImpl implements CvPathInGraph {
    
    private final CvPathInGraphImplConfig config;
    
    public CvPathInGraphImpl(CvPathInGraphImplConfig config) {
        this.config = config;
    }

    @Override
    public String getElementLinkName(Path path, PLMId id) {
        // Falls back to the plain name when typed links are off or the type is null or empty; a
        // type of "Part" yields "eno:path:element:Part".
        if (config.hasElementLinkType() && !Strings.isNullOrEmpty(id.getType())) {
            return "eno:path:element:" + id.getType();

        } else {
            return "eno:path:element";
        }
    }

}
