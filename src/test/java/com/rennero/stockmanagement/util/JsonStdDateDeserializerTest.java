/*
 * Registers JsonStdDateDeserializer for Date on an ObjectMapper, then checks that it turns ISO
 * text with a numeric offset into the matching epoch milliseconds and fails on other text.
 */
package com.rennero.stockmanagement.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.Date;

import org.junit.Test;

public class JsonStdDateDeserializerTest {

  private final ObjectMapper mapper = new ObjectMapper()
      .registerModule(new SimpleModule().addDeserializer(Date.class, new JsonStdDateDeserializer()));

  @Test
  public void readsIsoTextAndRejectsOtherText() throws Exception {
    assertEquals(1797416130000L,
        mapper.readValue("\"2026-12-16T10:15:30.000+0000\"", Date.class).getTime());
    try {
      // Only a RuntimeException passes; fail() throws an AssertionError, which is not one, so text
      // that parses still fails the test.
      mapper.readValue("\"not a date\"", Date.class);
      fail();
    } catch (RuntimeException expected) {
      // unparseable text leaves as a RuntimeException
    }
  }
}
