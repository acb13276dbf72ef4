package no.quadevio.sms;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class SmsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private String a, b;

    @Before
    public void writeFiles() throws IOException {
        dir = tmp.newFolder("mms");
        a = write(new File(dir, "a.txt"), "alpha");
        b = write(new File(dir, "b.bin"), "\u0000\u00ff binary");
        new File(dir, "sub").mkdir();
        write(new File(dir, "sub/c.txt"), "gamma");
    }

    private static String write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        return file.getAbsolutePath();
    }

    /** Stores the MMS content as a file and returns its zip entries, name to content. */
    private TreeMap unzip(Sms sms) throws IOException {
        String path = new File(tmp.getRoot(), "stored.zip").getPath();
        sms.storeMmsAs(path);
        TreeMap entries = new TreeMap();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(path).toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), "ISO-8859-1"));
            }
        }
        return entries;
    }

    /** The zip entries that packing a.txt and b.bin under their own names gives. */
    private static TreeMap packedUnderOwnNames() {
        TreeMap entries = new TreeMap();
        entries.put("a.txt", "alpha");
        entries.put("b.bin", "\u0000\u00ff binary");
        return entries;
    }

    private static Set zipsInWorkingDirectory() {
        return new HashSet(Arrays.asList(new File(".").list((d, name) -> name.endsWith(".zip"))));
    }

    @Test
    public void setterRefusesNegativeValue() {
        assertThrows(IllegalArgumentException.class, () -> new Sms().setPriceGroup(-1));
    }

    @Test
    public void equalsAndHashCodeGoByIdAlone() {
        Sms one = new Sms(), same = new Sms(), other = new Sms();
        one.setId(5);
        one.setMessage("one");
        same.setId(5);
        same.setMessage("two");
        other.setId(6);
        other.setMessage("one");
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, other);
        assertNotEquals(one.hashCode(), other.hashCode());
    }

    @Test
    public void packsFilesUnderTheirNames() throws IOException {
        String temp = new File(tmp.getRoot(), "temp.zip").getPath();
        Set zipsBefore = zipsInWorkingDirectory();
        String[] files = { a, b };
        TreeMap expected = packedUnderOwnNames();

        Sms sms = new Sms();
        sms.setMmsFromFiles(files, new String[] { "x.txt", "y.bin" }, temp);
        TreeMap named = new TreeMap();
        named.put("x.txt", "alpha");
        named.put("y.bin", "\u0000\u00ff binary");
        assertEquals(named, unzip(sms));

        sms.setMmsFromFiles(files, temp);
        assertEquals(expected, unzip(sms));

        sms = new Sms();
        sms.setMmsFromFiles(files);
        assertEquals(expected, unzip(sms));
        assertEquals(zipsBefore, zipsInWorkingDirectory());
    }

    @Test
    public void packsDirectoryWithAndWithoutSubdirectories() throws IOException {
        Set zipsBefore = zipsInWorkingDirectory();
        TreeMap expected = packedUnderOwnNames();

        Sms sms = new Sms();
        sms.setMmsFromDirectory(dir.getPath());
        assertEquals(expected, unzip(sms));

        sms = new Sms();
        sms.setMmsFromDirectory(dir.getPath(), true);
        expected.put("c.txt", "gamma");
        assertEquals(expected, unzip(sms));
        assertEquals(zipsBefore, zipsInWorkingDirectory());
    }

    @Test
    public void failsWhenAFileCannotBeRead() {
        Set zipsBefore = zipsInWorkingDirectory();
        Sms sms = new Sms();
        assertThrows(UncheckedIOException.class,
                () -> sms.setMmsFromFiles(new String[] { a, new File(dir, "missing").getPath() }));
        assertNull(sms.getMms());
        assertEquals(zipsBefore, zipsInWorkingDirectory());
    }

    @Test
    public void refusesNullOrEmptyArguments() {
        Sms sms = new Sms();
        ThrowingRunnable[] calls = {
            () -> sms.setMmsFromFiles(null),
            () -> sms.setMmsFromFiles(new String[0]),
            () -> sms.setMmsFromFiles(new String[] { a }, ""),
            () -> sms.setMmsFromFiles(new String[] { a, b }, new String[] { "x" }, "t.zip"),
            () -> sms.setMmsFromDirectory(""),
            () -> sms.setMmsFromDirectory(null, true),
            () -> sms.setMmsFromDirectory(dir.getPath(), false, null),
            () -> sms.storeMmsAs(""),
        };
        for (int i = 0; i < calls.length; i++) {
            assertThrows("call " + i, IllegalArgumentException.class, calls[i]);
        }
        assertNull(sms.getMms());
    }
}
