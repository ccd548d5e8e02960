/*
 * Checks that a Response counts as an error unless its input is JSON with error_code 0, in which
 * case getData returns the data field; plain text and null are both errors.
 */
package com.ralteza.free4u.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponseTest {

  @Test
  public void errorCodeZeroGivesData() {
    final Response response = new Response("{\"error_code\":0,\"data\":\"hello\"}");
    assertFalse(response.hasError());
    assertEquals("hello", response.getData());
  }

  @Test
  public void errorCodeAboveZeroTextNotJsonAndNullAreErrors() {
    assertTrue(new Response("{\"error_code\":3,\"data\":\"hello\"}").hasError());
    assertTrue(new Response("OK").hasError());
    assertTrue(new Response(null).hasError());
  }
}
