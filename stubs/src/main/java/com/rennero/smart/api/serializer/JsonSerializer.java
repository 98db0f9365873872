/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.serializer;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JsonSerializer implements SerializerInterface {

  private final JsonGenerator generator;

  public JsonSerializer(Writer writer) throws IOException {
    generator = new JsonFactory().createGenerator(writer);
  }

  public void flush() throws IOException {
    generator.flush();
  }

  @Override
  public void writeRecordStart(String name) throws IOException {
    generator.writeStartObject();
    generator.writeFieldName(name);
  }

  @Override
  public void writeArrayStart() throws IOException {
    generator.writeStartArray();
  }

  @Override
  public void writeArrayEnd() throws IOException {
    generator.writeEndArray();
  }

  /** Writes the attributes read from the row by name; the object stays open unless closeRecord. */
  @Override
  public void writeRecord(ResultSet rs, Segment segment, String[] attributes, String timeZoneId,
      boolean closeRecord) throws IOException, SQLException {
    generator.writeStartObject();
    for (String attribute : attributes) {
      Object value = rs.getObject(attribute);
      generator.writeFieldName(attribute);
      if (value == null) {
        generator.writeNull();
      } else if (value instanceof Number) {
        generator.writeNumber(value.toString());
      } else if (value instanceof Date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        generator.writeString(format.format((Date) value));
      } else {
        generator.writeString(value.toString());
      }
    }
    if (closeRecord) {
      generator.writeEndObject();
    }
  }

  @Override
  public void writeSegmentStart(String name, boolean isArray) throws IOException {
    generator.writeFieldName(name);
    if (isArray) {
      generator.writeStartArray();
    } else {
      generator.writeStartObject();
    }
  }

  @Override
  public void writeSegmentEnd(String name, boolean isArray) throws IOException {
    if (isArray) {
      generator.writeEndArray();
    } else {
      generator.writeEndObject();
    }
  }

  @Override
  public void writeRaw(String text) throws IOException {
    generator.writeRawValue(text);
  }

  @Override
  public void writeRecordEnd(String name) throws IOException {
    generator.writeEndObject();
  }

  @Override
  public void writeSummary(int count, int totalCount, int page, int limit, int totalPages)
      throws IOException {
    generator.writeObjectFieldStart("summary");
    generator.writeNumberField("count", count);
    generator.writeNumberField("totalCount", totalCount);
    generator.writeNumberField("page", page);
    generator.writeNumberField("limit", limit);
    generator.writeNumberField("totalPages", totalPages);
    generator.writeEndObject();
  }
}
