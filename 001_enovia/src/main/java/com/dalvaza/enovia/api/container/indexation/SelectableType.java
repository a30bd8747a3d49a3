/*
 * Classifies selectables and gives each kind a function that turns a raw name into a meta
 * definition name. Every character outside ASCII letters, digits and underscore becomes '_'. The
 * attribute and custom kinds then add a fixed prefix, while the data model and basic kinds keep
 * the name as is. The functions are plain static fields that a static initializer attaches to the
 * constants, so all four constants have one once the enum is loaded.
 */
package com.dalvaza.enovia.api.container.indexation;

import com.google.common.base.Function;

public enum SelectableType {
    DATA_MODEL,
    ATTRIBUTE,
    BASIC,
    CUSTOM;
    
    /**
     * Set only by the static block below; it is non-null for every constant after class
     * initialization.
     */
    private Function<String, String> toDmMetaNameFun;
    
    
    public Function<String, String> toDataModelMetaNameFun() {
        return toDmMetaNameFun;
    }

    
    /**
     * The result depends on the constant's kind, for example ATTRIBUTE turns "Part Name" into
     * "attr_Part_Name".
     */
    public String toDataModelMetaDefName(String string) {
        return toDmMetaNameFun.apply(string);
    }
    
    /**
     * Keeps the length of the input and replaces in place, so "a-b c" becomes "a_b_c". Non-ASCII
     * letters are replaced too, and each half of a surrogate pair becomes its own '_'.
     */
    private static final Function<String, String> snakifyBasic = new Function<String, String>() {

        @Override
        public String apply(String input) {
            StringBuilder sb = new StringBuilder(input);
            for (int i = 0; i < sb.length(); i++) {
                final char c = sb.charAt(i);
                // Each test yields 1 when it matches; a character is kept when any of the four
                // tests is 1.
                final int flags =
                        ((c >= 'A') & (c <= 'Z') ? 1 : 0)
                        | ((c >= 'a') & (c <= 'z') ? 1 : 0)
                        | ((c >= '0') & (c <= '9' )? 1 : 0)
                        | ((c == '_') ? 1 : 0) ;
                
                if (flags == 0) {
                    sb.setCharAt(i, '_');
                }
            }
            
            return sb.toString();
        }
        
    };
    
    private static final Function<String, String> snakifyDataModel = new Function<String, String>() {

        @Override
        public String apply(String arg0) {
            return snakifyBasic.apply(arg0);
        }
        
    };
    
    private static final Function<String, String> snakifyAttribute = new Function<String, String>() {

        @Override
        public String apply(String arg0) {
            return "attr_" + snakifyBasic.apply(arg0);
        }
        
    };
    
    private static final Function<String, String> snakifyCustom = new Function<String, String>() {

        @Override
        public String apply(String arg0) {
            // For example, "x.y" becomes "custom_x_y".
            return "custom_" + snakifyBasic.apply(arg0);
        }
        
    };
    
    static {
        // The assignment happens here rather than in a constructor because enum constants are
        // built before these static fields are initialized, and an enum constructor may not read
        // them.
        DATA_MODEL.toDmMetaNameFun = snakifyDataModel;
        ATTRIBUTE.toDmMetaNameFun = snakifyAttribute;
        BASIC.toDmMetaNameFun = snakifyBasic;
        CUSTOM.toDmMetaNameFun = snakifyCustom;
    }
}
