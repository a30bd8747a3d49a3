/*
 * Holds the single option read by CvPathInGraphImpl: whether element link names carry the
 * element's type.
 */
package com.dalvaza.enovia.api.container.indexation.impl;

public class CvPathInGraphImplConfig {
    
    private boolean hasElementLinkType;
    
    /**
     * 
     * @param hasElementLinkType : has eno:path:element:<OBJ_TYPE> links according to the element type
     */
    public CvPathInGraphImplConfig(boolean hasElementLinkType) {
        this.hasElementLinkType = hasElementLinkType;
        
    }
    
    /**
     * The no-argument form turns typed element links on.
     */
    public CvPathInGraphImplConfig() {
        this(true);
    }
    
    public boolean hasElementLinkType() {
        return hasElementLinkType;
    }
}
