/*
 * Describes one theme archive file and fills its fields by reading it. Static helpers derive
 * sibling paths from the archive path. One is the path without its extension, where the data entry
 * is extracted. The other is that path plus a suffix, where the display name is cached. Named
 * entries are read out of the archive through ZipEntryReader after the whole file is loaded into
 * memory. A full load reads token, name and data from the archive and writes name and data beside
 * it, while a quick load reuses those sibling files and extracts the data only when its file is
 * missing or empty.
 */
package com.baidu.input.theme;

import com.baidu.input.pub.FileHelper;
import com.baidu.input.pub.ResourceStrings2;
import com.baidu.input.pub.ZipEntryReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ThemeEntry {
    /**
     * Archive entry names looked up by extractData, readName and readToken, compared with exact
     * equals.
     */
    private static final String DATA_ENTRY_KEY = ResourceStrings2.fileNames[34];
    private static final String NAME_ENTRY_KEY = ResourceStrings2.fileNames[45];
    private static final String SEPARATOR = File.separator;
    private static final String TOKEN_ENTRY_KEY = ResourceStrings2.fileNames[46];
    /**
     * Archive path without its extension; extractData writes the data entry here.
     */
    public String basePath;
    /**
     * basePath plus a suffix; holds the display name that a quick load reads back.
     */
    public String configPath;
    /**
     * Byte length of the extracted data entry; -1 or 0 when extraction failed or found nothing.
     */
    public int dataSize;
    public String description;
    /**
     * load acts only when this is 2 or 4.
     */
    public final byte kind;
    public String name;
    public String token;
    public String author;
    public float ratio;
    public int size;
    /**
     * 1 for an empty or missing file, 2 under 160 bytes, 3 otherwise; see classifySize.
     */
    public byte sizeClass;
    public String filePath;
    public int version;
    public String previewName;
    /**
     * Only its size is used, by ThemeRepository.removeTheme, to delete numbered files basePath+1
     * up to basePath+n.
     */
    public List<String> pageFiles;

    /**
     * sizeClass starts at 1, the class classifySize gives a missing or empty file, so an entry
     * whose load returns early reads as empty.
     */
    public ThemeEntry(byte b) {
        this.filePath = null;
        this.name = null;
        this.token = null;
        this.configPath = null;
        this.basePath = null;
        this.size = 0;
        this.dataSize = 0;
        this.description = null;
        this.author = null;
        this.ratio = 0.0f;
        this.version = 0;
        this.previewName = null;
        this.pageFiles = null;
        this.kind = b;
        this.sizeClass = (byte) 1;
    }

    /**
     * Cuts at the last dot anywhere in the string, so "/t/blue.v2.zip" gives "/t/blue.v2"; returns
     * null when there is no dot.
     */
    public static final String stripExtension(String fileName) {
        if (fileName == null || !fileName.contains("."))
            return null;
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    /**
     * Returns null whenever stripExtension would, so an extension-less name gets no config path.
     */
    public static final String toConfigPath(String fileName) {
        if (fileName == null || !fileName.contains("."))
            return null;
        return stripExtension(fileName) + ResourceStrings2.suffixes[6];
    }

    /**
     * File.length returns 0 for a missing file, so callers treat 0 as absent; the long is narrowed
     * to int.
     */
    public static int fileLength(String fileName) {
        return (int) new File(fileName).length();
    }

    public static byte classifySize(String fileName) {
        // Example: a 100-byte file gives 2 and a 160-byte file gives 3.
        int length = fileLength(fileName);
        if (length == 0)
            return (byte) 1;
        if (length < 160)
            return (byte) 2;
        return (byte) 3;
    }

    /**
     * str must be non-null. Takes the text between the last separator and the last dot, so
     * "/t/blue.zip" gives "blue"; with no separator lastIndexOf yields -1, so the cut starts at 0;
     * with no dot the result is null.
     */
    public static String baseName(String str) {
        String result = null;
        if (str.contains(".")) {
            result = str.substring(str.lastIndexOf(SEPARATOR) + 1, str
                    .lastIndexOf("."));
        }
        return result;
    }

    public static final String readTextFile(String fileName) {
        byte[] fileData = null;
        String result = null;

        if (fileName == null)
            return null;
        fileData = FileHelper.readFile(fileName, false);
        if (fileData != null) {
            // Drops a leading UTF-8 byte order mark, checked only when the file is longer than
            // three bytes, then decodes with the platform default charset and trims.
            if (fileData.length > 3 && (fileData[0] & 255) == 239
                    && (fileData[1] & 255) == 187
                    && (fileData[2] & 255) == 191) {
                result = new String(fileData, 3, fileData.length - 3);
            } else {
                result = new String(fileData);
            }
            result = result.trim();
        }
        return result;
    }

    /**
     * Returns the byte length of the first entry named DATA_ENTRY_KEY. It returns -1 when the file
     * can't be read or the reader isn't ready, and 0 when the entry is absent or reading throws.
     */
    public static final int extractData(String fileName, String outputName) {
        if (fileName == null)
            return -1;
        ZipEntryReader reader = new ZipEntryReader();
        byte[] fileData = FileHelper.readFile(fileName, false);
        if (fileData == null)
            return -1;
        // The whole archive is held in memory and fed to the reader as a stream.
        reader.source = new ByteArrayInputStream(fileData);
        if (!reader.ready())
            return -1;
        try {
            // Entries are read in archive order until readNextEntry returns null.
            while (true) {
                String next = reader.readNextEntry();
                if (next == null)
                    return 0;
                if (next.equals(DATA_ENTRY_KEY)) {
                    int result = reader.data.length;
                    // The entry is written only when an output path is given, so passing null just
                    // measures it.
                    if (outputName != null)
                        FileHelper.writeFile(outputName, reader.data);
                    return result;
                }
            }
        } catch (IOException e) {
            return 0;
        } finally {
            // Runs on every exit from the try, including the returns inside the loop.
            reader.clean();
        }
    }

    /**
     * Same scan as extractData, for the token entry; returns null on any failure, on an absent
     * entry, or on a token that is blank after trimming.
     */
    public static final String readToken(String fileName, String defaultName) {
        if (fileName == null)
            return null;
        ZipEntryReader reader = new ZipEntryReader();
        byte[] data = FileHelper.readFile(fileName, false);
        if (data == null)
            return null;
        reader.source = new ByteArrayInputStream(data);
        if (!reader.ready())
            return null;
        String result = null;
        try {
            while (true) {
                String entry = reader.readNextEntry();
                if (entry == null)
                    break;
                if (entry.equals(TOKEN_ENTRY_KEY)) {
                    // Works on a copy of the reader's buffer.
                    byte[] entryData = (byte[]) reader.data.clone();
                    // skip a UTF-8 byte order mark
                    if (entryData.length >= 3 && (entryData[0] & 255) == 239
                            && (entryData[1] & 255) == 187
                            && (entryData[2] & 255) == 191)
                        entry = new String(entryData, 3, entryData.length - 3);
                    else
                        entry = new String(entryData);
                    result = entry.trim();
                    if (result.equals(""))
                        result = null;
                    // Writes the token to defaultName only when both are non-null; load passes
                    // null, so no file is written from there.
                    if (defaultName != null && result != null) {
                        FileHelper.writeFile(defaultName,
                                result.getBytes());
                    }
                    return result;
                }
            }
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            reader.clean();
        }
    }

    /**
     * Same scan as readToken, for the name entry; returns null on failure, on a missing key or on
     * a blank name.
     */
    public static final String readName(String fileName, String defaultName) {
        if (fileName == null)
            return null;
        ZipEntryReader reader = new ZipEntryReader();
        byte[] data = FileHelper.readFile(fileName, false);
        if (data == null)
            return null;
        reader.source = new ByteArrayInputStream(data);
        if (!reader.ready())
            return null;
        String result = null;
        try {
            while (true) {
                String entry = reader.readNextEntry();
                if (entry == null)
                    break;
                if (entry.equals(NAME_ENTRY_KEY)) {
                    // Decodes as UTF-8 and takes the text after the first "Name=" up to the next
                    // newline or the end, so "Name= Blue \nAuthor=x" gives "Blue".
                    entry = new String(reader.data, "UTF-8");
                    int nameIndex = entry.indexOf("Name=");
                    // A name entry without the key ends the search with null rather than looking
                    // at later entries.
                    if (nameIndex < 0)
                        return null;
                    nameIndex += "Name=".length();
                    int endIndex = entry.indexOf("\n", nameIndex);
                    if (endIndex < 0)
                        endIndex = entry.length();
                    result = entry.substring(nameIndex, endIndex);
                    result = result.trim();
                    if (result.equals(""))
                        result = null;
                    // When load passes configPath here, the name is cached beside the archive for
                    // later quick loads through readTextFile.
                    if (defaultName != null && result != null) {
                        FileHelper.writeFile(defaultName,
                                result.getBytes());
                    }
                    return result;
                }
            }
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            reader.clean();
        }
    }

    public void load(String fileName, boolean loadAll) {
        // Entries of other kinds keep their constructor defaults.
        if (kind != 2 && kind != 4) {
            return;
        }

        if (fileName == null || !fileName.contains("."))
            return;
        if (!new File(fileName).exists())
            return;
        // Paths are derived before any reads because configPath and basePath are the output
        // targets of a full load and the inputs of a quick load.
        filePath = fileName;
        size = fileLength(filePath);
        sizeClass = classifySize(filePath);
        configPath = toConfigPath(filePath);
        basePath = stripExtension(filePath);

        if (loadAll) {
            // Full load: token, name and data all come from the archive, and name and data are
            // also written to configPath and basePath.
            token = readToken(filePath, null);
            name = readName(filePath, configPath);
            dataSize = extractData(filePath, basePath);
        } else {
            // Quick load: the file's base name stands in for the token, which matches archives
            // renamed to their token by renameByToken; a base file of length 0, missing or empty,
            // triggers extraction.
            token = baseName(filePath);
            name = readTextFile(configPath);
            dataSize = fileLength(basePath);
            if (dataSize == 0)
                dataSize = extractData(filePath, basePath);
        }
        // Falls back to the archive's base name, so "/t/blue.zip" gives "blue".
        if (name == null) {
            name = filePath.substring(filePath.lastIndexOf(SEPARATOR) + 1, filePath
                    .lastIndexOf("."));
        }
    }
}
