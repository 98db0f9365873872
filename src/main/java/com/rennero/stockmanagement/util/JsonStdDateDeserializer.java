/*
 * Converts a JSON value into a java.util.Date for Jackson by reading it as a tree node, taking its
 * text form, and parsing that with a shared ISO-8601 format built from the JVM's default time zone
 * and locale.
 */
package com.rennero.stockmanagement.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JsonStdDateDeserializer extends JsonDeserializer<Date> {
    /**
     * The format is built once, at class load, so later changes to the JVM default time zone or
     * locale do not affect parsing.
     */
    private static final DateFormat iso8601Format = StdDateFormat.getISO8601Format(TimeZone.getDefault(), Locale.getDefault());

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {

        ObjectCodec oc = jsonParser.getCodec();
        // Reading the value as a tree moves the parser past it, which Jackson needs before it goes
        // on to the next token.
        JsonNode node = oc.readTree(jsonParser);
        String dateStr = node.asText();

        // DateFormat is not thread-safe, so each call parses with its own copy
        DateFormat dateFormat = (DateFormat) iso8601Format.clone();
        try {
            return dateFormat.parse(dateStr);
        }
        catch (ParseException e) {
            // Unparseable text is wrapped in an unchecked exception rather than a Jackson mapping
            // exception.
            throw new RuntimeException(e);
        }
    }
}
