package com.vector.licensing.client.util;

import com.vector.licensing.client.model.ELicenseAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileUtil {

    /**
     * Reads a classpath resource as UTF-8 and ends every line with '\n', the last one too. Returns
     * null when the resource is missing or reading fails.
     */
    public static String getResourceFile(String filename) {
        ClassLoader classLoader = FileUtil.class.getClassLoader();
        InputStream inputStream = classLoader.getResourceAsStream(filename);
        if (inputStream == null)
            return null;

        StringBuilder sb = new StringBuilder();
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            rd.lines().forEach(s -> sb.append(s).append('\n'));
        } catch (IOException e) {
            return null;
        }

        return sb.toString();
    }

    /**
     * Applies only to ACTIVATE and DEACTIVATE with an existing input file. Otherwise outputPath is
     * returned as given, which may be null or empty. Input "key.vlc" with directory "/out" gives
     * "/out/key.vlu". Input "key.vlu" with "/out/res" gives "/out/res.vlr". Extensions match
     * case-insensitively, and other input names keep their name unchanged.
     */
    public static String correctOutputFilePath(String inputFile, String outputPath, ELicenseAction action) {
        String outputFile = outputPath;
        if (ELicenseAction.ACTIVATE.equals(action) || ELicenseAction.DEACTIVATE.equals(action)) {
            Path input = Paths.get(inputFile);
            if (Files.exists(input)) {
                String inputName = input.getFileName().toString();

                String inputExtension;
                String expectedExtension;
                if (inputName.toLowerCase().endsWith(".vlc")) {
                    inputExtension = ".vlc";
                    expectedExtension = ".vlu";
                } else if (inputName.toLowerCase().endsWith(".vlu")) {
                    inputExtension = ".vlu";
                    expectedExtension = ".vlr";
                } else {
                    inputExtension = "";
                    expectedExtension = "";
                }

                // With no output path (null or empty), the result goes next to the input file.
                if (outputFile == null || outputFile.isEmpty()) {
                    outputFile = input.toAbsolutePath().getParent().toString();
                }

                File correctedFile = new File(outputFile);
                if (correctedFile.isDirectory()) {
                    // Strips only the matched extension, so "key.VLC" becomes "key.vlu".
                    String inputNameWithoutExt = inputName.substring(0, inputName.length() - inputExtension.length());
                    String name = inputNameWithoutExt + expectedExtension;
                    correctedFile = new File(correctedFile, name);
                } else {
                    if (!correctedFile.getName().toLowerCase().endsWith(expectedExtension)) {
                        correctedFile = new File(correctedFile.getParent(), correctedFile.getName() + expectedExtension);
                    }
                }

                outputFile = correctedFile.getAbsolutePath();
            }
        }
        return outputFile;
    }

}
