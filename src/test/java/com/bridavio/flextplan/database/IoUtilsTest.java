/*
 * Checks that splitStatements drops the empty piece between ";;", keeps a semicolon inside double
 * quotes, and trims the newline before INSERT.
 */
package com.bridavio.flextplan.database;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IoUtilsTest {

    @Test
    public void splitStatementsKeepsQuotedSemicolonsAndSkipsEmptyOnes() {
        assertEquals(Arrays.asList("CREATE TABLE t (x TEXT)", "INSERT INTO t VALUES (\"a;b\")"),
                IoUtils.splitStatements("CREATE TABLE t (x TEXT);;\nINSERT INTO t VALUES (\"a;b\");"));
    }
}
