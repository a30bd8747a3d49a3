package com.dalvaza.enovia.api.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvaza.papi.enovia.commons.utils.Pair;
import com.google.common.base.Optional;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class RemoteMQLTest {

    @SuppressWarnings("unchecked")
    private static Optional<Pair<String, File>> outputOf(String command) throws Exception {
        // The method is private, so it is looked up as a declared method and made accessible
        // before the call.
        Method method = RemoteMQL.class.getDeclaredMethod("getOutputFileFromQuery", String.class);
        method.setAccessible(true);
        try {
            return (Optional<Pair<String, File>>) method.invoke(new RemoteMQL(), command);
        } catch (InvocationTargetException error) {
            // Unwraps the reflection wrapper so callers, and assertThrows below, see the method's
            // own exception.
            throw (Exception) error.getCause();
        }
    }

    @Test
    void outputClauseIsTakenOutOfTheCommand() throws Exception {
        // A quoted name may hold a space; the quotes are dropped, and the command keeps the space
        // before the semicolon.
        Pair<String, File> quoted = outputOf("list vault output \"my out.txt\";").get();
        assertEquals("list vault ;", quoted.getValue0());
        assertEquals(new File("my out.txt"), quoted.getValue1());

        Pair<String, File> plain = outputOf("list vault output out.txt;").get();
        assertEquals("list vault ;", plain.getValue0());
        assertEquals(new File("out.txt"), plain.getValue1());

        // Without an output clause the Guava Optional is absent.
        assertFalse(outputOf("list vault;").isPresent());
        // "outputs" is not a clause followed by a file name, and this input must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> outputOf("list outputs;"));
    }
}
