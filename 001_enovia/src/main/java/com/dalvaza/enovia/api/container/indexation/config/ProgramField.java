package com.dalvaza.enovia.api.container.indexation.config;

import com.dalvaza.enovia.api.container.indexation.config.visitor.ConfigVisitable;
import com.dalvaza.enovia.api.container.indexation.config.visitor.ProgramFieldVisitor;
import com.dalvaza.papi.enovia.commons.ctx.HasName;

/**
 * A named MQL select (mqlFields) or program call (programFields), e.g.
 * "program[testJPO -method test ${OBJECTID}]". The name is the key the value is read back with.
 */
public class ProgramField implements ConfigVisitable<ProgramFieldVisitor>, HasName {

    private String name;
    private String code;

    /**
     * Leaves both name and code null.
     */
    public ProgramField() {}

    public ProgramField(final String name, final String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public void accept(final ProgramFieldVisitor visitor) {
        visitor.visitName(name);
        visitor.visitCode(code);
    }
}
