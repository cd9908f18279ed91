/*
 * Reads user names from the Username column of a CSV file whose first line is the header; the
 * delimiter is guessed from that header line.
 */
package com.vector.licensing.client.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

public class NameListCsvReader {

    private static final String HEADER_NAME_USER = "Username";

    public static Collection<String> readCsvFile(Path file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Marks the start so that after peeking at the header the reader rewinds, and the
            // parser sees the header again as its first record.
            reader.mark(255);
            String headerLine = reader.readLine();
            reader.reset();
            char delimiter = determineCsvDelimiter(headerLine);

            CSVFormat format = CSVFormat.Builder.create()
                    .setDelimiter(delimiter)
                    .setHeader()
                    .build();

            try (CSVParser parser = CSVParser.parse(reader, format)) {
                return parser.stream()
                        .map(r -> r.get(HEADER_NAME_USER))
                        .collect(Collectors.toList());
            }
        }
    }

    private static char determineCsvDelimiter(String headerLine) {
        // A semicolon anywhere in the header wins: "Username;Email" gives ';', and
        // "Username,Email" gives ','.
        if (headerLine.contains(";")) {
            return ';';
        }
        return ',';
    }
}
