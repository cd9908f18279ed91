package com.vector.licensing.client.com.files;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.vector.licensing.client.Messages;
import com.vector.licensing.client.com.mapper.NameListFileMapper;
import com.vector.licensing.client.com.mapper.XmlObjectMapper;
import com.vector.licensing.client.licenses.repo.VectorLicenseServerOfflineRequest;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileAccess {

    /**
     * @param requestFile the file to be saved.
     * @param path        the path including file name and extension.
     * @param overwrite   <code>true</code> if overwriting is allowed.
     * @return <code>true</code> if the request file does exist after writing.
     *
     * @throws IOException              if writing the file fails.
     * @throws IllegalArgumentException if trying to overwrite a directory or overwriting is not allowed.
     */
    public static boolean writeRequestFile(VectorLicenseServerOfflineRequest requestFile, String path, boolean overwrite) throws IOException {
        // The existence check in runWithDestinationFile runs before the write, so a refused
        // destination is never opened or truncated.
        Path filePath = Paths.get(path);

        writeMappedOutput(filePath, overwrite, new XmlObjectMapper(), requestFile);

        // This reports whether the path exists after the write, not whether the content was
        // written completely.
        return Files.exists(filePath);
    }

    public static VectorLicenseServerOfflineRequest readRequestFile(String path)
            throws JsonGenerationException, JsonMappingException, IOException, IllegalArgumentException {

        // The file is checked up front so a missing path fails with a message naming it, not with
        // a lower-level read error.
        XmlObjectMapper mapper = new XmlObjectMapper(true);
        File file = new File(path);

        if (!file.exists()) {
            throw new IllegalArgumentException(String.format(Messages.getString("output.fileNotExisting"), path));
        }

        ObjectReader contextFileReader = mapper.readerFor(VectorLicenseServerOfflineRequest.class);
        Object value = contextFileReader.readValue(file);

        // Returns null, not an exception, when the mapped value is not a request.
        if (value instanceof VectorLicenseServerOfflineRequest) {
            return (VectorLicenseServerOfflineRequest) value;
        }

        return null;
    }

    public static void writeNameListFile(NameListFile contents, Path path, boolean overwrite) throws IOException {
        writeMappedOutput(path, overwrite, new NameListFileMapper(), contents);
    }

    /**
     * Runnable cannot throw checked exceptions, so the write wraps IOException in a
     * RuntimeException. The catch below unwraps it, so callers still see the original IOException.
     */
    private static void writeMappedOutput(Path destination, boolean overwrite, ObjectMapper mapper, Object value)
            throws IOException {

        try {
            runWithDestinationFile(destination, overwrite, () -> {
                // This truncates an existing file, so the overwrite rules must already have been
                // applied.
                try (Writer writer = Files.newBufferedWriter(destination, StandardCharsets.UTF_8)) {
                    mapper.writeValue(writer, value);
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            });
        } catch (RuntimeException e) {
            Throwable cause = e.getCause();

            if (cause instanceof IOException) {
                throw (IOException) cause;
            }

            // The IllegalArgumentException from runWithDestinationFile has no cause and is
            // rethrown unchanged.
            throw e;
        }
    }

    /**
     * Runs the given code if the output path is valid.
     *
     * @param path      path to file.
     * @param overwrite <code>true</code> if an existing file may be overwritten.
     * @param code      a runnable that writes the file if the file path is valid.
     *
     * @throws IllegalArgumentException if trying to overwrite a directory or overwriting is not allowed.
     */
    private static void runWithDestinationFile(Path path, boolean overwrite, Runnable code) {
        if (Files.exists(path)) {
            // The directory check comes first, so a directory is refused even when overwrite is
            // true.
            if (Files.isDirectory(path)) {
                throw new IllegalArgumentException(String.format(Messages.getString("output.fileIsDirectory"), path));
            }

            if (!overwrite) {
                throw new IllegalArgumentException(String.format(Messages.getString("output.fileNoOverwrite"), path));
            }
        }

        code.run();
    }
}
