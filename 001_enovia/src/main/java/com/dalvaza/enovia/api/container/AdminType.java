/*
 * Enumerates the admin object kinds, each giving its MQL keyword and a class name through its own
 * overrides of the two abstract methods.
 */
package com.dalvaza.enovia.api.container;

public enum AdminType {
    Attribute {
        @Override public String getMqlName() { return "attribute"; }
        @Override public String getSgiClassName() { return "er.Attribute"; }
    },
    Type {
        @Override public String getMqlName() { return "type"; }
        @Override public String getSgiClassName() { return "er.BusinessObjectType"; }
    },
    Relationship {
        @Override public String getMqlName() { return "relationship"; }
        @Override public String getSgiClassName() { return "er.ConnectionType"; }
    },
    PathType {
        @Override public String getMqlName() { return "pathtype"; }
        @Override public String getSgiClassName() { return "er.PathType"; }
    },
    Interface {
        @Override public String getMqlName() { return "interface"; }
        @Override public String getSgiClassName() { return "er.InterfaceType"; }
    };
    /**
     * Each constant must override both methods; a constant added without them fails to compile.
     */
    public abstract String getMqlName();
    public abstract String getSgiClassName();
};
