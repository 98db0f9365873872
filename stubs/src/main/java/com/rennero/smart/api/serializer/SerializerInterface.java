/* Stand-in for the maker's API framework, which no registry serves: only what this program calls. */
package com.rennero.smart.api.serializer;

import com.rennero.smart.api.metamodel.Segment;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface SerializerInterface {

  void writeRecordStart(String name) throws IOException;

  void writeArrayStart() throws IOException;

  void writeArrayEnd() throws IOException;

  void writeRecord(ResultSet rs, Segment segment, String[] attributes, String timeZoneId,
      boolean closeRecord) throws IOException, SQLException;

  void writeSegmentStart(String name, boolean isArray) throws IOException;

  void writeSegmentEnd(String name, boolean isArray) throws IOException;

  void writeRaw(String text) throws IOException;

  void writeRecordEnd(String name) throws IOException;

  void writeSummary(int count, int totalCount, int page, int limit, int totalPages)
      throws IOException;
}
