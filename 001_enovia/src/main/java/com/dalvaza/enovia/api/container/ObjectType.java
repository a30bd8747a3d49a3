/*
 * Kinds of stored object, each with a display label. fromAdminType maps the exact names "type",
 * "relationship", "interface" and "path" to their constants and throws IllegalArgumentException
 * for anything else, including null; LINK has no admin name and is never returned from it.
 */
package com.dalvaza.enovia.api.container;

public enum ObjectType {
    BUSINESS_OBJECT    ( "Business Object"  ),
    RELATIONSHIP       ( "Relationship"     ),
    PATH               ( "Path"             ),
    INTERFACE          ( "Interface"        ),
    LINK               ( "Link"             );

    private final String humanReadable;

    private ObjectType(String humanReadable) {
        this.humanReadable = humanReadable;
    }

    public String humanReadableString() {
        return this.humanReadable;
    }

    public static ObjectType fromAdminType(String adminType){
       if("type".equals(adminType)){
           return BUSINESS_OBJECT;
       }else if("relationship".equals(adminType)){
           return RELATIONSHIP;
       }else if("interface".equals(adminType)){
           return INTERFACE;
       }else if("path".equals(adminType)){
           return PATH;
       }else{
           throw new IllegalArgumentException("Unrecognized admintype: "+adminType);
       }
    }

}
